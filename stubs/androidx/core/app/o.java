/*
 * Stand-in for the release shrinker's outlined notification-channel calls: the duty and alert
 * channels of OperatorDutyService, the keep-alive channel and the messages channel.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public final class o {
    private o() {
    }

    /** Whether this system has notification channels. */
    public static boolean k() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** The quiet duty channel. */
    public static NotificationChannel c() {
        return new NotificationChannel("operator_duty", "接待值班", NotificationManager.IMPORTANCE_LOW);
    }

    public static void l(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
    }

    /** The alert channel. */
    public static NotificationChannel w() {
        return new NotificationChannel("operator_alerts", "接待提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void z(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void B(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static NotificationChannel d(NotificationManager manager) {
        return manager.getNotificationChannel("operator_duty");
    }

    public static NotificationChannel x(NotificationManager manager) {
        return manager.getNotificationChannel("operator_alerts");
    }

    public static NotificationChannel A(NotificationManager manager) {
        return manager.getNotificationChannel("wave_keepalive");
    }

    public static NotificationChannel e(String name) {
        return new NotificationChannel("wave_keepalive", name, NotificationManager.IMPORTANCE_MIN);
    }

    public static void D(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel C(NotificationManager manager) {
        return manager.getNotificationChannel("messages");
    }

    public static NotificationChannel y(String name) {
        return new NotificationChannel("messages", name, NotificationManager.IMPORTANCE_HIGH);
    }
}
