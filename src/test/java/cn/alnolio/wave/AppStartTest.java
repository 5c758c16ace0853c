/*
 * Boots the main activity through the shared bridge harness, checks that each of six named plugins
 * is registered and prints its implementing class, then makes one call the way the page does and
 * expects a successful answer.
 */
package cn.alnolio.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends BridgeTest {
  @Test
  public void startsTheBridgeWithTheSixPluginsAndAnswersAPageCall() throws Exception {
    start();
    for (String name : new String[] {"AppUpdate", "FusionAuth", "OperatorDuty", "WebBundle", "WavePush", "WaveWidget"}) {
      assertNotNull(name, activity.getBridge().getPlugin(name));
      System.out.println("Loaded plugin " + name + ": " + activity.getBridge().getPlugin(name).getInstance().getClass().getName());
    }
    JSONObject answer = call("WaveWidget", "status", "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // In this fresh start nothing has logged in, so the widget status reports loggedIn as false.
    assertEquals(false, answer.getJSONObject("data").getBoolean("loggedIn"));
  }
}
