package settingsui;

import androidx.preference.Preference;

import com.norvalin.smstransfer.SettingsActivity;

public final class PreferenceClickListener implements Preference.c {
    public final SettingsActivity.SettingsFragment activity;

    public PreferenceClickListener(SettingsActivity.SettingsFragment frag) {
        this.activity = frag;
    }
}
