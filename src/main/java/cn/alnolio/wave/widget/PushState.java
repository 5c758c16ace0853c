package cn.alnolio.wave.widget;

import android.content.Context;

/** Push registration state kept in the widget preferences. */
public final class PushState {
  private PushState() {}

  public static void registered(Context context, String registrationId) {
    WidgetStore.prefs(context).edit()
        .putString("jpushRegId", registrationId == null ? "" : registrationId).apply();
  }

  /** Records the result of setting the alias; push counts as ready only for a
   * successful, non-empty alias. */
  public static void aliasResult(Context context, String alias, boolean ok) {
    boolean live = ok && alias != null && !alias.isEmpty();
    WidgetStore.prefs(context).edit()
        .putString("jpushAlias", live ? alias : "").apply();
    WidgetStore.setJpushReady(context, live);
  }

  public static void cleared(Context context) {
    // Only the alias goes; the registration id is kept.
    WidgetStore.prefs(context).edit().remove("jpushAlias").apply();
    WidgetStore.setJpushReady(context, false);
  }

  public static String alias(Context context) {
    return WidgetStore.prefs(context).getString("jpushAlias", "");
  }

  public static String registrationId(Context context) {
    return WidgetStore.prefs(context).getString("jpushRegId", "");
  }
}
