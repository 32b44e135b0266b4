/*
 * Foreground service that keeps a poll loop running while notifications are enabled.
 * onStartCommand must enter the foreground first, then starts at most one worker thread running
 * loop. run and th are shared with onDestroy, which clears run and interrupts the sleep so the
 * loop ends and the service stops.
 */
package com.zallero.magickeys;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MKService extends Service {
    public Thread th; public volatile boolean run;

    @Override public IBinder onBind(Intent i){ return null; }
    @Override public int onStartCommand(Intent i,int f,int s){
        Poller.channels(this);
        Notification n=Poller.build(this,"mk_fg",Poller.tr("Magic Keys: active","Magic Keys: فعال"),
            Poller.tr("Setup and trade alerts are on","اعلان ستاپ‌ها و معاملات روشن است"),null,0,true,0);
        try{
            startForeground(1,n);
        }catch(Exception e){ stopSelf(); return START_NOT_STICKY; }
        // اگر اعلان‌ها غیرفعال است، سرویس را جمع کن.
        if(!Poller.enabled(this)){ stopSelf(); return START_NOT_STICKY; }
        if(th==null||!th.isAlive()){ run=true; th=new Thread(new Runnable(){ public void run(){ loop(); } }); th.start(); }
        return START_NOT_STICKY;
    }
    @Override public void onTimeout(int id){ stopSelf(); }
    @Override public void onTimeout(int id,int t){ stopSelf(); }
    public void loop(){
        int backoff=0;
        while(run){
            int r=Poller.pollOnce(this);
            // -1 ends the loop and stops the service.
            if(r==-1) break;
            // -2: فاصله از ۳۰ ثانیه دو برابر می‌شود تا سقف ۳۰۰ ثانیه
            if(r==-2){ if(backoff==0) backoff=30; else { backoff*=2; if(backoff>300) backoff=300; } }
            else backoff=0;
            int s=backoff;
            // With no backoff the wait is 20 s, or 15 s while visible, and 300 s whenever pollOnce
            // returned 1; a backoff of 30, 60, 120, 240, then 300 s overrides all of these.
            if(backoff==0){ s=20; if(Poller.visible) s=15; if(r==1) s=300; }
            if(!Poller.visible){
                long used=Poller.prefs(this).getLong("used",0);
                // While hidden, polling stops once the last used mark is over 30 minutes old.
                if(System.currentTimeMillis()-used>30L*60*1000) break;
            }
            try{ Thread.sleep(s*1000L); }catch(InterruptedException e){ break; }
        }
        run=false; stopSelf();
    }
    @Override public void onDestroy(){ run=false; if(th!=null)th.interrupt(); super.onDestroy(); }
}
