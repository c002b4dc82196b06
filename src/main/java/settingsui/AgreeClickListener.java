package settingsui;

import android.view.View;
import android.widget.PopupWindow;

import com.norvalin.smstransfer.SettingsActivity;

/**
 * Agreeing stores the flag synchronously before moving on, so the next permission step sees it as
 * agreed.
 */
public final class AgreeClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final PopupWindow popup;

    public AgreeClickListener(SettingsActivity activity, PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        AppPrefs prefs = AppPrefs.getInstance();

        // The same key is read by AppPrefs.isAgreed.
        prefs.editor.putBoolean("agreed", true);
        prefs.editor.commit();

        popup.dismiss();
        activity.requestNextPermission();
        activity.setBootReceiverEnabled(true);
    }
}
