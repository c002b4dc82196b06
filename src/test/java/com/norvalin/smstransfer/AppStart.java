package com.norvalin.smstransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The app's start here: Robolectric plays the phone. It launches SettingsActivity with the
 * project's application class, manifest and resources (fresh app data), then makes the moves given
 * as arguments, a user's or the system's:
 *   tap:TEXT      tap the shown view (or 《》 link) with that text, in the topmost window holding it
 *   type:TEXT     type into the shown text field
 *   grant, deny   answer the pending permission request
 *   allow, refuse answer the battery-optimisation screen
 *   sent:CODE     the radio's send result for the last SMS (-1 is RESULT_OK)
 *   delivered:N   the delivery report for the last SMS, with status N (0 is delivered)
 *   back          the back key; relaunch: a new SettingsActivity; boot: BOOT_COMPLETED
 * After the launch and each move it prints the text of every shown view in each window and writes
 * a PNG of each window to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    private int step;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Intent askedForResult;
    private Intent askedForPermissions;
    private Toast lastToast;
    private ShadowSmsManager.TextSmsParams lastSms;

    public static void main(String[] args)
    {
        // The run happens in Robolectric's class loader, which sees system properties, not fields.
        System.setProperty("smstransfer.moves", String.join("\n", args));
        File[] screens = new File("target/screens").listFiles();
        for (File screen : screens == null ? new File[0] : screens)
        {
            screen.delete();
        }
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        activities.push(Robolectric.buildActivity(SettingsActivity.class).setup());
        show("launch");
        for (String move : System.getProperty("smstransfer.moves", "").split("\n"))
        {
            if (!move.isEmpty())
            {
                make(move);
                show(move);
            }
        }
    }

    private void make(String move) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String arg = move.substring(move.indexOf(':') + 1);
        if (move.startsWith("tap:"))
        {
            tap(arg);
        }
        else if (move.startsWith("type:"))
        {
            ((EditText) find(arg, EditText.class)).setText(arg);
        }
        else if (move.equals("grant") || move.equals("deny"))
        {
            answer(top(), askedForPermissions, move.equals("grant"));
        }
        else if (move.equals("allow") || move.equals("refuse"))
        {
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), move.equals("allow"));
            shadowOf(top()).receiveResult(askedForResult, move.equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        else if (move.startsWith("sent:"))
        {
            lastSms.getSentIntent().send(app, Integer.parseInt(arg), null);
        }
        else if (move.startsWith("delivered:"))
        {
            lastSms.getDeliveryIntent().send(app, Activity.RESULT_OK, new Intent().putExtra("pdu", statusReport(Integer.parseInt(arg))));
        }
        else if (move.equals("back"))
        {
            top().onBackPressed();
        }
        else if (move.equals("relaunch"))
        {
            while (!activities.isEmpty())
            {
                close(activities.pop());
            }
            activities.push(Robolectric.buildActivity(SettingsActivity.class).setup());
        }
        else if (move.equals("boot"))
        {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        }
        else
        {
            System.out.println("unknown move: " + move);
        }
    }

    /** The system's permission screen hands back its answer to request, as on a phone. */
    static void answer(Activity activity, Intent request, boolean grant)
    {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (grant)
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        else
        {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** A GSM SMS-STATUS-REPORT for message 1 to 10086, as the network sends it, with status st. */
    static byte[] statusReport(int st)
    {
        byte[] time = {0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x23};
        byte[] pdu = {0x00, 0x06, 0x01, 0x05, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6};
        pdu = Arrays.copyOf(pdu, pdu.length + 15);
        System.arraycopy(time, 0, pdu, 8, 7);
        System.arraycopy(time, 0, pdu, 15, 7);
        pdu[22] = (byte) st;
        return pdu;
    }

    /** Destroys the activity and, as the system does, removes the windows it left open. */
    private static void close(ActivityController<? extends Activity> controller)
    {
        Activity activity = controller.pause().stop().destroy().get();
        for (View root : roots())
        {
            Context context = root.getContext();
            while (context != activity && context instanceof ContextWrapper)
            {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity)
            {
                WindowManagerGlobal.getInstance().removeView(root, true);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private Activity top()
    {
        return activities.peek().get();
    }

    private void tap(String text)
    {
        View view = find(text, View.class);
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned && !text.equals(((TextView) view).getText().toString()))
        {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            int start = spanned.toString().indexOf(text);
            spanned.getSpans(start, start + text.length(), ClickableSpan.class)[0].onClick(view);
            return;
        }
        while (!view.isClickable())
        {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The shown view of that type whose text is text, else one whose text holds it, in the
     * topmost window that has one. Any shown EditText matches.
     */
    private View find(String text, Class<?> type)
    {
        View[] roots = roots();
        for (boolean exact : new boolean[]{true, false})
        {
            for (int i = roots.length - 1; i >= 0; --i)
            {
                View view = find(roots[i], text, type, exact);
                if (view != null)
                {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("nothing shown holds: " + text);
    }

    private static View find(View view, String text, Class<?> type, boolean exact)
    {
        if (!view.isShown())
        {
            return null;
        }
        if (type.isInstance(view) && (type == EditText.class || view instanceof TextView
                && (exact ? ((TextView) view).getText().toString().equals(text) : ((TextView) view).getText().toString().contains(text))))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text, type, exact);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    static View[] roots()
    {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        return Arrays.stream(windows.getViewRootNames()).map(windows::getRootView).toArray(View[]::new);
    }

    private void show(String move) throws Exception
    {
        ShadowLooper.idleMainLooper();
        System.out.println("===== " + move);
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
        {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
            {
                askedForPermissions = started;
                System.out.println("asks for permissions: " + Arrays.toString(started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            System.out.println("started activity: " + started + (started.getData() == null ? "" : " " + started.getDataString()));
            if (started.getComponent() != null && started.getComponent().getClassName().equals(HtmlViewActivity.class.getName()))
            {
                activities.push(Robolectric.buildActivity(HtmlViewActivity.class, started).setup());
            }
            else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction()))
            {
                askedForResult = started;
            }
        }
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            System.out.println("started service: " + service.getComponent().getShortClassName());
        }
        while (!activities.isEmpty() && top().isFinishing())
        {
            System.out.println("finished: " + top().getClass().getSimpleName());
            close(activities.pop());
        }
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms != null && sms != lastSms)
        {
            lastSms = sms;
            System.out.println("SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
        }
        if (ShadowToast.getLatestToast() != lastToast)
        {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("BootReceiver enabled: " + (app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED));
        View[] roots = roots();
        File dir = new File("target/screens");
        dir.mkdirs();
        ++step;
        for (int i = 0; i < roots.length; ++i)
        {
            View root = roots[i];
            System.out.println("-- window " + i + " (" + root.getClass().getSimpleName() + ")");
            print(root);
            if (root.getWidth() > 0 && root.getHeight() > 0)
            {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(dir, step + "-" + i + ".png")))
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }

    private static void print(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof TextView && ((TextView) view).length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText() + state);
        }
        else if (view instanceof ProgressBar)
        {
            System.out.println("  [loading]");
        }
        else if (view instanceof WebView)
        {
            System.out.println("  [page " + ((WebView) view).getUrl() + "]");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
        {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
