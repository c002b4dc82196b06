package settingsui;

import android.content.DialogInterface;

/**
 * Runs the given action on any button, whatever value `which` has.
 */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final Runnable action;

    public RunnableClickListener(Runnable action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        action.run();
    }
}
