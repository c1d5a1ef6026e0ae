/*
 * Formats second-based timestamps as text using a SimpleDateFormat pattern that may contain a
 * {relative} token. valid checks a pattern, and formatAt falls back to DEFAULT when that check
 * fails. formatAt then gets a relative-day label from relativeDay and splices it into the pattern
 * as quoted literal text. format is formatAt evaluated against the current clock, and out-of-range
 * seconds make both return an empty string.
 */
package com.obrivia.feishuantirecall;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 把宿主给出的秒级时间戳格式化为显示文本。 */
final class MessageTimeFormat {
    static final String DEFAULT = "yyyy-MM-dd HH:mm:ss";

    private MessageTimeFormat() {}

    /**
     * Rejects null, blank or over-80-character patterns, then test-builds a formatter with
     * {relative} replaced by non-Latin text, because the token's Latin letters would otherwise be
     * read as pattern letters and mostly rejected.
     */
    static boolean valid(String pattern) {
        if (pattern == null || pattern.trim().isEmpty() || pattern.length() > 80) return false;
        try {
            new SimpleDateFormat(pattern.replace("{relative}", "日期"), Locale.getDefault());
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static String format(long seconds, String pattern) {
        // Zero, negative, or values whose conversion to milliseconds would overflow a long give an
        // empty string.
        if (seconds <= 0L || seconds > Long.MAX_VALUE / 1000L) return "";
        return formatAt(seconds, pattern, System.currentTimeMillis());
    }

    static String formatAt(long seconds, String pattern, long now) {
        if (seconds <= 0L || seconds > Long.MAX_VALUE / 1000L) return "";
        String safe = valid(pattern) ? pattern : DEFAULT;
        long millis = seconds * 1000L;
        String relative = relativeDay(millis, now);
        SimpleDateFormat formatter = new SimpleDateFormat(
                safe.replace("{relative}", "'" + relative + "'"), Locale.getDefault());
        return formatter.format(new Date(millis));
    }

    /**
     * Checks today, yesterday and the day before by calendar day in the default time zone, then
     * the Monday-based current and previous weeks, and otherwise gives month and day, adding the
     * year when it differs from now's year.
     */
    private static String relativeDay(long millis, long now) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (sameDay(date, today)) return "今天";
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DATE, -1);
        if (sameDay(date, yesterday)) return "昨天";
        Calendar dayBeforeYesterday = (Calendar) today.clone();
        dayBeforeYesterday.add(Calendar.DATE, -2);
        if (sameDay(date, dayBeforeYesterday)) return "前天";

        // 本周从周一开始计算，不随 Locale 的周配置变化。
        Calendar thisWeek = (Calendar) today.clone();
        thisWeek.set(Calendar.HOUR_OF_DAY, 0);
        thisWeek.set(Calendar.MINUTE, 0);
        thisWeek.set(Calendar.SECOND, 0);
        thisWeek.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday (2) gives (2+5)%7=0 and Sunday
        // (1) gives 6.
        int daysFromMonday = (thisWeek.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        thisWeek.add(Calendar.DATE, -daysFromMonday);
        Calendar nextWeek = (Calendar) thisWeek.clone();
        nextWeek.add(Calendar.DATE, 7);
        Calendar lastWeek = (Calendar) thisWeek.clone();
        lastWeek.add(Calendar.DATE, -7);
        String[] names = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        String weekday = names[date.get(Calendar.DAY_OF_WEEK) - 1];
        // Later days in the current week also get the bare weekday name.
        if (millis >= thisWeek.getTimeInMillis() && millis < nextWeek.getTimeInMillis()) {
            return weekday;
        }
        if (millis >= lastWeek.getTimeInMillis() && millis < thisWeek.getTimeInMillis()) {
            return "上" + weekday;
        }
        String dayPattern = date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                ? "MM-dd" : "yyyy-MM-dd";
        return new SimpleDateFormat(dayPattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Year plus day-of-year identifies a calendar day, and both calendars use the default zone.
     */
    private static boolean sameDay(Calendar left, Calendar right) {
        return left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
    }
}
