/*
 * Feeds the wall widget's stack view with items from the wall entry of the cached snapshot. The
 * list is rebuilt only in onDataSetChanged, which the host calls after the provider signals a data
 * change; the other methods read that list.
 */
package cn.alnolio.wave.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adapter for the wall stack, fed from the cached snapshot. */
public class WallStackService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new Factory(getApplicationContext());
  }

  public static final class Factory implements RemoteViewsFactory {
    private final Context context;
    private final List<JSONObject> items = new ArrayList<>();

    public Factory(Context context) {
      this.context = context;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {
      // Because the list is cleared first, a missing snapshot, a missing wall list or the login
      // state all leave the stack empty.
      items.clear();
      JSONObject snapshot = WidgetStore.snapshot(context);
      JSONObject wall = snapshot == null ? null : snapshot.optJSONObject("wall");
      JSONArray source = wall == null ? null : wall.optJSONArray("items");
      if (source == null || "login".equals(WidgetStore.state(context))) return;
      for (int i = 0; i < source.length(); i++) {
        JSONObject item = source.optJSONObject(i);
        if (item != null) items.add(item);
      }
    }

    @Override
    public void onDestroy() {
      items.clear();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      // Positions outside the current list return null instead of throwing.
      return position < 0 || position >= items.size()
          ? null
          : WidgetRender.wallItem(context, items.get(position));
    }

    @Override
    public RemoteViews getLoadingView() {
      return null;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public long getItemId(int position) {
      // The item's own id is used when present, with its position as the fallback. Together with
      // hasStableIds, this lets the host match rows across reloads.
      return position < items.size() ? items.get(position).optLong("id", position) : position;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }
  }
}
