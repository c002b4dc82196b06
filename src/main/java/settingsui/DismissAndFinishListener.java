package settingsui;

import android.view.View;
import android.widget.PopupWindow;

import com.norvalin.smstransfer.SettingsActivity;

/**
 * Declining closes the popup first, then ends the activity, so the popup is not left attached to a
 * finishing window.
 */
public final class DismissAndFinishListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final PopupWindow popup;

    public DismissAndFinishListener(SettingsActivity activity, PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        popup.dismiss();
        activity.finish();
    }
}
