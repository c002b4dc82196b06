package settingsui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps a Handler that holds its owner and callback weakly, and keeps posted tasks in a
 * lock-guarded list so they stay strongly reachable until they run.
 */
public class WeakHandler {
    public Lock lock;
    public final ListNode head;
    public final ReferenceHandler handler;

    public WeakHandler() {
        super();
        lock = new ReentrantLock();
        // The head is a sentinel with no task. Nodes are linked after it.
        head = new ListNode(lock, null);
        // The owner is held weakly so a pending message does not keep it alive.
        handler = new ReferenceHandler(new WeakReference<>(this));
    }

    public WeakHandler(Handler.Callback callback) {
        super();
        lock = new ReentrantLock();
        head = new ListNode(lock, null);
        handler = new ReferenceHandler(new WeakReference<>(this), new WeakReference<>(callback));
    }

    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public static class ReferenceHandler extends Handler {

        public final WeakReference<Handler.Callback> callbackRef;
        public final WeakReference<WeakHandler> ownerRef;

        public ReferenceHandler(WeakReference<WeakHandler> ownerRef) {
            super();
            this.callbackRef = null;
            this.ownerRef = ownerRef;
        }

        public ReferenceHandler(WeakReference<WeakHandler> ownerRef,
                         WeakReference<Handler.Callback> callbackRef) {
            super();
            this.callbackRef = callbackRef;
            this.ownerRef = ownerRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // The callback handles the message if it is still alive. Otherwise the message is
            // dropped.
            if (callbackRef != null) {
                Handler.Callback callback = callbackRef.get();
                if (callback != null) {
                    callback.handleMessage(msg);
                    return;
                }
            }
        }
    }

    /**
     * Unlinks its node before running, so the list holds only tasks still pending.
     */
    public static class RemovableRunnable implements Runnable {

        public RemovableRunnable(WeakReference<Runnable> runnableRef,
                          WeakReference<ListNode> nodeRef) {
            super();
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            // Both references are weak. If the runnable was collected, only the unlinking happens.
            Runnable runnable = runnableRef.get();
            ListNode node = nodeRef.get();
            if (node != null) {
                node.lock.lock();
                try {
                    // Each neighbour is patched only if it exists, so removing the head or the
                    // last node also works.
                    if (node.prev != null) {
                        node.prev.next = node.next;
                    }
                    if (node.next != null) {
                        node.next.prev = node.prev;
                    }
                    node.prev = null;
                    node.next = null;
                } catch (Exception e) {
                    // ignored
                } finally {
                    node.lock.unlock();
                }
            }
            if (runnable != null) {
                runnable.run();
            }
        }

        public final WeakReference<Runnable> runnableRef;
        public final WeakReference<ListNode> nodeRef;
    }

    public static class ListNode {

        public Lock lock;
        public ListNode prev;
        public ListNode next;
        public final RemovableRunnable task;
        public final Runnable runnable;

        /**
         * The task refers to the runnable weakly, so the node holds it strongly: the list of
         * nodes is what keeps it reachable until it runs.
         */
        public ListNode(Lock lock, Runnable runnable) {
            super();
            this.lock = lock;
            this.runnable = runnable;
            this.task = new RemovableRunnable(new WeakReference<>(runnable), new WeakReference<>(this));
        }
    }
}
