package settingsui;

import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.norvalin.smstransfer.PermissionDialog;
import com.norvalin.smstransfer.R;
import com.norvalin.smstransfer.SettingsActivity;

public class TooltipShowRunnable implements Runnable {
    public final SettingsActivity activity;
    public final long startTime;

    public TooltipShowRunnable(SettingsActivity activity, long startTime) {
        super();
        this.activity = activity;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        Log.d("SettingsActivity", "start time: " + startTime);
        // Gives up once 5 seconds have passed since the first attempt, which bounds the retries.
        if (System.currentTimeMillis() - startTime > 5000L) {
            return;
        }
        View view = activity.findViewById(R.id.settings);
        // A popup needs an attached window token to be shown.
        if (view != null && view.getWindowToken() != null) {
            PermissionDialog dialog = activity.permissionDialog;
            // The popup is shown only once, even if this runs again.
            if (!dialog.popup.isShowing()) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                dialog.popup.showAtLocation(view, Gravity.NO_GRAVITY, 0, location[1]);
            }
        } else {
            // The view is not attached yet, so try again shortly
            WeakHandler handler = activity.permissionHandler;
            // The node is linked right after the head, so the task stays strongly reachable while
            // it is posted.
            WeakHandler.ListNode node = new WeakHandler.ListNode(handler.lock, this);
            WeakHandler.ListNode head = handler.head;
            head.lock.lock();
            try {
                WeakHandler.ListNode next = head.next;
                if (next != null) {
                    next.prev = node;
                }
                node.next = next;
                head.next = node;
                node.prev = head;
            } catch (Exception e) {
                // ignored
            } finally {
                head.lock.unlock();
            }
            // Retries every 10 ms with the same start time, until the view attaches or the time
            // limit passes.
            handler.handler.postDelayed(node.task, 10L);
        }
    }
}
