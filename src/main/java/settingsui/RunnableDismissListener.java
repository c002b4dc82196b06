package settingsui;

import android.content.DialogInterface;

/**
 * Runs the given action whenever the dialog is dismissed, however it was closed.
 */
public final class RunnableDismissListener implements DialogInterface.OnDismissListener {
    public final Runnable action;

    public RunnableDismissListener(Runnable action) {
        this.action = action;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        action.run();
    }
}
