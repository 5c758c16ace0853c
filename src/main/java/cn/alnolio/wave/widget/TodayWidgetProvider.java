/*
 * Gives BaseWidgetProvider the "today" snapshot key and the today renderer; the base class handles
 * redraws and refresh requests.
 */
package cn.alnolio.wave.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

/** Widget for the today part of the snapshot. */
public class TodayWidgetProvider extends BaseWidgetProvider {
  @Override
  public String part() {
    return "today";
  }

  @Override
  public RemoteViews render(Context context, int widgetId, Bundle options) {
    return WidgetRender.today(context, widgetId, options);
  }
}
