package com.norvalin.smstransfer;

import settingsui.AppPrefs;

/**
 * The grant-permission bar's button: forgets the SMS denial and asks for SMS again from step 2.
 */
public class SettingsTooltipState implements PermissionDialog.Listener
{
    public final SettingsActivity activity;

    public SettingsTooltipState(SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(PermissionDialog dialog)
    {
        AppPrefs.getInstance().setSmsDenied(false);
        dialog.popup.dismiss();
        activity.permissionStep = 2;
        activity.requestNextPermission();
    }
}
