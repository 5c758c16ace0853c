/*
 * Runs MainActivity under Robolectric and drives its plugins through the same JavaScript interface
 * object the page posts to, recording every script the WebView is asked to evaluate. A subclass
 * calls start first, which sets the handler that send, call and listen need. send posts a JSON
 * message under a fresh callback id, and await or answered then poll the recorded scripts for that
 * id while idling the main looper. SCRIPTS is static and shared by the shadow and the test, so it
 * is cleared before each test.
 */
package cn.alnolio.wave;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to the plugins the way the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.RecordingWebView.class, BridgeTest.Workers.class})
public abstract class BridgeTest {
  // A copy-on-write list, so the shadow can append from any thread while await iterates over it
  // and removes entries without a concurrent-modification error.
  static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
  protected MainActivity activity;
  protected ActivityController<MainActivity> controller;
  protected MessageHandler handler;
  // Counter behind callback ids: the first send in a test yields c1, the next c2, and so on.
  private int next;

  /** Keeps every script the bridge evaluates: the answers and events. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      SCRIPTS.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Robolectric has no WebView provider for ServiceWorkerController. */
  @Implements(ServiceWorkerController.class)
  public static class Workers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      // An anonymous controller gives startup a non-null instance: it offers no worker settings
      // and ignores any client set on it.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void clearScripts() {
    SCRIPTS.clear();
  }

  protected MainActivity start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  protected MainActivity start(Intent intent) {
    // A current WebView package is set on the shadow before the activity is built, so anything
    // that reads it during setup sees a value.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() runs create, start and resume, so the bridge and its WebView exist before the
    // handler is looked up.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // The page posts through the interface registered as androidBridge; holding that object lets
    // send inject messages without running page JavaScript.
    handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    return activity;
  }

  /** Sends a call as the page does and returns its callback id. */
  protected String send(String plugin, String method, String options) {
    String id = "c" + (++next);
    // Example: as the first call in a test, send("WaveWidget", "status", "{}") posts
    // {"type":"message","callbackId":"c1","pluginId":"WaveWidget","methodName":"status","options":{}}.
    // options is spliced in raw, so it must already be valid JSON.
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** A call's answer: {success, data | error}. */
  protected JSONObject call(String plugin, String method, String options) {
    return await(send(plugin, method, options));
  }

  // The returned id is the one every later event of that name arrives under, so await can be
  // called on it again for each event.
  protected String listen(String plugin, String event) {
    return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  /** The next answer or event for a callback id, running the main looper meanwhile. */
  protected JSONObject await(String id) {
    long deadline = System.currentTimeMillis() + 15_000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : SCRIPTS) {
        try {
          // An answer is a script that wraps one JSON object in parentheses; the text between the
          // first ( and the last ) is parsed, and any script that fails to parse or carries
          // another id is skipped.
          JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
          if (id.equals(answer.optString("callbackId"))) {
            // Removing the consumed script means a later await on a listener id returns the next
            // event and not this one again.
            SCRIPTS.remove(script);
            return answer;
          }
        } catch (Exception notAnAnswer) {
          // Other scripts the bridge runs.
        }
      }
      pause(10);
    }
    // fail throws, so the return below is never reached.
    fail("no answer for " + id);
    return null;
  }

  /** True when an answer for the id arrives within the time, without consuming it. */
  protected boolean answered(String id, long millis) {
    long deadline = System.currentTimeMillis() + millis;
    // do/while runs at least one pass, so a zero timeout still idles the looper once and checks
    // the scripts already recorded.
    do {
      shadowOf(Looper.getMainLooper()).idle();
      // Matches the id as raw text and leaves the script in place, so a following await can still
      // consume it.
      for (String script : SCRIPTS) if (script.contains("\"callbackId\":\"" + id + "\"")) return true;
      pause(10);
    } while (System.currentTimeMillis() < deadline);
    return false;
  }

  /** Waits until the condition holds, running the main looper meanwhile. */
  protected static void eventually(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 15_000;
    // The condition is tested before any idling, so one that already holds returns at once;
    // otherwise the looper is idled after each 10 ms pause.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) fail("condition not met in time");
      pause(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  protected static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag instead of dropping it, so the polling loops go on while a
      // caller can still see the interrupt.
      Thread.currentThread().interrupt();
    }
  }
}
