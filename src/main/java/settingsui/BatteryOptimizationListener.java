package settingsui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.norvalin.smstransfer.SettingsActivity;

public class BatteryOptimizationListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public BatteryOptimizationListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Asks the system to exempt this package from battery optimisation. The result arrives
        // with request code 1.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1);
    }
}
