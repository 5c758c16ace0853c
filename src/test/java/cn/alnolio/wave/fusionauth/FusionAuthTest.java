/*
 * Drives the FusionAuth plugin's start, verified and stop calls through the bridge against a local
 * Backend that serves the token, reading events from one fusionAuth listener registered before
 * each test. start answers with a status code at once; the token or an error follows later as an
 * event. verified with ok false re-emits the same token, while ok true or stop ends the scene, so
 * later verified calls yield no event. The protocol page activity is also built directly.
 */
package cn.alnolio.wave.fusionauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alnolio.wave.BridgeTest;
import cn.alnolio.wave.Servers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import wave.backend.Backend;

/** start, verified and stop through the bridge with the SDK stand-in, the token from the backend
 * stand-in; the protocol page. */
public class FusionAuthTest extends BridgeTest {
  private Backend backend;
  private String events;

  @Before
  public void serve() throws Exception {
    backend = Servers.start(Servers.folder());
    start();
    // The listener id is kept so that every test reads its events in order through nextEvent.
    events = listen("FusionAuth", "fusionAuth");
  }

  @After
  public void stopServer() {
    backend.stop();
  }

  /**
   * Returns only data.code of the answer, such as STARTED or BAD_ARGS; the token itself arrives as
   * an event.
   */
  private String start(String tokenUrl) throws Exception {
    return call("FusionAuth", "start", "{\"scene\":\"100001\",\"schemeCode\":\"S1\",\"tokenUrl\":\"" + tokenUrl
        + "\",\"privacyOneName\":\"《用户协议》\",\"privacyOneUrl\":\"https://example.test/terms\"}")
        .getJSONObject("data").getString("code");
  }

  private JSONObject nextEvent() throws Exception {
    return await(events).getJSONObject("data");
  }

  @Test
  public void startGivesTheVerifyTokenAndVerifiedEndsOrContinuesTheScene() throws Exception {
    assertEquals("STARTED", start(backend.baseUrl() + "/api/v1/auth/fusion/token"));
    JSONObject token = nextEvent();
    assertEquals("token", token.getString("type"));
    assertEquals(64, token.getString("token").length());

    call("FusionAuth", "verified", "{\"ok\":false}");
    assertEquals(token.getString("token"), nextEvent().getString("token"));

    call("FusionAuth", "verified", "{\"ok\":true}");
    call("FusionAuth", "verified", "{\"ok\":false}");
    // answered with 500 ms only checks that no further event script appears; it consumes nothing.
    assertFalse(answered(events, 500));
  }

  @Test
  public void stopEndsTheScene() throws Exception {
    start(backend.baseUrl() + "/api/v1/auth/fusion/token");
    nextEvent();
    call("FusionAuth", "stop", "{}");
    call("FusionAuth", "verified", "{\"ok\":false}");
    assertFalse(answered(events, 500));
  }

  @Test
  public void badTokenUrlsAndAFailingEndpoint() throws Exception {
    // Both URLs are refused in the answer itself: one has the wrong path, the other a non-http
    // scheme.
    assertEquals("BAD_ARGS", start(backend.baseUrl() + "/api/v1/other"));
    assertEquals("BAD_ARGS", start("ftp://example.test/api/v1/auth/fusion/token"));
    String dead = backend.baseUrl() + "/api/v1/auth/fusion/token";
    backend.stop();
    // A dead endpoint still starts; the failure appears afterwards as an error event with code
    // TOKEN_FETCH.
    assertEquals("STARTED", start(dead));
    JSONObject error = nextEvent();
    assertEquals("error", error.getString("type"));
    assertEquals("TOKEN_FETCH", error.getString("code"));
  }

  @Test
  public void protocolPageShowsHttpPagesWithABackBarAndClosesForOtherSchemes() {
    Intent page = new Intent().putExtra("url", "https://example.test/terms").putExtra("name", "《用户协议》");
    FusionProtocolActivity shown = Robolectric.buildActivity(FusionProtocolActivity.class, page).setup().get();
    // The content root's first child is a layout whose child 0 is the bar (back control, then
    // title) and whose child 1 is the WebView.
    ViewGroup root = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
    LinearLayout bar = (LinearLayout) root.getChildAt(0);
    // The shown title is the name extra with its enclosing 《 》 marks removed.
    assertEquals("用户协议", ((TextView) bar.getChildAt(1)).getText().toString());
    assertEquals("https://example.test/terms", shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
    bar.getChildAt(0).performClick();
    assertTrue(shown.isFinishing());

    // A javascript: URL makes the activity finish during setup.
    Intent other = new Intent().putExtra("url", "javascript:alert(1)");
    assertTrue(Robolectric.buildActivity(FusionProtocolActivity.class, other).setup().get().isFinishing());
  }
}
