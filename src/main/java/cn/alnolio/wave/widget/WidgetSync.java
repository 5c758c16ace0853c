/*
 * Fetches the widget summary and redraws the placed widgets. refresh reads the stored auth and
 * asks WidgetApi for the parts the placed widgets need. On success it stores the snapshot,
 * prefetches its images and lets OfflineNotifier check it. It then always calls updateAll, which
 * renders each placed widget of the four providers. The PROVIDERS instances serve only for their
 * class, part and render.
 */
package cn.alnolio.wave.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import cn.alnolio.wave.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the summary and redraws every placed widget from it. */
final class WidgetSync {
  private static final BaseWidgetProvider[] PROVIDERS = {
      new MessageWidgetProvider(), new TeamWidgetProvider(),
      new TodayWidgetProvider(), new WallWidgetProvider()};

  private WidgetSync() {}

  /** Blocking: call off the main thread. */
  public static void refresh(Context context) {
    WidgetStore.Auth auth = WidgetStore.auth(context);
    if (auth != null) {
      WidgetApi.Result result = WidgetApi.summary(auth, parts(context));
      if (result.code == 200 && result.data != null) {
        WidgetStore.saveSnapshot(context, result.data);
        WidgetImages.prefetch(context, images(result.data));
        OfflineNotifier.check(context, result.data);
      } else if (result.code == 401) {
        // A 401 sets relogin, which WidgetStore.state reports until saveSnapshot or saveAuth
        // clears it. Other failures keep the last snapshot.
        WidgetStore.markRelogin(context);
      }
    }
    updateAll(context);
  }

  public static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    for (BaseWidgetProvider provider : PROVIDERS) {
      int[] ids = ids(context, provider.getClass());
      for (int id : ids) {
        manager.updateAppWidget(id, provider.render(context, id, manager.getAppWidgetOptions(id)));
      }
      if (provider instanceof WallWidgetProvider && ids.length > 0) {
        // updateAppWidget does not reload a collection's items, so the wall widget's stack is told
        // its data changed, once for all its ids.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.wv_stack);
      }
    }
  }

  public static int[] ids(Context context, Class<?> provider) {
    return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
  }

  /** Parts of the placed widgets, plus what the offline notification reads; null asks for all. */
  private static String parts(Context context) {
    StringBuilder parts = new StringBuilder();
    for (BaseWidgetProvider provider : PROVIDERS) {
      if (ids(context, provider.getClass()).length > 0) parts.append(provider.part()).append(',');
    }
    // Nothing placed gives null, which asks for all parts. Otherwise messages and push are added
    // for the offline notification: placed providers with parts team and wall give
    // "team,wall,messages,push".
    if (parts.length() == 0) return null;
    if (parts.indexOf("messages,") < 0) parts.append("messages,");
    return parts.append("push").toString();
  }

  /** Cover, avatars and wall pictures of a summary. */
  private static List<String> images(JSONObject data) {
    ArrayList<String> urls = new ArrayList<>();
    JSONObject team = data.optJSONObject("team");
    JSONObject next = team == null ? null : team.optJSONObject("next");
    if (next != null) {
      // The order is cover, then avatars, then wall images. An empty cover or image is skipped,
      // and missing objects or arrays add nothing.
      if (!next.optString("cover").isEmpty()) urls.add(next.optString("cover"));
      JSONArray avatars = next.optJSONArray("avatars");
      for (int i = 0; avatars != null && i < avatars.length(); i++) urls.add(avatars.optString(i));
    }
    JSONObject wall = data.optJSONObject("wall");
    JSONArray items = wall == null ? null : wall.optJSONArray("items");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null && !item.optString("image").isEmpty()) urls.add(item.optString("image"));
    }
    return urls;
  }
}
