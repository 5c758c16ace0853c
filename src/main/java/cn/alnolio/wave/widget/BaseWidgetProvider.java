package cn.alnolio.wave.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Base provider: renders from the cached snapshot and schedules refreshes. */
abstract class BaseWidgetProvider extends AppWidgetProvider {

  /** Snapshot age after which a refresh is requested. */
  private static final long STALE_MS = 10 * 60_000L;

  /**
   * Snapshot key for this widget; when it is missing, onUpdate requests a refresh.
   */
  public abstract String part();

  public abstract RemoteViews render(Context context, int widgetId, Bundle options);

  @Override
  public void onEnabled(Context context) {
    // Signed out: no periodic or immediate refresh is scheduled.
    if (WidgetStore.auth(context) != null) {
      WidgetScheduler.ensurePeriodic(context);
      WidgetScheduler.refreshSoon(context);
    }
  }

  @Override
  public void onAppWidgetOptionsChanged(
      Context context, AppWidgetManager manager, int widgetId, Bundle options) {
    manager.updateAppWidget(widgetId, render(context, widgetId, options));
  }

  /**
   * Redraws every widget from the cached snapshot, then asks for a refresh when
   * this widget's part is missing or the snapshot is stale.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // Widgets are drawn from the cache first, so they show content even while a refresh is
    // pending.
    for (int id : ids) {
      manager.updateAppWidget(
          id, render(context, id, manager.getAppWidgetOptions(id)));
    }

    if (WidgetStore.auth(context) == null) return;
    JSONObject snapshot = WidgetStore.snapshot(context);
    // Fetched 11 minutes ago is stale and triggers a refresh; exactly 10 minutes still counts as
    // fresh.
    boolean fresh =
        snapshot != null
            && snapshot.optJSONObject(part()) != null
            && System.currentTimeMillis() - WidgetStore.fetchedAt(context) <= STALE_MS;
    if (!fresh) WidgetScheduler.refreshSoon(context);
  }
}
