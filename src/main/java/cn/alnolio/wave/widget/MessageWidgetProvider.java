/*
 * Gives BaseWidgetProvider the "messages" snapshot key and the messages renderer; the base class
 * drives redraws and refresh requests.
 */
package cn.alnolio.wave.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

/** Widget for the messages part of the snapshot. */
public class MessageWidgetProvider extends BaseWidgetProvider {
  @Override
  public String part() {
    return "messages";
  }

  @Override
  public RemoteViews render(Context context, int widgetId, Bundle options) {
    return WidgetRender.messages(context, widgetId, options);
  }
}
