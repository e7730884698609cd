/*
 * Shows one day's events as a list whose first row is always the day heading and whose other rows
 * are the events. setSelectedDay clears the list and asks the subclass for that day's events
 * through loadEvents. The subclass answers through bindEvents with an EventCursor, whose rows are
 * copied into EventItem objects before the cursor is closed. Positions are shifted by one for the
 * heading, so row n shows event n - 1. Tapping an event row opens the account details or
 * AddAppointment, depending on whether the event carries a customer id.
 */
package com.pelmebex.badgermap.calendarViewUi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.AddAppointment;
import com.pelmebex.badgermap.adapter.AccountListAdapter;
import com.pelmebex.badgermap.fragment.DetailsFragment;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected day's agenda: a row with the day, then one row per event. Tapping an event linked
 * to a customer opens that account's details on the calendar tab; any other event opens in
 * AddAppointment for editing.
 */
public abstract class AgendaAdapter extends RecyclerView.Adapter<AgendaAdapter.ViewHolder> {

    /**
     * These are the view types; only position 0 is a day row.
     */
    private static final int TYPE_DAY = 0;
    private static final int TYPE_EVENT = 1;

    /**
     * Must be an AppCompatActivity for customer events, because openEvent casts it for the
     * fragment transaction.
     */
    private final Context mContext;
    /**
     * Calendar colors, indexed by the calendar id modulo their count.
     */
    private final int[] mColors;
    /**
     * Holds copies of the cursor rows; the cursor itself is closed once read.
     */
    private final List<EventItem> mEvents = new ArrayList<>();
    /**
     * -1 means no day is chosen yet; until setSelectedDay runs, invalidateData does nothing and
     * the heading is blank.
     */
    private long mSelectedDayMillis = -1;

    public AgendaAdapter(Context context) {
        mContext = context;
        mColors = ViewUtils.getCalendarColors(context);
    }

    /**
     * Expected to fetch the day's events and pass them to bindEvents with the same dayMillis,
     * possibly later; matching against mSelectedDayMillis is what drops stale answers.
     */
    protected abstract void loadEvents(long dayMillis);

    void setSelectedDay(long dayMillis) {
        mSelectedDayMillis = dayMillis;
        // Clearing and redrawing before the load keeps the previous day's events from showing
        // while the new ones arrive; meanwhile the heading reads "No events".
        mEvents.clear();
        notifyDataSetChanged();
        loadEvents(dayMillis);
    }

    /**
     * Reloads the current day through the same loadEvents path.
     */
    void invalidateData() {
        if (mSelectedDayMillis >= 0) {
            loadEvents(mSelectedDayMillis);
        }
    }

