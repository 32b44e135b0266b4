package com.zallero.magickeys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import site.EventsEndpoint;

/** Jobs 7 to 11 of shared/jobs.md, against the events endpoint's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    static final String TOK = "0123456789abcdef0123456789abcdef";
    static final Path EVENTS = Path.of("target", "test-events.txt").toAbsolutePath();
    Application app; SharedPreferences sp; ShadowApplication sa; ShadowNotificationManager nm; JobScheduler js;

    @BeforeClass public static void endpoint() throws Exception {
        try { EventsEndpoint.start(TOK, EVENTS); } catch (IOException alreadyServing) {}
    }
    @Before public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication(); sp = Poller.prefs(app); sa = shadowOf(app);
        nm = shadowOf(app.getSystemService(NotificationManager.class)); js = app.getSystemService(JobScheduler.class);
        Poller.visible = true; events();
    }

    static void events(String... lines) throws IOException { Files.write(EVENTS, Arrays.asList(lines)); }
    static String ev(long id, String k) { return id + "\t" + k + "\tTitle " + id + "\tBody " + id + "\thttps://site.example/mk/e/" + id + "\t1700000000"; }
    void on(String tok, long last) { sp.edit().putString("tok", tok).putBoolean("on", true).putLong("last", last).apply(); }
    static void waitFor(BooleanSupplier c) throws InterruptedException { for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(50); assertTrue(c.getAsBoolean()); }
    Bridge bridge(MainActivity act) { return (Bridge) shadowOf(act.web).getJavascriptInterface("MKApp"); }

    @Test public void bridgeSignsUpThenAsksPermissionAndBatteryOnce() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(act).setNotifyToken(TOK, "https://site.example/mk/ev.php?v=2");
        assertEquals(TOK, sp.getString("tok", "")); assertEquals("https://site.example/mk/ev.php?v=2", sp.getString("url", "")); assertTrue(Poller.enabled(app));
        JobInfo job = js.getPendingJob(4719);
        assertTrue(job.isPersisted()); assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(MKService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        act.onRequestPermissionsResult(7, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing()); assertEquals("Battery settings", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        sa.clearNextStartedActivities();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        Intent settings = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction()); assertEquals("package:com.zallero.magickeys", settings.getDataString());
        ShadowAlertDialog.reset();
        sp.edit().putBoolean("on", false).apply();
        bridge(act).setNotifyToken(TOK, null);
        act.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void bridgeIgnoresBadTokensAndOtherPagesAndTurnsOffOnEmpty() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(act).setNotifyToken(TOK, "https://other.example/mk/ev.php");
        assertEquals("https://site.example/mk/ev.php", sp.getString("url", ""));
        sa.clearStartedServices(); sp.edit().putLong("last", 9).apply();
        bridge(act).setNotifyToken(TOK, "https://site.example/mk/new.php");
        assertEquals(MKService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        assertEquals("https://site.example/mk/ev.php", sp.getString("url", "")); assertEquals(9, sp.getLong("last", 0));
        bridge(act).setNotifyToken("0123456789ABCDEF0123456789ABCDEF", null); assertEquals(TOK, sp.getString("tok", ""));
        act.web.loadUrl("https://site.example/portal.php");
        bridge(act).setNotifyToken("", null);
        assertTrue(Poller.enabled(app));
        act.web.loadUrl("https://site.example/mk/settings");
        bridge(act).setNotifyToken("", null);
        assertFalse(Poller.enabled(app)); assertFalse(sp.contains("tok")); assertEquals(0, sp.getLong("last", 9));
        assertNull(js.getPendingJob(4719));
        assertEquals(MKService.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
    }

    @Test public void serviceGoesForegroundAndPollsUntilDestroyed() throws Exception {
        events(ev(3, "setup")); on(TOK, 0);
        ServiceController<MKService> sc = Robolectric.buildService(MKService.class).create().startCommand(0, 1);
        MKService s = sc.get();
        Notification fg = shadowOf(s).getLastForegroundNotification();
        assertEquals("Magic Keys: active", fg.extras.getString(Notification.EXTRA_TITLE)); assertEquals("mk_fg", fg.getChannelId());
        assertTrue((fg.flags & Notification.FLAG_ONGOING_EVENT) != 0); assertEquals("Battery settings", fg.actions[0].title.toString());
        waitFor(() -> sp.getLong("last", 0) == 3);
        assertTrue(s.th.isAlive());
        sc.destroy(); s.th.join(5000);
        assertFalse(s.th.isAlive());
    }

    @Test public void serviceEndsWhenDisabledRejectedOrIdle() throws Exception {
        MKService off = Robolectric.buildService(MKService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(off).isStoppedBySelf()); assertNull(off.th);
        on("ffffffffffffffffffffffffffffffff", 0);
        MKService rejected = Robolectric.buildService(MKService.class).create().startCommand(0, 1).get();
        rejected.th.join(10000);
        assertTrue(shadowOf(rejected).isStoppedBySelf()); assertFalse(Poller.enabled(app));
        events(ev(4, "tp")); on(TOK, 0); Poller.visible = false; sp.edit().putLong("used", System.currentTimeMillis() - 31 * 60 * 1000L).apply();
        MKService idle = Robolectric.buildService(MKService.class).create().startCommand(0, 1).get();
        idle.th.join(10000);
        assertTrue(shadowOf(idle).isStoppedBySelf()); assertEquals(4, sp.getLong("last", 0)); assertTrue(Poller.enabled(app));
    }

    @Test public void jobPollsWhileHiddenOrCancelsWhenOff() throws Exception {
        events(ev(4, "tp")); on(TOK, 0); Poller.visible = false; Poller.schedule(app);
        MKJob job = Robolectric.buildService(MKJob.class).create().get();
        assertTrue(job.onStartJob(null));
        waitFor(() -> sp.getLong("last", 0) == 4);
        sp.edit().putBoolean("on", false).apply();
        job.onStartJob(null);
        waitFor(() -> js.getPendingJob(4719) == null);
    }

    @Test public void pollSetsCursorFirstThenPostsEachNewEventOnItsChannel() throws Exception {
        events(ev(5, "setup"), ev(6, "fill")); on(TOK, 0);
        assertEquals(0, Poller.pollOnce(app));
        assertEquals(6, sp.getLong("last", 0)); assertEquals(0, nm.size());
        events(ev(5, "setup"), ev(6, "fill"), ev(7, "setup"), ev(8, "sl"), ev(9, "ea_offline"));
        assertEquals(0, Poller.pollOnce(app));
        assertEquals(9, sp.getLong("last", 0)); assertEquals(3, nm.size());
        assertEquals("mk_setup", nm.getNotification("ev", 7).getChannelId());
        assertEquals("mk_trade", nm.getNotification("ev", 8).getChannelId());
        Notification n = nm.getNotification("ev", 9);
        assertEquals("mk_sys", n.getChannelId()); assertEquals("Title 9", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 9", n.extras.getString(Notification.EXTRA_TEXT)); assertEquals(1700000000000L, n.when);
        assertEquals(0, Poller.pollOnce(app)); assertEquals(3, nm.size()); assertEquals(9, sp.getLong("last", 0));
    }

    @Test public void pollReportsOffErrorsAndRejection() throws Exception {
        assertEquals(-1, Poller.pollOnce(app));
        events(ev(7, "setup"), "off"); on(TOK, 6);
        assertEquals(1, Poller.pollOnce(app)); assertEquals(6, sp.getLong("last", 0)); assertEquals(0, nm.size());
        sp.edit().putString("url", "https://site.example/mk/ev.php?since=x").apply();
        assertEquals(-2, Poller.pollOnce(app));
        sp.edit().putString("url", "https://other.example/mk/ev.php?since=x").apply();
        events(ev(7, "setup").replace("Body 7", "x".repeat(300 * 1024)));
        assertEquals(-2, Poller.pollOnce(app)); assertEquals(6, sp.getLong("last", 0));
        events(ev(7, "setup"));
        assertEquals(0, Poller.pollOnce(app)); assertEquals(7, sp.getLong("last", 0));
        Poller.schedule(app); on("ffffffffffffffffffffffffffffffff", 7);
        assertEquals(-1, Poller.pollOnce(app));
        assertFalse(Poller.enabled(app)); assertEquals(0, sp.getLong("last", 7)); assertNull(js.getPendingJob(4719));
    }

    @Test public void tapOpensTheEventsLinkInTheActivityOnTop() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        events(ev(7, "closed"), ev(8, "fill").replace("https://site.example/mk/e/8", "https://other.example/mk/e/8")); on(TOK, 6);
        assertEquals(0, Poller.pollOnce(app));
        Intent tap = shadowOf(nm.getNotification("ev", 7).contentIntent).getSavedIntent();
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
        ctl.newIntent(tap);
        assertEquals("https://site.example/mk/e/7", shadowOf(ctl.get().web).getLastLoadedUrl());
        ctl.newIntent(shadowOf(nm.getNotification("ev", 8).contentIntent).getSavedIntent());
        assertEquals("https://site.example/mk/?app=android", shadowOf(ctl.get().web).getLastLoadedUrl());
    }
}
