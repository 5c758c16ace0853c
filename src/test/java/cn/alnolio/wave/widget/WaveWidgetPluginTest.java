/*
 * Exercises the WaveWidget plugin through the bridge against a local backend. The backend serves a
 * fixed summary: three unread messages in one conversation, team switched off, and push flagged
 * false. Before each test, serve writes that summary, starts the backend and then the bridge, and
 * stopServer shuts the backend down afterwards. Widgets are placed in Robolectric's widget host,
 * and their drawn text is read back to check what auth, refresh, pin, status, keep-alive, settings
 * and tap calls do.
 */
package cn.alnolio.wave.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.alnolio.wave.BridgeTest;
import cn.alnolio.wave.Servers;
import cn.alnolio.wave.app.R;

import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import wave.backend.Backend;

/** The WaveWidget plugin's calls through the bridge, the summary served by the backend stand-in. */
public class WaveWidgetPluginTest extends BridgeTest {
  /**
   * Started anew for each test by serve; changing its token mid-test makes the stored one stale.
   */
  private Backend backend;
  /**
   * Robolectric's widget host, used both to place widgets and to read the views they currently
   * show.
   */
  private ShadowAppWidgetManager widgets;

  @Before
  public void serve() throws Exception {
    Path data = Servers.folder();
    // The one row with count 3 supplies the notification text, and team.off gives the team
    // widget's closed title checked in clearAuth.
    Servers.write(data, "summary.json", "{\"messages\":{\"total\":3,\"rows\":[{\"name\":\"小红\",\"count\":3,"
        + "\"conversationId\":7}]},\"team\":{\"off\":true},\"push\":{\"jpush\":false}}");
    backend = Servers.start(data);
    start();
    widgets = shadowOf(AppWidgetManager.getInstance(activity));
  }

  @After
  public void stopServer() {
    backend.stop();
  }

  private String auth() {
    // A complete setAuth argument: the backend's address, Servers.TOKEN (accepted until
    // backend.token is changed) and uid 7.
    return "{\"baseUrl\":\"" + backend.baseUrl() + "\",\"token\":\"" + Servers.TOKEN + "\",\"uid\":7}";
  }

