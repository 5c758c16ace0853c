/*
 * Opens the screens that control whether the app may autostart, notify, add shortcuts and skip
 * battery optimisation, picking vendor screens by manufacturer. Each opener builds an ordered list
 * of intents for start, which launches the first one that starts; the app's details screen is
 * usually last. Openers return false for a null activity or when no intent starts. batteryIgnored
 * and miuiShortcutAllowed only read state.
 */
package cn.alnolio.wave.widget;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/** The system and vendor screens that let the app run in the background. */
final class BackgroundSettings {
  /** MIUI's "create home screen shortcuts" app op. */
  private static final int MIUI_OP_SHORTCUT = 10017;

  private BackgroundSettings() {}

  public static String brand() {
    // Locale.ROOT keeps the lowercase switch keys matching under any device locale. A null
    // manufacturer gives "", which falls to each default branch.
    return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
  }

  /** Starts the first intent that an activity takes; false when none does. */
  private static boolean start(Activity activity, Intent... intents) {
    if (activity == null) return false;
    for (Intent intent : intents) {
      // Order matters, with vendor screens first. startActivity throws ActivityNotFoundException
      // when nothing handles an intent, and a non-exported vendor screen can throw
      // SecurityException. Both are RuntimeExceptions, so the loop goes on to the next intent.
      try {
        activity.startActivity(intent);
        return true;
      } catch (RuntimeException ignored) {
        // No such screen on this device: try the next.
      }
    }
    return false;
  }

  private static Intent details(Activity activity) {
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + activity.getPackageName()));
  }

  private static Intent component(String pkg, String cls) {
    return new Intent().setComponent(new ComponentName(pkg, cls));
  }

  public static boolean openAutostart(Activity activity) {
    // The null check inside start comes too late: details(activity) is evaluated as an argument
    // first and would dereference a null activity.
    if (activity == null) return false;
    switch (brand()) {
      case "xiaomi":
        return start(activity, component("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"), details(activity));
      case "huawei":
      // Honor shares Huawei's screen: on an honor device the Huawei startup manager is tried, then
      // the app details screen.
      case "honor":
        return start(activity, component("com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), details(activity));
      case "oppo":
      case "oneplus":
      case "realme":
        return start(activity, component("com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity"), details(activity));
      case "vivo":
        return start(activity, component("com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), details(activity));
      default:
        return start(activity, details(activity));
    }
  }

  public static boolean openNotificationSettings(Activity activity) {
    if (activity == null) return false;
    return start(activity, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()), details(activity));
  }

  public static boolean openShortcutPermission(Activity activity) {
    if (activity == null) return false;
    if ("xiaomi".equals(brand())) {
      return start(activity, new Intent("miui.intent.action.APP_PERM_EDITOR")
          .putExtra("extra_pkgname", activity.getPackageName()), details(activity));
    }
    return start(activity, details(activity));
  }

  public static boolean requestIgnoreBattery(Activity activity) {
    if (activity == null) return false;
    // If the app is already exempt, the request would ask for what is already held, so the general
    // optimisation list opens instead. Otherwise the per-package request comes first and that list
    // second.
    if (batteryIgnored(activity)) {
      return start(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
    return start(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + activity.getPackageName())),
        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
  }

  public static boolean batteryIgnored(Context context) {
    PowerManager power = context.getSystemService(PowerManager.class);
    // A missing PowerManager reads as not exempt.
    return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
  }

  /** MIUI only: whether the shortcut op is allowed; null on other brands or when unreadable. */
  public static Boolean miuiShortcutAllowed(Context context) {
    if (!"xiaomi".equals(brand())) return null;
    try {
      AppOpsManager ops = context.getSystemService(AppOpsManager.class);
      // The int-op overload of checkOpNoThrow is not in the public SDK, so it is found by
      // reflection. Any failure, a null service included, gives null, and any mode other than
      // MODE_ALLOWED gives false.
      Object mode = AppOpsManager.class
          .getMethod("checkOpNoThrow", int.class, int.class, String.class)
          .invoke(ops, MIUI_OP_SHORTCUT, context.getApplicationInfo().uid, context.getPackageName());
      return Integer.valueOf(AppOpsManager.MODE_ALLOWED).equals(mode);
    } catch (Exception e) {
      return null;
    }
  }
}
