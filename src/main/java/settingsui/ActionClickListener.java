package settingsui;

import android.content.Context;
import android.view.View;

import com.norvalin.smstransfer.R;
import com.norvalin.smstransfer.SettingsActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final int mode;
    public ActionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 dismisses a tooltip, and any other mode shows the destination-number help tooltip
        // beside the clicked view.
        switch (mode) {
            case 0: {
                Tooltip tooltip = (Tooltip) target;
                tooltip.popup.dismiss();
                break;
            }
            default: {
                SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) target;
                Context context = fragment.getContext();
                // The help tooltip is built once on first click and then reused.
                if(fragment.helper==null) {
                    fragment.helper = new Tooltip(context, R.string.dest_number_help);
                }
                int[] location = new int[2];
                // Screen coordinates are used because the popup is placed with screen offsets.
                view.getLocationOnScreen(location);
                Tooltip.TooltipView tooltipView = fragment.helper.view;
                // Position 5 goes through PermissionChecker.ordinal, like every position check in
                // updatePosition.
                tooltipView.position = 5;
                tooltipView.anchorRect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                // Centred anchoring points the arrow at the middle of the clicked view rather than
                // at its edge.
                tooltipView.anchorCentered = true;
                tooltipView.updatePosition();
                break;
            }
        }

    }
}
