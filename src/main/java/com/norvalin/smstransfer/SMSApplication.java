package com.norvalin.smstransfer;

import android.app.Application;
import android.content.SharedPreferences;

import settingsui.AppPrefs;

/**
 * Points AppPrefs at the "settings" preferences, the file SettingsFragment writes, before any
 * activity starts.
 */
public class SMSApplication extends Application
{
    public static SMSApplication instance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.preferences = preferences;
        prefs.editor = preferences.edit();
    }
}
