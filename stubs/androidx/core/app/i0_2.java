/* Stand-in for the release shrinker's name of androidx's notification manager wrapper. */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class i0_2 {
    public final NotificationManager b;

    public i0_2(Context context) {
        b = context.getSystemService(NotificationManager.class);
    }

    public void a(int id, Notification notification) {
        b.notify(id, notification);
    }
}
