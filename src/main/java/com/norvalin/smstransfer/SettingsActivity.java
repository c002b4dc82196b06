/*
 * Hosts the settings screen and runs a stepwise permission flow, which onCreate starts when the
 * user has already accepted the agreement. permissionStep goes from 1 to 5: requestNextPermission
 * asks for the current step's permissions, and the results come back as messages to handleMessage,
 * which either advances the step or shows a denial hint. Denial flags stored in AppPrefs let later
 * runs skip the phone and contact steps, or stop at the SMS steps. After the last step,
 * applyServiceState either starts the keep-alive service and listens for test-SMS results, or
 * shows a permission prompt. The nested SettingsFragment inflates the preferences and finds list
 * rows by adapter position, so it can toggle the test button and place an info popup.
 */
package com.norvalin.smstransfer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import settingsui.ActionClickListener;
import settingsui.ActivityTask;
import settingsui.AgreeClickListener;
import settingsui.AppPrefs;
import settingsui.BatteryOptimizationListener;
import settingsui.DismissAndFinishListener;
import settingsui.PermissionRequestRunnable;
import settingsui.PreferenceChangeListener;
import settingsui.RunnableClickListener;
import settingsui.RunnableDismissListener;
import settingsui.Tooltip;
import settingsui.TooltipShowRunnable;
import settingsui.WeakHandler;

