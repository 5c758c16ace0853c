/*
 * Runs a foreground service with a minimal, ongoing notification for as long as the keep-alive
 * setting is on and WidgetStore holds an auth value. Other code uses start and stop; each start
 * command rechecks both conditions and stops the service if either fails. The notification's stop
 * action comes back to this same service as an ACTION_STOP intent, which turns the setting off
 * before stopping. The running flag is set only after a successful move to the foreground and is
 * cleared when the service is destroyed.
 */
package cn.alnolio.wave.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.alnolio.wave.app.R;

/**
 * Opt-in foreground service that keeps the process alive while keep-alive is
 * enabled and the user is signed in. Its notification carries a stop action
 * that turns the setting off.
 */
public class KeepAliveService extends Service {

  static final String CHANNEL = "wave_keepalive";
  private static final String ACTION_STOP = "cn.alnolio.wave.app.KEEPALIVE_STOP";
  private static final int NOTIFY_ID = 730002;

  /** Set only after startForeground succeeds. */
  static volatile boolean running;

  private Notification notification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      // The channel is created only when it does not exist yet, so its settings come from the
      // first run.
      if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel channel =
            new NotificationChannel(
                CHANNEL, getString(R.string.wv_keepalive_channel), NotificationManager.IMPORTANCE_MIN);
        channel.setDescription(getString(R.string.wv_keepalive_channel_desc));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
      }
    }
    // The stop button sends an ACTION_STOP intent back to this service. FLAG_IMMUTABLE stops the
    // receiving side from altering that intent.
    PendingIntent stop =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, KeepAliveService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL);
    builder.setSmallIcon(R.drawable.wv_ic_stat_wave);
    builder.setContentTitle(getString(R.string.wv_keepalive_title));
    builder.setContentText(getString(R.string.wv_keepalive_text));
    builder.setOngoing(true);
    builder.setShowWhen(false);
    builder.setPriority(NotificationCompat.PRIORITY_MIN);
    // Tapping the notification body opens the notification settings page; it does not stop the
    // service.
    builder.setContentIntent(
        WidgetLinks.open(this, 991, "/pkg-misc/notify/settings"));
    builder.addAction(0, getString(R.string.wv_keepalive_stop), stop);
    return builder.build();
  }

  /** Starts the service; a refused start is ignored. */
  public static void start(Context context) {
    try {
      Intent intent = new Intent(context, KeepAliveService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From API 26, a start must go through startForegroundService, and the platform then
        // expects startForeground from onStartCommand.
        ContextCompat.startForegroundService(context, intent);
      } else {
        context.startService(intent);
      }
    } catch (RuntimeException ignored) {
    }
  }

  public static void stop(Context context) {
    context.stopService(new Intent(context, KeepAliveService.class));
  }

  @Override
  public void onDestroy() {
    running = false;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The setting is cleared first, so any later start call or restart finds keep-alive off and
    // stops again.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      WidgetStore.setKeepAlive(this, false);
      stopSelf();
      // START_NOT_STICKY keeps the system from recreating the service after it has stopped itself.
      return START_NOT_STICKY;
    }
    // Every start, including a sticky restart with a null intent, rechecks the setting and the
    // sign-in.
    if (!WidgetStore.keepAlive(this) || WidgetStore.auth(this) == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      Notification notification = notification();
      // API 34 requires a declared foreground service type; the special-use type is used here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
            NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIFY_ID, notification);
      }
      running = true;
      // START_STICKY lets the system recreate the service after killing it, and that restart
      // passes through the same checks.
      return START_STICKY;
    } catch (RuntimeException blocked) {
      // Going to the foreground was refused.
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
