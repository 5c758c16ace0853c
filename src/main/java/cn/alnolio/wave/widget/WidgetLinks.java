/*
 * Builds the intents a widget tap uses to open MainActivity with OPEN_ACTION and a page path in
 * EXTRA_PATH, plus the path strings for posts, teams and chats. A tap uses either a fixed
 * PendingIntent per target from open, or a mutable template merged with a fillIn intent that
 * carries only the path. code spreads the request codes so that distinct targets do not overwrite
 * each other under FLAG_UPDATE_CURRENT.
 */
package cn.alnolio.wave.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.alnolio.wave.MainActivity;

import org.json.JSONObject;

// 挂件点击入口:构建打开 MainActivity 的 Intent / PendingIntent,
// 页面路径通过 EXTRA_PATH 交给 WaveWidgetPlugin 处理。

final class WidgetLinks {
    // —— 默认落地页 ——
    static final String HOME = "/pages/index/index";
    static final String MESSAGES = "/pages/message/index";
    static final String WALL = "/pages/campus-wall/index";
    static final String SCHEDULE = "/pkg-schedule/schedule/schedule";
    static final String TEAM_LIST = "/pkg-team/team/index";

    /**
     * WaveWidgetPlugin.capture matches this action and reads this extra, so both must stay in step
     * with it.
     */
    static final String OPEN_ACTION = "cn.alnolio.wave.app.OPEN";
    static final String EXTRA_PATH = "wavePath";

    private WidgetLinks() {}

    // 不带路径的 PendingIntent 模板;Android 12 及以上为可变。
    public static PendingIntent template(final Context c, final int code) {
        // Same action and flags as openIntent but no path; the path comes in through a fillIn
        // merge, which on API 31 and above needs FLAG_MUTABLE.
        Intent i = new Intent(c, MainActivity.class);
        i.setAction(OPEN_ACTION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getActivity(c, code, i, flags);
    }

    // 打开指定路径的 PendingIntent(不可变)。
    public static PendingIntent open(final Context c, final int code, final String path) {
        // With FLAG_UPDATE_CURRENT, an equal intent under the same request code gets its extras
        // replaced by this path, because extras are not part of PendingIntent identity; each
        // target needs its own code.
        return PendingIntent.getActivity(c, code, openIntent(c, path),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent openIntent(final Context c, final String path) {
        Intent i = new Intent(c, MainActivity.class);
        i.setAction(OPEN_ACTION);
        if (path != null) i.putExtra(EXTRA_PATH, path);
        // NEW_TASK | SINGLE_TOP:Activity 已在栈顶时走 onNewIntent,而不是再建一个实例。
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * The intent has no component or action and only supplies EXTRA_PATH; a null path is stored as
     * it is.
     */
    public static Intent fillIn(final String path) {
        Intent fill = new Intent();
        fill.putExtra(EXTRA_PATH, path);
        return fill;
    }

    public static String post(final long postId) { return "/pages/post/detail?id=" + postId; }
    public static String team(final long teamId) { return "/pkg-team/team/detail?id=" + teamId; }

    // 聊天条目的落地路径:love_match 跳配对聊天;否则按 conversationId 跳会话,无效时回消息页。
    public static String chat(final JSONObject vm) {
        // bizType love_match with bizId 7 gives pair-chat?matchId=7; a love_match without a
        // positive bizId falls through to the conversation rules.
        if ("love_match".equals(vm.optString("bizType")) && vm.optLong("bizId") > 0) {
            return "/pkg-love/pair-chat?matchId=" + vm.optLong("bizId");
        }
        long cid = vm.optLong("conversationId");
        if (cid <= 0) return MESSAGES;
        if (vm.optBoolean("group")) {
            return "/pkg-chat/chat/room?conversationId=" + cid + "&isGroup=1";
        }
        long peerId = vm.optLong("peerId");
        // peerId is added only when it is positive: cid 5 with peerId 0 gives just
        // conversationId=5.
        return "/pkg-chat/chat/room?conversationId=" + cid + (peerId > 0 ? "&peerId=" + peerId : "");
    }

    // 请求码:layoutCode * 16 + slot。
    public static int code(final int layoutCode, final int slot) {
        // Codes stay unique only while slot is 0–15: layout 3, slot 2 gives 50, while slot 16
        // would collide with layout 4, slot 0.
        return layoutCode * 16 + slot;
    }
}
