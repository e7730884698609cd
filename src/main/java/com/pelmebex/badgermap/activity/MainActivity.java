package com.pelmebex.badgermap.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.fragment.AccountsFragment;
import com.pelmebex.badgermap.fragment.ActiveCalendarsFragment;
import com.pelmebex.badgermap.fragment.CalendarFragment;
import com.pelmebex.badgermap.fragment.DetailsFragment;
import com.pelmebex.badgermap.fragment.ExtendTrialDialogFragment;
import com.pelmebex.badgermap.fragment.MapFragment;
import com.pelmebex.badgermap.fragment.RoutesFragment;
import com.pelmebex.badgermap.fragment.SettingsFragment;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.volley.BadgerService;

import java.util.Date;
import java.util.Map;

/**
 * The main screen: five tabs in a ViewPager, 0 Map, 1 Accounts, 2 Routes, 3 Calendar and
 * 4 Settings, switched by the bottom navigation. All five pages are kept alive, because the tabs
 * reach each other's views through the public fields below.
 */
public class MainActivity extends AppCompatActivity implements MapFragment.OnFragmentInteractionListener,
        AccountsFragment.OnFragmentInteractionListener, RoutesFragment.OnFragmentInteractionListener,
        CalendarFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    /**
     * A declined trial form is offered again only after this many days.
     */
    private static final long TRIAL_ASK_AGAIN_DAYS = 7;

    public MapFragment mapFragment;
    public AccountsFragment accountFragment;
    public RoutesFragment routeFragment;
    public CalendarFragment calendarFragment;
    public SettingsFragment settingsFragment;
    /**
     * Only set when MainActivity itself shows the active calendars screen; it stays null otherwise.
     */
    public ActiveCalendarsFragment activeCalendarsFragment;
    /**
     * Waypoint count of the current route, drawn over the Routes item of the bottom navigation.
     */
    public TextView badge;

    private ViewPager viewPager;
    private BottomNavigationView bottomNavigationView;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private OnBackClickListener onBackClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUi();
        initListener();

        BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(this);
        if (badgerRoute != null && badgerRoute.getWaypoints() != null) {
            setBadgeValue(badgerRoute.getWaypoints().size());
        } else {
            setBadgeValue(0);
        }

        // "login" = "profile" comes from a fresh sign-up or log-in: the profile is cached, the
        // account permissions still have to be fetched.
        if (savedInstanceState == null && "profile".equals(getIntent().getStringExtra("login"))) {
            BadgerService.getSeparateAccountPermissions(this);
        }

        if (savedInstanceState == null) {
            showExtendTrialDialog();
        }
    }

    private void initUi() {
        viewPager = findViewById(R.id.viewPagerMain);
        bottomNavigationView = findViewById(R.id.bottom_navigation_main);
        badge = findViewById(R.id.textBadge);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);
        // Every tab stays alive, so the fields above always point at live fragments with views.
        viewPager.setOffscreenPageLimit(4);

        DetailsFragment.removeShiftMode(bottomNavigationView);
    }

    private void initListener() {
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_tab_map:
                    viewPager.setCurrentItem(0, false);
                    break;
                case R.id.action_tab_accounts:
                    viewPager.setCurrentItem(1, false);
                    break;
                case R.id.action_tab_routes:
                    viewPager.setCurrentItem(2, false);
                    break;
                case R.id.action_tab_calendar:
                    viewPager.setCurrentItem(3, false);
                    break;
                case R.id.action_tab_settings:
                    viewPager.setCurrentItem(4, false);
                    break;
            }
            return true;
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                bottomNavigationView.getMenu().getItem(position).setChecked(true);
                // The accounts and route pages reload whenever their tab is opened.
                if (position == 1 && accountFragment != null) {
                    accountFragment.reLoadAccountList();
                } else if (position == 2 && routeFragment != null) {
                    routeFragment.reLoadCurrentRouteFragment();
                    routeFragment.reLoadSavedRouteFragment();
                }
            }
        });
    }

    /**
     * Offers the extend-trial form to a trial user whose profile is not completed, unless they
     * turned it down within the last TRIAL_ASK_AGAIN_DAYS days.
     */
    private void showExtendTrialDialog() {
        BadgerUser user = BadgerPreferences.getBadgerUser(this);
        if (user == null || user.isCompleted() || user.getTrial_days_left() == null
                || user.getTrial_days_left().trim().isEmpty()) {
            return;
        }
        Map<String, Date> lastAttempts = BadgerPreferences.getLastTrialAttemptedDate(this);
        if (lastAttempts != null && lastAttempts.get(user.email) != null) {
            long sinceDeclined = new Date().getTime() - lastAttempts.get(user.email).getTime();
            if (sinceDeclined < TRIAL_ASK_AGAIN_DAYS * 24 * 60 * 60 * 1000L) {
                return;
            }
        }
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            new ExtendTrialDialogFragment().show(getFragmentManager(), "dialog");
        }
    }

    @SuppressLint("SetTextI18n")
    public void setBadgeValue(int waypointCount) {
        badge.setText("" + waypointCount);
        badge.setVisibility(waypointCount > 0 ? View.VISIBLE : View.GONE);
    }

    public void selectViewpagerTab(int position) {
        viewPager.setCurrentItem(position, false);
        bottomNavigationView.getMenu().getItem(position).setChecked(true);
    }

    /**
     * Switches to the tab and, for the map tab, centres the map on the customer.
     */
    public void selectTab(int position, double latitude, double longitude, String name, BadgerCustomer customer) {
        selectViewpagerTab(position);
        if (position == 0 && mapFragment != null) {
            mapFragment.initializeMapWithAddress(latitude, longitude, name, customer);
        }
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        this.onBackClickListener = listener;
    }

    @Override
    public void onBackPressed() {
        // A registered listener that returns true consumes the back press.
        if (onBackClickListener != null && onBackClickListener.onBackClick()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands the result on to the fragment that asked for it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super hands the result on to the fragment that asked for it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onMapFragmentInteraction(Uri uri) {
    }

    @Override
    public void onAccountsFragmentInteraction(Uri uri) {
    }

    @Override
    public void onRoutesFragmentInteraction(Uri uri) {
    }

    @Override
    public void onCalendarFragmentInteraction(Uri uri) {
    }

    @Override
    public void onSettingsFragmentInteraction(Uri uri) {
    }

    public interface OnBackClickListener {
        boolean onBackClick();
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MapFragment();
                case 1:
                    return new AccountsFragment();
                case 2:
                    return new RoutesFragment();
                case 3:
                    return new CalendarFragment();
                default:
                    return new SettingsFragment();
            }
        }

        /**
         * The fields are set here rather than in getItem, so after a state restore they point at
         * the fragments the manager gives back.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    mapFragment = (MapFragment) fragment;
                    break;
                case 1:
                    accountFragment = (AccountsFragment) fragment;
                    break;
                case 2:
                    routeFragment = (RoutesFragment) fragment;
                    break;
                case 3:
                    calendarFragment = (CalendarFragment) fragment;
                    break;
                case 4:
                    settingsFragment = (SettingsFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
