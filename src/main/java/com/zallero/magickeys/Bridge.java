/*
 * Page-callable bridge: setNotifyToken moves to the UI thread and passes the token and events URL
 * to MainActivity.applyToken, which touches the WebView.
 */
package com.zallero.magickeys;

import android.webkit.JavascriptInterface;

// رابط جاوااسکریپت صفحه‌ی mk با اپ (window.MKApp): توکن اعلان و آدرس رویدادها را به اپ می‌دهد.
public class Bridge {
    final MainActivity activity;
    public Bridge(MainActivity a){ activity = a; }

    @JavascriptInterface
    public void setNotifyToken(final String token, final String url){
        activity.runOnUiThread(new Runnable(){ public void run(){ activity.applyToken(token, url); } });
    }

}
