/*
 * Bridges JS to OperatorDutyService. start builds a validated config, starts the service on the UI
 * thread and polls until the service reports the same session; stop, status and snapshot expose
 * the service state. Taps on OPEN_CHAT notifications are picked up from the launch intent or a new
 * intent. The conversation id is either emitted as "notificationOpened" or stored in shared
 * preferences under pendingConversationId until getPendingOpen reads and clears it.
 */
package cn.alnolio.wave.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.alnolio.wave.operator.OperatorDutyConfig;
import cn.alnolio.wave.operator.OperatorDutyService;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OperatorDuty")
public final class OperatorDutyPlugin extends Plugin {
  private void clearPendingOpen() {
    OperatorDutyService.preferences(getContext()).edit().remove("pendingConversationId").apply();
  }

  private void captureOpen(Intent intent, boolean emit) {
    // Null intents and other actions are ignored.
    if (intent == null || !"cn.alnolio.wave.operator.OPEN_CHAT".equals(intent.getAction())) return;
    long id = OperatorDutyConfig.conversationId(String.valueOf(intent.getLongExtra("operatorConversationId", 0L)));
    // The extra is removed, so a second read of the same intent finds no id.
    intent.removeExtra("operatorConversationId");
    if (id <= 0L) return;
    // An id is emitted only for a new intent that has a listener attached, and emitting also drops
    // any older stored id; in every other case the id is stored.
    if (emit && hasListeners("notificationOpened")) {
      clearPendingOpen();
      JSObject event = new JSObject();
      event.put("conversationId", id);
      notifyListeners("notificationOpened", event);
      return;
    }
    OperatorDutyService.preferences(getContext()).edit().putLong("pendingConversationId", id).apply();
  }

  /**
   * Checks at once and then every 100 ms on the main looper; attempts 0 through 20 give 21 checks
   * over about two seconds before DUTY_START_FAILED. Matching on sessionId keeps a service still
   * running an earlier session from counting as started.
   */
  private void confirmStarted(PluginCall call, String session, int attempt) {
    if (OperatorDutyService.running() && session.equals(OperatorDutyService.sessionId())) {
      call.resolve(snapshot());
      return;
    }
    if (attempt >= 20) {
      call.reject("DUTY_START_FAILED");
      return;
    }
    new Handler(Looper.getMainLooper()).postDelayed(() -> confirmStarted(call, session, attempt + 1), 100L);
  }

  @Override
  public void load() {
    OperatorDutyService.clearInactiveCredentials(getContext());
    // At load the id is always stored, never emitted, and JS fetches it with getPendingOpen.
    captureOpen(getActivity().getIntent(), false);
  }

  @Override
  public void handleOnNewIntent(Intent intent) {
    captureOpen(intent, true);
  }

  public static void runStart(OperatorDutyPlugin plugin, PluginCall call) { plugin.start(call); }

  public static void runStop(OperatorDutyPlugin plugin, PluginCall call) { plugin.stop(call); }

  @PluginMethod
  public void start(PluginCall call) {
    // Only the app with exactly this package name may start duty.
    if (!"cn.alnolio.wave.operator".equals(getContext().getPackageName())) { call.reject("OPERATOR_ONLY"); return; }
    if (!OperatorDutyService.notificationsEnabled(getContext())) { call.reject("NOTIFICATIONS_DISABLED"); return; }
    final OperatorDutyConfig config;
    // cursor is read from the raw data with 0 when absent; OperatorDutyConfig signals invalid
    // values with IllegalArgumentException.
    try { config = new OperatorDutyConfig(call.getString("baseUrl"), call.getString("token"), call.getString("sessionId"), call.getData().optLong("cursor", 0L), OperatorDutyService.isDebug(getContext())); }
    catch (IllegalArgumentException e) { call.reject("INVALID_DUTY_CONFIGURATION"); return; }
    getActivity().runOnUiThread(() -> {
      try {
        // A RuntimeException from starting the service becomes DUTY_START_NOT_ALLOWED.
        OperatorDutyService.start(getContext(), config);
        confirmStarted(call, config.sessionId, 0);
      } catch (RuntimeException e) { call.reject("DUTY_START_NOT_ALLOWED"); }
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Resolves with the snapshot taken right after OperatorDutyService.stop returns.
    getActivity().runOnUiThread(() -> { OperatorDutyService.stop(getContext()); call.resolve(snapshot()); });
  }

  @PluginMethod
  public void status(PluginCall call) { call.resolve(snapshot()); }

  @PluginMethod
  public void openSettings(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        android.content.Intent intent;
        String kind = call.getString("kind");
        // "battery" opens the battery-optimization list, and "alerts" on API 26+ opens the alert
        // channel's page. Any other kind, and "alerts" below 26, opens app notification settings
        // on 26+ or the app details page below it.
        if ("battery".equals(kind)) intent = new android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        else if ("alerts".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Channels are created first so that the alert channel exists for its settings page.
          OperatorDutyService.createChannels(getContext());
          intent = new android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
              .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
              .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, OperatorDutyService.alertChannelId());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        else intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve();
      } catch (RuntimeException e) { call.reject("SETTINGS_UNAVAILABLE"); }
    });
  }

  @PluginMethod
  public void getPendingOpen(PluginCall call) {
    long id = OperatorDutyService.preferences(getContext()).getLong("pendingConversationId", 0L);
    // Reading and then clearing returns each stored id once; 0 means nothing is pending.
    clearPendingOpen();
    JSObject result = new JSObject();
    result.put("conversationId", id);
    call.resolve(result);
  }

  private JSObject snapshot() {
    JSObject result = new JSObject();
    result.put("running", OperatorDutyService.running());
    result.put("notifications", OperatorDutyService.notificationsEnabled(getContext()));
    result.put("sessionId", OperatorDutyService.sessionId());
    result.put("cursor", OperatorDutyService.currentCursor());
    android.os.PowerManager power = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // Reports false when no PowerManager is available.
    result.put("batteryOptimizationIgnored", power != null && power.isIgnoringBatteryOptimizations(getContext().getPackageName()));
    return result;
  }
}
