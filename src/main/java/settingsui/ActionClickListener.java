package settingsui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.norvalin.smstransfer.R;
import com.norvalin.smstransfer.SettingsActivity;

import java.util.Objects;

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
                SettingsActivity.SettingsFragment instance = (SettingsActivity.SettingsFragment) target;
                int initialValue = SettingsActivity.SettingsFragment.initialValue;
                Context context = instance.getContext();
                // The help tooltip is built once on first click and then reused.
                if(instance.helper==null) {
                    instance.helper = new Tooltip(context, R.string.dest_number_help);
                }
                Tooltip tooltip = instance.helper;
                Objects.requireNonNull(tooltip);
                int[] convertedLocation = new int[2];
                convertedLocation[0] = 0;
                convertedLocation[1] = 0;
                // Screen coordinates are used because the popup is placed with screen offsets.
                view.getLocationOnScreen(convertedLocation);
                int startX = convertedLocation[0];
                int startY = convertedLocation[1];
                int x = convertedLocation[0];
                int right = x + view.getWidth();
                int y = convertedLocation[1];
                int bottom = y + view.getHeight();
                Rect anchorRect = new Rect(startX, startY, right, bottom);
                Tooltip.TooltipView tooltipView = tooltip.view;
                // Position 5 goes through PermissionChecker.ordinal, like every position check in
                // updatePosition.
                int position = 5;
                tooltipView.position = position;
                int left = anchorRect.left;
                int top2 = anchorRect.top;
                int right2 = anchorRect.right;
                int bottom2 = anchorRect.bottom;
                tooltipView.anchorRect.set(left, top2, right2, bottom2);
                // Centred anchoring points the arrow at the middle of the clicked view rather than
                // at its edge.
                boolean anchorCentered = true;
                tooltipView.anchorCentered = anchorCentered;
                tooltip.view.updatePosition();
                break;
            }
        }

    }
}
