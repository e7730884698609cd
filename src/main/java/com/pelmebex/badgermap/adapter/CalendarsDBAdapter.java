/*
 * Binds each cursor row, with an integer ID in column 0 and a name in column 1, to a checkbox row
 * for choosing calendars. On bind, a box is checked when its ID, as text, is among the active IDs
 * stored in BadgerPreferences. The public calendarIdsList is then brought in line with that state.
 * Toggling a box updates that list and the calendar fragment's excluded-ID set. It shows or hides
 * the Save text of either active-calendars fragment and makes the calendar and agenda views
 * reload. The listener casts the row's Context to MainActivity, so the adapter must be shown
 * inside one; swapCursor closes the old cursor before adopting the new one.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the calendars from a cursor and lets the user pick the active ones whose events are shown on the Calendar screen
 */

public class CalendarsDBAdapter extends RecyclerView.Adapter<CalendarsDBAdapter.ViewHolder> {
    private Context mContext;
    private Cursor mCursor;
    /**
     * Reallocated at the cursor's size on every bind, with only index i filled, so it holds just
     * the most recently bound row.
     */
    private int[] calendarIds;
    private String[] calendarNames;
    /**
     * Checked IDs as text, e.g. "7". Binding adds each ID at most once, while a checkbox tap adds
     * without checking.
     */
    public List<String> calendarIdsList = new ArrayList<>();
    /**
     * Holds the stored active IDs last loaded during a bind.
     */
    private List<String> prefIds = new ArrayList<>();

