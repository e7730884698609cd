/*
 * Keeps the selected day as local-midnight millis and pushes it to an AgendaAdapter whenever the
 * day or the adapter changes. Touch events reach a GestureDetector through an item touch listener,
 * and a horizontal fling steps the day and then notifies the listener. Until setSelectedDay is
 * first called the day is -1, so flings are ignored and a new adapter gets no day.
 */
package com.pelmebex.badgermap.calendarViewUi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Calendar;

/**
 * The agenda list of the calendar screen, showing the selected day through its AgendaAdapter. A
 * horizontal swipe moves to the next or previous day and reports it to the OnDateChangeListener.
 */
public class AgendaView extends RecyclerView {

    private OnDateChangeListener mListener;
    private long mSelectedDayMillis = -1;

    public AgendaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));

        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a fling that is more horizontal than vertical counts, so vertical flings
                // are left for the list to scroll.
                if (mSelectedDayMillis >= 0 && Math.abs(velocityX) > Math.abs(velocityY)) {
                    // A leftward fling (negative velocityX) moves forward one day and a rightward
                    // one moves back one day.
                    setSelectedDay(CalendarUtils.add(mSelectedDayMillis, Calendar.DAY_OF_MONTH, velocityX < 0 ? 1 : -1));
                    if (mListener != null) {
                        // This runs after setSelectedDay, so the listener gets the normalized day
                        // start. It fires only for swipes, not for setSelectedDay or reset.
                        mListener.onSelectedDayChange(mSelectedDayMillis);
                    }
                    return true;
                }
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
                // The detector answers true when onFling handled the gesture, so a handled swipe
                // is taken from the list while taps and scrolls pass on to it.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * The adapter is given the selected day at once, so it loads that day's events.
     */
    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        // A day set before the adapter arrives is passed on here, so setSelectedDay and setAdapter
        // can be called in either order.
        if (adapter instanceof AgendaAdapter && mSelectedDayMillis >= 0) {
            ((AgendaAdapter) adapter).setSelectedDay(mSelectedDayMillis);
        }
    }

    public void setSelectedDay(long dayMillis) {
        // Normalizing means 14:30 on March 5 is stored as 00:00 March 5, so the adapter and later
        // swipes always work from midnight.
        mSelectedDayMillis = CalendarUtils.dayStart(dayMillis);
        if (getAdapter() instanceof AgendaAdapter) {
            ((AgendaAdapter) getAdapter()).setSelectedDay(mSelectedDayMillis);
        }
    }

    public void setOnDateChangeListener(@Nullable OnDateChangeListener listener) {
        mListener = listener;
    }

    /**
     * Back to today, without telling the listener.
     */
    public void reset() {
        // This goes through setSelectedDay, so an attached AgendaAdapter is given today as well.
        setSelectedDay(CalendarUtils.today());
    }

    public void invalidateData() {
        // This does nothing unless the adapter is an AgendaAdapter.
        if (getAdapter() instanceof AgendaAdapter) {
            ((AgendaAdapter) getAdapter()).invalidateData();
        }
    }

    public interface OnDateChangeListener {
        void onSelectedDayChange(long dateMillis);
    }
}
