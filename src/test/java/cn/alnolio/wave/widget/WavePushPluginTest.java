/*
 * Drives the WavePush plugin through the bridge. Register rejects an empty argument object and
 * starts push for a uid. Status then reports the SDK, the alias made from the uid, readiness and
 * the registration id. Unregister clears the alias and readiness. Later steps depend on the push
 * engine started by the successful register.
 */
package cn.alnolio.wave.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alnolio.wave.BridgeTest;

import org.json.JSONObject;
import org.junit.Test;

/** register, status and unregister: the push engine loaded by name, its results through the SDK stand-in's receiver. */
public class WavePushPluginTest extends BridgeTest {
  @Test
  public void registerStatusAndUnregister() throws Exception {
    start();
    assertEquals("BAD_ARGS", call("WavePush", "register", "{}").getJSONObject("data").getString("code"));
    assertEquals("STARTED", call("WavePush", "register", "{\"uid\":42}").getJSONObject("data").getString("code"));
    // Register answers STARTED before the SDK's broadcast result arrives, so readiness is polled.
    eventually(() -> WidgetStore.jpushReady(activity));

    JSONObject status = call("WavePush", "status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("sdk"));
    assertEquals("u42", status.getString("alias"));
    assertTrue(status.getBoolean("ready"));
    // JPushInterface.init cuts the id to 19 characters.
    assertEquals(19, status.getString("registrationId").length());

    call("WavePush", "unregister", "{}");
    eventually(() -> PushState.alias(activity).isEmpty());
    JSONObject after = call("WavePush", "status", "{}").getJSONObject("data");
    assertFalse(after.getBoolean("ready"));
    // The registration id survives unregister: only the alias and readiness are cleared.
    assertEquals(status.getString("registrationId"), after.getString("registrationId"));
  }
}
