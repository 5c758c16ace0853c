/*
 * Checks operator duty against a local Backend preloaded with four events, with duty starting from
 * cursor 10. startDuty posts start, waits for the plugin to request the service, builds that
 * service from the captured intent, runs its start command and then awaits the answer. Each alert
 * is read under 750000 plus its event id; the foreground notification is 740001 and the end
 * notification 740002. The tests cover polling, a revoked token, bad input, settings screens and
 * taps on an alert.
 */
package cn.alnolio.wave.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import cn.alnolio.wave.BridgeTest;
import cn.alnolio.wave.Servers;

import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import wave.backend.Backend;

/** Operator duty in the operator build (package cn.alnolio.wave.operator), against the backend stand-in. */
public class OperatorDutyTest extends BridgeTest {
  private Backend backend;
  private NotificationManager notifications;

  @Before
  public void serve() throws Exception {
    Path data = Servers.folder();
    // Events 9 and 11 are waiting, 12 is a new message in conversation 88, and 13 has another
    // type; from cursor 10 only 11 and 12 are expected to alert, and the cursor should reach 13.
    Servers.write(data, "events.json", "[{\"id\":9,\"type\":\"waiting\"},{\"id\":11,\"type\":\"waiting\"},"
        + "{\"id\":12,\"type\":\"new_message\",\"conversationId\":\"88\",\"puppetName\":\"小雨\"},{\"id\":13,\"type\":\"other\"}]");
    backend = Servers.start(data);
    start();
    notifications = activity.getSystemService(NotificationManager.class);
  }

  @After
  public void stopServer() {
    backend.stop();
  }

  /** start() as the page calls it, with the service started the way the system starts it. */
  private JSONObject startDuty(String session) {
    String id = send("OperatorDuty", "start", "{\"baseUrl\":\"" + backend.baseUrl() + "\",\"token\":\"" + Servers.TOKEN
        + "\",\"sessionId\":\"" + session + "\",\"cursor\":10}");
    // Robolectric only records the start request; the service does not run until the test builds
    // it from that intent.
    eventually(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    Robolectric.buildService(OperatorDutyService.class, intent).create().startCommand(0, 1);
    // Some virtual time lets the service's posted work run before the answer is awaited.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    return await(id);
  }

  private Notification alert(int id) {
    return shadowOf(notifications).getNotification(id);
  }

  @Test
  public void dutyPollsAlertsPerEventAndStopReleasesIt() throws Exception {
    JSONObject started = startDuty("s1").getJSONObject("data");
    assertTrue(started.getBoolean("running"));
    assertEquals("s1", started.getString("sessionId"));

    // The cursor reaches 13 although event 13 raised no alert, so events of other types still
    // advance it.
    eventually(() -> OperatorDutyService.currentCursor() == 13);
    assertEquals("有同学在等速配", alert(750011).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("小雨 · 收到新的聊天消息", alert(750012).extras.getString(Notification.EXTRA_TITLE));
    // Event 13 has no alert for its type, and event 9 lies below the starting cursor.
    assertEquals(null, alert(750013));
    assertEquals(null, alert(750009));
    assertEquals(13, call("OperatorDuty", "status", "{}").getJSONObject("data").getLong("cursor"));

    assertFalse(call("OperatorDuty", "stop", "{}").getJSONObject("data").getBoolean("running"));
    // Stopping also reports the end of duty to the backend, checked by session id.
    eventually(() -> backend.dutyEnded("s1"));
  }

  @Test
  public void aRefusedTokenEndsDutyWithTheEndNotification() throws Exception {
    startDuty("s2");
    eventually(() -> OperatorDutyService.currentCursor() == 13);
    // Changing the backend's expected token makes later polls with the old one refused.
    backend.token = "revoked";
    eventually(() -> !OperatorDutyService.running());
    assertEquals("接待值班已暂停", alert(740002).extras.getString(Notification.EXTRA_TITLE));
    // A refused token ends duty on the device without the backend recording the session as ended.
    assertFalse(backend.dutyEnded("s2"));
  }

  @Test
  public void badArgumentsAndBlockedNotificationsAreRejected() throws Exception {
    // With notifications still on, a sessionId containing a space fails as an invalid
    // configuration.
    JSONObject bad = call("OperatorDuty", "start", "{\"baseUrl\":\"" + backend.baseUrl() + "\",\"token\":\"t\",\"sessionId\":\"no spaces\"}");
    assertEquals("INVALID_DUTY_CONFIGURATION", bad.getJSONObject("error").getString("message"));
    shadowOf(notifications).setNotificationsEnabled(false);
    // Once notifications are off, even empty options fail with NOTIFICATIONS_DISABLED, so that
    // check needs no arguments.
    JSONObject off = call("OperatorDuty", "start", "{}");
    assertEquals("NOTIFICATIONS_DISABLED", off.getJSONObject("error").getString("message"));
    // Started by the system while they are off, the service still goes foreground before it stops.
    Intent intent = new Intent(activity, OperatorDutyService.class).putExtra("baseUrl", backend.baseUrl())
        .putExtra("token", Servers.TOKEN).putExtra("sessionId", "s4");
    OperatorDutyService service = Robolectric.buildService(OperatorDutyService.class, intent).create().startCommand(0, 1).get();
    assertEquals(740001, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void openSettingsStartsTheRequestedScreen() throws Exception {
    call("OperatorDuty", "openSettings", "{\"kind\":\"alerts\"}");
    Intent alerts = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, alerts.getAction());
    // Opening the alerts screen also leaves the operator_alerts channel created.
    assertEquals("operator_alerts", alerts.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertNotNull(notifications.getNotificationChannel("operator_alerts"));
    call("OperatorDuty", "openSettings", "{\"kind\":\"battery\"}");
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    // With no kind, the app's notification settings screen opens.
    call("OperatorDuty", "openSettings", "{}");
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void alertTapReachesAListenerOrWaitsForGetPendingOpen() throws Exception {
    startDuty("s3");
    eventually(() -> alert(750012) != null);
    // getSavedIntent takes the intent out of the alert's PendingIntent so that it can be delivered
    // to the running activity through newIntent.
    Intent tap = shadowOf(alert(750012).contentIntent).getSavedIntent();
    controller.newIntent(new Intent(tap));
    // With no listener the tap is stored: getPendingOpen returns conversation 88 once, then 0, so
    // reading it clears it.
    assertEquals(88, call("OperatorDuty", "getPendingOpen", "{}").getJSONObject("data").getLong("conversationId"));
    assertEquals(0, call("OperatorDuty", "getPendingOpen", "{}").getJSONObject("data").getLong("conversationId"));

    String opened = listen("OperatorDuty", "notificationOpened");
    // The wait comes before the tap so that the listener is in place when the intent arrives.
    pause(300); // addListener registers on the plugins' thread
    controller.newIntent(new Intent(tap));
    // With a listener registered, the same tap arrives as a notificationOpened event instead.
    assertEquals(88, await(opened).getJSONObject("data").getLong("conversationId"));
    call("OperatorDuty", "stop", "{}");
  }
}