  private String shown(int widgetId, int viewId) {
    // Reads the widget's current drawn view, so viewId must name a TextView in the layout last
    // pushed to that widget.
    return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  private JobScheduler jobs() {
    return activity.getSystemService(JobScheduler.class);
  }

  @Test
  public void setAuthStoresSchedulesAndRedrawsFromTheServer() throws Exception {
    int id = widgets.createWidget(MessageWidgetProvider.class, R.layout.wv_widget_count);
    assertEquals("登录课间聊", shown(id, R.id.wv_title));
    // Both an unserved base URL with a wrong token and a request with no token are refused with ok
    // false.
    assertFalse(call("WaveWidget", "setAuth", "{\"baseUrl\":\"http://example.test\",\"token\":\"x\"}")
        .getJSONObject("data").getBoolean("ok"));
    assertFalse(call("WaveWidget", "setAuth", "{\"baseUrl\":\"" + backend.baseUrl() + "\"}")
        .getJSONObject("data").getBoolean("ok"));

    assertTrue(call("WaveWidget", "setAuth", auth()).getJSONObject("data").getBoolean("ok"));
    // Polled because the count only changes once the summary has been fetched; its total is 3.
    eventually(() -> "3".equals(shown(id, R.id.wv_num)));
    assertNotNull(jobs().getPendingJob(WidgetScheduler.PERIODIC_JOB));

    // With the server's token rotated, a refresh is rejected: the state becomes relogin and the
    // widget switches to the expired-login title.
    backend.token = "rotated";
    WidgetSync.refresh(activity);
    assertEquals("relogin", WidgetStore.state(activity));
    assertEquals("登录已过期", shown(id, R.id.wv_title));
  }

  @Test
  public void clearAuthShowsTheLoginPromptAndCancelsTheJobs() throws Exception {
    int id = widgets.createWidget(TeamWidgetProvider.class, R.layout.wv_widget_count);
    call("WaveWidget", "setAuth", auth());
    // Polled until the fetched summary's team.off shows as the team widget's closed title.
    eventually(() -> "组局还没开放".equals(shown(id, R.id.wv_title)));
    call("WaveWidget", "clearAuth", "{}");
    // clearAuth redraws at once, with no polling, and leaves neither the periodic job nor a cached
    // snapshot.
    assertEquals("登录课间聊", shown(id, R.id.wv_title));
    assertNull(jobs().getPendingJob(WidgetScheduler.PERIODIC_JOB));
    assertNull(WidgetStore.snapshot(activity));
  }

  @Test
  public void refreshAndNoteMessageRedrawOnceAfterTheDebounce() throws Exception {
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // Credentials are stored directly, bypassing setAuth, so no redraw or job comes from this
    // step.
    WidgetStore.saveAuth(activity, backend.baseUrl(), Servers.TOKEN, 7);
    call("WaveWidget", "refresh", "{\"total\":1}");
    call("WaveWidget", "noteMessage", "{}");
    // After refresh with total 1 and one noteMessage, the seen count is 2.
    assertEquals(2, WidgetStore.seenTotal(activity));
    ((WaveWidgetPlugin) activity.getBridge().getPlugin("WaveWidget").getInstance()).handleOnStop();
    // The plugin's stop hook has just run, as the bridge would on activity stop. At 1,000 ms
    // nothing is fetched yet; a further 1,100 ms (2,100 ms in all) passes the debounce.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
    assertNull(WidgetStore.snapshot(activity));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
    // The server's row count of 3 is above the seen count of 2, so one notification under this id
    // is expected.
    eventually(() -> shadowOf(manager).getNotification(730001) != null);
    Notification posted = shadowOf(manager).getNotification(730001);
    assertEquals("小红 发来 3 条新消息", posted.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void pinStatusAndJpushReady() throws Exception {
    // Pin support is switched on in the shadow host first, and status later reports it as
    // pinSupported.
    widgets.setRequestPinAppWidgetSupported(true);
    assertTrue(call("WaveWidget", "pin", "{\"kind\":\"wall\"}").getJSONObject("data").getBoolean("ok"));
    call("WaveWidget", "setJpushReady", "{\"ready\":true}");
    assertTrue(WidgetStore.jpushReady(activity));
    JSONObject status = call("WaveWidget", "status", "{}").getJSONObject("data");
    // The single wall pin counts as one placed wall widget; messages stays 0, and loggedIn is
    // false since no auth was stored.
    assertEquals(1, status.getJSONObject("placed").getInt("wall"));
    assertEquals(0, status.getJSONObject("placed").getInt("messages"));
    assertTrue(status.getBoolean("pinSupported"));
    assertFalse(status.getBoolean("loggedIn"));
  }

  @Test
  public void keepAliveRunsItsServiceWhoseStopActionTurnsItOff() throws Exception {
    WidgetStore.saveAuth(activity, backend.baseUrl(), Servers.TOKEN, 7);
    // send returns a call id instead of waiting; the result is awaited only after the service has
    // been run by hand.
    String id = send("WaveWidget", "setKeepAlive", "{\"on\":true}");
    eventually(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
    // Robolectric only records started services, so the captured intent is replayed on a service
    // built here.
    KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1).get();
    assertTrue(KeepAliveService.running);
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    assertEquals("关闭", ongoing.actions[0].title.toString());
    // Idling the main looper lets the deferred setKeepAlive result arrive, reporting the service
    // as running.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertTrue(await(id).getJSONObject("data").getBoolean("keepAliveRunning"));

    // Replays the stop action's saved intent as a tap would: keep-alive is switched off in
    // WidgetStore and the service stops itself.
    service.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 2);
    assertFalse(WidgetStore.keepAlive(activity));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void settingsCallsOpenAScreen() throws Exception {
    // getNextStartedActivity consumes the recorded start, so each iteration checks only the
    // activity its own call opened.
    for (String method : new String[] {"openAutostart", "openNotificationSettings", "openShortcutPermission", "requestIgnoreBattery"}) {
      assertTrue(method, call("WaveWidget", method, "{}").getJSONObject("data").getBoolean("opened"));
      assertNotNull(method, shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void widgetTapBecomesAnOpenEvent() throws Exception {
    Intent tap = WidgetLinks.openIntent(activity, "/pkg-team/team/detail?id=9");
    // Delivers the tap's intent to the running activity; its path reaches JS unchanged as an open
    // event.
    controller.newIntent(tap);
    JSONObject event = await(listen("WaveWidget", "open"));
    assertEquals("/pkg-team/team/detail?id=9", event.getJSONObject("data").getString("path"));
  }
}
