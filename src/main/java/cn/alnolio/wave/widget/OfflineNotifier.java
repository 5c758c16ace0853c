/*
 * Compares the messages total in a fetched snapshot with a stored watermark and posts one
 * high-priority notification when the total has risen. The watermark is saved before any
 * notification decision, so each increase is reported at most once and a drop just resets the
 * baseline. Nothing is posted while the app is in the foreground, when the snapshot says push is
 * on and push is ready, or when notifications are disabled.
 */
package cn.alnolio.wave.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cn.alnolio.wave.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a local notification for new messages found in a snapshot, unless the
 * app is in the foreground or JPush already covers them.
 */
final class OfflineNotifier {
  static final String CHANNEL = "messages";
  private static final int NOTIFY_ID = 730001;

  private OfflineNotifier() {}

  public static void check(Context context, JSONObject snapshot) {
    JSONObject messages = snapshot.optJSONObject("messages");
    if (messages == null) return;
    int total = messages.optInt("total");
    int seen = WidgetStore.seenTotal(context);
    // Equal and lower totals still advance the watermark, but never notify.
    if (seen < 0 || total <= seen) {
      WidgetStore.setSeenTotal(context, total);
      return;
    }
    WidgetStore.setSeenTotal(context, total);
    if (!WidgetStore.foreground) {
      JSONObject push = snapshot.optJSONObject("push");
      boolean covered =
          push != null && push.optBoolean("jpush") && WidgetStore.jpushReady(context);
      if (!covered && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
        notify(context, messages, total);
      }
    }
  }

  private static void notify(Context context, JSONObject messages, int total) {
    ArrayList<String> names = new ArrayList<>();
    JSONArray rows = messages.optJSONArray("rows");
    // first is the unread count of the first row, or 0 when that row is missing.
    int first = 0;
    String path = "/pages/message/index";
    if (rows != null) {
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.optJSONObject(i);
        if (row == null) continue;
        if (i == 0) first = row.optInt("count");
        names.add(row.optString("name", "同学"));
      }
      // A single conversation holds every unread message: open it directly.
      if (rows.length() == 1 && total == first) {
        path = WidgetLinks.chat(rows.optJSONObject(0));
      }
    }
    ensureChannel(context);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL);
    builder.setSmallIcon(R.drawable.wv_ic_stat_wave);
    builder.setContentTitle("课间聊");
    builder.setContentText(
        WidgetText.offlineBody(names, first, total, messages.optInt("notice")));
    builder.setNumber(total);
    builder.setAutoCancel(true);
    builder.setCategory(Notification.CATEGORY_MESSAGE);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.setContentIntent(WidgetLinks.open(context, 990, path));
    try {
      // A fixed id makes each new notification replace the last one instead of adding another.
      NotificationManagerCompat.from(context).notify(NOTIFY_ID, builder.build());
    } catch (SecurityException ignored) {
      // Notification permission missing.
    }
  }

  public static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // The channel is created only when it is absent, so its settings come from the first creation.
    if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL, context.getString(R.string.wv_msg_channel), NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(context.getString(R.string.wv_msg_channel_desc));
    manager.createNotificationChannel(channel);
  }
}
