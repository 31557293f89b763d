/*
 * Turns a date into a short "time ago" text. Both public entry points call getAgoTime, which
 * measures the gap to now in milliseconds, picks the first unit the gap is below, and fills the
 * app's string resource with the whole count.
 */
package ir.velsavan.iptv.helper;

import android.content.Context;

import org.melriria.messenger.ApplicationLoader;

import java.util.Date;

import app.rbmain.a.R;

/** "Time ago" texts for comments and activity events: now, 5m, 3h, 2d, 4w. */
public class DateFormatUtils {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    /** For a comment's date. */
    public static String getAgoTimeRubino(Date date) {
        return getAgoTime(date);
    }

    /** For an activity event's date. */
    public static String getAgoTimeRubinoEvent(Date date) {
        return getAgoTime(date);
    }

    private static String getAgoTime(Date date) {
        Context context = ApplicationLoader.applicationContext;
        // A date in the future gives a negative gap, which is clamped to 0 so it reads as now.
        long diff = Math.max(0, System.currentTimeMillis() - date.getTime());
        if (diff < MINUTE) {
            return context.getString(R.string.rubino_time_now);
        } else if (diff < HOUR) {
            // Counts are truncated, not rounded: a gap of 119 s is 119000 / 60000 = 1 minute, and
            // 90 minutes gives 1 hour.
            return context.getString(R.string.rubino_time_minutes, (int) (diff / MINUTE));
        } else if (diff < DAY) {
            return context.getString(R.string.rubino_time_hours, (int) (diff / HOUR));
        } else if (diff < WEEK) {
            return context.getString(R.string.rubino_time_days, (int) (diff / DAY));
        }
        // Weeks are the largest unit, so 400 days gives 400 / 7 = 57 weeks.
        return context.getString(R.string.rubino_time_weeks, (int) (diff / WEEK));
    }
}