    public CalendarsDBAdapter(Context context, Cursor cursor){
        mContext = context;
        mCursor = cursor;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCalendarName, textViewId;
        CheckBox checkboxCalendar;

        public ViewHolder(View view) {
            super(view);
            textViewCalendarName = view.findViewById(R.id.textViewCalendarName);
            checkboxCalendar = view.findViewById(R.id.checkboxCalendar);
            textViewId = view.findViewById(R.id.textViewId);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_calendar_list, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, @SuppressLint("RecyclerView") int i) {
        // moveToPosition fails when i is outside the cursor, and the row is then left unbound.
        if (!mCursor.moveToPosition(i)) {
            return;
        }
        calendarIds = new int[mCursor.getCount()];
        calendarNames = new String[mCursor.getCount()];

        // Column order comes from the query that built the cursor: 0 is read as an int ID, 1 as
        // the name.
        calendarIds[i] = mCursor.getInt(0);
        calendarNames[i] = mCursor.getString(1);
        viewHolder.textViewCalendarName.setText(calendarNames[i]);
        viewHolder.textViewId.setText(calendarIds[i]+"");

        // Stored active IDs are strings, so the int ID is compared as text, e.g. 7 as "7". When
        // nothing is stored, the checkbox state is left untouched here. The listener of the row the
        // holder showed before is taken off first.
        viewHolder.checkboxCalendar.setOnCheckedChangeListener(null);
        if(BadgerPreferences.getActiveCalendarIds(mContext)!=null && BadgerPreferences.getActiveCalendarIds(mContext).size()>0){
            prefIds = BadgerPreferences.getActiveCalendarIds(mContext);
            // The body does not depend on j, so every pass gives the same result: the box ends
            // checked exactly when prefIds holds this row's ID.
            for(int j = 0; j < prefIds.size(); j++){
                if(prefIds.contains(String.valueOf(calendarIds[i]))){
                    viewHolder.checkboxCalendar.setChecked(true);
                }else{
                    viewHolder.checkboxCalendar.setChecked(false);
                }
            }
        }
        // Keeps calendarIdsList in step with the checkbox state that was just bound, each ID once.
        if(viewHolder.checkboxCalendar.isChecked()){
            if(!calendarIdsList.contains(viewHolder.textViewId.getText().toString())){
                calendarIdsList.add(viewHolder.textViewId.getText().toString());
            }
        }else{
            // Removing an ID that is not in the list leaves the list unchanged.
            calendarIdsList.remove(viewHolder.textViewId.getText().toString());
        }

        // The listener is attached after the state is bound, so the setChecked calls above do not
        // trigger it.
        viewHolder.checkboxCalendar.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> {
                    // A checked ID is taken out of the calendar fragment's excluded set, so that
                    // calendar's events are no longer filtered out.
                    if (isChecked) {
                        calendarIdsList.add(viewHolder.textViewId.getText().toString());
                        if(compoundButton.getContext()!=null && ((MainActivity) compoundButton.getContext()).calendarFragment != null) {
                            ((MainActivity) compoundButton.getContext()).calendarFragment.mExcludedCalendarIds.remove(viewHolder.textViewId.getText().toString());
                            Log.i("@excluded","mExcludedCalendarIds__If: "+ ((MainActivity) compoundButton.getContext()).calendarFragment.mExcludedCalendarIds);
                        }
                        // This cast throws if mContext is not an AppCompatActivity. The instanceof
                        // test below then limits the rest to MainActivity.
                        AppCompatActivity activityContext = (AppCompatActivity) mContext;
                        if(activityContext != null && activityContext instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) activityContext;
                            if (mainActivity.activeCalendarsFragment != null) {
                                Log.i("@active", "ActiveAdapter: " + mainActivity.activeCalendarsFragment.activeCalendars);
                                // Save is shown only while the fragment's activeCalendars flag is
                                // true. It is visible whenever at least one ID is checked: after
                                // checking "7" in an empty list the size is 1, so Save shows.
                                if (mainActivity.activeCalendarsFragment.activeCalendars) {
                                    if (calendarIdsList.size() > 0) {
                                        mainActivity.activeCalendarsFragment.textSave.setVisibility(View.VISIBLE);
                                    } else {
                                        mainActivity.activeCalendarsFragment.textSave.setVisibility(View.GONE);
                                    }
                                }
                            }
                            // The same visibility rule applies to the active-calendars fragment
                            // nested in the calendar fragment.
                            if (mainActivity.calendarFragment != null && mainActivity.calendarFragment.activeCalendarsFragment != null) {
                                Log.i("@active", "ActiveAdapterCalendar: " + mainActivity.calendarFragment.activeCalendarsFragment.activeCalendars);
                                if (mainActivity.calendarFragment.activeCalendarsFragment.activeCalendars) {
                                    if (calendarIdsList.size() > 0) {
                                        mainActivity.calendarFragment.activeCalendarsFragment.textSave.setVisibility(View.VISIBLE);
                                    } else {
                                        mainActivity.calendarFragment.activeCalendarsFragment.textSave.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }else{
                        // Unchecking removes the ID and adds it to the excluded set. Unchecking
                        // the last box leaves size 0, which hides Save.
                        calendarIdsList.remove(viewHolder.textViewId.getText().toString());
                        if(compoundButton.getContext()!=null && ((MainActivity) compoundButton.getContext()).calendarFragment != null) {
                            ((MainActivity) compoundButton.getContext()).calendarFragment.mExcludedCalendarIds.add(viewHolder.textViewId.getText().toString());
                            Log.i("@excluded","mExcludedCalendarIds__Else: "+ ((MainActivity) compoundButton.getContext()).calendarFragment.mExcludedCalendarIds);
                        }
                        AppCompatActivity activityContext = (AppCompatActivity) mContext;
                        if(activityContext != null && activityContext instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) activityContext;
                            if (mainActivity.activeCalendarsFragment != null && mainActivity.activeCalendarsFragment.activeCalendars) {
                                if (calendarIdsList.size() > 0) {
                                    mainActivity.activeCalendarsFragment.textSave.setVisibility(View.VISIBLE);
                                } else {
                                    mainActivity.activeCalendarsFragment.textSave.setVisibility(View.GONE);
                                }
                            }
                            if (mainActivity.calendarFragment != null && mainActivity.calendarFragment.activeCalendarsFragment != null && mainActivity.calendarFragment.activeCalendarsFragment.activeCalendars) {
                                if (calendarIdsList.size() > 0) {
                                    mainActivity.calendarFragment.activeCalendarsFragment.textSave.setVisibility(View.VISIBLE);
                                } else {
                                    mainActivity.calendarFragment.activeCalendarsFragment.textSave.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // Both branches end here, so the calendar and agenda views reload their data
                    // after every toggle.
                    if(compoundButton.getContext() != null && ((MainActivity) compoundButton.getContext()).calendarFragment != null) {
                        ((MainActivity) compoundButton.getContext()).calendarFragment.mCalendarView.invalidateData();
                        ((MainActivity) compoundButton.getContext()).calendarFragment.mAgendaView.invalidateData();
                    }
                });
    }

    @Override
    public int getItemCount() {
        // mCursor must not be null whenever the list asks for its count.
        return mCursor.getCount();
    }

    /**
     * The old cursor is closed, so callers must not read it afterwards. A null cursor is stored
     * without a refresh.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            this.notifyDataSetChanged();
        }
    }
}
