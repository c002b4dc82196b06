package settingsui;

import androidx.preference.Preference;

import com.norvalin.smstransfer.SettingsActivity;

public final class PreferenceClickListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.SettingsFragment activity;

    public PreferenceClickListener(SettingsActivity.SettingsFragment frag) {
        this.activity = frag;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The change goes through; the preference stores it in the "settings" file.
        return true;
    }
}
