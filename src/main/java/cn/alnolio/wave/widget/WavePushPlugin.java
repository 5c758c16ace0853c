/*
 * Exposes register, status and unregister to the web page, and each one resolves with a plain
 * result instead of rejecting. The push engine is created by reflection on first use and cached,
 * so the plugin still loads when that class is absent, and every method checks for a null engine.
 * Alias and readiness come from PushState and WidgetStore; the registration id comes from
 * PushState, falling back to the engine.
 */
package cn.alnolio.wave.widget;

import android.content.pm.ApplicationInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Push plugin for the web page. The engine is found by reflection, so the
 * plugin works whether or not the push SDK is in the build.
 */
@CapacitorPlugin(name = "WavePush")
public class WavePushPlugin extends Plugin {
  private static final String ENGINE_CLASS = "cn.alnolio.wave.jpush.JPushEngineImpl";

  private PushEngine engine;
  private boolean looked;

  private synchronized PushEngine engine() {
    if (!looked) {
      // looked is set before the attempt, so a failed lookup is not retried and later calls get
      // null at once. synchronized keeps two calls from creating two engines.
      looked = true;
      try {
        Class<?> type = Class.forName(ENGINE_CLASS);
        engine = (PushEngine) type.getDeclaredConstructor().newInstance();
      } catch (Throwable ignored) {
        engine = null; // engine class missing or failed to load
      }
    }
    return engine;
  }

  @PluginMethod
  public void register(PluginCall call) {
    JSObject response = new JSObject();
    PushEngine jpush = engine();
    Long uid = call.getData().optLong("uid", 0L);
    // A missing engine is reported as NO_SDK before the arguments are checked.
    if (jpush == null) {
      response.put("code", "NO_SDK");
      call.resolve(response);
      return;
    }
    if (uid == null || uid <= 0) {
      response.put("code", "BAD_ARGS");
      call.resolve(response);
      return;
    }
    // Debuggable builds start the SDK in debug mode.
    boolean debug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    try {
      // The alias is the uid with a u prefix; for example, uid 42 gives u42.
      jpush.start(getContext(), "u" + uid, debug);
      response.put("code", "STARTED");
    } catch (Throwable error) {
      response.put("code", "FAILED");
    }
    call.resolve(response);
  }

  @PluginMethod
  public void status(PluginCall call) {
    PushEngine jpush = engine();
    JSObject response = new JSObject();
    response.put("sdk", jpush != null);
    String registrationId = PushState.registrationId(getContext());
    // A stored registration id wins, and the engine is asked only when none is stored.
    if (jpush != null && registrationId.isEmpty()) {
      try {
        registrationId = jpush.registrationId(getContext());
      } catch (Throwable ignored) {
      }
    }
    response.put("registrationId", registrationId == null ? "" : registrationId);
    response.put("alias", PushState.alias(getContext()));
    response.put("ready", WidgetStore.jpushReady(getContext()));
    call.resolve(response);
  }

  @PluginMethod
  public void unregister(PluginCall call) {
    PushEngine jpush = engine();
    if (jpush != null) {
      try {
        jpush.stop(getContext());
      } catch (Throwable ignored) {
      }
    }
    // Local push state is cleared even when there is no engine or when stop throws.
    PushState.cleared(getContext());
    call.resolve();
  }
}
