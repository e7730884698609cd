package com.pelmebex.badgermap.calendarViewUi;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month grid of the calendar screen. Days with events get a dot per calendar (UnderDotSpan). A
 * tap selects a day and a horizontal swipe moves to the next or previous month; both report the
 * new day to the OnChangeListener. The selected day is stored with
 * BadgerPreferences.setSelectedDate, which the map's calendar route reads.
 */
public class EventCalendarView extends LinearLayout {

    private static final int WEEKS = 6;
    private static final int SELECTED_DAY_COLOR = Color.parseColor("#DCE6FF");

    private final TextView[] mWeekDayViews = new TextView[7];
    private final TextView[] mDayViews = new TextView[WEEKS * 7];
    private final GestureDetector mGestureDetector;
    /**
     * Calendar ids of the events on each day of the shown month, keyed by day of month.
     */
    private final SparseArray<ArrayList<String>> mDayCalendarIds = new SparseArray<>();
    private CalendarAdapter mAdapter;
    private OnChangeListener mListener;
    private long mSelectedDayMillis = CalendarUtils.today();
    /**
     * First day of the shown month, -1 before a day is selected.
     */
    private long mMonthMillis = -1;

    public EventCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());

        LinearLayout weekDays = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            mWeekDayViews[i] = new TextView(context);
            mWeekDayViews[i].setGravity(Gravity.CENTER);
            mWeekDayViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            weekDays.addView(mWeekDayViews[i], new LayoutParams(0, cellHeight / 2, 1));
        }
        addView(weekDays);

        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                TextView day = new TextView(context);
                day.setGravity(Gravity.CENTER);
                // The dot span centres itself on the canvas width, so each day draws on its own
                // canvas.
                day.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                day.setOnClickListener(v -> {
                    if (v.getTag() != null) {
                        selectDay((Long) v.getTag(), true);
                    }
                });
                mDayViews[week * 7 + i] = day;
                row.addView(day, new LayoutParams(0, cellHeight, 1));
            }
            addView(row);
        }

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    selectDay(CalendarUtils.add(mSelectedDayMillis, Calendar.MONTH, velocityX < 0 ? 1 : -1), true);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A swipe that starts on a day is taken from it when it ends, so it does not also select
        // that day.
        return mGestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setCalendarAdapter(CalendarAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.mView = null;
        }
        mAdapter = adapter;
        mAdapter.mView = this;
        invalidateData();
    }

    public void setSelectedDay(long dayMillis) {
        selectDay(dayMillis, false);
    }

    public void setOnChangeListener(@Nullable OnChangeListener listener) {
        mListener = listener;
    }

    /**
     * Back to today, without telling the listener.
     */
    public void reset() {
        selectDay(CalendarUtils.today(), false);
    }

    /**
     * Asks the adapter again for the shown month's events, e.g. after the excluded calendars
     * changed.
     */
    public void invalidateData() {
        mDayCalendarIds.clear();
        if (mAdapter != null && mMonthMillis >= 0) {
            mAdapter.loadEvents(mMonthMillis);
        }
        drawDays();
    }

    /**
     * Lets go of the adapter; answers still on their way are then dropped.
     */
    public void deactivate() {
        if (mAdapter != null) {
            mAdapter.mView = null;
            mAdapter = null;
        }
    }

    private void selectDay(long dayMillis, boolean notify) {
        mSelectedDayMillis = CalendarUtils.dayStart(dayMillis);
        BadgerPreferences.setSelectedDate(getContext(), mSelectedDayMillis);
        long month = CalendarUtils.monthFirstDay(mSelectedDayMillis);
        if (month != mMonthMillis) {
            mMonthMillis = month;
            invalidateData();
        } else {
            drawDays();
        }
        if (notify && mListener != null) {
            mListener.onSelectedDayChange(mSelectedDayMillis);
        }
    }

    private void bindEvents(long monthMillis, EventCursor cursor) {
        // An answer for a month that is no longer shown is dropped.
        if (monthMillis != mMonthMillis) {
            return;
        }
        mDayCalendarIds.clear();
        long monthEnd = CalendarUtils.add(mMonthMillis, Calendar.MONTH, 1);
        Calendar calendar = Calendar.getInstance();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long start = Math.max(cursor.getDateTimeStart(), mMonthMillis);
            long end = Math.min(cursor.getDateTimeEnd(), monthEnd);
            // An event over several days puts its dot under each of them.
            long day = CalendarUtils.dayStart(start);
            do {
                calendar.setTimeInMillis(day);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                ArrayList<String> ids = mDayCalendarIds.get(dayOfMonth);
                if (ids == null) {
                    ids = new ArrayList<>();
                    mDayCalendarIds.put(dayOfMonth, ids);
                }
                if (!ids.contains(cursor.getCalendarId())) {
                    ids.add(cursor.getCalendarId());
                }
                day = CalendarUtils.add(day, Calendar.DAY_OF_MONTH, 1);
            } while (day < end);
        }
        drawDays();
    }

    private void drawDays() {
        String[] weekDayNames = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            mWeekDayViews[i].setText(weekDayNames[(CalendarUtils.sWeekStart - 1 + i) % 7 + 1]);
        }
        if (mMonthMillis < 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mMonthMillis);
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - CalendarUtils.sWeekStart + 7) % 7;
        int size = CalendarUtils.monthSize(mMonthMillis);
        long today = CalendarUtils.today();
        int textColor = mWeekDayViews[0].getCurrentTextColor();

        for (int i = 0; i < mDayViews.length; i++) {
            TextView dayView = mDayViews[i];
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > size) {
                dayView.setTag(null);
                dayView.setText("");
                dayView.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            long day = CalendarUtils.add(mMonthMillis, Calendar.DAY_OF_MONTH, dayOfMonth - 1);
            dayView.setTag(day);
            String text = String.valueOf(dayOfMonth);
            ArrayList<String> ids = mDayCalendarIds.get(dayOfMonth);
            if (ids != null) {
                SpannableString dotted = new SpannableString(text);
                dotted.setSpan(new UnderDotSpan(getContext(), ids.size(), ids), 0, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A paragraph span keeps the day off BoringLayout, which leaves the dot span
                // undrawn.
                dotted.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
                        text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                dayView.setText(dotted);
            } else {
                dayView.setText(text);
            }
            dayView.setTextColor(day == today ? ContextCompat.getColor(getContext(), R.color.calendarBlue) : textColor);
            dayView.setBackgroundColor(day == mSelectedDayMillis ? SELECTED_DAY_COLOR : Color.TRANSPARENT);
        }
    }

    public interface OnChangeListener {
        void onSelectedDayChange(long dateMillis);
    }

    /**
     * Loads the events of a month on request and hands them back through bindEvents.
     */
    public static abstract class CalendarAdapter {
        private EventCalendarView mView;

        protected abstract void loadEvents(long monthMillis);

        public void bindEvents(long monthMillis, EventCursor cursor) {
            if (mView != null) {
                mView.bindEvents(monthMillis, cursor);
            }
            cursor.close();
        }
    }
}
