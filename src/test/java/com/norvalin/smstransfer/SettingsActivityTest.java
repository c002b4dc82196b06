package com.norvalin.smstransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import settingsui.AppPrefs;

/** The settings screen's jobs, through SettingsActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    private Application app;
    private SharedPreferences settings;
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private SettingsActivity launch(boolean agreed)
    {
        settings.edit().putBoolean("agreed", agreed).commit();
        return launch();
    }

    private SettingsActivity launch()
    {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Answers the permission request the activity made last, all granted or all denied. */
    private void answer(Activity activity, int requestCode, boolean grant)
    {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        AppStart.answer(activity, request, grant);
        ShadowLooper.idleMainLooper();
    }

    /** Checks the shown dialog's message, then presses its positive button or dismisses it. */
    private void close(int messageId, boolean positive)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
        if (positive)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        else
        {
            dialog.dismiss();
        }
        ShadowLooper.idleMainLooper();
    }

    private View shownView(int id)
    {
        for (View root : AppStart.roots())
        {
            if (root.isShown() && root.findViewById(id) != null)
            {
                return root.findViewById(id);
            }
        }
        return null;
    }

    private boolean bootReceiverEnabled()
    {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private String startedService()
    {
        Intent service = shadowOf(app).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    /** Every permission the flow asks for, so that it runs to its end at launch. */
    private void grantAll()
    {
        shadowOf(app).grantPermissions(new SettingsActivity().permissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void settingsScreenShowsListAndAboutRows()
    {
        SettingsActivity activity = launch(true);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertFalse("no number yet", activity.findViewById(R.id.sms_test).isEnabled());
        SettingsActivity.SettingsFragment fragment = activity.settingsFragment;
        assertTrue(fragment.findPreference("dest_number").isVisible());
        AboutPreference version = fragment.findPreference("version");
        assertEquals("V1.0", ((TextView) version.itemView.findViewById(R.id.value)).getText().toString());
        AboutPreference recommend = fragment.findPreference("recommend");
        assertEquals(View.GONE, recommend.itemView.findViewById(R.id.badge).getVisibility());
        recommend.badgeState = 1;
        fragment.getListView().getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, recommend.itemView.findViewById(R.id.badge).getVisibility());
        assertNull("no consent popup", shownView(R.id.user_agreement));
        assertTrue(bootReceiverEnabled());
    }

    @Test
    public void consentLinksOpenPagesAndAgreeStartsFlow()
    {
        SettingsActivity activity = launch(false);
        assertFalse(bootReceiverEnabled());
        TextView text = (TextView) shownView(R.id.user_agreement);
        Spanned agreement = (Spanned) text.getText();
        SettingsActivity.AgreementLinkSpan[] links = agreement.getSpans(0, agreement.length(), SettingsActivity.AgreementLinkSpan.class);
        assertEquals("《隐私政策》", agreement.subSequence(agreement.getSpanStart(links[0]), agreement.getSpanEnd(links[0])).toString());
        assertEquals("《用户协议》", agreement.subSequence(agreement.getSpanStart(links[1]), agreement.getSpanEnd(links[1])).toString());

        String[][] pages = {{"file:///android_asset/privacy.html", "隐私政策"}, {"file:///android_asset/agreement.html", "用户协议"}};
        for (int i = 0; i < 2; ++i)
        {
            links[i].onClick(text);
            Intent intent = shadowOf(app).getNextStartedActivity();
            HtmlViewActivity page = Robolectric.buildActivity(HtmlViewActivity.class, intent).setup().get();
            assertEquals(pages[i][1], page.getTitle().toString());
            ViewGroup content = page.findViewById(android.R.id.content);
            assertEquals(pages[i][0], shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }

        shownView(R.id.agree).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getBoolean("agreed", false));
        assertNull(shownView(R.id.user_agreement));
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(bootReceiverEnabled());
    }

    @Test
    public void disagreeClosesConsentAndFinishes()
    {
        SettingsActivity activity = launch(false);
        shownView(R.id.disagree).performClick();
        assertNull(shownView(R.id.user_agreement));
        assertTrue(activity.isFinishing());
        assertFalse(settings.getBoolean("agreed", false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    // Each step in order, phone and contact denials stored and honoured on the next launch
    @Test
    public void permissionFlowWalksStepsThenStartsService()
    {
        SettingsActivity activity = launch(true);
        assertNull("step 1 asks without a hint", ShadowAlertDialog.getLatestAlertDialog());
        answer(activity, 0, true);
        close(R.string.require_recv_sms_permission, true);
        answer(activity, 1, true);
        close(R.string.require_send_sms_permission, true);
        answer(activity, 2, true);
        close(R.string.require_phone_permission, true);
        answer(activity, 3, false);
        assertTrue(settings.getBoolean("phoneDenied", false));
        close(R.string.phone_permission_denied, false);
        close(R.string.require_contact_permission, true);
        answer(activity, 4, false);
        assertTrue(settings.getBoolean("contactDenied", false));
        assertNull("the flow ends after the contact hint", startedService());
        close(R.string.contact_permission_denied, false);

        assertEquals(KeepAliveService.class.getName(), startedService());
        boolean registered = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
        {
            registered |= wrapper.broadcastReceiver == activity.smsResultReceiver
                    && wrapper.intentFilter.hasAction("com.norvalin.smstransfer.SMS_SEND_RESULT")
                    && wrapper.intentFilter.hasAction("com.norvalin.smstransfer.SMS_DELIVER_RESULT");
        }
        assertTrue(registered);

        // Not exempt: the battery dialog asks for the exemption, then the result is checked.
        close(R.string.request_ignore_battery_strategy, true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        assertEquals("package:com.norvalin.smstransfer", request.intent.getDataString());
        assertEquals(1, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        close(R.string.ignore_battery_strategy_not_allowed, true);
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        close(R.string.boot_start_hint, true);

        // The next launch skips the granted steps and the denied phone and contact steps.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        SettingsActivity again = launch();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(KeepAliveService.class.getName(), startedService());
        assertTrue("exempt: no new dialog", last == ShadowAlertDialog.getLatestAlertDialog());
    }

    // A denied step-1 request stops the flow
    @Test
    public void stepOneDenialStopsFlow()
    {
        SettingsActivity activity = launch(true);
        answer(activity, 0, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(activity.permissionDialog);
    }

    // An SMS denial is stored, shows the grant bar, and its button asks again
    @Test
    public void smsDenialShowsGrantBarThatAsksAgain()
    {
        SettingsActivity activity = launch(true);
        answer(activity, 0, true);
        close(R.string.require_recv_sms_permission, true);
        answer(activity, 1, false);
        assertTrue(settings.getBoolean("smsDenied", false));
        close(R.string.recv_sms_permission_denied, false);
        PopupWindow bar = activity.permissionDialog.popup;
        assertTrue(bar.isShowing());
        assertEquals(app.getString(R.string.grant_permission_hint), ((TextView) bar.getContentView().findViewById(R.id.message)).getText().toString());

        // On the next launch the stored denial goes straight to the bar, once the view has a window,
        // though a garbage collection runs while the retry waits for it.
        controller = Robolectric.buildActivity(SettingsActivity.class).create();
        ShadowLooper.idleMainLooper();
        WeakReference<Object> probe = new WeakReference<>(new Object());
        while (probe.get() != null)
        {
            System.gc();
        }
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        SettingsActivity again = controller.get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        PopupWindow againBar = again.permissionDialog.popup;
        assertTrue(againBar.isShowing());

        againBar.getContentView().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.getBoolean("smsDenied", true));
        assertFalse(againBar.isShowing());
        assertNull(again.permissionDialog);
        close(R.string.require_recv_sms_permission, true);
        answer(again, 1, false);
        close(R.string.recv_sms_permission_denied, false);
        assertTrue(again.permissionDialog.popup.isShowing());

        // Destroying the screen takes the bar down with it.
        PopupWindow shown = again.permissionDialog.popup;
        controller.pause().stop().destroy();
        assertFalse(shown.isShowing());
    }

    @Test
    public void destNumberIsStoredAndEnablesTestButton()
    {
        SettingsActivity activity = launch(true);
        EditTextPreference destNumber = activity.settingsFragment.findPreference("dest_number");
        for (String number : new String[]{"13800138000", ""})
        {
            destNumber.performClick();
            ShadowLooper.idleMainLooper();
            DialogFragment dialog = (DialogFragment) activity.settingsFragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(number);
            ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(number, AppPrefs.getInstance().preferences.getString("dest_number", null));
            assertEquals(!number.isEmpty(), activity.findViewById(R.id.sms_test).isEnabled());
        }
    }

    private SettingsActivity readyToSend(String number)
    {
        settings.edit().putString("dest_number", number).commit();
        grantAll();
        return launch(true);
    }

    @Test
    public void testSmsShowsLoadingUntilDeliveryReport() throws Exception
    {
        SettingsActivity activity = readyToSend("13800138000");
        View button = activity.findViewById(R.id.sms_test);
        assertTrue(button.isEnabled());
        button.performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800138000", sms.getDestinationAddress());
        assertEquals(app.getString(R.string.sms_test_content), sms.getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertFalse(activity.settingsFragment.findPreference("dest_number").isEnabled());

        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("a sent SMS still waits for delivery", View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        sms.getDeliveryIntent().send(app, Activity.RESULT_OK, new Intent().putExtra("pdu", AppStart.statusReport(0)));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sms_test_send_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertTrue(activity.settingsFragment.findPreference("dest_number").isEnabled());
        assertTrue(activity.findViewById(R.id.sms_test).isEnabled());
    }

    // A failed send, a failed delivery, a send refused at once, no permission
    @Test
    public void testSmsFailuresToast() throws Exception
    {
        SettingsActivity activity = readyToSend("13800138000");
        String failed = app.getString(R.string.sms_test_send_failed);
        activity.onTestSend(null);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        ShadowLooper.idleMainLooper();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        activity.onTestSend(null);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent().send(app, Activity.RESULT_OK, new Intent().putExtra("pdu", AppStart.statusReport(0x40)));
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        settings.edit().putString("dest_number", "").commit();
        activity.onTestSend(null);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        activity.onTestSend(null);
        assertEquals(app.getString(R.string.sms_permission_not_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destNumberHelpShowsBelowTheTappedView()
    {
        SettingsActivity activity = launch(true);
        SettingsActivity.SettingsFragment fragment = activity.settingsFragment;
        assertTrue(fragment.infoPopup.isShowing());
        View info = fragment.infoPopup.getContentView();
        info.performClick();
        ShadowLooper.idleMainLooper();
        settingsui.Tooltip tooltip = fragment.helper;
        assertTrue(tooltip.popup.isShowing());
        assertEquals(app.getString(R.string.dest_number_help), tooltip.view.getText().toString());
        int[] location = new int[2];
        info.getLocationOnScreen(location);
        assertEquals("below the anchor's centre", location[1] + info.getHeight() / 2, tooltip.view.offset.y);
        tooltip.view.performClick();
        assertFalse(tooltip.popup.isShowing());

        // A short window, scrolled: the rows are found by position, and the popup waits until its
        // row is laid out.
        controller.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("+h100dp");
        SettingsActivity shortWindow = launch();
        RecyclerView list = shortWindow.settingsFragment.getListView();
        assertNull(shortWindow.settingsFragment.infoPopup);
        list.scrollToPosition(2);
        ShadowLooper.idleMainLooper();
        assertFalse("no number yet", shortWindow.findViewById(R.id.sms_test).isEnabled());
        list.scrollToPosition(1);
        ShadowLooper.idleMainLooper();
        assertTrue(shortWindow.settingsFragment.infoPopup.isShowing());
    }
}
