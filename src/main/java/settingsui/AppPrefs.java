package settingsui;

import android.content.SharedPreferences;

public class AppPrefs {
    public static AppPrefs instance;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    /**
     * commit writes synchronously, so the value is stored before this returns.
     */
    public void setSmsDenied(boolean denied) {
        editor.putBoolean("smsDenied", denied);
        editor.commit();
    }

    /**
     * The lazy singleton is not synchronized. The preferences and editor fields must be set
     * elsewhere before use.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    public boolean isAgreed() {
        return preferences.getBoolean("agreed", false);
    }
}
