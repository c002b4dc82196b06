package settingsui;

import androidx.core.app.ActivityCompat;

import com.norvalin.smstransfer.SettingsActivity;

import util.PermissionChecker;

public final class PermissionRequestRunnable implements Runnable {

    public PermissionRequestRunnable(SettingsActivity activity, String[] perms) {
        super();
        this.activity = activity;
        this.permissions = perms;
    }

    @Override
    public final void run() {
        // The request code comes from the current permission step, so the result can be matched
        // back to that step.
        ActivityCompat.requestPermissions(activity, permissions, PermissionChecker.ordinal(activity.permissionStep));
    }

    public final SettingsActivity activity;
    public final String[] permissions;
}
