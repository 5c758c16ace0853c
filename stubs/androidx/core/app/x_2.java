/*
 * Stand-in for the release shrinker's name of androidx's notification builder: the fields and
 * calls the services use, handed on to the real NotificationCompat.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class x_2 {
    private final Context context;
    private final String channel;
    private final List<NotificationCompat.Action> actions = new ArrayList<>();

    /** Carries the small icon (icon) and the flags set through d. */
    public final Notification x = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int i;
    public int j;
    public boolean k = true;
    public String q;
    public int t;
    public Notification u;

    public x_2(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    /** Caps a text at the builder's length limit. */
    public static CharSequence c(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void d(int flag, boolean on) {
        x.flags = on ? x.flags | flag : x.flags & ~flag;
    }

    public void a(int icon, CharSequence title, PendingIntent intent) {
        actions.add(new NotificationCompat.Action(icon, title, intent));
    }

    public Notification b() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(x.icon).setContentTitle(e).setContentText(f).setContentIntent(g)
                .setNumber(i).setPriority(j).setShowWhen(k).setCategory(q).setVisibility(t)
                .setPublicVersion(u);
        for (NotificationCompat.Action action : actions) builder.addAction(action);
        Notification notification = builder.build();
        notification.flags |= x.flags;
        return notification;
    }
}
