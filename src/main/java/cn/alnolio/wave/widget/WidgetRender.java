/*
 * Turns the snapshot held by WidgetStore into RemoteViews for four widget kinds: messages, team,
 * today and wall. Each public entry point first calls stateOrNull, which returns a login prompt or
 * a skeleton. Only when that call returns null does the entry point read its own section of the
 * snapshot, so the later code can use that section without null checks. Messages and team build
 * both a small and a medium layout and pass them to responsive, while today builds two-item and
 * three-item variants chosen by height. Click targets come from WidgetLinks with request codes
 * from WidgetLinks.code(id, slot), so each clickable area of a widget gets its own slot.
 */
package cn.alnolio.wave.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import cn.alnolio.wave.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the content RemoteViews for every widget type and size from the
 * WidgetStore snapshot.
 */
final class WidgetRender {

    // Width (dp) from which the medium layouts are used, and height (dp) from
    // which the today view lists three items instead of two.
    static final float MEDIUM_MIN_WIDTH_DP = 220f;
    static final float TODAY_THREE_ROWS_DP = 190f;

    /**
     * Each entry holds the row container, the name text and the count text; entry i shows
     * messageRows element i, and its three entries match the three-row cap in messageRows.
     */
    private static final int[][] MSG_ROWS = {
            {R.id.wv_row1, R.id.wv_row1_name, R.id.wv_row1_count},
            {R.id.wv_row2, R.id.wv_row2_name, R.id.wv_row2_count},
            {R.id.wv_row3, R.id.wv_row3_name, R.id.wv_row3_count}};

    /**
     * Seven columns, starting from the day that todayView rewinds to with isoDow. Each column
     * holds the weekday label, the plain day number, the highlighted day number for today, and the
     * marker dot.
     */
    private static final int[][] DAYS = {
            {R.id.wv_d1_dow, R.id.wv_d1_num, R.id.wv_d1_today, R.id.wv_d1_dot},
            {R.id.wv_d2_dow, R.id.wv_d2_num, R.id.wv_d2_today, R.id.wv_d2_dot},
            {R.id.wv_d3_dow, R.id.wv_d3_num, R.id.wv_d3_today, R.id.wv_d3_dot},
            {R.id.wv_d4_dow, R.id.wv_d4_num, R.id.wv_d4_today, R.id.wv_d4_dot},
            {R.id.wv_d5_dow, R.id.wv_d5_num, R.id.wv_d5_today, R.id.wv_d5_dot},
            {R.id.wv_d6_dow, R.id.wv_d6_num, R.id.wv_d6_today, R.id.wv_d6_dot},
            {R.id.wv_d7_dow, R.id.wv_d7_num, R.id.wv_d7_today, R.id.wv_d7_dot}};

    /**
     * Each entry holds the item container, the time text and the body text; its length of three is
     * the most items todayView can show.
     */
    private static final int[][] ITEMS = {
            {R.id.wv_i1, R.id.wv_i1_time, R.id.wv_i1_text},
            {R.id.wv_i2, R.id.wv_i2_time, R.id.wv_i2_text},
            {R.id.wv_i3, R.id.wv_i3_time, R.id.wv_i3_text}};

    private WidgetRender() {
    }

    /**
     * Shows the cover image with its scrim when one loads, cropped to the
     * given size in dp and capped at 900px wide; otherwise hides both.
     */
    private static void cover(Context ctx, RemoteViews p, JSONObject team,
                              float widthDp, float heightDp) {
        // The same 900 is passed to the loader here as is used to cap the cropped width below.
        android.graphics.Bitmap src = WidgetImages.load(ctx,
                team.optString("cover", null), 900);
        android.graphics.Bitmap img = null;
        if (src != null) {
            // The height cap, heightDp*900/widthDp, keeps the aspect ratio when the width is
            // clamped. For example, at density 3 a 320x160dp request gives 960x480px; this is
            // capped to 900 wide and 160*900/320 = 450 high, which keeps 2:1.
            img = WidgetImages.cropRound(src,
                    Math.min(px(ctx, widthDp), 900),
                    Math.min(px(ctx, heightDp), (int) heightDp * 900 / (int) widthDp),
                    0f, false);
        }
        // The cover and scrim are hidden if the image fails to load or the crop returns null, so
        // the scrim never shows without an image under it.
        if (img != null) {
            p.setImageViewBitmap(R.id.wv_cover, img);
            p.setViewVisibility(R.id.wv_cover, View.VISIBLE); p.setViewVisibility(R.id.wv_scrim, View.VISIBLE);
        } else {
            p.setViewVisibility(R.id.wv_cover, View.GONE); p.setViewVisibility(R.id.wv_scrim, View.GONE);
        }
    }

