/*
 * Schedules widget refreshes as two JobScheduler jobs that both need some network and both run
 * RefreshJob: a periodic one every 1,800,000 ms (30 minutes) and a one-off. RefreshJob calls the
 * blocking WidgetSync.refresh on its own thread. cancel drops both ids.
 */
package cn.alnolio.wave.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Widget refreshes through the framework's JobScheduler. */
final class WidgetScheduler {
  static final int PERIODIC_JOB = 731001;
  static final int SOON_JOB = 731002;
  private static final long PERIOD_MS = 30 * 60_000L;

  private WidgetScheduler() {}

  private static JobScheduler jobs(Context context) {
    return context.getSystemService(JobScheduler.class);
  }

  private static JobInfo.Builder job(Context context, int id) {
    return new JobInfo.Builder(id, new ComponentName(context, RefreshJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
  }

  /** Schedules the periodic refresh once; an existing one is kept. */
  public static void ensurePeriodic(Context context) {
    // schedule would replace a pending job with this id and restart its period, so a job already
    // there is kept. The job is not persisted, so after a reboot it comes back only when this
    // method runs again.
    if (jobs(context).getPendingJob(PERIODIC_JOB) != null) return;
    jobs(context).schedule(job(context, PERIODIC_JOB).setPeriodic(PERIOD_MS).setPersisted(false).build());
  }

  public static void refreshSoon(Context context) {
    // The 5 s override deadline lets the job run even without a network. Each call replaces a
    // pending one.
    jobs(context).schedule(job(context, SOON_JOB).setOverrideDeadline(5_000L).build());
  }

  public static void cancel(Context context) {
    jobs(context).cancel(PERIODIC_JOB);
    jobs(context).cancel(SOON_JOB);
  }

  /** Runs WidgetSync.refresh off the main thread. */
  public static class RefreshJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
      new Thread(() -> {
        WidgetSync.refresh(getApplicationContext());
        jobFinished(params, false);
      }, "widget-refresh").start();
      return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
      return true;
    }
  }
}
