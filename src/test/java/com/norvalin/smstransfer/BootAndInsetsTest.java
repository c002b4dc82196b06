package com.norvalin.smstransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import viewpager.ViewPagerInsetsListener;

@RunWith(RobolectricTestRunner.class)
public class BootAndInsetsTest
{
    @Test
    public void bootStartsKeepAliveService()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        KeepAliveService keepAlive = Robolectric.buildService(KeepAliveService.class, service).create().get();
        assertEquals(Service.START_STICKY, keepAlive.onStartCommand(service, 0, 1));
    }

    @Test
    public void viewPagerChildrenGetRootInsetsAndSmallestIsKept()
    {
        ViewPager pager = new ViewPager(RuntimeEnvironment.getApplication());
        List<Insets> received = new ArrayList<>();
        int[][] left = {{0, 20, 30, 40}, {10, 5, 30, 0}};
        for (int[] l : left)
        {
            View child = new View(pager.getContext());
            ViewCompat.setOnApplyWindowInsetsListener(child, (v, insets) ->
            {
                received.add(insets.getSystemWindowInsets());
                return insets.replaceSystemWindowInsets(l[0], l[1], l[2], l[3]);
            });
            pager.addView(child);
        }
        ViewCompat.setOnApplyWindowInsetsListener(pager, new ViewPagerInsetsListener(pager));
        Insets root = Insets.of(10, 20, 30, 40);
        WindowInsetsCompat result = ViewCompat.dispatchApplyWindowInsets(pager, new WindowInsetsCompat.Builder().setSystemWindowInsets(root).build());
        // The listener's own pass; the pager then hands its result on to the children again.
        assertEquals(List.of(root, root), received.subList(0, 2));
        assertEquals(Insets.of(0, 5, 30, 0), result.getSystemWindowInsets());
    }
}
