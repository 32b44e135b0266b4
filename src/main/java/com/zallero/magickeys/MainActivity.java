/*
 * Hosts the site's mk web app in one WebView, with a progress bar and an optional splash stacked
 * in a FrameLayout. route decides which URLs stay in the WebView, are upgraded to https, are
 * dropped or go to external apps. The page's bridge call reaches applyToken, which stores the
 * token, URL and on flag in Poller's preferences, starts the schedule and service, then asks for
 * notification permission and battery guidance. Lifecycle methods keep Poller.visible and the used
 * timestamp current, and the service loop reads both to pick its interval and decide when to stop.
 */
package com.zallero.magickeys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * web is nulled after a renderer crash, so later uses check it; splash is nulled once hidden,
     * so hiding happens once.
     */
    public WebView web; public ProgressBar bar; public View splash;

    @Override
    protected void onCreate(Bundle s){
        super.onCreate(s);
        WebView.setWebContentsDebuggingEnabled(false);
        getWindow().setStatusBarColor(0xFF050505);
        getWindow().setNavigationBarColor(0xFF050505);
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(0xFF050505); root.setFitsSystemWindows(true);
        web=new WebView(this); web.setBackgroundColor(0xFF050505);
        WebSettings st=web.getSettings();
        st.setJavaScriptEnabled(true); st.setDomStorageEnabled(true);
        // The page gets no file, content or geolocation access, cannot open windows, and https
        // pages may not load http resources.
        st.setAllowFileAccess(false); st.setAllowContentAccess(false);
        st.setAllowFileAccessFromFileURLs(false); st.setAllowUniversalAccessFromFileURLs(false);
        st.setGeolocationEnabled(false); st.setSaveFormData(false);
        st.setSupportMultipleWindows(false); st.setJavaScriptCanOpenWindowsAutomatically(false);
        st.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); st.setTextZoom(100);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) st.setSafeBrowsingEnabled(true);
        st.setUserAgentString(st.getUserAgentString()+" MagicKeysApp/1.1 Android");
        // Third-party cookies are refused for this WebView; first-party cookies are kept and
        // flushed in onPause.
        CookieManager cm=CookieManager.getInstance(); cm.setAcceptCookie(true); cm.setAcceptThirdPartyCookies(web,false);

        web.setWebViewClient(new WebViewClient(){
            // Subframe loads pass untouched; top-level navigations go through route, where true
            // cancels the load.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ if(!r.isForMainFrame())return false; return route(r.getUrl().toString()); }
            @Override public boolean shouldOverrideUrlLoading(WebView v,String u){ return route(u); }
            @Override public void onPageFinished(WebView v,String u){ super.onPageFinished(v,u); hideSplash(); }
            // A load error swaps in the bundled offline page, passing the failed URL.
            @Override public void onReceivedError(WebView v,int c,String d,String u){ showOffline(u); }
            // After a renderer crash the dead WebView is detached and destroyed, web is nulled so
            // callbacks skip it, and recreate builds a fresh one; returning true keeps the process
            // alive.
            @Override public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){ try{ ViewParent p=v.getParent(); if(p!=null)((ViewGroup)p).removeView(v); v.destroy(); }catch(Exception e){} web=null; recreate(); return true; }
        });
        web.setWebChromeClient(new WebChromeClient(){
            @Override public void onProgressChanged(WebView v,int p){ showProgress(p); }
        });
        // The page reaches Bridge as window.MKApp.
        web.addJavascriptInterface(new Bridge(this),"MKApp");
        web.setDownloadListener(new DownloadListener(){
            // Downloads never run inside the WebView; the link goes to an external app.
            @Override public void onDownloadStart(String u,String ua,String cd,String m,long l){ openExternal(u); }
        });
        root.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgressTintList(ColorStateList.valueOf(0xFFC8FF00));
        // Bar height is 3 dp in pixels, e.g. 9 px at density 3.
        int ph=(int)(3*getResources().getDisplayMetrics().density);
        root.addView(bar,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ph,Gravity.TOP));

        // اسپلش: drawable اختیاری splash_off؛ اگر AnimationDrawable باشد اجرا می‌شود
        LinearLayout sp=new LinearLayout(this); sp.setOrientation(LinearLayout.VERTICAL);
        sp.setGravity(Gravity.CENTER); sp.setBackgroundColor(0xFF050505);
        final ImageView civ=new ImageView(this); civ.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // getIdentifier returns 0 when no splash_off drawable is packaged, leaving a plain dark
        // panel.
        int sid=getResources().getIdentifier("splash_off","drawable",getPackageName());
        if(sid!=0){
            try{
                civ.setImageResource(sid);
                sp.addView(civ,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                civ.post(new Runnable(){ public void run(){
                    android.graphics.drawable.Drawable dd=civ.getDrawable();
                    if(dd instanceof android.graphics.drawable.AnimationDrawable) ((android.graphics.drawable.AnimationDrawable)dd).start();
                }});
            }catch(Throwable t){}
        }
        root.addView(sp,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        splash=sp;

        setContentView(root);
        // If saved WebView history restores, the splash is skipped; otherwise the start URL comes
        // from the launching intent.
        if(s!=null && web.restoreState(s)!=null) hideSplash();
        else web.loadUrl(startUrl(getIntent()));
    }

    // ─── مسیردهی ─────────────────────────────────────────────────────────────────────────
    @Override protected void onNewIntent(Intent i){
        super.onNewIntent(i); setIntent(i);
        // Only intents carrying a link or mkurl reload; plain relaunches keep the current page.
        if(i!=null && (i.getData()!=null || i.getStringExtra("mkurl")!=null) && web!=null) web.loadUrl(startUrl(i));
    }
    public static boolean isSite(String h){ return "site.example".equals(h)||"www.site.example".equals(h); }
    /**
     * Exact or prefix matches, e.g. /mk/ev.php and /portal/x match but /mkx does not; callers pass
     * a non-null path.
     */
    public static boolean isAppPath(String p){
        return "/mk".equals(p)||p.startsWith("/mk/")
            ||"/portal.php".equals(p)||p.startsWith("/portal/")
            ||"/lic.php".equals(p)||"/zibal.php".equals(p);
    }
    /**
     * Callers pass a lowercased, non-null host; the suffix check accepts any subdomain of the last
     * domain.
     */
    public static boolean isGateway(String h){
        return "www.zarinpal.com".equals(h)||"payment.zarinpal.com".equals(h)||"zarinpal.com".equals(h)
            ||"gateway.zibal.ir".equals(h)||h.endsWith(".shaparak.ir"); // درگاه‌های پرداخت
    }
    // آدرس شروع: mkurl معتبر، یا لینک threepmk با پارامتر t که به portal.php با apptok می‌رود
    private String startUrl(Intent i){
        // Priority: an mkurl extra under /mk/, then a threepmk link whose t is 8 to 128 lowercase
        // hex characters, else the default page; e.g. t=abcd1234 yields
        // portal.php?apptok=abcd1234&ret=mk.
        String def="https://site.example/mk/?app=android";
        if(i==null) return def;
        String u=i.getStringExtra("mkurl");
        if(u!=null && u.startsWith("https://site.example/mk/")) return u;
        Uri ld=i.getData();
        if(ld!=null && "threepmk".equals(ld.getScheme())){
            String t=ld.getQueryParameter("t");
            // Being hex-only, t can be appended to the query without encoding.
            if(t!=null && t.matches("[0-9a-f]{8,128}"))
                return "https://site.example/portal.php?apptok="+t+"&ret=mk";
        }
        return def;
    }
    /**
     * True only for the mk landing page over https on the site host, where webBack exits instead
     * of going back.
     */
    public static boolean isStart(String u){ if(u==null)return false; Uri x=Uri.parse(u); if(!"https".equals(x.getScheme()))return false; String h=x.getHost(); if(h==null||!isSite(h.toLowerCase()))return false; String p=x.getPath(); if(p==null)return false; return "/mk/".equals(p)||"/mk".equals(p)||"/mk/index.html".equals(p); }
    /**
     * Gates the bridge: host lowercased, https only, and any /mk path counts.
     */
    public static boolean isMkUrl(String u){ if(u==null)return false; Uri x=Uri.parse(u); if(!"https".equals(x.getScheme()))return false; String h=x.getHost(); if(h==null||!isSite(h.toLowerCase()))return false; String p=x.getPath(); if(p==null)return false; return "/mk".equals(p)||p.startsWith("/mk/"); }
    /**
     * Returns true to cancel the WebView load. Null or scheme-less URLs are dropped; https app
     * paths on the site and gateway hosts stay; the site's google.php opens externally with a
     * fixed query; http site or gateway URLs reload as https; local and script schemes are
     * dropped; everything else, including other site paths, opens externally.
     */
    public boolean route(String u){
        if(u==null) return true;
        Uri x=Uri.parse(u); String sc=x.getScheme(); if(sc==null) return true; sc=sc.toLowerCase();
        String ho=x.getHost(); String h=(ho==null)?"":ho.toLowerCase();
        String p=x.getPath(); if(p==null)p="";
        if("https".equals(sc)){
            if(isSite(h)){
                if("/google.php".equals(p)){ openExternal("https://site.example/google.php?app=mk"); return true; }
                if(isAppPath(p)) return false;
            }
            else if(isGateway(h)) return false;               // درگاه پرداخت داخل وبویو می‌ماند
        } else if("http".equals(sc)){
            if(isSite(h)||isGateway(h)){ if(web!=null) web.loadUrl(x.buildUpon().scheme("https").build().toString()); return true; }
        } else if("file".equals(sc)||"content".equals(sc)||"javascript".equals(sc)||"data".equals(sc)||"blob".equals(sc)||"about".equals(sc)||"intent".equals(sc)) return true;
        openExternal(u); return true;
    }

    // ─── لینک‌های بیرونی ─────────────────────────────────────────────────────────────────
    public void openExternal(String u){
        // باز کردن در برنامه‌ی بیرونی؛ اگر برنامه‌ای نبود پیام کوتاه
        try{
            // BROWSABLE limits matches to activities accepting browser links; any failure,
            // including no matching app, shows a toast.
            Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
        }catch(Exception e){ Toast.makeText(this,Poller.tr("No app found to open this link","برنامه‌ای برای باز کردن این لینک پیدا نشد"),Toast.LENGTH_SHORT).show(); }
    }

    public void showProgress(int p){ if(bar!=null){ bar.setProgress(p); bar.setVisibility(p<100?View.VISIBLE:View.GONE);} }
    public void hideSplash(){ if(splash!=null){ splash.setVisibility(View.GONE); splash=null; } }

    // ─── Bridge ──────────────────────────────────────────────────────────────────────────

    public void applyToken(String tok, String u){
        // Calls made while the WebView shows any other page are ignored.
        if(web==null||!isMkUrl(web.getUrl())) return; // فقط وقتی صفحه‌ی فعلی mk است
        SharedPreferences p=Poller.prefs(this);
        // A null or empty token turns notifications off: token removed, on cleared, last reset,
        // schedule cancelled, service stopped.
        if(tok==null||tok.length()==0){
            p.edit().remove("tok").putBoolean("on",false).putLong("last",0).apply();
            Poller.cancel(this);
            try{ stopService(new Intent(this,MKService.class)); }catch(Exception e){}
            return;
        }
        // Tokens must be 32 to 128 lowercase hex characters; anything else leaves state unchanged.
        if(!tok.matches("[0-9a-f]{32,128}")) return;
        // A missing or foreign events URL falls back to ev.php under mk.
        if(u==null||!u.startsWith("https://site.example/mk/")) u="https://site.example/mk/ev.php";
        String old=p.getString("tok",""); boolean on=p.getBoolean("on",false);
        // Same token already on: only ensure the service runs; the stored url and last stay as
        // they are and no prompts appear.
        if(tok.equals(old)&&on){ Poller.startService(this); return; }
        // کلید عوض شده: last صفر می‌شود
        SharedPreferences.Editor e=p.edit();
        if(!tok.equals(old)) e.putLong("last",0);
        e.putString("tok",tok).putString("url",u).putBoolean("on",true).apply();
        Poller.schedule(this); Poller.startService(this);
        askPerm();
    }

    // ─── دسترسی‌ها و چرخه‌ی حیات ─────────────────────────────────────────────────────────
    public void askPerm(){
        // On API 33+ without POST_NOTIFICATIONS, request it with code 7 and leave the battery
        // prompt to onRequestPermissionsResult; otherwise, or if the request throws, go straight
        // to askBattery.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
            try{ requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},7); return; }catch(Exception e){}
        }
        askBattery();
    }
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){
        if(c==7){ Poller.startService(this); askBattery(); } // چه اجازه داده چه رد، باتری یکبار پرسیده می‌شود
    }
    public void askBattery(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return;
        SharedPreferences p=Poller.prefs(this);
        // batAsked is set only after confirming the app is still optimized, so the dialog shows at
        // most once, and never if already exempt.
        if(p.getBoolean("batAsked",false)) return;
        try{
            PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
            if(pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            p.edit().putBoolean("batAsked",true).apply();
            // فقط راهنمایی کاربر؛ تنظیم باتری را خود کاربر در تنظیمات برنامه انجام می‌دهد.
            AlertDialog.Builder dlg=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            dlg.setTitle(Poller.tr("Magic Keys notifications","اعلان‌های Magic Keys"))
               .setMessage(Poller.tr(
                "To get setup and trade alerts on time, open this app's settings, tap Battery and choose \"Unrestricted\" (No restrictions).\n\n"
                +"On Xiaomi phones also turn on \"Autostart\". The same button is in the \"Magic Keys: active\" notification.",
                "برای اینکه اعلان ستاپ‌ها و معاملات به‌موقع برسد، در تنظیمات این برنامه بخش «باتری» را روی «بدون محدودیت» (Unrestricted / No restrictions) بگذارید.\n\nدر گوشی‌های شیائومی «Autostart» را هم روشن کنید. این دکمه همیشه در اعلان «Magic Keys: فعال» هم هست."))
               .setPositiveButton(Poller.tr("Battery settings","تنظیمات باتری"),new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface d,int w){ openAppSettings(); }})
               .setNegativeButton(Poller.tr("Later","بعداً"),null);
            dlg.show();
        }catch(Exception e){}
    }
    // فقط صفحه‌ی تنظیمات همین برنامه را باز می‌کند.
    public void openAppSettings(){
        try{
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName())));
        }catch(Exception e){}
    }
    /**
     * visible and used are read by the service loop and the job: visible shortens the interval and
     * disables the 30-minute idle stop.
     */
    @Override protected void onResume(){ super.onResume(); Poller.visible=true; markUsed();
        // اگر اعلان فعال است، سرویس و زمان‌بندی دوباره راه می‌افتد.
        if(Poller.enabled(this)){ Poller.startService(this); Poller.schedule(this); }
        if(web!=null) web.onResume(); }
    /**
     * The used mark taken on pause starts the 30-minute window the service measures while hidden.
     */
    @Override protected void onPause(){ super.onPause(); Poller.visible=false; markUsed();
        if(web!=null) web.onPause(); CookieManager.getInstance().flush(); }
    public void markUsed(){ Poller.prefs(this).edit().putLong("used",System.currentTimeMillis()).apply(); }
    @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); if(web!=null) web.saveState(out); }
    /**
     * The page gets the first chance at back: if window.MKBack returns truthy, evaluateJavascript
     * delivers the JSON string "1" in quotes, so contains finds 1; otherwise webBack runs.
     */
    @Override public void onBackPressed(){
        if(web==null){ finish(); return; }
        ValueCallback<String> cb=new ValueCallback<String>(){ public void onReceiveValue(String v){
            if(v==null||!v.contains("1")) webBack();
        }};
        try{ web.evaluateJavascript("(window.MKBack&&window.MKBack())?'1':'0'",cb); }
        catch(Exception e){ webBack(); }
    }
    /**
     * Exits at the mk landing page or on a file page; elsewhere steps back through history, or
     * exits when there is none.
     */
    public void webBack(){
        if(web==null){ finish(); return; }
        String cu=web.getUrl();
        if(cu==null||isStart(cu)||cu.startsWith("file:")){ finish(); return; }
        if(web.canGoBack()) web.goBack(); else finish();
    }

    public void showOffline(String badUrl){
        if(web==null) return;
        // A null failed URL falls back to the default mk page so the offline page still receives a
        // u value.
        String raw=(badUrl!=null)?badUrl:"https://site.example/mk/?app=android";
        // آدرس‌های file: نادیده گرفته می‌شوند
        if(raw.startsWith("file:")) return;
        // The failed URL is percent-encoded into the offline asset's u query.
        web.loadUrl("file:///android_asset/offline.html?u="+Uri.encode(raw));
        hideSplash();
    }
}
