package com.zallero.magickeys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 6, 12 and 13 of shared/jobs.md, through MainActivity as Robolectric builds it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String DEF = "https://site.example/mk/?app=android";
    ActivityController<MainActivity> ctl; MainActivity act;

    MainActivity start(Intent i) { ctl = Robolectric.buildActivity(MainActivity.class, i).setup(); return act = ctl.get(); }
    ShadowWebView web() { return shadowOf(act.web); }
    String url() { return web().getLastLoadedUrl(); }
    WebViewClient client() { return web().getWebViewClient(); }
    boolean route(String u) { return client().shouldOverrideUrlLoading(act.web, u); }
    Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
    Intent link(String u) { return new Intent(Intent.ACTION_VIEW, Uri.parse(u)); }

    @After public void resetLocale() { Locale.setDefault(Locale.US); }

    @Test public void launchShowsDefaultPageWithBarAndSplash() {
        Intent home = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zallero.magickeys");
        start(home);
        assertEquals(DEF, url());
        View splash = act.splash;
        assertEquals(View.VISIBLE, splash.getVisibility());
        web().getWebChromeClient().onProgressChanged(act.web, 40);
        assertEquals(40, act.bar.getProgress()); assertEquals(View.VISIBLE, act.bar.getVisibility());
        web().getWebChromeClient().onProgressChanged(act.web, 100);
        assertEquals(View.GONE, act.bar.getVisibility());
        client().onPageFinished(act.web, DEF);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test public void linksOpenPortalOrMkPageAndOnlyTheyReload() {
        Intent l = link("threepmk://open?t=abcd1234");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(l, 0).activityInfo.name);
        start(l);
        assertEquals("https://site.example/portal.php?apptok=abcd1234&ret=mk", url());
        ctl.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://site.example/portal.php?apptok=abcd1234&ret=mk", url());
        ctl.newIntent(new Intent().putExtra("mkurl", "https://site.example/mk/trade?id=3"));
        assertEquals("https://site.example/mk/trade?id=3", url());
    }

    @Test public void startUrlRefusesBadTokensAndForeignPages() {
        start(null);
        for (Intent bad : new Intent[]{link("threepmk://open?t=ABCD1234"), link("https://site.example/x?t=abcd1234"),
                new Intent().putExtra("mkurl", "https://site.example/portal.php")}) {
            act.web.loadUrl("about:blank"); ctl.newIntent(bad); assertEquals(DEF, url());
        }
    }

    @Test public void routeKeepsUpgradesDropsOrOpensOutside() {
        start(null);
        assertFalse(route("https://site.example/mk/trade"));
        assertFalse(route("https://payment.zarinpal.com/pg/StartPay/1"));
        assertTrue(route("http://site.example/lic.php?a=1"));
        assertEquals("https://site.example/lic.php?a=1", url());
        assertNull(nextStarted());
        assertTrue(route("https://site.example/google.php?x=1"));
        assertEquals("https://site.example/google.php?app=mk", nextStarted().getDataString());
        assertTrue(route("javascript:alert(1)")); assertTrue(route("relative/path"));
        assertNull(nextStarted());
        assertTrue(route("https://site.example/blog/"));
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction()); assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        web().getDownloadListener().onDownloadStart("https://site.example/mk/report.pdf", "ua", "", "application/pdf", 1);
        assertEquals("https://site.example/mk/report.pdf", nextStarted().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(route("https://other.example/"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test public void rulesForPathsHostsAndPages() {
        assertTrue(MainActivity.isAppPath("/mk")); assertTrue(MainActivity.isAppPath("/portal/x")); assertFalse(MainActivity.isAppPath("/mkx"));
        assertTrue(MainActivity.isGateway("sep.shaparak.ir")); assertFalse(MainActivity.isGateway("shaparak.ir"));
        assertTrue(MainActivity.isStart("https://SITE.example/mk/index.html")); assertFalse(MainActivity.isStart("https://site.example/mk/trade"));
        assertFalse(MainActivity.isStart("http://site.example/mk/"));
        assertTrue(MainActivity.isMkUrl("https://www.site.example/mk/trade")); assertFalse(MainActivity.isMkUrl("https://site.example/mkx"));
        assertFalse(MainActivity.isMkUrl("https://other.example/mk/"));
    }

    @Test public void loadErrorShowsBundledOfflinePage() throws Exception {
        start(null);
        client().onReceivedError(act.web, -2, "net::ERR", "https://site.example/mk/a?b=1&c=2");
        assertEquals("file:///android_asset/offline.html?u=" + Uri.encode("https://site.example/mk/a?b=1&c=2"), url());
        assertNull(act.splash);
        client().onReceivedError(act.web, -2, "net::ERR", "file:///android_asset/offline.html?u=x");
        assertEquals("file:///android_asset/offline.html?u=" + Uri.encode("https://site.example/mk/a?b=1&c=2"), url());
        try (InputStream in = act.getAssets().open("offline.html")) { assertTrue(new String(in.readAllBytes(), "UTF-8").contains("location.href=u")); }
    }

    @Test public void rendererCrashDestroysWebViewAndRecreates() {
        start(null);
        WebView dead = act.web;
        assertTrue(client().onRenderProcessGone(dead, null));
        assertNull(dead.getParent()); assertTrue(shadowOf(dead).wasDestroyCalled()); assertNull(act.web);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(act, ctl.get());
        assertEquals(DEF, shadowOf(ctl.get().web).getLastLoadedUrl());
    }

    @Test public void backAsksPageThenHistoryThenExits() {
        start(null);
        web().pushEntryToHistory(DEF); web().pushEntryToHistory("https://site.example/mk/trade");
        act.web.loadUrl("https://site.example/mk/trade");
        act.onBackPressed();
        assertTrue(web().getLastEvaluatedJavascript().contains("window.MKBack"));
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertEquals(0, web().getGoBackInvocations()); assertFalse(act.isFinishing());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, web().getGoBackInvocations()); assertFalse(act.isFinishing());
        act.web.loadUrl("https://site.example/mk/trade"); web().setCanGoBack(false);
        act.webBack(); assertTrue(act.isFinishing());
        shadowOf(act).resetIsFinishing(); web().setCanGoBack(true);
        act.web.loadUrl("file:///android_asset/offline.html?u=x"); act.webBack(); assertTrue(act.isFinishing());
        shadowOf(act).resetIsFinishing();
        act.web.loadUrl(DEF); act.webBack(); assertTrue(act.isFinishing());
        assertEquals(1, web().getGoBackInvocations());
    }

    @Test public void lifecycleKeepsVisibilityUsedMarkServiceAndHistory() {
        Poller.prefs(RuntimeEnvironment.getApplication()).edit().putString("tok", "ab").putBoolean("on", true).apply();
        start(null);
        assertTrue(Poller.visible);
        assertEquals(MKService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class)).getPendingJob(4719));
        web().pushEntryToHistory(DEF); web().pushEntryToHistory("https://site.example/mk/trade");
        long before = System.currentTimeMillis();
        ctl.pause();
        assertFalse(Poller.visible); assertTrue(shadowOf(act.web).wasOnPauseCalled());
        assertTrue(Poller.prefs(act).getLong("used", 0) >= before);
        ctl.resume().recreate(); act = ctl.get();
        assertNull(act.splash); assertTrue(act.web.canGoBack());
        assertEquals("https://site.example/mk/trade", act.web.getUrl());
    }

    @Test public void persianDeviceGetsPersianTexts() {
        Locale.setDefault(new Locale("fa", "IR"));
        start(null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        act.openExternal("https://other.example/");
        assertEquals("برنامه‌ای برای باز کردن این لینک پیدا نشد", ShadowToast.getTextOfLatestToast());
    }
}
