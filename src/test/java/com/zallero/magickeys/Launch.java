package com.zallero.magickeys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start. Robolectric is the app's host here and runs only under its JUnit runner, so this
 * does the device's part and no more: it launches the activity that the manifest gives for a
 * MAIN/LAUNCHER intent, or for a VIEW intent of -Dmk.link; with -Dmk.token it does the page's part
 * and calls setNotifyToken on the "MKApp" interface; it starts the service that the app asked for,
 * lets it run for -Dmk.seconds, and prints the loaded URL and each notification posted. Its name
 * keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("mk.link"), token = System.getProperty("mk.token");
        Intent i = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String cls = app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
        MainActivity act = (MainActivity) Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), i).setup().get();
        if (token != null) ((Bridge) shadowOf(act.web).getJavascriptInterface("MKApp")).setNotifyToken(token, "https://site.example/mk/ev.php");
        System.out.println("loaded: " + shadowOf(act.web).getLastLoadedUrl());
        Intent asked = shadowOf(app).getNextStartedService();
        if (asked == null) return;
        ServiceController<MKService> sc = Robolectric.buildService(MKService.class, asked).create().startCommand(0, 1);
        Set<Notification> shown = new HashSet<>();
        long end = System.currentTimeMillis() + Long.getLong("mk.seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                if (shown.add(n)) System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            if (shadowOf(sc.get()).isStoppedBySelf()) { System.out.println("service stopped; polling on: " + Poller.enabled(app)); break; }
            Thread.sleep(500);
        }
        sc.destroy();
    }
}
