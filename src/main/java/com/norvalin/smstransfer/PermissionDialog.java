package com.norvalin.smstransfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import settingsui.TooltipDismissListener;

/**
 * A bar with a message and one button, shown in a popup; the button is handed to the listener.
 */
public class PermissionDialog
{
    public interface Listener
    {
        void onClick(PermissionDialog dialog);
    }

    public final PopupWindow popup;
    public Listener listener;

    public PermissionDialog(SettingsActivity activity, int gravity, int messageId, int buttonTextId, boolean outsideTouchable, Listener listener)
    {
        this.listener = listener;
        View layout = LayoutInflater.from(activity).inflate(R.layout.permission_dialog, null, false);
        TextView message = layout.findViewById(R.id.message);
        message.setText(messageId);
        message.setGravity(gravity);
        TextView button = layout.findViewById(R.id.button);
        button.setText(buttonTextId);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PermissionDialog.this.listener.onClick(PermissionDialog.this);
            }
        });
        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(outsideTouchable);
        popup.setOnDismissListener(new TooltipDismissListener(this));
    }
}
