/*
 * Polls a server for alert events and turns them into Android notifications. Its settings live in
 * one private preferences file: an on flag, a bearer token, an optional endpoint, and the last
 * event id seen, which acts as a cursor. pollOnce checks those settings and the notification
 * permission, adds the cursor as a since parameter, and hands the connection to handle. handle
 * parses the JSON reply, posts one notification per new event through channelFor and build, and
 * then stores the advanced cursor. schedule and cancel manage one persisted periodic job by a
 * fixed id, and startService launches the foreground service only while polling is enabled.
 */
package com.zallero.magickeys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poller {
    /**
     * Volatile, so a write from one thread is seen by reads on other threads without locking.
     */
    public static volatile boolean visible = false;

    /**
     * The region is ignored because getLanguage returns only the language code, so fa-IR also
     * counts.
     */
    public static boolean fa() {
        return "fa".equals(Locale.getDefault().getLanguage());
    }
    public static String tr(String en, String fa) {
        return fa() ? fa : en;
    }

    /**
     * Keeps a notification's link under a fixed base prefix. A link under the base passes
     * unchanged, while a null or foreign string becomes the base plus an app query.
     */
    public static String safeUrl(String u) {
        final String base = "https://site.example/mk/";
        if (u != null && u.startsWith(base)) return u;
        return base + "?app=android";
    }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mk", Context.MODE_PRIVATE);
    }

    /**
     * Both conditions are needed. handle removes the token and clears the flag on a 401, so this
     * turns false once the server rejects the token.
     */
    public static boolean enabled(Context c) {
        SharedPreferences sp = prefs(c);
        if (!sp.getBoolean("on", false)) return false;
        String tok = sp.getString("tok", "");
        return tok != null && tok.length() != 0;
    }

    public static void channels(Context c) {
        // Channels exist only from API 26. On older versions build ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Creating a channel that already exists only updates it, so handle can call this before
        // every batch. Any failure is swallowed and does not reach the caller.
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(nm, "mk_setup", "Entry setups", NotificationManager.IMPORTANCE_HIGH,
                "New entry setups from Nova indicators · ستاپ‌های ورود جدید اندیکاتورهای Nova");
            createChannel(nm, "mk_trade", "Trades", NotificationManager.IMPORTANCE_DEFAULT,
                "Order filled, TP / SL hit, position closed · پر شدن سفارش، رسیدن به TP / SL و بسته شدن معامله");
            createChannel(nm, "mk_sys", "System", NotificationManager.IMPORTANCE_DEFAULT,
                "EA offline and other alerts · قطع ارتباط اکسپرت و هشدارهای دیگر");
            createChannel(nm, "mk_fg", "Background service", NotificationManager.IMPORTANCE_LOW,
                "Shown while Magic Keys is active · اعلان دائمی وقتی Magic Keys فعال است");
        } catch (Exception ignored) {}
    }

    private static void createChannel(NotificationManager nm, String id, String name, int importance, String desc) {
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        ch.setDescription(desc);
        nm.createNotificationChannel(ch);
    }

    /**
     * An empty or unknown kind falls through to the system channel, as does any kind other than
     * setup or the four trade kinds.
     */
    public static String channelFor(String k) {
        if ("setup".equals(k)) return "mk_setup";
        if ("fill".equals(k) || "tp".equals(k) || "sl".equals(k) || "closed".equals(k)) return "mk_trade";
        return "mk_sys";
    }

    public static Notification build(Context c, String channelId, String title, String body,
                              String url, long when, boolean ongoing, int reqCode) {
        Intent i = new Intent(c, MainActivity.class);
        i.putExtra("mkurl", safeUrl(url));
        // SINGLE_TOP lets an activity already on top receive the link instead of a second copy
        // being opened.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // handle passes the event id as reqCode, so each event gets its own PendingIntent. With a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the earlier extras, and every tap would
        // open the latest link.
        PendingIntent pi = PendingIntent.getActivity(c, reqCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(c, channelId)
            : new Notification.Builder(c);

        // The icon is looked up by name at run time, and this returns 0 when no drawable named
        // ic_stat exists.
        int ic = c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName());
        b.setSmallIcon(ic);
        b.setContentTitle(title);
        b.setContentText(body);
        b.setContentIntent(pi);
        b.setColor(0xFFC8FF00);

        Notification.BigTextStyle bs = new Notification.BigTextStyle();
        bs.bigText(body);
        b.setStyle(bs);

        // The ongoing branch builds the persistent service notification: no timestamp, low
        // priority, and an action that opens this app's system details page.
        if (ongoing) {
            b.setOngoing(true);
            b.setShowWhen(false);
            b.setPriority(Notification.PRIORITY_LOW);
            Intent set = new Intent(android.provider.Settings
                .ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.getPackageName()));
            set.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent spi = PendingIntent.getActivity(c, 2, set,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(ic, tr("Battery settings", "تنظیمات باتری"), spi);
        } else {
            b.setAutoCancel(true);
            // when is in milliseconds and is applied only if positive, so an event without a time
            // shows the post time.
            if (when > 0) { b.setWhen(when); b.setShowWhen(true); }
            // Priority and defaults take effect only below API 26, where setups then get sound,
            // vibration and lights.
            if ("mk_setup".equals(channelId)) {
                b.setPriority(Notification.PRIORITY_HIGH);
                b.setDefaults(Notification.DEFAULT_ALL);
            } else {
                b.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }
        return b.build();
    }

    // Returns -1 when unauthorised, -2 on a bad response, 1 when switched off by the server, 0 otherwise.
    private static int handle(Context c, SharedPreferences sp, HttpURLConnection con, long since)
            throws IOException, JSONException {
        int code = con.getResponseCode();
        if (code == 401) {
            // A rejected token also resets the cursor and cancels the periodic job, so no poll
            // runs again until a new token is stored.
            sp.edit().remove("tok").putBoolean("on", false).putLong("last", 0).apply();
            cancel(c);
            return -1;
        }
        if (code != 200) return -2;

        InputStream in = con.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        // The body is read in 4 KB chunks, and reading stops once more than 256 KB is collected. A
        // longer reply is therefore parsed truncated, the parse throws, and pollOnce returns -2.
        while ((n = in.read(buf)) > 0) { bo.write(buf, 0, n); if (bo.size() > 256 * 1024) break; }
        in.close();
        JSONObject j = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
        if (!j.optBoolean("ok")) return -2;

        // This returns before the cursor is saved, so it stays unchanged for the next poll.
        if (j.optInt("off") == 1) return 1;

        JSONArray ev = j.optJSONArray("ev");
        long newLast = since;
        int count = (ev == null) ? 0 : ev.length();

        if (count == 0) {
            // With no events, the server's last value becomes the cursor, or the old cursor if
            // that field is absent.
            newLast = j.optLong("last", since);
        } else {
            channels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < count; i++) {
                JSONObject o = ev.optJSONObject(i);
                if (o == null) continue;
                long id = o.optLong("id");
                // Ids the cursor already covers are skipped, and the highest new id becomes the
                // cursor. For example, with since 40 and ids 39, 41 and 45, id 39 is skipped, 41
                // and 45 are shown, and the cursor becomes 45.
                if (id <= since) continue;
                if (id > newLast) newLast = id;

                // On the first poll only the cursor is advanced, nothing is shown.
                if (since <= 0) continue;

                String k = o.optString("k", "");
                // The tag ev plus the id cast to int form the notification key, so posting the
                // same id again replaces its notification. t is in seconds and is scaled to
                // milliseconds.
                nm.notify("ev", (int) id, build(c, channelFor(k),
                    o.optString("title", "Nova Magic Keys"),
                    o.optString("body", ""),
                    o.optString("url", ""),
                    o.optLong("t") * 1000L, false, (int) id));
            }
            long sl = j.optLong("last", 0);
            // On a first poll the server's last value wins when it is larger. For example, events
            // 5 and 9 with last 12 leave the cursor at 12.
            if (since == 0 && sl > newLast) newLast = sl;
        }
        sp.edit().putLong("last", newLast).apply();
        return 0;
    }

    public static int pollOnce(Context c) {
        // Returns -1 without any request when polling is disabled or, from API 24, when this app's
        // notifications are blocked.
        if (!enabled(c)) return -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!nm.areNotificationsEnabled()) return -1;
        }
        SharedPreferences sp = prefs(c);
        String tok = sp.getString("tok", "");
        String base = sp.getString("url", "https://site.example/mk/ev.php");
        // A missing stored endpoint, or one outside the fixed prefix, falls back to the default
        // endpoint.
        if (base == null || !base.startsWith("https://site.example/mk/"))
            base = "https://site.example/mk/ev.php";
        long since = sp.getLong("last", 0);
        // The cursor is added as since, using & when the endpoint already has a query. For
        // example, cursor 57 on a bare endpoint adds ?since=57.
        base += base.contains("?") ? "&since=" + since : "?since=" + since;

        HttpURLConnection con = null;
        try {
            URL u = new URL(base);
            if (!"https".equals(u.getProtocol())) return -1;
            con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            // Redirects are not followed, so handle treats a 3xx reply as a bad response.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Authorization", "Bearer " + tok);
            con.setRequestProperty("User-Agent", "NovaMagicKeys/1.1 Android");
            con.setRequestProperty("Accept", "application/json");
            // Any exception thrown here, such as a timeout or a JSON parse failure, lands in the
            // catch below and yields -2.
            int result = handle(c, sp, con, since);
            con.disconnect();
            return result;
        } catch (Throwable t) {
            if (con != null) try { con.disconnect(); } catch (Throwable ignored) {}
            return -2;
        }
    }

    public static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // From API 24 a job that is already pending is left alone, so its period is not
            // restarted. Below that, each call reschedules under the same id, which replaces the
            // existing job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && js.getPendingJob(4719) != null) return;
            JobInfo.Builder b = new JobInfo.Builder(4719,
                new ComponentName(c, MKJob.class));
            // Fifteen minutes is the shortest period JobScheduler allows for periodic jobs.
            b.setPeriodic(15 * 60 * 1000L);
            b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A persisted job survives reboots, which requires the RECEIVE_BOOT_COMPLETED
            // permission.
            b.setPersisted(true);
            js.schedule(b.build());
        } catch (Exception ignored) {}
    }

    public static void cancel(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Only the periodic job is cancelled here. A service already started by startService
            // keeps running.
            js.cancel(4719);
        } catch (Exception ignored) {}
    }

    public static void startService(Context c) {
        if (!enabled(c)) return;
        Intent i = new Intent(c, MKService.class);
        try {
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {}
    }

}
