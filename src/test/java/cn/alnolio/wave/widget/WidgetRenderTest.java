/*
 * Renders each widget provider's RemoteViews straight from the auth and snapshot stored in
 * WidgetStore, with no bridge or server. The views are inflated at chosen sizes in dp to read back
 * texts and visibility. Tests cover signed-out, relogin and missing-section cards, small versus
 * medium layouts, item counts by height, the wall stack factory, and the refresh job a placed
 * widget schedules. The last test checks that OfflineNotifier posts only while the app is in the
 * background.
 */
package cn.alnolio.wave.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.alnolio.wave.app.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widgets from the cached snapshot in every state, and the offline notification. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRenderTest {
  /**
   * Robolectric gives each test a fresh application, so stored auth and snapshots do not carry
   * over between tests.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private View show(RemoteViews views, float widthDp, float heightDp) {
    // The size overload picks the layout mapped to this width and height, so one RemoteViews can
    // be checked at small and medium sizes.
    return views.apply(app, new FrameLayout(app), null, new SizeF(widthDp, heightDp));
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private void signedInWith(String snapshot) throws Exception {
    WidgetStore.saveAuth(app, "https://api.example.test", "t", 1);
    // A null snapshot leaves only auth stored.
    if (snapshot != null) WidgetStore.saveSnapshot(app, new JSONObject(snapshot));
  }

  @Test
  public void signedOutReloginAndMissingPartShowTheirCards() throws Exception {
    // No auth and no snapshot give the login card, while the label keeps the widget's own name.
    View login = show(new TeamWidgetProvider().render(app, 1, null), 170, 170);
    assertEquals("登录课间聊", text(login, R.id.wv_title));
    assertEquals("我的局", text(login, R.id.wv_label));

    // This snapshot holds only messages, so the today widget lacks its section and shows the
    // skeleton placeholder.
    signedInWith("{\"messages\":{\"total\":0}}");
    View skeleton = show(new TodayWidgetProvider().render(app, 1, null), 250, 180);
    assertEquals(View.VISIBLE, skeleton.findViewById(R.id.wv_skel).getVisibility());

    // Relogin overrides the stored snapshot: the expired title shows and the skeleton is hidden.
    WidgetStore.markRelogin(app);
    View relogin = show(new MessageWidgetProvider().render(app, 1, null), 170, 170);
    assertEquals("登录已过期", text(relogin, R.id.wv_title));
    assertEquals(View.GONE, relogin.findViewById(R.id.wv_skel).getVisibility());
  }

  @Test
  public void messagesAndTeamRenderSmallAndMedium() throws Exception {
    // An hour ahead keeps the event in the future; the clock is compared with WidgetText.clock of
    // the same instant instead of a fixed string.
    long inAnHour = System.currentTimeMillis() + 3_600_000L;
    signedInWith("{\"messages\":{\"total\":120,\"notice\":2,\"rows\":[{\"name\":\"小明\",\"count\":5,\"conversationId\":5}]},"
        + "\"team\":{\"next\":{\"id\":9,\"title\":\"夜跑\",\"startAt\":" + inAnHour + ",\"timeKnown\":true,"
        + "\"memberCount\":3,\"totalCount\":5,\"location\":\"操场\"}}}");
    RemoteViews messages = new MessageWidgetProvider().render(app, 1, null);
    View small = show(messages, 170, 170);
    // A total of 120 is capped to 99+.
    assertEquals("99+", text(small, R.id.wv_num));
    assertEquals("条新消息", text(small, R.id.wv_suffix));
    assertEquals("小明、通知", text(small, R.id.wv_sub));
    View medium = show(messages, 320, 170);
    assertEquals("小明", text(medium, R.id.wv_row1_name));
    // notice 2 becomes the second row; with only two rows, row 3 is hidden.
    assertEquals("2 条", text(medium, R.id.wv_row2_count));
    assertEquals(View.GONE, medium.findViewById(R.id.wv_row3).getVisibility());

    RemoteViews team = new TeamWidgetProvider().render(app, 2, null);
    assertEquals(WidgetText.clock(inAnHour), text(show(team, 170, 170), R.id.wv_clock));
    View teamMedium = show(team, 320, 170);
    assertEquals("操场", text(teamMedium, R.id.wv_place));
    // 3 of 5 members joined, so 5 − 3 = 2 are still needed.
    assertEquals("3/5 人 · 还差 2 人", text(teamMedium, R.id.wv_status));
  }

  @Test
  public void todayListsTwoOrThreeItemsByHeight() throws Exception {
    // The date is today's, so the snapshot counts as current.
    String today = WidgetRender.iso(Calendar.getInstance());
    signedInWith("{\"today\":{\"date\":\"" + today + "\",\"weekNo\":12,\"todayTotal\":3,"
        + "\"week\":[{\"date\":\"" + today + "\",\"has\":true}],\"items\":[{\"time\":\"08:30:00\",\"title\":\"高数\","
        + "\"place\":\"A101\"},{\"kind\":\"team\",\"title\":\"夜跑\",\"need\":2,\"id\":9},{\"title\":\"社团\"}]}}");
    RemoteViews views = new TodayWidgetProvider().render(app, 1, new Bundle());
    // A height of 120 fits two items and 200 fits the third; the time 08:30:00 is shown as 08:30,
    // and the team item shows its need of 2.
    View two = show(views, 250, 120);
    assertEquals("第 12 周", text(two, R.id.wv_week));
    assertEquals("08:30", text(two, R.id.wv_i1_time));
    assertEquals("高数 · A101", text(two, R.id.wv_i1_text));
    assertEquals("夜跑 · 还差 2 人", text(two, R.id.wv_i2_text));
    assertEquals(View.GONE, two.findViewById(R.id.wv_i3).getVisibility());
    assertEquals(View.VISIBLE, show(views, 250, 200).findViewById(R.id.wv_i3).getVisibility());
  }

  @Test
  public void wallAndItsStackShowTheCards() throws Exception {
    signedInWith("{\"school\":\"某某理工大学\",\"wall\":{\"items\":[{\"id\":1,\"title\":\"失物招领\",\"likes\":2,"
        + "\"comments\":1,\"topic\":\"求助\"},\"junk\",{\"id\":2,\"title\":\"二手书\"}]}}");
    View wall = new WallWidgetProvider().render(app, 1, null).apply(app, new FrameLayout(app));
    assertEquals("某某理工大学", text(wall, R.id.wv_school));
    assertEquals("上下滑翻看", text(wall, R.id.wv_hint));

    WallStackService.Factory stack = new WallStackService.Factory(app);
    // onDataSetChanged loads the stored wall. The non-object "junk" entry is skipped, leaving 2
    // cards, so position 1 holds the card with id 2.
    stack.onDataSetChanged();
    assertEquals(2, stack.getCount());
    assertEquals(2L, stack.getItemId(1));
    View card = stack.getViewAt(0).apply(app, new FrameLayout(app));
    assertEquals("校园墙 · 求助", text(card, R.id.wv_item_topic));
    assertEquals("2 赞 · 1 评论", text(card, R.id.wv_item_meta));
  }

  @Test
  public void placedWidgetAsksForARefreshWhenItsPartIsMissing() throws Exception {
    signedInWith("{\"messages\":{\"total\":0}}");
    // The snapshot has no team section, so placing the team widget draws it and queues the
    // SOON_JOB refresh.
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TeamWidgetProvider.class, R.layout.wv_widget_count);
    assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id));
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(WidgetScheduler.SOON_JOB));
  }

  @Test
  public void newMessagesInTheBackgroundPostOneNotification() throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    JSONObject snapshot = new JSONObject("{\"messages\":{\"total\":4,\"rows\":[{\"name\":\"小明\",\"count\":4,"
        + "\"conversationId\":5,\"peerId\":8}]}}");
    WidgetStore.setSeenTotal(app, 1);
    WidgetStore.foreground = true;
    // Seen total 1 against total 4, but in the foreground, so nothing is posted.
    OfflineNotifier.check(app, snapshot);
    assertNull(shadowOf(manager).getNotification(730001));

    // The seen count is reset to 1 so the background check starts from the same numbers.
    WidgetStore.setSeenTotal(app, 1);
    WidgetStore.foreground = false;
    OfflineNotifier.check(app, snapshot);
    Notification posted = shadowOf(manager).getNotification(730001);
    assertEquals("小明 发来 4 条新消息", posted.extras.getString(Notification.EXTRA_TEXT));
    // Posting raises the seen count to the snapshot total of 4.
    assertEquals(4, WidgetStore.seenTotal(app));
    String path = shadowOf(posted.contentIntent).getSavedIntent().getStringExtra(WidgetLinks.EXTRA_PATH);
    // The tap path is built from the row's conversationId 5 and peerId 8.
    assertEquals("/pkg-chat/chat/room?conversationId=5&peerId=8", path);
  }
}
