/*
 * Wall widget provider whose redraw also tells the stack adapter to reload, because the stack's
 * rows come from WallStackService rather than from render.
 */
package cn.alnolio.wave.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import cn.alnolio.wave.app.R;

public class WallWidgetProvider extends BaseWidgetProvider {
  @Override
  public String part() {
    return "wall";
  }

  @Override
  public RemoteViews render(Context context, int widgetId, Bundle options) {
    return WidgetRender.wall(context, widgetId);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    super.onUpdate(context, manager, ids);
    // Make the stack reload its items from the current snapshot.
    manager.notifyAppWidgetViewDataChanged(ids, R.id.wv_stack);
  }
}
