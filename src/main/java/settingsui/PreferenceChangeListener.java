package settingsui;

import androidx.preference.Preference;

import com.norvalin.smstransfer.SettingsActivity;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.SettingsFragment fragment;

    public PreferenceChangeListener(SettingsActivity.SettingsFragment frag) {
        this.fragment = frag;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The change goes through; the preference stores it in the "settings" file.
        return true;
    }
}
