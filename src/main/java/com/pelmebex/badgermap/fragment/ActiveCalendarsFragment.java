/*
 * Lists the device's calendars from the calendar content provider in a RecyclerView and lets the
 * user choose which ones are active. With the "activeCalendars" argument true the Save action is
 * shown; otherwise the toolbar gets a back arrow and Save is hidden. Toolbar navigation and Save
 * both store the adapter's chosen ids and the calendar fragment's excluded ids in preferences,
 * pick a default calendar through setDefaultCalendar, update the settings labels on the host and
 * pop this screen. Save also requires at least one chosen calendar and then opens
 * DefaultCalendarFragment. The listeners cast the host activity to MainActivity.
 */
package com.pelmebex.badgermap.fragment;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.adapter.CalendarsDBAdapter;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

public class ActiveCalendarsFragment extends Fragment {
    RecyclerView recyclerViewCalendars;
    public TextView textSave;
    Toolbar toolbar;
    private Cursor cursor;
    /**
     * Taken from the arguments; true keeps Save visible.
     */
    public boolean activeCalendars = false;
    /**
     * Stays null when the provider query returns null; the listeners check it before reading the
     * chosen ids.
     */
    private CalendarsDBAdapter adapter;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_list, container, false);
        initUi(view);
        // getBoolean returns false for a missing key, so missing arguments and a false value both
        // take the else branch.
        if (getArguments() != null && getArguments().getBoolean("activeCalendars")) {
            activeCalendars = getArguments().getBoolean("activeCalendars");
            Log.i("@active", "Active: " + activeCalendars);
        } else {
            activeCalendars = false;
            toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
            textSave.setVisibility(View.GONE);
        }
        initListener();
        initRecyclerView();
        return view;
    }

    private void initRecyclerView() {
        recyclerViewCalendars.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewCalendars.setLayoutManager(layoutManager);
        recyclerViewCalendars.setNestedScrollingEnabled(false);
        // The cursor holds the _id and calendar_displayName columns; without it no adapter is set
        // and the list stays empty.
        Cursor cursor = getListOfCalendar();
        if (cursor != null) {
            adapter = new CalendarsDBAdapter(getContext(), cursor);
            recyclerViewCalendars.setAdapter(adapter);
            // Cache size equals the row count, so no row's view is recycled once created.
            recyclerViewCalendars.setItemViewCacheSize(cursor.getCount());
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("SetTextI18n")
    private void initListener() {
        // The ids are stored before setDefaultCalendar runs, because that method reads them back
        // from preferences.
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                if (adapter != null) {
                    BadgerPreferences.setActiveCalendarIds(getActivity(), adapter.calendarIdsList);
                }
                if (((MainActivity) getActivity()).calendarFragment != null) {
                    if (((MainActivity) getActivity()).calendarFragment != null) {
                        BadgerPreferences.setExcludedCalendarIds(getActivity(), ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds);
                    }
                }
            }
            setDefaultCalendar();

            if (getActivity() != null) {
                if (((MainActivity) getActivity()).calendarFragment != null) {
                    // The label shows the stored count, for example three active ids give "3
                    // Selected"; none gives the not-selected text.
                    if (BadgerPreferences.getActiveCalendarIds(getActivity()) != null && BadgerPreferences.getActiveCalendarIds(getActivity()).size() > 0) {
                        ((MainActivity) getActivity()).settingsFragment.text_view_active_calendars.setText(BadgerPreferences.getActiveCalendarIds(getActivity()).size() + " Selected");
                    } else {
                        ((MainActivity) getActivity()).settingsFragment.text_view_active_calendars.setText(R.string.textNotSelected);
                    }
                }
            }

            // Popping the back stack is what actually leaves this screen.
            FragmentManager fm = this.getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(new ActiveCalendarsFragment());
            ft.commit();
            fm.popBackStack();
        });
        textSave.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // With no chosen calendar nothing is saved and an alert asks the user to
                    // select some.
                    if (adapter.calendarIdsList != null && adapter.calendarIdsList.size() > 0) {
                        if (getActivity() != null && ((MainActivity) getActivity()).calendarFragment != null) {
                            BadgerPreferences.setActiveCalendarIds(getActivity(), adapter.calendarIdsList);
                            BadgerPreferences.setExcludedCalendarIds(getActivity(), ((MainActivity) getActivity()).calendarFragment.mExcludedCalendarIds);
                            setDefaultCalendar();
                            if (BadgerPreferences.getActiveCalendarIds(getActivity()) != null && BadgerPreferences.getActiveCalendarIds(getActivity()).size() > 0) {
                                ((MainActivity) getActivity()).settingsFragment.text_view_active_calendars.setText(BadgerPreferences.getActiveCalendarIds(getActivity()).size() + " Selected");
                            } else {
                                ((MainActivity) getActivity()).settingsFragment.text_view_active_calendars.setText(R.string.textNotSelected);
                            }
                        }
                        if (getActivity() != null) {
                            FragmentManager fm = ActiveCalendarsFragment.this.getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.remove(new ActiveCalendarsFragment());
                            ft.commit();
                            fm.popBackStack();
                        }
                        // Opens the default-calendar picker in frameLayoutCalendar, flagged
                        // through "defaultCalendar" in its arguments.
                        DefaultCalendarFragment defaultCalendarFragment = new DefaultCalendarFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("defaultCalendar", true);
                        defaultCalendarFragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frameLayoutCalendar, defaultCalendarFragment)
                                .addToBackStack(null)
                                .attach(defaultCalendarFragment)
                                .commit();
                    } else {
                        CommonFunctions.showAlertDialog(getContext(), "", "Please select some calendars");
                    }
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    private void initUi(View view) {
        textSave = view.findViewById(R.id.textSave);
        toolbar = view.findViewById(R.id.toolbar_calendar);
        recyclerViewCalendars = view.findViewById(R.id.recyclerViewCalendars);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @SuppressLint("SetTextI18n")
    private void setDefaultCalendar() {
        // Picks the first calendar, in getAllCalendars order, whose calendarID is among the stored
        // ids. For stored ["5","2"] and a list ordered 2, 5, calendar 2 becomes the default.
        List<String> storeIds = BadgerPreferences.getActiveCalendarIds(getContext());
        List<Calendar> calendars = new ArrayList<>();
        if (storeIds != null && storeIds.size() > 0) {
            List<Calendar> calendarList = CommonFunctions.getAllCalendars(getContext(), true, false);
            for (int i = 0; i < calendarList.size(); i++) {
                if (storeIds.contains(String.valueOf(calendarList.get(i).calendarID))) {
                    calendars.add(calendarList.get(i));
                }
            }
            // When stored ids exist but none match a current calendar, the default is cleared and
            // the label shows not selected.
            if (calendars.size() > 0) {
                BadgerPreferences.setDefaultCalendar(getContext(), calendars.get(0));
                if (getActivity() != null) {
                    if (((MainActivity) getActivity()).settingsFragment != null){
                        ((MainActivity) getActivity()).settingsFragment.text_view_default_calendars.setText(""+calendars.get(0).calendarName);
                    }
                }
            } else {
                if (getActivity() != null) {
                    if (((MainActivity) getActivity()).settingsFragment != null) {
                        ((MainActivity) getActivity()).settingsFragment.text_view_default_calendars.setText(R.string.textNotSelected);
                    }
                }
                BadgerPreferences.setDefaultCalendar(getContext(), null);
            }
        } else {
            if (getActivity() != null) {
                if (((MainActivity) getActivity()).settingsFragment != null) {
                    ((MainActivity) getActivity()).settingsFragment.text_view_default_calendars.setText(R.string.textNotSelected);
                }
            }
            // No stored ids: the default is cleared as well.
            BadgerPreferences.setDefaultCalendar(getContext(), null);
        }
    }

    /**
     * Queries the system calendar provider's calendars table for id and display name, which
     * requires the READ_CALENDAR permission. It returns null when the fragment has no context.
     */
    private Cursor getListOfCalendar() {
        if (getContext() != null) {
            return getContext().getContentResolver()
                    .query(Uri.parse("content://com.android.calendar/calendars"),
                            (new String[]{"_id", "calendar_displayName"}), null, null, null);
        }
        return null;
    }
}
