package tasks;

import com.norvalin.smstransfer.SettingsActivity;

/**
 * Runs after the hint for a denied request: the flow goes on from the step that asked.
 */
public final class PermissionRunnable implements Runnable {
    public final SettingsActivity activity;
    public final int requestCode;

    public PermissionRunnable(SettingsActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // Request code n belongs to step n + 1 (see PermissionChecker.ordinal).
        activity.permissionStep = requestCode + 1;
        activity.advanceStep();
    }
}
