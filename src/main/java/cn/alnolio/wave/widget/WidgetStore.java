package cn.alnolio.wave.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import org.json.JSONObject;

/** Widget preferences: auth, the cached summary snapshot, counters and switches. */
public final class WidgetStore {
  private static final String PREFS = "wave_widget";

  /** True while the app's activity is in the foreground; OfflineNotifier stays quiet then. */
  public static volatile boolean foreground;

  private WidgetStore() {}

  public static final class Auth {
    public final String baseUrl;
    public final String token;

    Auth(String baseUrl, String token) {
      this.baseUrl = baseUrl;
      this.token = token;
    }
  }

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Null when signed out. */
  public static Auth auth(Context context) {
    SharedPreferences p = prefs(context);
    String baseUrl = p.getString("baseUrl", "");
    String token = p.getString("token", "");
    return baseUrl.isEmpty() || token.isEmpty() ? null : new Auth(baseUrl, token);
  }

  public static void saveAuth(Context context, String baseUrl, String token, long uid) {
    // A trailing slash is dropped so paths can be appended directly.
    String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    prefs(context).edit().putString("baseUrl", base).putString("token", token)
        .putLong("uid", uid).remove("relogin").apply();
  }

  /** Signs out: auth, the cached snapshot and the cached images go. */
  public static void clearAuth(Context context) {
    prefs(context).edit().remove("baseUrl").remove("token").remove("uid").remove("relogin")
        .remove("snapshot").remove("fetchedAt").apply();
    WidgetImages.clear(context);
  }

  /** "login" when signed out, "relogin" after the server refused the token, else "ok". */
  public static String state(Context context) {
    if (auth(context) == null) return "login";
    return prefs(context).getBoolean("relogin", false) ? "relogin" : "ok";
  }

  static void markRelogin(Context context) {
    prefs(context).edit().putBoolean("relogin", true).apply();
  }

  public static JSONObject snapshot(Context context) {
    String raw = prefs(context).getString("snapshot", null);
    try {
      return raw == null ? null : new JSONObject(raw);
    } catch (Exception e) {
      return null;
    }
  }

  public static long fetchedAt(Context context) {
    return prefs(context).getLong("fetchedAt", 0L);
  }

  static void saveSnapshot(Context context, JSONObject snapshot) {
    prefs(context).edit().putString("snapshot", snapshot.toString())
        .putLong("fetchedAt", System.currentTimeMillis()).remove("relogin").apply();
  }

  public static boolean keepAlive(Context context) {
    return prefs(context).getBoolean("keepAlive", false);
  }

  public static void setKeepAlive(Context context, boolean on) {
    prefs(context).edit().putBoolean("keepAlive", on).apply();
  }

  /** The last known unread total; below 0 until one is known. */
  public static int seenTotal(Context context) {
    return prefs(context).getInt("seenTotal", -1);
  }

  public static void setSeenTotal(Context context, int total) {
    prefs(context).edit().putInt("seenTotal", total).apply();
  }

  /** One more message already seen in the app; an unknown total stays unknown. */
  public static void bumpSeen(Context context) {
    int seen = seenTotal(context);
    if (seen >= 0) setSeenTotal(context, seen + 1);
  }

  public static boolean jpushReady(Context context) {
    return prefs(context).getBoolean("jpushReady", false);
  }

  public static void setJpushReady(Context context, boolean ready) {
    prefs(context).edit().putBoolean("jpushReady", ready).apply();
  }

  /** https anywhere, or, in a debuggable build, http to this machine's loopback. */
  public static boolean acceptableBaseUrl(Context context, String url) {
    if (url == null || url.isEmpty()) return false;
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    if (host == null || host.isEmpty()) return false;
    if ("https".equals(uri.getScheme())) return true;
    boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    return debug && "http".equals(uri.getScheme())
        && ("127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host) || "::1".equals(host));
  }
}
