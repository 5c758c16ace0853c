/*
 * Builds the Chinese texts of the widgets and the offline notification from counts, names and
 * epoch milliseconds, reading dates through Calendar in the device's default time zone. when
 * composes dayWord and clock, and dayWord counts days between noons.
 */
package cn.alnolio.wave.widget;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The texts the widgets and the offline notification show. */
final class WidgetText {
  /** Indexed by isoDow, 1 (Monday) to 7 (Sunday). */
  static final String[] WEEK_SHORT = {"", "一", "二", "三", "四", "五", "六", "日"};

  private WidgetText() {}

  public static String bigCount(long count) {
    return count > 99 ? "99+" : String.valueOf(Math.max(0, count));
  }

  /** At most max names joined, with the count of the rest. */
  public static String names(List<String> names, int max) {
    if (names.size() <= max) return String.join("、", names);
    // The count is the size of the whole list: [A, B, C] with max 2 gives "A、B 等 3 人".
    return String.join("、", names.subList(0, max)) + " 等 " + names.size() + " 人";
  }

  public static String offlineBody(List<String> names, int first, int total, int notice) {
    String body;
    // A lone sender whose count equals the total is named alone. Names [A] with first 3 and total
    // 5 give "A 共发来 5 条新消息".
    if (names.isEmpty()) body = "你有 " + total + " 条新消息";
    else if (names.size() == 1 && first == total) body = names.get(0) + " 发来 " + total + " 条新消息";
    else body = names(names, 2) + " 共发来 " + total + " 条新消息";
    return notice > 0 ? body + "，另有 " + notice + " 条通知" : body;
  }

  public static Calendar at(long millis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    return calendar;
  }

  /** Monday 1 to Sunday 7. */
  public static int isoDow(Calendar date) {
    // DAY_OF_WEEK runs from Sunday 1 to Saturday 7: Sunday gives (1+5)%7+1 = 7 and Monday gives
    // (2+5)%7+1 = 1.
    return (date.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
  }

  public static String clock(long millis) {
    Calendar c = at(millis);
    return String.format(Locale.ROOT, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
  }

  /** 今天 / 明天 / 后天 / 周X / M月d日; an unknown time without a day is 时间待定. */
  public static String dayWord(long now, long startAt, boolean timeKnown) {
    if (startAt <= 0) return timeKnown ? "今天" : "时间待定";
    Calendar day = at(startAt);
    // A late-evening now and an early start the next morning are one noon apart, 86,400,000 ms, so
    // the result is 明天. Past starts give a negative count and, like gaps of 7 days or more, show
    // the date.
    long days = (noon(startAt) - noon(now)) / 86_400_000L;
    if (days == 0) return "今天";
    if (days == 1) return "明天";
    if (days == 2) return "后天";
    if (days > 2 && days < 7) return "周" + WEEK_SHORT[isoDow(day)];
    return (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
  }

  /** Noon of that day, so a daylight-saving shift leaves the day count whole. */
  private static long noon(long millis) {
    Calendar c = at(millis);
    c.set(Calendar.HOUR_OF_DAY, 12);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  public static String when(long now, long startAt, boolean timeKnown, boolean ongoing) {
    if (ongoing) return "进行中";
    String day = dayWord(now, startAt, timeKnown);
    // The clock is added only for a known time with a start, as in 明天 09:30.
    return timeKnown && startAt > 0 ? day + " " + clock(startAt) : day;
  }

  public static String moreLabel(int members, int shown) {
    if (members <= 0) return "";
    // 7 members with 5 shown gives "+2"; 5 members with 5 shown gives "5 人".
    return members > shown ? "+" + (members - shown) : members + " 人";
  }

  public static String teamStatus(int members, int total, boolean full) {
    if (full || (total > 0 && members >= total)) return "已满员";
    // A total of 5 with 3 members gives "3/5 人 · 还差 2 人". A total of 0 or less counts as unknown.
    if (total > 0) return members + "/" + total + " 人 · 还差 " + (total - members) + " 人";
    return members + " 人已加入";
  }

  public static String dateTitle(long now) {
    Calendar c = at(now);
    return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 周" + WEEK_SHORT[isoDow(c)];
  }

  /** The school name cut to 8 characters. */
  public static String shortSchool(String school) {
    String name = school == null ? "" : school.trim();
    // Counting code points keeps characters outside the BMP whole.
    if (name.codePointCount(0, name.length()) <= 8) return name;
    return name.substring(0, name.offsetByCodePoints(0, 8)) + "…";
  }
}
