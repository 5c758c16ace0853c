/*
 * Runs an operator's duty session as a foreground service. start() packs an OperatorDutyConfig
 * into an intent, and onStartCommand rebuilds it, saves it to private preferences, shows an
 * ongoing notification and schedules a poll every 5 seconds on one worker thread. Each poll sends
 * a heartbeat at most every 20 seconds and fetches events after the cursor. It posts events and
 * the cursor update back to the main thread, where showEvent turns events into alerts. The config
 * object acts as the session identity: stale tasks and posted callbacks compare it by reference
 * and do nothing once finish or onDestroy has replaced or cleared it. Ending clears the stored
 * credentials, cancels alerts and can send a request that turns duty off on the server.
 */
package cn.alnolio.wave.operator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cn.alnolio.wave.MainActivity;
import cn.alnolio.wave.app.R;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OperatorDutyService extends Service {
    /**
     * Fixed ids for the ongoing duty notice and the end notice. Event alerts use 750000 and up, so
     * they never reuse these.
     */
    private static final int DUTY_NOTIFICATION = 740001;
    private static final int END_NOTIFICATION = 740002;
    private static final String DUTY_CHANNEL = "operator_duty";
    private static final String ALERT_CHANNEL = "operator_alerts";
    private static final String START_ACTION = "cn.alnolio.wave.operator.START";
    private static final String STOP_ACTION = "cn.alnolio.wave.operator.STOP";
    public static final String OPEN_ACTION = "cn.alnolio.wave.operator.OPEN_CHAT";
    public static final String EXTRA_CONVERSATION = "operatorConversationId";
    public static final String PACKAGE = "cn.alnolio.wave.operator";
    public static final String PREFS = "operator_duty_private";

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile so the static queries below see the
     * latest service from any thread.
     */
    private static volatile OperatorDutyService instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids of alerts still shown, oldest first. showEvent caps the count at 20 and finish cancels
     * every one.
     */
    private final ArrayDeque<Integer> alertIds = new ArrayDeque<>();

    /**
     * Null while off duty. Tasks and posted callbacks compare their own config with this by
     * reference, so replacing or clearing it stops them all.
     */
    private volatile OperatorDutyConfig config;
    /**
     * Highest event id handled so far. It is written on the main thread and read by the worker
     * when building the next request.
     */
    private volatile long cursor;
    /**
     * elapsedRealtime of the last completed poll. Failures end duty only once 75 seconds have
     * passed since this time.
     */
    private volatile long lastSuccess;
    /**
     * Zero forces a heartbeat on the next poll.
     */
    private volatile long lastHeartbeat;

    private ScheduledExecutorService worker;
    private PowerManager.WakeLock wakeLock;

    public static String alertChannelId() {
        return ALERT_CHANNEL;
    }

    /**
     * True only while a service instance exists and holds a config, so it turns false as soon as
     * finish clears the config.
     */
    public static boolean running() {
        final OperatorDutyService current = instance;
        return current != null && current.config != null;
    }

    /**
     * Returns an empty string when no session is active.
     */
    public static String sessionId() {
        final OperatorDutyService current = instance;
        final OperatorDutyConfig currentConfig = current == null ? null : current.config;
        return currentConfig == null ? "" : currentConfig.sessionId;
    }

    public static long currentCursor() {
        final OperatorDutyService current = instance;
        return current == null ? 0 : current.cursor;
    }

    public static boolean isDebug(final Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Leaves stored credentials alone while a session is running, because stop() needs them to
     * release the lease.
     */
    public static void clearInactiveCredentials(final Context context) {
        if (!running()) clearCredentials(context);
    }

    /**
     * Before Android O there are no channels, so nothing is created. The duty channel is low
     * importance with no sound or badge, while alerts use high importance with vibration.
     */
    public static void createChannels(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);

        final NotificationChannel channel =
                new NotificationChannel(DUTY_CHANNEL, "接待值班", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        final NotificationChannel otherChannel =
                new NotificationChannel(ALERT_CHANNEL, "接待提醒", NotificationManager.IMPORTANCE_HIGH);
        otherChannel.enableVibration(true);
        otherChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        manager.createNotificationChannel(channel);
        manager.createNotificationChannel(otherChannel);
    }

    /**
     * Returns false when the app's notifications are off or either channel is blocked. A channel
     * that does not exist yet counts as allowed.
     */
    public static boolean notificationsEnabled(final Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = context.getSystemService(NotificationManager.class);
            final NotificationChannel channel = manager.getNotificationChannel(DUTY_CHANNEL);
            final NotificationChannel otherChannel = manager.getNotificationChannel(ALERT_CHANNEL);
            // A blocked channel means the operator would miss alerts.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                    || otherChannel != null && otherChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return false;
        }
        return true;
    }

    /**
     * Only the operator package may start duty; any other caller gets IllegalStateException before
     * an intent is built.
     */
    public static void start(final Context context, final OperatorDutyConfig value) {
        if (!PACKAGE.equals(context.getPackageName()))
            throw new IllegalStateException("OPERATOR_ONLY");
        try {
            final Intent intent = new Intent(context, OperatorDutyService.class)
                    .setAction(START_ACTION)
                    .putExtra("baseUrl", value.baseUrl)
                    .putExtra("token", value.token)
                    .putExtra("sessionId", value.sessionId)
                    .putExtra("cursor", value.cursor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ContextCompat.startForegroundService(context, intent);
            else context.startService(intent);
        } catch (RuntimeException e) {
            // If the service could not be started, the server is told duty is off before the
            // exception is rethrown.
            releaseLease(value);
            throw e;
        }
    }

    /**
     * With a live instance, its own finish ends the session. Otherwise the only trace left is the
     * stored config.
     */
    public static void stop(final Context context) {
        final OperatorDutyService current = instance;
        if (current != null) {
            current.finish(current.config, true, null);
        } else {
            // The config is read before the credentials are cleared, so the lease can still be
            // released with them.
            final OperatorDutyConfig stored = readConfig(context);
            clearCredentials(context);
            context.stopService(new Intent(context, OperatorDutyService.class));
            releaseLease(stored);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createChannels();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or the notification's stop action ends the current session.
        if (intent == null || STOP_ACTION.equals(intent.getAction())) {
            finish(config, true, null);
            return START_NOT_STICKY;
        }

        OperatorDutyConfig value = null;
        try {
            // If the constructor throws IllegalArgumentException, value stays null and the start
            // is rejected below.
            value = new OperatorDutyConfig(
                    intent.getStringExtra("baseUrl"),
                    intent.getStringExtra("token"),
                    intent.getStringExtra("sessionId"),
                    intent.getLongExtra("cursor", 0),
                    isDebug(this));
        } catch (IllegalArgumentException ignored) {
        }
        // Removes the token from the intent once it has been copied into the config.
        intent.removeExtra("token");
        final OperatorDutyConfig parsed = value;

        if (!PACKAGE.equals(getPackageName()) || parsed == null || !notificationsEnabled(this)) {
            // A start through startForegroundService must still reach startForeground before the
            // service stops, or the system ends the app.
            try {
                final Notification notification = dutyNotification("通知未开启，值班已结束");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    startForeground(DUTY_NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                else startForeground(DUTY_NOTIFICATION, notification);
            } catch (RuntimeException ignored) {
            }
            // The new config, if any, is released, and finish ends whatever session was already
            // running.
            releaseLease(parsed);
            finish(config, true, "通知未开启，值班已结束");
            return START_NOT_STICKY;
        }
        // A restart replaces the old worker. Its queued tasks also stop because config no longer
        // matches theirs.
        if (worker != null) worker.shutdownNow();
        config = parsed;
        cursor = parsed.cursor;
        // Persists the session so stop() can still release it when no instance is alive.
        preferences(this).edit()
                .putString("baseUrl", parsed.baseUrl)
                .putString("token", parsed.token)
                .putString("sessionId", parsed.sessionId)
                .putLong("cursor", parsed.cursor)
                .apply();
        // Zero makes the first poll send a heartbeat, and lastSuccess starts the 75-second failure
        // window now.
        lastHeartbeat = 0;
        lastSuccess = SystemClock.elapsedRealtime();
        try {
            final Notification notification = dutyNotification("正在接收上线、配对和新消息提醒");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(DUTY_NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(DUTY_NOTIFICATION, notification);
            // startForeground must succeed before the wake lock is taken. Any failure ends this
            // session with a notice.
            renewWakeLock();
        } catch (RuntimeException e) {
            finish(parsed, true, "系统未允许后台值班，请回到接待端重试");
            return START_NOT_STICKY;
        }
        worker = Executors.newSingleThreadScheduledExecutor();
        // Kind 0 runs a poll cycle.
        worker.scheduleWithFixedDelay(new OperatorDutyTask(this, parsed, 0), 0, 5, TimeUnit.SECONDS);
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(final int startId, final int reason) {
        // The system calls this when its time limit for this foreground service runs out. Duty
        // ends with a notice and a lease release.
        finish(config, true, "系统结束了后台值班，请打开接待端确认");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The config is captured before it is cleared so the lease release below still has the
        // session's credentials.
        final OperatorDutyConfig stopped = config;
        config = null;
        if (worker != null) worker.shutdownNow();
        releaseWakeLock();
        clearCredentials(this);
        if (instance == this) instance = null;
        releaseLease(stopped);
        super.onDestroy();
    }

    /**
     * Also false once shutdownNow has interrupted the worker thread, so a poll stops between
     * requests.
     */
    private boolean current(final OperatorDutyConfig value) {
        return value != null && config == value && !Thread.currentThread().isInterrupted();
    }

    /**
     * Runs on the main thread. It drops events posted by a poll whose session has since ended or
     * been replaced.
     */
    public static void dispatchEvent(
            final OperatorDutyService active,
            final OperatorDutyConfig value,
            final JSONObject event) {
        if (active.config == value) active.showEvent(event);
    }

    /**
     * Records the heartbeat time and extends the wake lock, but only for the session that sent it.
     */
    public static void acknowledgeHeartbeat(
            final OperatorDutyService active,
            final OperatorDutyConfig value) {
        if (active.config == value) {
            active.lastHeartbeat = SystemClock.elapsedRealtime();
            active.renewWakeLock();
        }
    }

    /**
     * The lock is not reference-counted, so each acquire just resets the 90-second timeout and one
     * release frees it. Heartbeats every 20 seconds keep it held, and it lapses if they stop for
     * 90 seconds.
     */
    private void renewWakeLock() {
        if (wakeLock == null) {
            final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power == null) return;
            wakeLock = power.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    PACKAGE + ":duty");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(90_000);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    private void poll(final OperatorDutyConfig value) {
        if (!current(value)) return;
        try {
            // Notifications that become blocked mid-session end duty silently and release the
            // lease.
            if (!notificationsEnabled(this)) {
                endOnMain(value, true, null);
                return;
            }
            final long now = SystemClock.elapsedRealtime();
            // For example, with lastHeartbeat at 100000, a poll at 115000 skips the heartbeat and
            // one at 120000 sends it.
            if (lastHeartbeat == 0 || now - lastHeartbeat >= 20_000) {
                final JSONObject heartbeat = OperatorDutyHttp.request(
                        value,
                        "/heartbeat",
                        new JSONObject().put("sessionId", value.sessionId));
                if (!current(value)) return;
                // A heartbeat that does not report enabled=true ends duty without a release
                // request.
                if (!heartbeat.optBoolean("enabled", false))
                    throw new OperatorDutyHttp.EndDuty();
                // Kind 1 acknowledges the heartbeat on the main thread.
                main.post(new OperatorDutyTask(this, value, 1));
            }
            final JSONObject response = OperatorDutyHttp.request(
                    value,
                    "/events?after=" + cursor + "&sessionId=" + value.sessionId,
                    null);
            if (!current(value)) return;
            // The event list may arrive under either key.
            JSONArray records = response.optJSONArray("events");
            if (records == null) records = response.optJSONArray("records");
            long next = cursor;
            if (records != null) {
                for (int i = 0; i < records.length(); i++) {
                    final JSONObject event = records.optJSONObject(i);
                    if (event == null) continue;
                    final long id = event.optLong("id", 0);
                    // Ids at or below the cursor were already handled. For example, with cursor 40
                    // and ids 39, 41 and 43, only 41 and 43 are posted and next becomes 43.
                    if (id <= cursor || id <= 0) continue;
                    next = Math.max(next, id);
                    main.post(() -> dispatchEvent(this, value, event));
                }
            }
            // The server's cursor, or latestEventId when there is none, can move past the listed
            // events but never backwards. For example, next 43 and cursor 50 give 50.
            next = Math.max(next, response.optLong("cursor", response.optLong("latestEventId", next)));
            final long completed = next;
            // Posted after the events, so the main thread shows them before the cursor advances.
            main.post(() -> {
                if (config != value) return;
                cursor = completed;
                preferences(this).edit().putLong("cursor", cursor).apply();
                lastSuccess = SystemClock.elapsedRealtime();
            });
        } catch (OperatorDutyHttp.EndDuty ended) {
            // The server ended duty, so no release request is sent.
            endOnMain(value, false, "值班已结束，请打开接待端确认登录和接待状态");
        } catch (Exception failed) {
            // Transient failures are tolerated. With lastSuccess at 10000, a failure at 80000
            // keeps polling, while one at 85000 ends duty.
            if (current(value)
                    && SystemClock.elapsedRealtime() - lastSuccess >= 75_000)
                endOnMain(value, true, "连接已中断，值班已暂停，请打开接待端重新开始");
        }
    }

    /**
     * Entry point that OperatorDutyTask uses to run a poll cycle for the given session.
     */
    public static void pollDuty(
            final OperatorDutyService active,
            final OperatorDutyConfig value) {
        active.poll(value);
    }

    private void endOnMain(
            final OperatorDutyConfig value,
            final boolean notify,
            final String message) {
        // finish touches the worker, the notifications and alertIds, so it runs on the main
        // thread.
        main.post(() -> finish(value, notify, message));
    }

    private void finish(
            final OperatorDutyConfig value,
            final boolean notify,
            final String message) {
        // Acts only for the current config, so a repeated or stale end request does nothing.
        if (value != config) return;
        config = null;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        releaseWakeLock();
        clearCredentials(this);
        final NotificationManager manager = getSystemService(NotificationManager.class);
        while (!alertIds.isEmpty()) manager.cancel(alertIds.removeFirst());
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // notify decides whether the server is told that duty is off.
        if (notify) releaseLease(value);
        // The end notice is shown only when notifications are still allowed. A SecurityException
        // just drops it.
        if (message != null && notificationsEnabled(this)) {
            try {
                manager.notify(END_NOTIFICATION,
                        alert("接待值班已暂停", message, 0));
            } catch (SecurityException ignored) {
            }
        }
    }

    private void showEvent(final JSONObject event) {
        final String type = event.optString("type", "");
        String title;
        String text;
        // Unknown event types show nothing.
        switch (type) {
            case "waiting":
                title = "有同学在等速配";
                text = "点开接待台「接待 TA」马上接上";
                break;
            case "real_user_online":
                title = "有真人用户上线";
                text = "打开接待台查看在线用户";
                break;
            case "matched":
                title = "收到新配对";
                text = "点击进入人工聊天";
                break;
            case "new_message":
                title = "收到新的聊天消息";
                text = "点击打开会话并回复";
                break;
            default:
                return;
        }
        final long conversationId = OperatorDutyConfig.conversationId(
                event.optString("conversationId", ""));
        final String puppet = OperatorDutyConfig.notificationName(
                event.optString("puppetName", ""));
        // The name prefix is used only when the event points to a real conversation.
        if (conversationId > 0 && !puppet.isEmpty()) title = puppet + " · " + title;
        // Derived from the event id, so a repeated event replaces its own alert. For example, id
        // 1234567 gives 750000 + 234567 = 984567.
        final int notificationId = 750_000 + (int) (
                event.optLong("id", 0) % 1_000_000);
        final NotificationManager manager = getSystemService(NotificationManager.class);
        try {
            manager.notify(notificationId, alert(title, text, conversationId));
            // Removing first moves an existing id to the end. Beyond 20 ids, the oldest alerts are
            // cancelled.
            alertIds.remove(notificationId);
            alertIds.addLast(notificationId);
            while (alertIds.size() > 20) manager.cancel(alertIds.removeFirst());
        } catch (SecurityException ignored) {
        }
    }

    private Notification dutyNotification(final String text) {
        // The stop button sends STOP_ACTION back to onStartCommand.
        final PendingIntent stopIntent = PendingIntent.getService(
                this,
                DUTY_NOTIFICATION,
                new Intent(this, OperatorDutyService.class).setAction(STOP_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DUTY_CHANNEL);
        builder.setSmallIcon(R.drawable.ic_operator_notification);
        builder.setContentTitle("群浪接待 · 值班中");
        builder.setContentText(text);
        builder.setContentIntent(openIntent(0));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.addAction(0, "结束值班", stopIntent);
        return builder.build();
    }

    /**
     * Builds a private alert with the real text; its public version below is what the lock screen
     * shows.
     */
    private Notification alert(
            final String title,
            final String text,
            final long conversationId) {
        // Redacted version shown on the lock screen.
        final NotificationCompat.Builder visibleBuilder = new NotificationCompat.Builder(this, ALERT_CHANNEL);
        visibleBuilder.setSmallIcon(R.drawable.ic_operator_notification);
        visibleBuilder.setContentTitle("群浪接待");
        visibleBuilder.setContentText("有新的接待提醒，请解锁查看");
        visibleBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        visibleBuilder.setContentIntent(openIntent(conversationId));
        visibleBuilder.setAutoCancel(true);
        final Notification visible = visibleBuilder.build();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ALERT_CHANNEL);
        builder.setSmallIcon(R.drawable.ic_operator_notification);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(openIntent(conversationId));
        builder.setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setPublicVersion(visible);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder.build();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward with the new intent. A
     * conversation id of 0 opens it without a conversation.
     */
    private PendingIntent openIntent(final long conversationId) {
        final Intent intent = new Intent(this, MainActivity.class)
                .setAction(OPEN_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_CONVERSATION, conversationId);
        // A distinct data URI keeps one pending intent per conversation.
        intent.setData(Uri.parse("wave-operator://conversation/" + conversationId));
        return PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannels() {
        createChannels(this);
    }

    /**
     * Returns null when the constructor rejects the stored values, for example after
     * clearCredentials has removed them.
     */
    private static OperatorDutyConfig readConfig(final Context context) {
        final SharedPreferences preferences = preferences(context);
        try {
            return new OperatorDutyConfig(
                    preferences.getString("baseUrl", ""),
                    preferences.getString("token", ""),
                    preferences.getString("sessionId", ""),
                    preferences.getLong("cursor", 0),
                    isDebug(context));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * apply() writes in the background, so the removal is not yet on disk when this returns.
     */
    private static void clearCredentials(final Context context) {
        preferences(context).edit()
                .remove("baseUrl")
                .remove("token")
                .remove("sessionId")
                .remove("cursor")
                .apply();
    }

    /**
     * A null config does nothing. The request runs on a daemon thread so it neither blocks the
     * caller nor keeps the process alive.
     */
    private static void releaseLease(final OperatorDutyConfig value) {
        if (value == null) return;
        final Thread releaser = new Thread(() -> releaseDutyRemotely(value),
                "operator-release");
        releaser.setDaemon(true);
        releaser.start();
    }

    /**
     * Best effort: any failure of the request is ignored.
     */
    public static void releaseDutyRemotely(final OperatorDutyConfig value) {
        try {
            OperatorDutyHttp.request(
                    value, "/duty",
                    new JSONObject().put("enabled", false)
                            .put("sessionId", value.sessionId));
        } catch (Exception ignored) {
        }
    }
}
