package settingsui;

import android.widget.PopupWindow;

import com.norvalin.smstransfer.PermissionDialog;
import com.norvalin.smstransfer.SettingsTooltipState;

public final class TooltipDismissListener implements PopupWindow.OnDismissListener {
    public final PermissionDialog dialog;

    public TooltipDismissListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss() {
        // Clears the activity's dialog reference on dismiss, so a later show builds a fresh
        // dialog.
        PermissionDialog.Listener listener = dialog.listener;
        if (listener != null) {
            ((SettingsTooltipState) listener).activity.permissionDialog = null;
        }

    }
}