    /**
     * MONTH is zero-based, hence the +1. Locale.ROOT keeps the digits ASCII, so the zero-padded
     * yyyy-MM-dd string can be compared directly with the date strings in the snapshot.
     */
    public static String iso(Calendar date) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped, so callers
     * can loop over the result with no checks.
     */
    private static List<JSONObject> list(JSONArray arr) {
        ArrayList<JSONObject> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /** {name, count label, target page} rows: chats first, then notices/runtasks; at most three. */
    public static List<String[]> messageRows(JSONObject messages) {
        ArrayList<String[]> rows = new ArrayList<>();
        // Chat threads keep their snapshot order; each one gets a default name when none is given
        // and a chat link built by WidgetLinks.chat.
        for (JSONObject thread : list(messages.optJSONArray("rows"))) {
            rows.add(new String[]{thread.optString("name", "同学"),
                    thread.optInt("count") + " 条", WidgetLinks.chat(thread)});
        }
        // optLong gives 0 for a missing key, so absent notice or runtask counts add no row.
        long notice = messages.optLong("notice");
        long runtask = messages.optLong("runtask");
        if (notice > 0) rows.add(new String[]{"通知", notice + " 条", "/pages/message/index"});
        if (runtask > 0) rows.add(new String[]{"跑腿私信", runtask + " 条", "/pages/message/index"});
        // subList returns a view of rows. For example, two chats plus a notice and a runtask make
        // four rows, and the runtask row is dropped.
        return rows.size() > 3 ? rows.subList(0, 3) : rows;
    }

    public static RemoteViews messages(Context ctx, int id, Bundle options) {
        RemoteViews state = stateOrNull(ctx, id, ctx.getString(R.string.wv_w_messages), "messages");
        if (state != null) return state;
        JSONObject messages = WidgetStore.snapshot(ctx).optJSONObject("messages");
        // Both layouts are built even before API 31, where responsive returns only one of them.
        return responsive(options,
                messagesSmall(ctx, id, messages), messagesMedium(ctx, id, messages));
    }

    private static RemoteViews messagesMedium(Context ctx, int id, JSONObject m) {
        RemoteViews p = new RemoteViews(pkg(ctx), R.layout.wv_widget_msg_medium);
        long total = m.optLong("total");
        List<String[]> rows = messageRows(m);
        p.setTextViewText(R.id.wv_num, WidgetText.bigCount(total));
        p.setViewVisibility(R.id.wv_new_dot, total > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < MSG_ROWS.length; i++) {
            if (i < rows.size()) {
                p.setViewVisibility(MSG_ROWS[i][0], View.VISIBLE);
                p.setTextViewText(MSG_ROWS[i][1], rows.get(i)[0]);
                p.setTextViewText(MSG_ROWS[i][2], rows.get(i)[1]);
                // Rows use request codes 2 to 4, so each row's PendingIntent stays distinct from
                // the others and from the background (1) and hero (6).
                p.setOnClickPendingIntent(MSG_ROWS[i][0], WidgetLinks.open(ctx,
                        WidgetLinks.code(id, 2 + i), rows.get(i)[2]));
            } else {
                p.setViewVisibility(MSG_ROWS[i][0], View.GONE);
            }
        }
        // allRead is also true when total is positive but no rows exist; in that case the title
        // shows the messages label instead of the all-read text.
        boolean allRead = total <= 0 || rows.isEmpty();
        p.setViewVisibility(R.id.wv_title, allRead ? View.VISIBLE : View.GONE);
        p.setViewVisibility(R.id.wv_sub, allRead ? View.VISIBLE : View.GONE);
        if (allRead) {
            p.setTextViewText(R.id.wv_title,
                    ctx.getString(total > 0 ? R.string.wv_w_messages : R.string.wv_w_all_read));
            p.setTextViewText(R.id.wv_sub, ctx.getString(R.string.wv_w_all_read_sub));
        }
        p.setOnClickPendingIntent(android.R.id.background,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 1), "/pages/message/index"));
        // The hero area opens the same page as the background but with its own request code, 6.
        p.setOnClickPendingIntent(R.id.wv_hero,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 6), "/pages/message/index"));
        return p;
    }

    private static RemoteViews messagesSmall(Context ctx, int id, JSONObject m) {
        RemoteViews s = new RemoteViews(pkg(ctx), R.layout.wv_widget_msg_small);
        long total = m.optLong("total");
        List<String[]> rows = messageRows(m);
        if (total > 0) {
            s.setViewVisibility(R.id.wv_title, View.GONE);
            s.setViewVisibility(R.id.wv_num, View.VISIBLE);
            s.setViewVisibility(R.id.wv_suffix, View.VISIBLE);
            s.setViewVisibility(R.id.wv_new_dot, View.VISIBLE);
            s.setTextViewText(R.id.wv_num, WidgetText.bigCount(total));
            ArrayList<String> names = new ArrayList<>();
            for (String[] row : rows) names.add(row[0]);
            // Passes the names of the rows kept by messageRows, together with 2, to
            // WidgetText.names to build the subtitle.
            s.setTextViewText(R.id.wv_sub, WidgetText.names(names, 2));
        } else {
            s.setViewVisibility(R.id.wv_num, View.GONE);
            s.setViewVisibility(R.id.wv_suffix, View.GONE);
            s.setViewVisibility(R.id.wv_new_dot, View.GONE);
            s.setViewVisibility(R.id.wv_title, View.VISIBLE);
            s.setTextViewText(R.id.wv_title, ctx.getString(R.string.wv_w_all_read));
            s.setTextViewText(R.id.wv_sub, ctx.getString(R.string.wv_w_all_read_sub));
        }
        // Only when there is exactly one row does a tap go straight to that row's target; zero or
        // several rows open the message list.
        String target = rows.size() == 1
                ? rows.get(0)[2] : "/pages/message/index";
        s.setOnClickPendingIntent(android.R.id.background,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 1), target));
        return s;
    }

    private static String pkg(Context ctx) {
        return ctx.getPackageName();
    }

    private static int px(Context ctx, float dp) {
        // Rounds instead of truncating; for example, 24dp at density 2.75 gives 66px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Lets the launcher pick the size on API 31+, else chooses from the reported width. */
    private static RemoteViews responsive(Bundle options, RemoteViews small, RemoteViews medium) {
        // From API 31 the launcher receives both layouts keyed by minimum size and picks the one
        // that fits, so no width check is needed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            HashMap<SizeF, RemoteViews> map = new HashMap<>();
            map.put(new SizeF(100f, 100f), small);
            map.put(new SizeF(MEDIUM_MIN_WIDTH_DP, 100f), medium);
            return new RemoteViews(map);
        }
        // Before API 31 the choice is fixed when the views are built, using the width reported in
        // options.
        if (wide(options)) return medium;
        return small;
    }

    /**
     * Returns a login prompt when signed out, a skeleton while the snapshot
     * section is still missing, or null when the real content can be shown.
     */
    private static RemoteViews stateOrNull(Context ctx, int id, String label, String key) {
        String state = WidgetStore.state(ctx);
        JSONObject data = WidgetStore.snapshot(ctx);
        boolean missing = data == null || data.optJSONObject(key) == null;
        // Content is shown only when the state is neither login nor relogin and the section named
        // by key exists; any other combination falls through to the placeholder.
        if (!"login".equals(state) && !"relogin".equals(state) && !missing) return null;
        RemoteViews s = new RemoteViews(pkg(ctx), R.layout.wv_widget_count);
        s.setTextViewText(R.id.wv_label, label);
        // Reaching this branch without a login state means the section is missing, so a skeleton
        // is shown in place of text.
        if (!"login".equals(state) && !"relogin".equals(state)) {
            s.setViewVisibility(R.id.wv_title, View.GONE);
            s.setTextViewText(R.id.wv_sub, "");
            s.setViewVisibility(R.id.wv_sub, View.GONE);
            s.setViewVisibility(R.id.wv_skel, View.VISIBLE);
        } else {
            boolean relogin = "relogin".equals(state);
            s.setViewVisibility(R.id.wv_title, View.VISIBLE);
            s.setTextViewText(R.id.wv_title,
                    ctx.getString(relogin ? R.string.wv_w_relogin : R.string.wv_w_login));
            s.setTextViewText(R.id.wv_sub,
                    ctx.getString(relogin ? R.string.wv_w_relogin_sub : R.string.wv_w_login_sub));
            s.setViewVisibility(R.id.wv_skel, View.GONE);
        }
        // The placeholder uses slot 0 and opens the home page, whether it shows the login prompt
        // or the skeleton.
        s.setOnClickPendingIntent(android.R.id.background,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 0), "/pages/index/index"));
        return s;
    }

    public static RemoteViews team(Context ctx, int id, Bundle options) {
        RemoteViews state = stateOrNull(ctx, id, ctx.getString(R.string.wv_w_my_team), "team");
        if (state != null) return state;
        // stateOrNull has already confirmed that the team section exists, so team is non-null
        // here.
        JSONObject team = WidgetStore.snapshot(ctx).optJSONObject("team");
        JSONObject next = team.optJSONObject("next");
        // With no next entry, a single count-style layout is returned whatever the widget size.
        if (next == null) return teamNone(ctx, id, team);
        // One timestamp is shared by both layouts so their day and time wording agrees.
        long now = System.currentTimeMillis();
        return responsive(options,
                teamSmall(ctx, id, next, now), teamMedium(ctx, id, next, now));
    }

    private static RemoteViews teamMedium(Context ctx, int id, JSONObject t, long now) {
        RemoteViews p = new RemoteViews(pkg(ctx), R.layout.wv_widget_team_medium);
        // A 2:1 cover. With the cap in cover, the bitmap is at most 900x450px.
        cover(ctx, p, t, 320f, 160f);
        p.setTextViewText(R.id.wv_when,
                WidgetText.when(now, t.optLong("startAt"), t.optBoolean("timeKnown"),
                        t.optBoolean("ongoing")));
        p.setTextViewText(R.id.wv_title, t.optString("title", "我的局"));
        String place = t.optString("location", "");
        p.setTextViewText(R.id.wv_place, place);
        p.setViewVisibility(R.id.wv_place, place.isEmpty() ? View.GONE : View.VISIBLE);
        ArrayList<String> keys = new ArrayList<>();
        JSONArray avatars = t.optJSONArray("avatars");
        if (avatars != null) {
            for (int i = 0; i < avatars.length(); i++) keys.add(avatars.optString(i));
        }
        // The stack is only drawn when avatar keys exist. It receives the 24dp and 8dp values in
        // pixels, a third value floored at 2px, and opaque white.
        android.graphics.Bitmap stack = keys.isEmpty() ? null
                : WidgetImages.avatarStack(ctx, keys, px(ctx, 24f), px(ctx, 8f),
                Math.max(2, px(ctx, 1.5f)), 0xFFFFFFFF);
        // When the stack bitmap exists, every key counts as shown; otherwise none do, so moreLabel
        // gets the number actually presented.
        int shown = stack == null ? 0 : keys.size();
        if (stack != null) {
            p.setImageViewBitmap(R.id.wv_avatars, stack);
            p.setViewVisibility(R.id.wv_avatars, View.VISIBLE);
        } else {
            p.setViewVisibility(R.id.wv_avatars, View.GONE);
        }
        int members = t.optInt("memberCount");
        // moreLabel gets the member count together with the number of avatars shown.
        p.setTextViewText(R.id.wv_more, WidgetText.moreLabel(members, shown));
        p.setTextViewText(R.id.wv_status, WidgetText.teamStatus(members,
                t.optInt("totalCount"), t.optBoolean("full")));
        p.setOnClickPendingIntent(android.R.id.background,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 1), WidgetLinks.team(t.optLong("id"))));
        return p;
    }

    private static RemoteViews teamNone(Context ctx, int id, JSONObject team) {
        RemoteViews s = new RemoteViews(pkg(ctx), R.layout.wv_widget_count);
        s.setTextViewText(R.id.wv_label, ctx.getString(R.string.wv_w_my_team));
        long openCount = team.optLong("openCount");
        // The checks run in order: off wins over openCount, and openCount wins over the plain
        // prompt to start one.
        if (team.optBoolean("off")) {
            s.setViewVisibility(R.id.wv_title, View.VISIBLE);
            s.setTextViewText(R.id.wv_title, "组局还没开放");
            s.setTextViewText(R.id.wv_sub, "开放后这里会显示你的下一个局");
        } else if (openCount > 0) {
            // The number and suffix are shown only in this branch, so the big count appears only
            // when open items exist.
            s.setViewVisibility(R.id.wv_num, View.VISIBLE);
            s.setViewVisibility(R.id.wv_suffix, View.VISIBLE);
            s.setTextViewText(R.id.wv_num, WidgetText.bigCount(openCount));
            s.setTextViewText(R.id.wv_suffix, "个局在组");
            s.setTextViewText(R.id.wv_sub, "本校 · 点这里挑一个");
        } else {
            s.setViewVisibility(R.id.wv_title, View.VISIBLE);
            s.setTextViewText(R.id.wv_title, "发起一个局");
            s.setTextViewText(R.id.wv_sub, "叫上搭子一起去");
        }
        s.setOnClickPendingIntent(android.R.id.background,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 1), "/pkg-team/team/index"));
        return s;
    }

    private static RemoteViews teamSmall(Context ctx, int id, JSONObject t, long now) {
        RemoteViews s = new RemoteViews(pkg(ctx), R.layout.wv_widget_team_small);
        // A square cover; here the height cap is 170*900/170 = 900px.
        cover(ctx, s, t, 170f, 170f);
        long startAt = t.optLong("startAt");
        boolean known = t.optBoolean("timeKnown");
        // The day line shows a fixed ongoing word before it consults dayWord.
        s.setTextViewText(R.id.wv_day,
                t.optBoolean("ongoing") ? "进行中" : WidgetText.dayWord(now, startAt, known));
        // When the time is unknown, the clock line also falls back to dayWord with known set to
        // false, because there is no clock time to format.
        s.setTextViewText(R.id.wv_clock,
                known ? WidgetText.clock(startAt) : WidgetText.dayWord(now, startAt, false));
        s.setTextViewText(R.id.wv_title, t.optString("title", "我的局"));
        s.setTextViewText(R.id.wv_status, WidgetText.teamStatus(t.optInt("memberCount"),
                t.optInt("totalCount"), t.optBoolean("full")));
        s.setOnClickPendingIntent(android.R.id.background,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 1), WidgetLinks.team(t.optLong("id"))));
        return s;
    }

    public static RemoteViews today(Context ctx, int id, Bundle options) {
        RemoteViews state = stateOrNull(ctx, id, ctx.getString(R.string.wv_w_today), "today");
        if (state != null) return state;
        // Two items fit below the three-row height, three at or above it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            HashMap<SizeF, RemoteViews> map = new HashMap<>();
            map.put(new SizeF(100, 100), todayView(ctx, id, 2));
            map.put(new SizeF(100, TODAY_THREE_ROWS_DP), todayView(ctx, id, 3));
            return new RemoteViews(map);
        }
        // Before API 31 the reported maximum height decides; missing options or a height of 0 give
        // two items. For example, 200dp gives three items.
        int rows = options != null && options.getInt("appWidgetMaxHeight", 0)
                >= TODAY_THREE_ROWS_DP ? 3 : 2;
        return todayView(ctx, id, rows);
    }

    private static RemoteViews todayView(Context ctx, int id, int items) {
        // Only reached after today() has passed stateOrNull, so the today section exists.
        JSONObject today = WidgetStore.snapshot(ctx).optJSONObject("today");
        RemoteViews p = new RemoteViews(pkg(ctx), R.layout.wv_widget_today);
        long now = System.currentTimeMillis();
        String todayIso = iso(WidgetText.at(now));
        // current is true only when the snapshot's date equals the device's date; a stale snapshot
        // hides the week number and the items.
        boolean current = todayIso.equals(today.optString("date"));

        p.setTextViewText(R.id.wv_date, WidgetText.dateTitle(now));
        int weekNo = today.optInt("weekNo");
        p.setTextViewText(R.id.wv_week, current && weekNo > 0 ? "第 " + weekNo + " 周" : "");

        HashMap<String, Boolean> dots = new HashMap<>();
        for (JSONObject day : list(today.optJSONArray("week"))) {
            dots.put(day.optString("date"), day.optBoolean("has"));
        }
        Calendar cursor = WidgetText.at(now);
        // Rewinds to the start of the week; for example, when isoDow returns 3, the cursor moves
        // back two days.
        cursor.add(Calendar.DATE, -(WidgetText.isoDow(cursor) - 1));
        // The cursor advances one day per column in the loop header, so iso(cursor) inside the
        // loop always matches column i.
        for (int i = 0; i < 7; i++, cursor.add(Calendar.DATE, 1)) {
            boolean isToday = iso(cursor).equals(todayIso);
            String num = String.valueOf(cursor.get(Calendar.DAY_OF_MONTH));
            // WEEK_SHORT is read from index 1, so column i uses entry i+1.
            p.setTextViewText(DAYS[i][0], WidgetText.WEEK_SHORT[i + 1]);
            p.setTextViewText(DAYS[i][1], num);
            // Both number views get the text, and visibility decides which one shows: the
            // highlighted one for today and the plain one for other days.
            p.setTextViewText(DAYS[i][2], num);
            p.setViewVisibility(DAYS[i][1], isToday ? View.GONE : View.VISIBLE);
            p.setViewVisibility(DAYS[i][2], isToday ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the dot's space so the columns stay aligned. A date missing from the
            // map gives null, which is not TRUE.
            p.setViewVisibility(DAYS[i][3], Boolean.TRUE.equals(dots.get(iso(cursor)))
                    ? View.VISIBLE : View.INVISIBLE);
        }

        // A stale snapshot gives an empty list, so no items from another day are shown.
        List<JSONObject> all = current ? list(today.optJSONArray("items")) : new ArrayList<>();
        for (int i = 0; i < ITEMS.length; i++) {
            // A slot is filled only when both the snapshot has that item and the size allows it
            // (items is 2 or 3).
            if (i < all.size() && i < items) {
                JSONObject item = all.get(i);
                String tm = item.optString("time", "");
                // Keeps hours and minutes only; for example, "08:30:00" becomes "08:30".
                if (tm.length() > 5) tm = tm.substring(0, 5);
                String text = item.optString("title", "");
                String place = item.optString("place", "");
                boolean team = "team".equals(item.optString("kind"));
                // Team items show the number of people still needed in place of the location; the
                // location is shown only when none are needed.
                if (team) {
                    int need = item.optInt("need");
                    text += need > 0 ? " · 还差 " + need + " 人"
                            : (place.isEmpty() ? "" : " · " + place);
                } else if (!place.isEmpty()) {
                    text += " · " + place;
                }
                p.setViewVisibility(ITEMS[i][0], View.VISIBLE);
                // An item with no time is labelled as all day.
                p.setTextViewText(ITEMS[i][1], tm.isEmpty() ? "全天" : tm);
                p.setTextViewText(ITEMS[i][2], text);
                p.setOnClickPendingIntent(ITEMS[i][0], WidgetLinks.open(ctx,
                        WidgetLinks.code(id, 2 + i),
                        team ? WidgetLinks.team(item.optLong("id")) : "/pkg-schedule/schedule/schedule"));
            } else {
                p.setViewVisibility(ITEMS[i][0], View.GONE);
            }
        }
        // The empty message depends on the whole item list, not on how many fit. A stale snapshot
        // asks the user to open the app; otherwise todayTotal picks between plan done and no plan.
        if (all.isEmpty()) {
            p.setViewVisibility(R.id.wv_empty, View.VISIBLE);
            p.setTextViewText(R.id.wv_empty, !current ? "打开课间聊更新今天的安排"
                    : ctx.getString(today.optInt("todayTotal") > 0
                    ? R.string.wv_w_plan_done : R.string.wv_w_no_plan));
        } else {
            p.setViewVisibility(R.id.wv_empty, View.GONE);
        }

        p.setOnClickPendingIntent(android.R.id.background,
                WidgetLinks.open(ctx, WidgetLinks.code(id, 1), "/pkg-schedule/schedule/schedule"));
        return p;
    }

    public static RemoteViews wall(Context ctx, int id) {
        RemoteViews state = stateOrNull(ctx, id, ctx.getString(R.string.wv_w_wall), "wall");
        if (state != null) return state;
        JSONObject data = WidgetStore.snapshot(ctx);
        RemoteViews p = new RemoteViews(pkg(ctx), R.layout.wv_widget_wall);
        p.setTextViewText(R.id.wv_school, WidgetText.shortSchool(data.optString("school", "")));
        JSONObject wall = data.optJSONObject("wall");
        // Counts the wall items only to decide whether to show the swipe hint.
        int count = wall != null && wall.optJSONArray("items") != null
                ? wall.optJSONArray("items").length() : 0;
        p.setTextViewText(R.id.wv_hint, count > 1 ? "上下滑翻看" : "");
        Intent intent = new Intent(ctx, WallStackService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Setting the data to the intent's own URI makes each widget id's intent distinct, because
        // Intent equality ignores extras; without it, widgets could share one adapter.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        p.setRemoteAdapter(R.id.wv_stack, intent);
        // The empty view is shown in place of the stack when the adapter has no items.
        p.setEmptyView(R.id.wv_stack, R.id.wv_stack_empty);
        // The template with code 8 is completed by the fill-in intent set on each card in
        // wallItem.
        p.setPendingIntentTemplate(R.id.wv_stack,
                WidgetLinks.template(ctx, WidgetLinks.code(id, 8)));
        // Only the header opens the wall page; taps on cards go through the template.
        p.setOnClickPendingIntent(R.id.wv_head, WidgetLinks.open(ctx,
                WidgetLinks.code(id, 1), "/pages/campus-wall/index"));
        return p;
    }

    /** One card of the wall stack: image layout when the picture loads, text layout otherwise. */
    public static RemoteViews wallItem(Context ctx, JSONObject post) {
        String imgKey = post.optString("image", "");
        // An empty key skips loading, so such posts use the text layout.
        android.graphics.Bitmap img = imgKey.isEmpty() ? null
                : WidgetImages.load(ctx, imgKey, 900);
        String meta = post.optInt("likes") + " 赞 · " + post.optInt("comments") + " 评论";
        boolean hasImage = img != null;
        // The layout is chosen by whether the image loaded, not by whether the post has a key, so
        // a failed load also falls back to text.
        RemoteViews p = new RemoteViews(pkg(ctx),
                hasImage ? R.layout.wv_widget_wall_item : R.layout.wv_widget_wall_item_text);
        if (hasImage) {
            // Crop to a 300x170dp card, capped at 900x510px.
            p.setImageViewBitmap(R.id.wv_item_img, WidgetImages.cropRound(img,
                    Math.min(px(ctx, 300f), 900),
                    Math.min(px(ctx, 170f), 510), 0f, false));
        } else {
            String topic = post.optString("topic", "");
            p.setTextViewText(R.id.wv_item_topic,
                    topic.isEmpty() ? "校园墙" : "校园墙 · " + topic);
        }
        p.setTextViewText(R.id.wv_item_title, post.optString("title", ""));
        p.setTextViewText(R.id.wv_item_meta, meta);
        // The fill-in intent carries the post link that completes the stack's template for this
        // card.
        p.setOnClickFillInIntent(R.id.wv_item, WidgetLinks.fillIn(WidgetLinks.post(post.optLong("id"))));
        return p;
    }

    private static boolean wide(Bundle options) {
        // Without a reported size, use the wide layout.
        if (options == null) return true;
        int w = options.getInt("appWidgetMinWidth", 0);
        // A width of 0 means no width was reported and counts as wide. For example, 180dp picks
        // the small layout and 250dp the medium one.
        return w == 0 || w >= MEDIUM_MIN_WIDTH_DP;
    }
}
