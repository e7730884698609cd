/*
 * Lets the user choose a default calendar from the calendars marked active in preferences.
 * onCreateView binds the views, sets up the toolbar and the Save text from the "defaultCalendar"
 * argument, then wires the listeners and fills the list. Each Calendar's isDefault flag is pre-set
 * from the stored default, or on the first entry when no default is stored. Both the Save text and
 * the toolbar back arrow read these flags from the calendars field, store the first flagged
 * calendar as the default, update the settings screen's label and pop the back stack.
 */
package com.pelmebex.badgermap.fragment;

import android.database.Cursor;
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
import com.pelmebex.badgermap.adapter.DefaultCalendarsAdapter;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

public class DefaultCalendarFragment extends Fragment {

    /**
     * Filled by initRecyclerView and read by both click handlers.
     */
    private List<Calendar> calendars = new ArrayList<>();
    Toolbar toolBar;
    TextView textSave;
    RecyclerView recyclerView;
    private DefaultCalendarsAdapter adapter;
    private Cursor cursor;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_calendar, container, false);
        initUi(view);
        // A true "defaultCalendar" argument shows the Save text. In every other case, including no
        // arguments at all, the toolbar gets a back arrow and Save is hidden.
        if(getArguments()!=null) {
            if (getArguments().getBoolean("defaultCalendar")) {
                textSave.setVisibility(View.VISIBLE);
            } else {
                toolBar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
                textSave.setVisibility(View.GONE);
            }
        } else {
            toolBar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
            textSave.setVisibility(View.GONE);
        }

        // Listeners are set before the list is filled; they read calendars only when clicked.
        initListener();
        initRecyclerView();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initRecyclerView() {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setNestedScrollingEnabled(false);
        // Active calendar IDs are kept as strings, so each calendar's calendarID is converted with
        // String.valueOf before the contains check.
        List<String> activeCalendarIds = BadgerPreferences.getActiveCalendarIds(getContext());
        // A recreated view lists the calendars afresh.
        calendars.clear();
        // When no active IDs are stored (null or empty), the list stays empty and the adapter
        // shows nothing.
        if (activeCalendarIds != null && activeCalendarIds.size() > 0) {
            // Keeps only the active calendars, in the order getAllCalendars returns them. Example:
            // active IDs "3" and "7" with all calendars 1, 3, 5 and 7 give a list of 3 and 7.
            List<Calendar> calendarsArrayList = CommonFunctions.getAllCalendars(getContext(), true, false);
            for (int i = 0; i < calendarsArrayList.size(); i++) {
                if (activeCalendarIds.contains(String.valueOf(calendarsArrayList.get(i).calendarID))) {
                    calendars.add(calendarsArrayList.get(i));
                }
            }

            // The stored default is matched by calendarID, and only the first match is flagged. If
            // the stored default is not among the active calendars, nothing is flagged; if no
            // default is stored, the first active calendar becomes the default.
            Calendar defaultCalendar = BadgerPreferences.getDefaultCalendar(getContext());
            if (defaultCalendar != null) {
                for (int i = 0; i < calendars.size(); i++) {
                    if (calendars.get(i).calendarID == defaultCalendar.calendarID) {
                        calendars.get(i).isDefault = true;
                        break;
                    }
                }
            } else if(calendars!=null && calendars.size()>0){
                calendars.get(0).isDefault = true;
            }
        }

            Log.i("@default", "DefaultCal: " + calendars);
            Log.i("@default", "DefaultCal: " + BadgerPreferences.getDefaultCalendar(getContext()));

            // The adapter is built over the filled calendars list, and notifyDataSetChanged then
            // asks the view to redraw it.
            adapter = new DefaultCalendarsAdapter(getContext(), calendars);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
    }

    private void initListener() {
        textSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first calendar with isDefault set is saved. If none is flagged, nothing
                // is stored and the settings label keeps its text.
                for (int i=0; i < calendars.size(); i++) {
                    if (calendars.get(i).isDefault) {
                        BadgerPreferences.setDefaultCalendar(getContext(), calendars.get(i));
                        // The settings label is updated only when the host activity exists and
                        // holds a settingsFragment; the cast requires the host to be MainActivity.
                        if(getActivity()!=null&&((MainActivity)getActivity()).settingsFragment!=null) {
                            // The preference is read back right after it is written, so the label
                            // shows the calendar name when the stored default reads back non-null
                            // and the not-selected text otherwise.
                            if(BadgerPreferences.getDefaultCalendar(getContext())!=null){
                                ((MainActivity)getActivity()).settingsFragment.text_view_default_calendars.setText(""+calendars.get(i).calendarName);
                            } else {
                                ((MainActivity)getActivity()).settingsFragment.text_view_default_calendars.setText(R.string.textNotSelected);
                            }

                        }
                        break;
                    }
                }
                // This step reads the fragment manager from getActivity, so the fragment must be
                // attached when Save is tapped; popping the back stack returns to the previous
                // screen.
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(new DetailsFragment());
                transaction.commit();
                manager.popBackStack();
            }
        });
        // The back arrow saves the same way Save does, so leaving by navigation also keeps the
        // chosen default.
        toolBar.setNavigationOnClickListener(v ->  {

                for (int i=0; i < calendars.size(); i++) {
                    if (calendars.get(i).isDefault) {
                        BadgerPreferences.setDefaultCalendar(getContext(), calendars.get(i));
                        if(getActivity()!=null&&((MainActivity)getActivity()).settingsFragment!=null) {
                            if(BadgerPreferences.getDefaultCalendar(getContext())!=null){
                                if(calendars!=null) {
                                    ((MainActivity)getActivity()).settingsFragment.text_view_default_calendars.setText(""+calendars.get(i).calendarName);
                                }
                            } else {
                                ((MainActivity)getActivity()).settingsFragment.text_view_default_calendars.setText(R.string.textNotSelected);
                            }

                        }
                        break;
                    }
                }
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(new DetailsFragment());
                transaction.commit();
                manager.popBackStack();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initUi(View view) {
        textSave = view.findViewById(R.id.textSave);
        recyclerView = view.findViewById(R.id.recyclerView);
        toolBar = view.findViewById(R.id.toolBar);
    }
}
