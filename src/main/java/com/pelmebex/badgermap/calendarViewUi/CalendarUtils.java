package com.pelmebex.badgermap.calendarViewUi;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day and month arithmetic for the calendar screen. Every value is epoch millis in the device
 * time zone.
 */
public class CalendarUtils {

    /**
     * First day of the week in the month grid, as a java.util.Calendar day constant.
     */
    public static int sWeekStart = Calendar.SUNDAY;

    /**
     * Local midnight at the start of today.
     */
    public static long today() {
        return dayStart(System.currentTimeMillis());
    }

    /**
     * Local midnight at the start of the day that holds dayMillis.
     */
    public static long dayStart(long dayMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 00:00 on the first day of the month that holds monthMillis.
     */
    public static long monthFirstDay(long monthMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart(monthMillis));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Number of days in the month that holds monthMillis, e.g. 29 for February 2024.
     */
    public static int monthSize(long monthMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(monthMillis);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Adds whole days or months to a day, keeping local midnight across daylight-saving changes.
     */
    public static long add(long dayMillis, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayMillis);
        calendar.add(field, amount);
        return calendar.getTimeInMillis();
    }

    /**
     * Month and year, e.g. "March 2024", for the toolbar title.
     */
    public static String toMonthString(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Weekday and date, e.g. "Tuesday, March 5", for the agenda header.
     */
    public static String toDayString(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * "yyyy-MM-dd hh:mm a", e.g. "2024-03-05 09:30 AM". PushToCalendarActivity takes the first
     * space-separated token as the day, so the date must come first.
     */
    public static String getFormattedDateAndTimeFromTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US).format(new Date(millis));
    }
}
