package cn.alnolio.wave.widget;

import android.content.Context;

/** Push vendor SDK behind an interface, so it can be loaded by reflection. */
public interface PushEngine {
  /**
   * The plugin passes "u" plus the user id as alias, e.g. "u42".
   */
  void start(Context context, String alias, boolean debug);

  void stop(Context context);

  String registrationId(Context context);
}
