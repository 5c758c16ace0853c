/* Stand-in for the release shrinker's outlined startForeground calls with a service type (API 34+). */
package androidx.activity;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class a0_2 {
    private a0_2() {
    }

    /** OperatorDutyService: a time-limited data-sync service. */
    public static void s(Service service, Notification notification) {
        service.startForeground(740001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** KeepAliveService. */
    public static void t(Service service, Notification notification) {
        service.startForeground(730002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
