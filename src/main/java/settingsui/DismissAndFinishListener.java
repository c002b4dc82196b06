package settingsui;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.norvalin.smstransfer.SettingsActivity;

import java.util.Objects;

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
        Activity activity = this.activity;
        PopupWindow popup = this.popup;
        int code = SettingsActivity.defaultCode;
        Objects.requireNonNull(activity);
        popup.dismiss();
        activity.finish();
    }
}
