/*
 * Gives BaseWidgetProvider the "team" snapshot key and the team renderer; the base class handles
 * redraws and refresh requests.
 */
package cn.alnolio.wave.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

/** Widget for the team part of the snapshot. */
public class TeamWidgetProvider extends BaseWidgetProvider {
  @Override
  public String part() {
    return "team";
  }

  @Override
  public RemoteViews render(Context context, int widgetId, Bundle options) {
    return WidgetRender.team(context, widgetId, options);
  }
}
