package settingsui;

import com.norvalin.smstransfer.SettingsActivity;

public final class ActivityTask implements Runnable {
    public final int mode;
    public final SettingsActivity activity;

    public ActivityTask(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Mode 0 turns the service state off. Any other mode moves the activity to its next step.
        switch (mode) {
            case 0: {
                activity.applyServiceState(false);
                break;
            }
            default: {
                activity.advanceStep();
                break;
            }
        }
    }
}
