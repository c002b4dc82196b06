package com.norvalin.smstransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts KeepAliveService after boot. SettingsActivity enables it only once the user has agreed.
 */
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            context.startService(new Intent(context, KeepAliveService.class));
        }
    }
}