    public void bindEvents(long dayMillis, EventCursor cursor) {
        // An answer for a day that is no longer selected is dropped.
        if (dayMillis == mSelectedDayMillis) {
            mEvents.clear();
            // Rewinds before the loop, so every row is read even if the cursor was moved earlier.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                EventItem item = new EventItem();
                item.id = cursor.getId();
                item.calendarId = cursor.getCalendarId();
                item.title = cursor.getTitle();
                item.startMillis = cursor.getDateTimeStart();
                item.endMillis = cursor.getDateTimeEnd();
                item.allDay = cursor.getAllDay();
                item.location = cursor.getLocation();
                item.notes = cursor.getDescription();
                item.url = cursor.getUrl();
                item.custId = cursor.getCustomerId();
                item.latitudeLongitude = cursor.getLatLng();
                mEvents.add(item);
            }
            notifyDataSetChanged();
        }
        // The cursor is closed in both cases, so a dropped answer does not leak it.
        cursor.close();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_DAY : TYPE_EVENT;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_DAY ? R.layout.row_agenda_day : R.layout.row_agenda_event;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position == 0) {
            String day = mSelectedDayMillis < 0 ? "" : CalendarUtils.toDayString(mContext, mSelectedDayMillis);
            // The heading doubles as the empty message when the day has no events.
            holder.textAgendaDay.setText(mEvents.isEmpty() ? day + "\nNo events" : day);
            return;
        }
        // Event rows are offset by the heading, e.g. position 3 shows mEvents.get(2).
        EventItem item = mEvents.get(position - 1);
        holder.textEventTitle.setText(item.title);
        // All-day events show a fixed label; other events show a start-to-end time range.
        holder.textEventTime.setText(item.allDay ? "All day" : DateUtils.formatDateRange(mContext,
                item.startMillis, item.endMillis, DateUtils.FORMAT_SHOW_TIME));
        holder.textEventLocation.setText(item.location);
        // The location line is hidden when there is no location, so an empty line takes no space.
        holder.textEventLocation.setVisibility(item.location == null || item.location.isEmpty() ? View.GONE : View.VISIBLE);
        int calendarId = 0;
        try {
            // A calendar id that is not a number falls back to 0, the first color.
            calendarId = Integer.parseInt(item.calendarId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // For example, calendar id 7 with 5 colors picks mColors[2].
        holder.viewCalendarColor.setBackgroundColor(mColors[calendarId % mColors.length]);
        holder.itemView.setOnClickListener(v -> openEvent(item));
    }

    @Override
    public int getItemCount() {
        // The count is always at least 1, for the heading row.
        return mEvents.size() + 1;
    }

    private void openEvent(EventItem item) {
        // A customer id selects the details screen; events without one open for editing.
        if (item.custId != null) {
            AppCompatActivity activity = (AppCompatActivity) mContext;
            // Only one details screen stays open, as when it is opened from the account list.
            CommonFunctions.detachAlreadyOpenedDetailsFragmentByTag(activity, "detailsFragmentTagFromMap",
                    "detailsFragmentTagFromRouteDetails", "detailsFragmentTagFromAccount");
            // The customer id is stored in AppData as well as in the fragment's arguments.
            AppData.getInstance().setAppointMentCustomerId(item.custId);
            DetailsFragment detailsFragment = new DetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString(AccountListAdapter.CUSTOMER_ID, item.custId);
            detailsFragment.setArguments(bundle);
            // The details replace the content of frameLayoutCalendar under their own tag and go on
            // the back stack, so Back returns to the agenda.
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                    .replace(R.id.frameLayoutCalendar, detailsFragment, "detailsFragmentTagFromAppointment")
                    .addToBackStack(null)
                    .commit();
        } else {
            item.isUpdate = true;
            // The item travels through the preferences, not intent extras, and AddAppointment is
            // started with a bare intent.
            BadgerPreferences.setEventItem(mContext, item);
            mContext.startActivity(new Intent(mContext, AddAppointment.class));
        }
    }

    /**
     * One holder class serves both layouts; views missing from the inflated layout are null, so
     * day rows use only textAgendaDay and event rows use the rest.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textAgendaDay, textEventTime, textEventTitle, textEventLocation;
        View viewCalendarColor;

        ViewHolder(View view) {
            super(view);
            textAgendaDay = view.findViewById(R.id.textAgendaDay);
            textEventTime = view.findViewById(R.id.textEventTime);
            textEventTitle = view.findViewById(R.id.textEventTitle);
            textEventLocation = view.findViewById(R.id.textEventLocation);
            viewCalendarColor = view.findViewById(R.id.viewCalendarColor);
        }
    }

    /**
     * One event of the agenda, kept in the preferences (as JSON) for AddAppointment. isUpdate
     * tells AddAppointment to edit this event rather than create a new one.
     */
    public static class EventItem {
        public boolean isUpdate;
        public long id;
        /**
         * Kept as text and parsed only to pick the row color.
         */
        public String calendarId;
        public String title;
        public long startMillis;
        public long endMillis;
        public boolean allDay;
        public String location;
        public String notes;
        public String url;
        /**
         * Null for events not linked to a customer; this choice picks the tap action.
         */
        public String custId;
        public String latitudeLongitude;
    }
}
