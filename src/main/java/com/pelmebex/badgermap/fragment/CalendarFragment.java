/*
 * Shows a calendar screen with a month grid and a day agenda, both fed from the Android calendar
 * provider, and keeps them on the same selected day. The lifecycle callbacks, the visibility hint
 * and the permission result each check calendar permissions and then either show the empty view or
 * run the same setup. That setup rebuilds the excluded-calendar set, binds both views through the
 * Coordinator and starts loading events. The two calendar loaders only check whether any calendar
 * exists and create one local calendar when none is found. The excluded-id set is shared by the
 * adapters and their query handlers, and it is saved to preferences when the fragment is
 * destroyed.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.AddAppointment;
import com.pelmebex.badgermap.calendarViewUi.AgendaAdapter;
import com.pelmebex.badgermap.calendarViewUi.AgendaView;
import com.pelmebex.badgermap.calendarViewUi.CalendarCursor;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.calendarViewUi.EventCalendarView;
import com.pelmebex.badgermap.calendarViewUi.EventCursor;
import com.pelmebex.badgermap.calendarViewUi.EventsQueryHandler;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CalendarFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class CalendarFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids: LOADER_CALENDARS queries every calendar, while LOADER_LOCAL_CALENDAR keeps only
     * local-account calendars (see onCreateLoader).
     */
    private static final int LOADER_CALENDARS = 0;
    private static final int LOADER_LOCAL_CALENDAR = 1;

    /**
     * Joins the excluded ids into the single preference string written in onDestroy.
     */
    private static final String SEPARATOR = ",";

    private static final String STATE_TOOLBAR_TOGGLE = "state:toolbarToggle";

    private static final int REQUEST_CODE_LOCATION = 1;
    /**
     * Not assigned anywhere here, so it holds 0; requestCalendarPermissions and
     * onRequestPermissionsResult must use this same value to match a request with its result.
     */
    private static int REQUEST_CODE_CALENDAR;

    /**
     * Keeps the month grid, the agenda and the toolbar title on one selected day; it also carries
     * that day across state save and restore.
     */
    private final Coordinator mCoordinator = new Coordinator();
    /**
     * Host context captured in onAttach; loadEvents and createLocalCalendar use it rather than
     * getContext().
     */
    Context context;
    public EventCalendarView mCalendarView;
    public AgendaView mAgendaView;
    public ActiveCalendarsFragment activeCalendarsFragment;

    private ViewStub empty;
    private OnFragmentInteractionListener mListener;
    private FloatingActionButton mFabAdd;
    private CheckedTextView mToolbarToggle;
    private View toggleButton;

    /**
     * Calendar ids whose events the adapters leave out. It is seeded from preferences in
     * onCreateView, grown by setUpPreferences and written back in onDestroy.
     */
    public HashSet<String> mExcludedCalendarIds = new HashSet<>();
    // Set once the local calendar is asked for, so that both loaders finding no calendar add one.
    private boolean mLocalCalendarRequested;
    public CalendarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        if (getContext() != null) {
            // The default empty set is replaced only when a stored set exists, so the field is
            // never null.
            if (BadgerPreferences.getExcludedCalendarIds(getContext()) != null)
                mExcludedCalendarIds = BadgerPreferences.getExcludedCalendarIds(getContext());
        }

        // initUi must run first, because initListener attaches handlers to the views it looks up.
        initUi(view);
        initListener();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initListener() {
        if (toggleButton != null) {
            toggleButton.setOnClickListener(view -> {
                mToolbarToggle.toggle();
                toggleCalendarView();
            });
        }

        mFabAdd.setOnClickListener(view -> createEvent());

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mCoordinator.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches both views from their adapters before the exclusions are persisted.
        mCalendarView.deactivate();
        mAgendaView.setAdapter(null);

        // Stores the ids as one comma-joined string, for example ids 3 and 7 become "3,7" (HashSet
        // order is not fixed).
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.edit()
                .putString("calendarExclusions", TextUtils.join(SEPARATOR, mExcludedCalendarIds))
                .apply();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mCoordinator.saveState(outState);
        outState.putBoolean(STATE_TOOLBAR_TOGGLE, mToolbarToggle.isChecked());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked here; checkCalendarPermissions below then confirms that
        // both read and write were granted.
        if (requestCode == REQUEST_CODE_CALENDAR
                && grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if(checkCalendarPermissions()) {
                toggleEmptyView(false);
                setUpPreferences();
                if (getContext() != null) {
                    // With active calendars chosen, events load directly. Otherwise events still
                    // load, and the active-calendar picker is then placed in frameLayoutCalendar
                    // with the activeCalendars argument set to true.
                    if (BadgerPreferences.getActiveCalendarIds(getContext()) != null
                            && BadgerPreferences.getActiveCalendarIds(getContext()).size() > 0) {
                        mCoordinator.coordinate(mToolbarToggle, mCalendarView, mAgendaView,
                                getContext());
                        loadEvents();
                    } else {
                        mCoordinator.coordinate(mToolbarToggle, mCalendarView, mAgendaView,
                                getContext());
                        loadEvents();
                        activeCalendarsFragment = new ActiveCalendarsFragment();
                        FragmentManager fm =
                                getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(activeCalendarsFragment);
                        ft.commit();
                        fm.popBackStack();

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("activeCalendars", true);
                        activeCalendarsFragment.setArguments(bundle);

                        getActivity().getSupportFragmentManager().beginTransaction().replace
                                (R.id.frameLayoutCalendar,
                                        activeCalendarsFragment).addToBackStack(null).detach(activeCalendarsFragment)
                                .attach(activeCalendarsFragment).commit();
                    }
                }
            } else
                toggleEmptyView(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        new Logcat().checkLogFileSize(getContext());

        // Runs on every resume, so the exclusions, the view binding and the loaders are refreshed
        // each time the screen returns.
        if(checkCalendarPermissions()) {
            toggleEmptyView(false);
            setUpPreferences();
            if (getContext() != null) {
                if (BadgerPreferences.getActiveCalendarIds(getContext()) != null
                        && BadgerPreferences.getActiveCalendarIds(getContext()).size() > 0) {
                    mCoordinator.coordinate(mToolbarToggle, mCalendarView, mAgendaView,
                            getContext());
                    loadEvents();
                } else {
                    // No active calendar is chosen yet, so the picker fragment replaces the
                    // calendar frame and is added to the back stack instead of loading events.
                    activeCalendarsFragment = new ActiveCalendarsFragment();
                    FragmentManager fm =
                            getActivity().getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(activeCalendarsFragment);
                    ft.commit();
                    fm.popBackStack();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("activeCalendars", true);
                    activeCalendarsFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager().beginTransaction().replace
                            (R.id.frameLayoutCalendar,
                                    activeCalendarsFragment).addToBackStack(null).detach(activeCalendarsFragment)
                            .attach(activeCalendarsFragment).commit();
                }


            }
            } else
            toggleEmptyView(true);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = null;
        String selection = null;
        // Only the local-calendar loader adds a filter on ACCOUNT_TYPE; LOADER_CALENDARS keeps
        // selection null and matches every calendar. Both are sorted by display name.
        switch (id) {
            case LOADER_LOCAL_CALENDAR:
                selection = CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
                selectionArgs = new String[] { String.valueOf(CalendarContract.ACCOUNT_TYPE_LOCAL) };
                break;
        }
        return new CursorLoader(getContext(), CalendarContract.Calendars.CONTENT_URI,
                CalendarCursor.PROJECTION, selection, selectionArgs, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // An empty or null cursor from either loader triggers creation of the local calendar, once.
        switch (loader.getId()) {
            case LOADER_LOCAL_CALENDAR:
                if (data == null || data.getCount() == 0)
                    createLocalCalendar();
                break;
            case LOADER_CALENDARS:
                if (data == null || data.getCount() == 0)
                    createLocalCalendar();
                break;
        }
    }

    /**
     * The cursors are only checked for a row count and never kept, so nothing needs releasing
     * here.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Turns the active-calendar list into exclusions. Each available calendar that is not in the
     * active list is excluded, and when the active list is null or empty every available calendar
     * is excluded. For example, with active ["1"] and available calendars 1 and 2, only "2" is
     * added.
     */
    public void setUpPreferences() {

        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        List<String> activeCalendarIds = BadgerPreferences.getActiveCalendarIds(getContext());
        List<String> excludedCalendarIds = new ArrayList<>();
        if (checkCalendarPermissions()) {
            List<Calendar> availableCalendars = CommonFunctions.getAllCalendars(getContext(), false, false);
            if (availableCalendars != null)
                for (int i = 0; i < availableCalendars.size(); i++) {
                    if (activeCalendarIds != null && activeCalendarIds.size() > 0) {
                        if (!activeCalendarIds.contains(String.valueOf(availableCalendars.get(i).calendarID)))
                            excludedCalendarIds.add(String.valueOf(availableCalendars.get(i).calendarID));
                    } else {
                        if (activeCalendarIds == null || activeCalendarIds.size() == 0)
                            excludedCalendarIds.add(String.valueOf(availableCalendars.get(i).calendarID));
                    }
                }
        }

        if (excludedCalendarIds.size() > 0) {
            // Ids are only added to the set and never removed here, so a calendar that becomes
            // active again stays excluded until the set is changed elsewhere.
            mExcludedCalendarIds.addAll(excludedCalendarIds);
        }
        BadgerPreferences.setExcludedCalendarIds(getContext(), mExcludedCalendarIds);

        // If no week start has been saved, the default is Sunday.
        CalendarUtils.sWeekStart = preferences.getInt("weekStart", java.util.Calendar.SUNDAY);
    }

    /**
     * Starts with the toggle checked, so the month grid is visible. The add button stays hidden
     * until loadEvents runs.
     */
    private void initUi(View view) {

        mToolbarToggle = view.findViewById(R.id.toolbar_toggle);
        mToolbarToggle.setChecked(true);

        toggleButton = view.findViewById(R.id.toolbar_toggle_frame);

        mCalendarView = view.findViewById(R.id.calendar_view);
        mAgendaView = view.findViewById(R.id.agenda_view);

        empty = view.findViewById(R.id.empty);
        mFabAdd = view.findViewById(R.id.fab);
        mFabAdd.hide();
        toggleCalendarView();
    }
    /**
     * The checked state of the toolbar toggle shows or hides the month grid; the agenda is never
     * hidden here.
     */
    private void toggleCalendarView() {
        if (mToolbarToggle.isChecked()) {
            mCalendarView.setVisibility(View.VISIBLE);
        } else if (!mToolbarToggle.isChecked()){
            mCalendarView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses getView(), so it must only be called after onCreateView has returned a view. The
     * permission button on the empty view re-requests both calendar permissions.
     */
    private void toggleEmptyView(boolean isEmpty) {
        if (isEmpty) {
            getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.empty).bringToFront();
            getView().findViewById(R.id.button_permission).setOnClickListener(v -> requestCalendarPermissions());
        } else {
            getView().findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    /**
     * A stored event item has isUpdate cleared before the add screen opens, so that item is marked
     * as a new event rather than an update.
     */
    private void createEvent() {
        Intent intent = new Intent(getContext(),AddAppointment.class);
        if (BadgerPreferences.getEventItem(getContext()) != null) {
            AgendaAdapter.EventItem eventItem =
                    BadgerPreferences.getEventItem(getContext());
            eventItem.isUpdate = false;
            BadgerPreferences.setEventItem(getContext(), eventItem);
        }

        startActivity(intent);
    }

    /**
     * initLoader reuses an existing loader with the same id, so repeated calls from onResume and
     * setUserVisibleHint do not stack loaders. New adapters are built on every call from the
     * current exclusion set.
     */
    private void loadEvents() {
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager()
                    .initLoader(LOADER_CALENDARS, null, this);

            getActivity().getSupportLoaderManager()
                    .initLoader(LOADER_LOCAL_CALENDAR, null, this);
        }

        mFabAdd.show();

            mAgendaView.setAdapter(new AgendaCursorAdapter(context , mExcludedCalendarIds));
        if (getContext() != null) {
            mCalendarView.setCalendarAdapter(new CalendarCursorAdapter(getContext(), mExcludedCalendarIds));
        }
    }

    /**
     * The mLocalCalendarRequested guard lets only the first empty result insert a calendar, even
     * though both loaders can report one.
     */
    private void createLocalCalendar() {
        if (mLocalCalendarRequested)
            return;
        mLocalCalendarRequested = true;
        final String account = CalendarContract.ACCOUNT_TYPE_LOCAL;
        final String name = getString(R.string.default_calendar_name);
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelmebex.badgermap");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.TRANSPARENT);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "com.pelmebex.badgermap");
        // Inserts as a sync adapter. The calendar provider requires CALLER_IS_SYNCADAPTER together
        // with the matching account name and type in the URI for this insert. The result callback
        // is not overridden, so the new row's URI is not used.
        final CalendarQueryHandler handler = new CalendarQueryHandler(context.getContentResolver());
        handler.startInsert(0, null, CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "1")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelmebex.badgermap")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account).build(), values);
    }

    /**
     * Plain AsyncQueryHandler that runs the calendar insert off the main thread.
     */
    static class CalendarQueryHandler extends AsyncQueryHandler {

        /**
         * Creates a new helper object to run asynchronous queries on the
         * content resolver.
         *
         * @param cr The content resolver to use for queries
         */
        public CalendarQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }

    /**
     * Delivers a month's event cursor back to the month grid adapter.
     */
    static class MonthEventsQueryHandler extends EventsQueryHandler {
        private final CalendarCursorAdapter mAdapter;

        public MonthEventsQueryHandler(ContentResolver cr,
                                       CalendarCursorAdapter adapter,
                                       @NonNull Collection<String> excludedCalendarIds) {
            super(cr, excludedCalendarIds);
            mAdapter = adapter;
        }

        @Override
        protected void handleQueryComplete(int token,
                                           Object cookie,
                                           EventCursor cursor) {
            // The cookie is the Long key the query was started with, and bindEvents uses it to
            // match the cursor to its month.
            mAdapter.bindEvents((Long) cookie, cursor);
        }
    }

    /**
     * Delivers one day's event cursor to the agenda adapter.
     */
    static class DayEventsQueryHandler extends EventsQueryHandler {
        private final AgendaCursorAdapter mAgendaCursorAdapter;

        public DayEventsQueryHandler(ContentResolver cr,
                                     AgendaCursorAdapter agendaCursorAdapter,
                                     @NonNull Collection<String> excludedCalendarIds) {
            super(cr, excludedCalendarIds);
            mAgendaCursorAdapter = agendaCursorAdapter;
        }

        @Override
        protected void handleQueryComplete(int token,
                                           Object cookie,
                                           EventCursor cursor) {

            mAgendaCursorAdapter.bindEvents((Long) cookie, cursor);
            // Records how many events the day had, read from the cursor just bound.
            mAgendaCursorAdapter.Count = cursor.getCount();
        }
    }

    /**
     * Month-grid adapter whose event queries go through a MonthEventsQueryHandler tied to itself
     * and the excluded ids.
     */
    static class CalendarCursorAdapter extends EventCalendarView.CalendarAdapter {

        private final MonthEventsQueryHandler mHandler;

        public CalendarCursorAdapter(Context context,
                                     Collection<String> excludedCalendarIds) {
            mHandler = new MonthEventsQueryHandler(context.getContentResolver(),
                    this, excludedCalendarIds);
        }

        @Override
        protected void loadEvents(long monthMillis) {
            long firstMillisOfMonth = CalendarUtils.monthFirstDay(monthMillis);
            // The range spans whole days from the month's first day; for a 30-day month the end is
            // first + 30 × 86,400,000 = first + 2,592,000,000 ms.
            long lastMillisOfMonth = firstMillisOfMonth + CalendarUtils.monthSize(monthMillis) * DateUtils.DAY_IN_MILLIS;

            mHandler.startQuery(monthMillis,
                    firstMillisOfMonth,
                    lastMillisOfMonth);
        }
    }

    /**
     * Agenda adapter that queries events one day at a time through a DayEventsQueryHandler.
     */
    static class AgendaCursorAdapter extends AgendaAdapter {
        @VisibleForTesting
        final DayEventsQueryHandler mHandler;
        Context mContext;
        public int Count;

        public AgendaCursorAdapter(Context context,
                                   Collection<String> excludedCalendarIds) {
            super(context);
            mContext = context;
            mHandler = new DayEventsQueryHandler(context.getContentResolver(), this, excludedCalendarIds);
        }

        @Override
        protected void loadEvents(long firstTime) {
            Log.i("@time", "TimeInMillis: "+ firstTime);
            mHandler.startQuery(firstTime, firstTime,
                    firstTime + DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Two-way link between the month grid and the agenda. A day picked in either view is pushed to
     * the other view and shown as the toolbar's month title.
     */
    static class Coordinator {

        private static final String STATE_SELECTED_DATE = "state:selectedDate";
        /**
         * Each listener passes its own view as the source, so sync does not push the date back
         * into the view that raised it.
         */
        private final EventCalendarView.OnChangeListener mCalendarListener = new EventCalendarView.OnChangeListener() {
            @Override
            public void onSelectedDayChange(long dateMillis) {
                sync(dateMillis, mCalendarView);
            }
        };
        private final AgendaView.OnDateChangeListener mAgendaListener = new AgendaView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(long dateMillis) {
                sync(dateMillis, mAgendaView);
            }
        };
        Context context;
        private AgendaView mAgendaView;
        /**
         * -1 means no day has been chosen yet; coordinate then falls back to today.
         */
        private long mSelectedDayMillis = -1;
        private EventCalendarView mCalendarView;
        private TextView mTextView;
        public void coordinate(@NonNull TextView textView,
                               @NonNull EventCalendarView calendarView,
                               @NonNull AgendaView agendaView, Context context) {
            // Listeners are removed from the views bound earlier, so calling coordinate again (on
            // resume, visibility or a permission result) leaves no stale listener behind.
            if (mCalendarView != null)
                mCalendarView.setOnChangeListener(null);

            if (mAgendaView != null)
                mAgendaView.setOnDateChangeListener(null);

            this.context = context;
            mTextView = textView;
            mCalendarView = calendarView;
            mAgendaView = agendaView;

            // A restored day is kept; only the -1 marker is replaced with today.
            if (mSelectedDayMillis < 0)
                mSelectedDayMillis = CalendarUtils.today();

            mCalendarView.setSelectedDay(mSelectedDayMillis);
            mAgendaView.setSelectedDay(mSelectedDayMillis);

            updateTitle(mSelectedDayMillis);

            mCalendarView.setOnChangeListener(mCalendarListener);
            mAgendaView.setOnDateChangeListener(mAgendaListener);
        }

        void saveState(Bundle outState) {
            outState.putLong(STATE_SELECTED_DATE, mSelectedDayMillis);
        }

        /**
         * Must run before coordinate for the restored day to be used. onViewStateRestored comes
         * before onResume, which calls coordinate.
         */
        void restoreState(Bundle inState) {
            mSelectedDayMillis = inState.getLong(STATE_SELECTED_DATE, -1);
        }

        void reset() {
            mSelectedDayMillis = CalendarUtils.today();

            if (mCalendarView != null)
                mCalendarView.reset();

            if (mAgendaView != null)
                mAgendaView.reset();

            updateTitle(mSelectedDayMillis);
        }

        /**
         * Stores the new day first, then updates only the view that did not report the change, and
         * finally the title.
         */
        private void sync(long dateMillis, View source) {
            mSelectedDayMillis = dateMillis;

            if (source != mCalendarView)
                mCalendarView.setSelectedDay(dateMillis);

            if (source != mAgendaView)
                mAgendaView.setSelectedDay(dateMillis);

            updateTitle(dateMillis);

        }

        /**
         * Writes the month name for the day into the toolbar toggle passed to coordinate.
         */
        private void updateTitle(long dateMillis) {
            mTextView.setText(CalendarUtils.toMonthString(
                    mTextView.getContext(), dateMillis));
        }
    }

    /**
     * When the fragment becomes visible, the views are bound and loading starts; without
     * permission only the empty view is shown. Unlike onResume, this path does not rebuild the
     * exclusions.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (checkCalendarPermissions()) {
                toggleEmptyView(false);
                mCoordinator.coordinate(mToolbarToggle, mCalendarView, mAgendaView, getContext());
                loadEvents();
            } else {
                toggleEmptyView(true);
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onCalendarFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Hosts that do not implement the listener interface fail at once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @VisibleForTesting
    protected boolean checkCalendarPermissions() {
        return (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR)
                | ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR)) == PackageManager.PERMISSION_GRANTED;
    }

    @VisibleForTesting
    protected void requestCalendarPermissions() {
        // Asks for read and write together. The answer arrives in onRequestPermissionsResult under
        // REQUEST_CODE_CALENDAR.
        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR}, REQUEST_CODE_CALENDAR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so that onButtonPressed does nothing after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the given Uri, but only while a host is attached.
         */
        void onCalendarFragmentInteraction(Uri uri);
    }
}
