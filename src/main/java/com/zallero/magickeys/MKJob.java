/*
 * Scheduled job that, while the app is hidden, polls once on a worker thread if notifications are
 * enabled and otherwise cancels the schedule.
 */
package com.zallero.magickeys;

// کار JobScheduler: اگر اپ دیده نمی‌شود، یک بار poll می‌کند یا زمان‌بندی را لغو می‌کند.
public class MKJob extends android.app.job.JobService {
    public boolean onStartJob(final android.app.job.JobParameters p){
        new Thread(new Runnable(){ public void run(){
            if(!Poller.visible){
                if(Poller.enabled(MKJob.this)) Poller.pollOnce(MKJob.this); else Poller.cancel(MKJob.this);
            }
            try{ jobFinished(p, false); }catch(Exception e){}
        }}).start();
        // Returning true keeps the job open until the worker calls jobFinished.
        return true;
    }
    public boolean onStopJob(android.app.job.JobParameters p){ return false; }
}