import tasks.PermissionRunnable;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity implements Handler.Callback
{
    private static final String TAG = "SettingsActivity";
    /**
     * Starts with only the boot permission. The constructor appends more entries by API level, and
     * step 1 requests whichever of them are still denied.
     */
    @SuppressLint("InlinedApi")
    public String[] permissions = new String[]{
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };
    // 权限请求步骤，取值 1~5
    public int permissionStep = 1;
    /**
     * Messages sent through it use the codes handleMessage switches on: what 1 requests the
     * current step, 2 advances one step, and 3 reports a permission result, with arg1 as the
     * request code and arg2 as 1 for granted.
     */
    public final WeakHandler permissionHandler = new WeakHandler(this);

    /**
     * Runs after the field initializer, so permissions already holds the boot entry. Each check
     * copies the array into one a slot longer and appends one entry. Example: on API 28 the result
     * is boot, foreground service, ignore battery optimizations; on API 23 to 27 it is boot and
     * the battery entry; below 23 it is boot alone.
     */
    public SettingsActivity()
    {
        int sdk = Build.VERSION.SDK_INT;
        if(sdk >= Build.VERSION_CODES.P)
        {
            String[] extended = new String[permissions.length + 1];
            System.arraycopy(permissions, 0, extended, 0, permissions.length);
            extended[permissions.length] = Manifest.permission.FOREGROUND_SERVICE;
            permissions = extended;
        }
        if(sdk >= Build.VERSION_CODES.M)
        {
            String[] extended = new String[permissions.length + 1];
            System.arraycopy(permissions, 0, extended, 0, permissions.length);
            extended[permissions.length] = Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
            permissions = extended;
        }
    }

    /**
     * Opens HtmlViewActivity on a bundled agreement page, passing its path in the file extra and
     * the localized title in the title extra.
     */
    static public void showAgreement(Context context)
    {
        String title = context.getString(R.string.agreement_activity_title);
        Intent intent = new Intent(context, HtmlViewActivity.class);
        intent.putExtra("file", "file:///android_asset/agreement.html");
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Same as showAgreement but with the privacy page and its title; AgreementLinkSpan type 1
     * calls this.
     */
    static public void showPrivacyPolicy(Context context)
    {
        String title = context.getString(R.string.privacy_activity_title);
        Intent intent = new Intent(context, HtmlViewActivity.class);
        intent.putExtra("file", "file:///android_asset/privacy.html");
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Switches the BootReceiver component on or off in the package manager; onCreate enables it
     * only when the agreement is accepted. DONT_KILL_APP keeps the running process alive through
     * the change, and any failure is logged and otherwise ignored.
     */
    public final void setBootReceiverEnabled(boolean enable)
    {
        Log.d(TAG, "enableReceiveBootComplete: " + enable);
        try
        {
            ComponentName receiver = new ComponentName(this, BootReceiver.class);
            int newState;
            if (enable)
            {
                newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
            else
            {
                newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            getPackageManager().setComponentEnabledSetting(receiver, newState, PackageManager.DONT_KILL_APP);
        }
        catch (Exception e)
        {
            Log.e(TAG, "enable receive boot complete failed: " + e.getMessage());
        }
    }

    /**
     * Preference screen backed by the settings shared-preferences file. Its rows are found by
     * adapter positions computed from preference order values, so any change to the ordering or
     * categories in root_preferences must keep that arithmetic valid.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        public static final int initialValue = 0;
        /**
         * Created once by showDestNumberInfo(true) and kept while non-null, so repeated layout
         * passes do not stack popups.
         */
        public PopupWindow infoPopup;
        public Tooltip helper;

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            setDivider(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
            // Every global layout pass runs adjustUi again, so the test button state and the info
            // popup catch up with rows that were only just laid out. The listener is not removed
            // anywhere here, so this repeats for the fragment's whole life.
            ViewTreeObserver observer = getListView().getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    SettingsFragment.this.adjustUi(initialValue);
                }
            });
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            getListView().setVerticalScrollBarEnabled(false);
        }

        /**
         * Maps the preference to its RecyclerView row by adding one header row per non-screen
         * ancestor plus that ancestor's order. Example: item order 2 inside a category of order 1
         * gives 2 + 1 + 1 = 4. The row is looked up by that adapter position, so scrolling does
         * not shift it; a row that is not laid out has no button to update.
         */
        public final void setSmsTestEnabled(boolean enabled)
        {
            Preference smsTest = findPreference("sms_test");
            if(smsTest == null)
            {
                return;
            }
            int order = smsTest.getOrder();
            PreferenceGroup parent = smsTest.getParent();
            while(parent != null)
            {
                if(!(parent instanceof PreferenceScreen))
                {
                    ++order;
                    order += parent.getOrder();
                }
                parent = parent.getParent();
            }
            Log.d(TAG, "button order: " + order);
            RecyclerView listView = getListView();
            // findViewByPosition returns null for a position with no attached view, which is why
            // row is checked before the button lookup.
            View row = listView.getLayoutManager().findViewByPosition(order);
            View testButton = row == null ? null : row.findViewById(R.id.sms_test);
            if(testButton != null)
            {
                testButton.setEnabled(enabled);
            }
        }

        /**
         * Enables the test button only when a destination number is stored and the sms_test
         * preference itself is enabled. A preference disabled through setPreferencesEnabled
         * therefore keeps the button off across layout passes. It then asks for the info popup,
         * which is created at most once.
         */
        private void adjustUi(int position)
        {
            EditTextPreference preference = findPreference("dest_number");
            if(preference != null)
            {
                // 判断发送测试的可用状态，有两个条件：
                // 1.目标手机有效
                // 2.发送测试项可用
                boolean enabled = !TextUtils.isEmpty(preference.getText()) && findPreference("sms_test").isEnabled();
                setSmsTestEnabled(enabled);
            }
            showDestNumberInfo(true);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // Must run before setPreferencesFromResource so the inflated preferences read and
            // write the settings file rather than the default one.
            getPreferenceManager().setSharedPreferencesName("settings");
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            EditTextPreference destNumberPref = findPreference("dest_number");
            if(destNumberPref != null)
            {
                // Changes to the destination number go through PreferenceChangeListener, which is
                // given this fragment.
                destNumberPref.setOnPreferenceChangeListener(new PreferenceChangeListener(this));
            }
            AboutPreference versionPref = findPreference("version");
            if(versionPref != null)
            {
                try
                {
                    Context context = getContext();
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    // The version name fills the version format string, and the result is parsed
                    // as HTML.
                    versionPref.value = Html.fromHtml(String.format(context.getString(R.string.version), info.versionName));
                    // itemView is still null when the row has not been bound yet; value is stored
                    // on the preference either way, and any failure is only printed.
                    View itemView = versionPref.itemView;
                    if(itemView != null)
                    {
                        ((TextView) itemView.findViewById(R.id.value)).setText(versionPref.value);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // 按日期处理推荐项：2023年2月1日前移除，2023年7月1日前设置其状态
            Calendar calendar = Calendar.getInstance();
            // Encodes today as a yyyyMMdd integer so that a plain integer comparison follows
            // calendar order; MONTH is zero-based, hence the plus one. Example: day 5 of the third
            // month gives year*10000 + 300 + 5.
            int date = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
            Log.d(TAG, "current date: " + date);
            if(date < 20230201)
            {
                AboutPreference recommendPref = findPreference("recommend");
                PreferenceCategory aboutGroup = findPreference("about");
                if(aboutGroup != null && recommendPref != null)
                {
                    aboutGroup.removePreference(recommendPref);
                }
            }
            else if(date < 20230701)
            {
                AboutPreference recommendPref = findPreference("recommend");
                if(recommendPref != null)
                {
                    recommendPref.badgeState = 1;
                }
            }
        }

        @Override
        public void onDestroy()
        {
            // Dismisses the info popup so it is not left showing once the fragment is gone; the
            // field itself stays set.
            Log.d(TAG, "onDestroy");
            super.onDestroy();
            showDestNumberInfo(false);
        }

        /**
         * With show true it creates and shows the popup once; with false it only dismisses an
         * existing popup.
         */
        public final void showDestNumberInfo(boolean show)
        {
            if(show)
            {
                if(infoPopup == null)
                {
                    View layout = LayoutInflater.from(getContext()).inflate(R.layout.dest_number_info, null, false);
                    // Clicks on the popup go to ActionClickListener with action code 1.
                    layout.setOnClickListener(new ActionClickListener(this, 1));
                    infoPopup = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    infoPopup.setBackgroundDrawable(new BitmapDrawable());
                    Preference preference = findPreference("dest_number");
                    RecyclerView listView = getListView();
                    // Counts one header row for the parent category, plus the category's order and
                    // the item's order. Example: category order 0 and item order 1 give row 2.
                    // Unlike setSmsTestEnabled, this counts only one ancestor level, so
                    // dest_number must sit directly in a category under the screen.
                    int position = preference.getParent().getOrder() + 1 + preference.getOrder();
                    View row = listView.getLayoutManager().findViewByPosition(position);
                    if(row == null)
                    {
                        // The row is not laid out yet: a later layout pass creates the popup.
                        infoPopup = null;
                        return;
                    }
                    View title = row.findViewById(android.R.id.title);
                    // measure(0, 0) passes UNSPECIFIED specs, so the popup reports its natural
                    // height before it is shown.
                    layout.measure(0, 0);
                    // showAsDropDown places the popup below the anchor. Subtracting the title
                    // height lifts it to the title's top, and the second term centres it
                    // vertically. Example: title 60 px and popup 40 px give y = -60 + 10 = -50. It
                    // is aligned to the end edge with a 20 px horizontal offset.
                    infoPopup.showAsDropDown(title, 20, -title.getHeight() + (title.getHeight() - layout.getMeasuredHeight()) / 2, Gravity.END);
                }
            }
            else
            {
                if(infoPopup != null)
                {
                    infoPopup.dismiss();
                }
            }
        }
    }

    /**
     * Clickable part of the agreement text: type 1 opens the privacy policy, type 2 opens the
     * agreement, and any other type does nothing.
     */
    public static class AgreementLinkSpan extends ClickableSpan
    {
        public int type;

        public AgreementLinkSpan(int type)
        {
            super();
            this.type = type;
        }

        @Override
        public void onClick(@NonNull View widget)
        {
            switch(this.type)
            {
                case 1:
                    showPrivacyPolicy(widget.getContext());
                    break;
                case 2:
                    showAgreement(widget.getContext());
                    break;
            }
        }
    }

    /**
     * Final step of the permission flow, also reached early when SMS was denied before. With true
     * it starts KeepAliveService, warns if the app is still subject to battery optimization, and
     * registers smsResultReceiver for the two test-SMS result actions. With false it shows the
     * grant-permission tooltip instead.
     */
    public final void applyServiceState(boolean enable)
    {
        if(enable)
        {
            // 启动服务和广播接收器
            startService(new Intent(this, KeepAliveService.class));
            // 高版本下，检查service是否被允许忽略电池优化
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if(!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
                {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("重要提示")
                            .setMessage(R.string.request_ignore_battery_strategy)
                            .setPositiveButton("确定", new BatteryOptimizationListener(this))
                            .create();
                    // The dialog cannot be dismissed by tapping outside, so the user has to press
                    // its button, which is handled by BatteryOptimizationListener.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norvalin.smstransfer.SMS_SEND_RESULT");
            filter.addAction("com.norvalin.smstransfer.SMS_DELIVER_RESULT");
            // The receiver is registered only on this path; onDestroy unregisters it inside a try
            // because reaching onDestroy does not mean this line ran.
            registerReceiver(smsResultReceiver, filter);
        }
        else
        {
            if(permissionDialog == null)
            {
                // Created once and reused; onDestroy dismisses its popup if it is showing.
                permissionDialog = new PermissionDialog(this, Gravity.LEFT, R.string.grant_permission_hint, R.string.grant_permission, false, new SettingsTooltipState(this));
            }
            // The start time is handed to TooltipShowRunnable, which is run immediately on this
            // thread.
            long startTime = System.currentTimeMillis();
            Log.d(TAG, "startTime: " + startTime);
            new TooltipShowRunnable(this, startTime).run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.settings_activity);
        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the previous one.
        if(savedInstanceState == null)
        {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.settings, settingsFragment);
            transaction.commit();
        }
        AppPrefs prefs = AppPrefs.getInstance();
        // Without agreement no permission is requested and the boot receiver is switched off; the
        // agreement popup comes from onAttachedToWindow.
        if(prefs.isAgreed())
        {
            requestNextPermission();
            setBootReceiverEnabled(true);
        }
        else
        {
            setBootReceiverEnabled(false);
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void onTestSend(View view)
    {
        Context context = SMSApplication.instance;
        if(hasSmsPermissions())
        {
            String destNumber = AppPrefs.getInstance().preferences.getString("dest_number", "");
            Intent sendResult = new Intent("com.norvalin.smstransfer.SMS_SEND_RESULT");
            // Both PendingIntents use request code 0 and no flags; their actions differ, so they
            // remain two separate broadcasts.
            PendingIntent sendIntent = PendingIntent.getBroadcast(this, 0, sendResult, 0);
            Intent deliverResult = new Intent("com.norvalin.smstransfer.SMS_DELIVER_RESULT");
            PendingIntent deliverIntent = PendingIntent.getBroadcast(this, 0, deliverResult, 0);
            boolean sent = SMSReceiver.sendSms(destNumber, context.getString(R.string.sms_test_content), sendIntent, deliverIntent);
            if(!sent)
            {
                Toast.makeText(context, R.string.sms_test_send_failed, Toast.LENGTH_SHORT).show();
            }
            else
            {
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                setPreferencesEnabled(null, false);
            }
        }
        else
        {
            Toast.makeText(context, R.string.sms_permission_not_granted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recursively enables or disables every leaf preference; the groups themselves are left
     * unchanged. A null group means the whole screen, and in that case the test button is toggled
     * directly as well, because it is a view found by id inside its row.
     */
    public final void setPreferencesEnabled(PreferenceGroup group, boolean enabled)
    {
        if(group == null)
        {
            group = settingsFragment.getPreferenceScreen();
            settingsFragment.setSmsTestEnabled(enabled);
        }
        int count = group.getPreferenceCount();
        for (int i = 0; i < count; ++i)
        {
            Preference pref = group.getPreference(i);
            if(pref instanceof PreferenceGroup)
            {
                setPreferencesEnabled((PreferenceGroup)pref, enabled);
            }
            else
            {
                pref.setEnabled(enabled);
            }
        }
    }

    /**
     * True only when both RECEIVE_SMS and SEND_SMS are granted; the local array shadows the
     * permissions field.
     */
    public final boolean hasSmsPermissions()
    {
        String[] permissions = new String[]{
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS
        };
        for (String permission : permissions)
        {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a hint that cannot be closed by tapping outside; dismissing it by any route runs the
     * given runnable through RunnableDismissListener.
     */
    public final void showPermissionHint(int msgId, Runnable runnable)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warm_hint)
                .setMessage(msgId)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new RunnableDismissListener(runnable));
        dialog.show();
    }

    /**
     * Keeps only the permissions that are still denied. If none are left, message 2 moves on to
     * the next step. Steps 4 and 5 are also skipped with message 2 when the phone or contact
     * denial flag was stored earlier, so the user is not asked again. Otherwise the remaining
     * permissions go to PermissionRequestRunnable.
     */
    public void requestPermissions(int step, String[] permissions)
    {
        ArrayList<String> permissionList = new ArrayList<>();
        for (String permission : permissions)
        {
            if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
            {
                permissionList.add(permission);
            }
        }
        if(permissionList.size() == 0)
        {
            permissionHandler.sendEmptyMessage(2);
        }
        else
        {
            if(step == 4 && AppPrefs.getInstance().preferences.getBoolean("phoneDenied", false))
            {
                permissionHandler.sendEmptyMessage(2);
                return;
            }
            if(step == 5 && AppPrefs.getInstance().preferences.getBoolean("contactDenied", false))
            {
                permissionHandler.sendEmptyMessage(2);
                return;
            }
            String[] requests = permissionList.toArray(new String[0]);
            PermissionRequestRunnable request = new PermissionRequestRunnable(this, requests);
            int hintId = 0;
            boolean show = true;
            // The hint is chosen from the permissionStep field, not the step argument;
            // requestNextPermission passes the field's value, so the two match. Step 1 has no hint
            // and requests at once; steps 2 to 5 first show an explanation whose OK button runs
            // the request.
            switch(permissionStep)
            {
                case 2:
                    hintId = R.string.require_recv_sms_permission;
                    break;
                case 3:
                    hintId = R.string.require_send_sms_permission;
                    break;
                case 4:
                    hintId = R.string.require_phone_permission;
                    break;
                case 5:
                    hintId = R.string.require_contact_permission;
                    break;
                default:
                    show = false;
                    break;
            }
            if(show)
            {
                AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.warm_hint)
                        .setMessage(hintId)
                        .setPositiveButton(android.R.string.ok, new RunnableClickListener(request))
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            else
            {
                request.run();
            }
        }
    }

    /**
     * Dispatches on permissionStep: 1 requests the boot and service list, 2 RECEIVE_SMS, 3
     * SEND_SMS, 4 phone state (plus phone numbers on API 26 and up), and 5 contacts. At steps 2
     * and 3 a stored SMS denial ends the flow and goes straight to applyServiceState(false), so
     * steps 4 and 5 are not reached. Any other value does nothing.
     */
    public final void requestNextPermission()
    {
        switch(permissionStep)
        {
            case 1:
                requestPermissions(1, permissions);
                break;
            case 2:
                if(AppPrefs.getInstance().preferences.getBoolean("smsDenied", false))
                {
                    applyServiceState(false);
                    return;
                }
                requestPermissions(2, new String[]{Manifest.permission.RECEIVE_SMS});
                break;
            case 3:
                if(AppPrefs.getInstance().preferences.getBoolean("smsDenied", false))
                {
                    applyServiceState(false);
                    return;
                }
                requestPermissions(3, new String[]{Manifest.permission.SEND_SMS});
                break;
            case 4:
                String[] permissions;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    permissions = new String[] {
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_PHONE_NUMBERS
                    };
                }
                else
                {
                    permissions = new String[]{ Manifest.permission.READ_PHONE_STATE };
                }
                requestPermissions(4, permissions);
                break;
            case 5:
                requestPermissions(5, new String[]{Manifest.permission.READ_CONTACTS});
                break;
        }
    }

    /**
     * Returns true for every message, marking it handled. For what 3, arg2 of 1 means every
     * requested permission was granted: request codes 1 and 2 then clear the SMS denial flag, and
     * the flow advances. On denial, codes 1 and 2 set the SMS flag, codes 3 and 4 store the phone
     * or contact flag, and a hint is shown whose dismissal runs the chosen task. Nothing advances
     * the step here on denial, and an unknown code is dropped without a hint.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
                requestNextPermission();
                break;
            case 3:
                if(msg.arg2 == 1)
                {
                    if (msg.arg1 == 1 || msg.arg1 == 2)
                    {
                        AppPrefs.getInstance().setSmsDenied(false);
                    }
                    advanceStep();
                }
                else
                {
                    Runnable runnable = null;
                    int hintId = 0;
                    switch(msg.arg1)
                    {
                        case 1:
                        case 2:
                            AppPrefs.getInstance().setSmsDenied(true);
                            hintId = (msg.arg1 == 1 ? R.string.recv_sms_permission_denied : R.string.send_sms_permission_denied);
                            runnable = new ActivityTask(this, 0);
                            break;
                        case 3:
                        {
                            AppPrefs prefs = AppPrefs.getInstance();
                            // commit writes synchronously, so the flag is stored before
                            // requestPermissions next reads it.
                            prefs.editor.putBoolean("phoneDenied", true);
                            prefs.editor.commit();
                            hintId = R.string.phone_permission_denied;
                            runnable = new PermissionRunnable(this, 3);
                            break;
                        }
                        case 4:
                        {
                            AppPrefs prefs = AppPrefs.getInstance();
                            prefs.editor.putBoolean("contactDenied", true);
                            prefs.editor.commit();
                            hintId = R.string.contact_permission_denied;
                            runnable = new ActivityTask(this, 1);
                            break;
                        }
                        default:
                            return true;
                    }
                    showPermissionHint(hintId, runnable);

                }
                break;
            case 2:
                advanceStep();
                break;
        }
        return true;
    }

    /**
     * Request code 1 comes back from the battery-optimization exemption screen. If the app is
     * still not exempt, a dialog offers to open that screen again with the same code, so each
     * refusal returns here. Once exempt, a boot-start hint is shown that can be closed by tapping
     * outside. Below API 23 nothing happens.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case 1:
                // 高版本下，检查service是否被允许忽略电池优化
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    AlertDialog dialog;
                    boolean cancelable = false;
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if(!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
                    {
                        dialog = new AlertDialog.Builder(this)
                                        .setTitle("重要提示")
                                        .setMessage(R.string.ignore_battery_strategy_not_allowed)
                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                                intent.setData(Uri.parse("package:" + getPackageName()));
                                                startActivityForResult(intent, 1);
                                            }
                                        })
                                        .setNegativeButton("否", null)
                                        .create();
                    }
                    else
                    {
                        dialog = new AlertDialog.Builder(this)
                                .setTitle("重要提示")
                                .setMessage(R.string.boot_start_hint)
                                .setPositiveButton("确定", null)
                                .create();
                        cancelable = true;
                    }
                    dialog.setCanceledOnTouchOutside(cancelable);
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Shows the agreement popup while the agreement is not yet accepted. It runs here because
     * showAtLocation needs the activity window to be attached.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!AppPrefs.getInstance().isAgreed())
        {
            String userAgreementText = getString(R.string.user_agreement);
            // The string must contain two bracketed titles, the privacy policy first and the
            // agreement second; the second pair is searched from the first closing bracket onward.
            // A missing bracket makes indexOf return -1, and setSpan then throws.
            int privacyPolicyStart = userAgreementText.indexOf("《");
            int privacyPolicyEnd = userAgreementText.indexOf("》");
            int agreementTextStart = userAgreementText.indexOf("《", privacyPolicyEnd);
            int agreementTextEnd = userAgreementText.indexOf("》", agreementTextStart);
            SpannableString userAgreement = new SpannableString(userAgreementText);
            // Each end index is increased by one so the span covers its closing bracket. Example:
            // brackets at 4 and 9 give a span from 4 to 10.
            userAgreement.setSpan(new AgreementLinkSpan(1), privacyPolicyStart, privacyPolicyEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            userAgreement.setSpan(new AgreementLinkSpan(2), agreementTextStart, agreementTextEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.user_agreement_dialog, null, false);
            TextView text = layout.findViewById(R.id.user_agreement);
            text.setText(userAgreement);
            // LinkMovementMethod makes the ClickableSpans respond to taps, and the transparent
            // highlight hides the press colour.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
            // Full-screen popup centred over the content view; the agree and disagree listeners
            // each receive this activity and the popup.
            PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new BitmapDrawable());
            layout.findViewById(R.id.agree).setOnClickListener(new AgreeClickListener(this, window));
            layout.findViewById(R.id.disagree).setOnClickListener(new DismissAndFinishListener(this, window));
            window.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Dismisses the permission tooltip popup if it is showing and, when the agreement is accepted,
     * unregisters smsResultReceiver. The exception is swallowed because the receiver is registered
     * only when applyServiceState(true) ran.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(permissionDialog != null && permissionDialog.popup.isShowing())
        {
            permissionDialog.popup.dismiss();
        }
        if(AppPrefs.getInstance().isAgreed())
        {
            try
            {
                unregisterReceiver(smsResultReceiver);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Step 5 is the last one: at that point the service state follows whether both SMS permissions
     * are held. Otherwise the step is incremented and the next one is requested. Example: step 3
     * advances to 4 and asks for the phone permissions.
     */
    public final void advanceStep()
    {
        if(permissionStep == 5)
        {
            applyServiceState(hasSmsPermissions());
        }
        else
        {
            ++permissionStep;
            requestNextPermission();
        }
    }

    /**
     * Any denied entry makes the whole request count as denied, while an empty result array counts
     * as granted. The request code and the 1/0 grant flag travel as arg1 and arg2 of message 3.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int grantResult : grantResults)
        {
            if(grantResult == PackageManager.PERMISSION_DENIED)
            {
                granted = false;
                break;
            }
        }
        permissionHandler.handler.obtainMessage(3, requestCode, granted ? 1 : 0).sendToTarget();
    }

    /**
     * Handles the two test-SMS broadcasts. A send result matters only on failure, which ends the
     * test at once; a successful send waits for the delivery report. The delivery report's PDU
     * status decides the toast, with 0 counting as success, and in either case the loading view is
     * hidden and the preferences are enabled again.
     */
    public final BroadcastReceiver smsResultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            assert action != null;
            switch(action)
            {
                case "com.norvalin.smstransfer.SMS_SEND_RESULT":
                {
                    int resultCode = getResultCode();
                    Log.d(TAG, "sms send result: " + resultCode);
                    if(resultCode != Activity.RESULT_OK)
                    {
                        Toast.makeText(context, R.string.sms_test_send_failed, Toast.LENGTH_SHORT).show();
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        setPreferencesEnabled(null, true);
                    }
                }
                break;
                case "com.norvalin.smstransfer.SMS_DELIVER_RESULT":
                {
                    byte[] pdu = intent.getByteArrayExtra("pdu");
                    SmsMessage message = SmsMessage.createFromPdu(pdu);
                    int result = message.getStatus();
                    Log.d(TAG, "result=" + result);
                    Toast.makeText(context, result != 0 ? R.string.sms_test_send_failed : R.string.sms_test_send_success, Toast.LENGTH_SHORT).show();
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    setPreferencesEnabled(null, true);
                }
                break;
            }
        }
    };

    /**
     * Created lazily by applyServiceState(false) and null until then.
     */
    public PermissionDialog permissionDialog;
    /**
     * Created with the activity and attached in onCreate; setPreferencesEnabled and the test
     * button logic reach the screen through it.
     */
    public final SettingsFragment settingsFragment = new SettingsFragment();
}
