/*
 * Stand-in for the JPush client SDK (no registry here serves it; push is a service that commands
 * devices): only what the app calls. No network: it gives this install a registration id and
 * delivers registration and alias results to the app's JPushMessageReceiver by broadcast, as the
 * SDK does.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class JPushInterface {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static volatile boolean debug;

    private JPushInterface() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    }

    private static void deliver(Context context, Intent extras) {
        if (debug) Log.d("JPush", "deliver " + extras.getExtras());
        context.sendBroadcast(extras.setAction(ACTION).setPackage(context.getPackageName()));
    }

    public static void setDebugMode(boolean on) {
        debug = on;
    }

    /** Starts push: the install gets its registration id once, and the app hears of it. */
    public static void init(Context context) {
        String id = prefs(context).getString("regId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        }
        prefs(context).edit().putString("regId", id).putBoolean("stopped", false).apply();
        deliver(context, new Intent().putExtra("kind", "register").putExtra("regId", id));
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** The alias takes while push runs; otherwise the result carries an error code. */
    public static void setAlias(Context context, int sequence, String alias) {
        boolean running = prefs(context).contains("regId") && !prefs(context).getBoolean("stopped", true);
        deliver(context, new Intent().putExtra("kind", "alias").putExtra("sequence", sequence)
                .putExtra("alias", alias).putExtra("errorCode", running ? 0 : 6022));
    }

    public static void deleteAlias(Context context, int sequence) {
        deliver(context, new Intent().putExtra("kind", "alias").putExtra("sequence", sequence)
                .putExtra("alias", (String) null).putExtra("errorCode", 0));
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }
}
