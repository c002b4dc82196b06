package com.norvalin.smstransfer;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.util.Log;

public class SMSReceiver
{
    private static final String TAG = "SMSReceiver";

    /**
     * Hands the text to SmsManager; sent and delivered carry the results. Returns false when the
     * send is refused at once, as for an empty number.
     */
    public static boolean sendSms(String dest, String text, PendingIntent sent, PendingIntent delivered)
    {
        try
        {
            SmsManager.getDefault().sendTextMessage(dest, null, text, sent, delivered);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "send sms failed: " + e.getMessage());
            return false;
        }
    }
}
