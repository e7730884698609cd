/*
 * Shows one customer account's detail screen inside whichever activity hosts it, taking the
 * customer id from the "id" argument. On a resume that does not follow a pause of this instance,
 * it fetches the customer and the customer's contacts over Volley and stores both in the AppData
 * singleton. Only after the customer arrives does it build the four-page ViewPager of details,
 * location, notes and history tabs. The parsed customer, and the name and coordinates derived from
 * it, are shared fields that the action handlers read; until the first response they are null or
 * 0.0, so most handlers show a "could not find account" alert instead. Back, center-on-map and
 * add-to actions branch on the host activity's local class name, and adding to a calendar may pass
 * through a runtime permission request whose result resumes the same flow.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.constraint.ConstraintLayout;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.AddAppointment;
import com.pelmebex.badgermap.activity.CreateAccountActivity;
import com.pelmebex.badgermap.activity.CreateCheckInActivity;
import com.pelmebex.badgermap.activity.LassoActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.Multiple_Accounts;
import com.pelmebex.badgermap.calendarViewUi.CalendarUtils;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerLocation;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Calendar;
import com.pelmebex.badgermap.domain.Customer_Contacts;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DetailsFragment extends Fragment{
    /**
     * Request code that ties the calendar permission request made in requestCalendarPermissions to
     * the matching branch of onRequestPermissionsResult; a result arriving with any other code is
     * ignored there.
     */
    private static final int REQUEST_CODE_CALENDAR_DETAILS = 1111;
    public static final String CUST_ID = "Costumer_ID";
    public static final String CUST_NAME = "last_name";
    public static final String CUST_NOTES = "notes";
    public static final String CUST_EMAIL = "email";
    public static final String CUST_PHONE = "phone";
    public static final String CUST_ADDRESS = "original_address";
    public static final String CUST_DAYS_LAST_CHECKIN = "days_since_last_checkin";
    public static final String CUST_LAT = "lat";
    public static final String CUST_LON = "lng";
    public static final String CUST_LAST_CHECKIN_DATE = "last_checkin_date";
     /**
      * Starts empty and is replaced as a whole by each contacts response, which also mirrors it
      * into AppData.
      */
     public List<Customer_Contacts> customer_contacts = new ArrayList<>();
    /**
     * Set by SectionsPagerAdapter.getItem when it creates a page. The history field is also
     * reassigned by looking the page up by tag, because getItem does not run when an existing page
     * is reattached.
     */
    public DetailTabFragment detailTabFragment;
    public LocationTabFragment locationTabFragment;
    public NotesTabFragment notesTabFragment;
    public HistoryTabFragment historyTabFragment;
    public RelativeLayout relativeLayoutToolbar ;

    public ViewPager mViewPager;
    public SectionsPagerAdapter mSectionsPagerAdapter;
    public ConstraintLayout constraintHistoryDetails;
    /**
     * Customer id from the "id" argument. It forms both request URLs and the "Customer ID" extra
     * for check-in, and stays null if the fragment was created without arguments.
     */
    private String custId;
    AlertDialog.Builder builder;
    ImageView imgClose, imgDelete;
    /**
     * Null until getCustomerDetails parses a response. The action handlers test it to choose
     * between acting and showing the could-not-find-account alert.
     */
    BadgerCustomer customer;
    BadgerLocation loc = new BadgerLocation();
    String name= "";
    String email= "";
    String phone= "";
    String days= "";
    String date= "";
    String address= "";
    /**
     * Coordinates of the customer's last listed location, set by the details response and used for
     * center-on-map and turn-by-turn navigation. They stay 0.0 while no response has arrived or
     * when the customer has no locations.
     */
    double latitude= 0.0;
    double longitude= 0.0;
    String notes= "";
    TabLayout tabLayout;
    public ProgressBar progressBarDetailFragment;
    private BottomNavigationView bottom_navigation_view_details;
    /**
     * Set in onPause and cleared by the next onResume. As a result, coming back from another
     * activity or from the background skips the refetch, and the screen keeps what it already
     * shows.
     */
    boolean inBackground = false;
    /**
     * Host context captured in onAttach. It is used for preferences, network checks and dialogs,
     * including from inside request callbacks.
     */
    private Context context;
    private Toolbar toolbar;
    BadgerUser user;
    /**
     * Elapsed-realtime stamp of the last accepted add-to tap, used to drop taps that come less
     * than 1000 ms apart.
     */
    private long mLastClickTime = 0;
    TextView textAddTo, textCheckIn, textCenterOnMap, textNavigate, textViewMenuDetails;
    public DetailsFragment() {
    }

    /**
     * Builds the view but loads no data; loading waits for onResume, so the pager has no adapter
     * until the details response arrives.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            custId = getArguments().getString("id");
        }

        new Logcat().checkLogFileSize(getContext());
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        Log.i("@details", "custId: " + custId);
        // The context field is assigned in onAttach, which runs before onCreateView, so the user
        // is loaded here in time for the edit permission check in initListener and the default
        // appointment length in AddToRoute.
        user = BadgerPreferences.getBadgerUser(context);

        // View lookup must come first: the toolbar icon, initListener and initBottomNavigation all
        // use fields it assigns and would hit null otherwise.
        initUi(view);

        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);

        initListener();
        CommonFunctions.setupUI(getContext(), view);
        initBottomNavigation();
        return view;
    }



    /**
     * Starts the two requests in parallel only when a context is attached and the device is
     * online; while offline nothing is requested here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (inBackground) {
            inBackground = false;
        } else {
            if (context != null && !Network.isOffline(context)) {
                // The progress bar is hidden again by the details callbacks, not by the contacts
                // one.
                progressBarDetailFragment.setVisibility(View.VISIBLE);
                getCustomerDetails(context);
                getCustomerContacts(context);
                Log.i("@detail", "onResumeDetailsFrag");
            }
        }
    }

    /**
     * Wires the four text actions under the pager. Each one checks for a loaded customer, since a
     * tap can arrive before the details response.
     */
    private void initBottomNavigation() {
        textAddTo.setOnClickListener(view -> {

            if (getActivity() != null && customer != null) {
                if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                    // Drops a second tap within one second. A tap at elapsed 5000 ms is accepted
                    // and stamps mLastClickTime, while a tap at 5600 ms gives 600 < 1000 and
                    // returns. The same guard repeats for each supported host, and in any other
                    // host a tap does nothing even when a customer is loaded.
                    if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (customer !=null)
                        bottomSheetView(getActivity());
                }

                if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                    if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (customer !=null)
                        bottomSheetView(getActivity());
                }

                if (getActivity().getLocalClassName().equalsIgnoreCase("activity.Multiple_Accounts")) {

                    if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (customer !=null)
                        bottomSheetView(getActivity());
                }
            } else {
                CommonFunctions.showAlertDialogWithAlert(context, getResources().getString(R.string.textCouldNOTFindAccount), getResources().getString(R.string.removedFromSystem));
            }
        });

        textCheckIn.setOnClickListener(view -> {
            // The check-in screen gets the id under the "Customer ID" key. Its coordinates come
            // from the first location, not from the last one held in latitude and longitude.
            if (customer != null && !custId.isEmpty()) {
                Intent i = new Intent(context, CreateCheckInActivity.class);
                i.putExtra("Customer ID", custId);
                // A customer without a location is checked in without coordinates.
                if (!customer.getLocations().isEmpty() && customer.getLocations().get(0) != null) {
                    i.putExtra("Latitude", customer.getLocations().get(0).getLat());
                    i.putExtra("Longitude", customer.getLocations().get(0).getLng());
                }
                startActivity(i);
            } else {
                CommonFunctions.showAlertDialogWithAlert(context, getResources().getString(R.string.textCouldNOTFindAccount), getResources().getString(R.string.removedFromSystem));
            }

        });

        textCenterOnMap.setOnClickListener(view -> {
            if (getActivity() != null) {
                if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                    if (customer != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        Fragment fragment = new DetailsFragment();
                        transaction.remove(fragment);
                        transaction.commit();
                        fm.popBackStack();
                    }
                    if (getActivity() instanceof MainActivity) {
                        // In MainActivity, center-on-map sets the "1" flag and passes the
                        // last-location coordinates, the name and the customer to selectTab(0,
                        // ...); with no customer the alert shows instead.
                        BadgerPreferences.setCenterOnMap(context, "1");
                        if (customer != null)
                            ((MainActivity)getActivity()).selectTab(0, latitude, longitude, name, customer);
                        else
                            CommonFunctions.showAlertDialogWithAlert(context, getResources().getString(R.string.textCouldNOTFindAccount), getResources().getString(R.string.removedFromSystem));
                    }
                } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                    getActivity().finish();
                }

                // For Multiple_Accounts, the target values go into AppData and the activity
                // finishes, so the activity underneath can read them. This check uses instanceof
                // and runs independently of the name-based branches above.
                if (getActivity() instanceof Multiple_Accounts) {
                    AppData.getInstance().setCentreOnMapfromMultipltAccounts(true);
                    AppData.getInstance().setLatitute(latitude);
                    AppData.getInstance().setLongitude(longitude);
                    AppData.getInstance().setCustomers(customer);
                    AppData.getInstance().setName(name);

                    BadgerPreferences.setCenterOnMap(context, "1");

                    getActivity().finish();
                }
            }
        });

        textNavigate.setOnClickListener((View view) -> {
            if (customer != null) {
                // A geo:0,0 URI with a q parameter asks a maps handler to search the address text.
                // Uri.encode escapes that text, so "1 Main St" becomes "1%20Main%20St". This path
                // uses the address, whereas the bottom-navigation navigate action uses
                // coordinates.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(customer.getOriginal_address())));
                startActivity(intent);
            } else {
                CommonFunctions.showAlertDialogWithAlert(context, getResources().getString(R.string.textCouldNOTFindAccount), getResources().getString(R.string.removedFromSystem));
            }
        });

    }

    /**
     * Installs back handling that matches the host: the toolbar arrow and, where the host offers
     * one, its back-press callback. getLocalClassName drops the application package, so
     * "activity.MainActivity" matches only that exact class in the activity subpackage.
     */
    private void initListener() {
        if (getActivity() != null) {
            if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                toolbar.setNavigationOnClickListener((View view) -> {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The four tags record which screen opened a details fragment. For each
                        // tagged instance that is still visible, that screen's customer id in
                        // AppData is overwritten with a single space.
                        DetailsFragment detailForMap = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromMap");
                        DetailsFragment detailForRoute = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromRouteDetails");
                        DetailsFragment detailForAccount = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromAccount");
                        DetailsFragment detailForCalendar = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromAppointment");

                        if (detailForMap!=null && detailForMap.isVisible() ) {
                            AppData.getInstance().setMapCustomerId(" ");
                        }
                        if (detailForRoute!=null && detailForRoute.isVisible()) {
                            AppData.getInstance().setRouteCustomerId(" ");
                        }
                        if (detailForAccount!=null && detailForAccount.isVisible()) {
                            AppData.getInstance().setAccountCustomerId(" ");
                        }
                        if (detailForCalendar!=null && detailForCalendar.isVisible()) {
                            AppData.getInstance().setAppointMentCustomerId(" ");
                        }
                        // removeFragmentWithAnimation gets this fragment's view to animate; the
                        // arrow path passes a new DetailsFragment, while the MainActivity back
                        // callback passes this instance.
                        CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), new DetailsFragment());
                    }
                    CommonFunctions.hideSoftKeyPad(getContext(), view);
                });
                ((MainActivity) getActivity()).setOnBackClickListener(() -> {
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            DetailsFragment detailForMap = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromMap");
                            DetailsFragment detailForRoute = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromRouteDetails");
                            DetailsFragment detailForAccount = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromAccount");
                            DetailsFragment detailForCalendar = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromAppointment");

                            if (detailForMap!=null && detailForMap.isVisible()) {
                                AppData.getInstance().setMapCustomerId(" ");
                            }
                            if (detailForRoute!=null && detailForRoute.isVisible()) {
                                AppData.getInstance().setRouteCustomerId(" ");
                            }
                            if (detailForAccount!=null && detailForAccount.isVisible()) {
                                AppData.getInstance().setAccountCustomerId(" ");
                            }
                            if (detailForCalendar!=null && detailForCalendar.isVisible()) {
                                AppData.getInstance().setAppointMentCustomerId(" ");
                            }
                            if (getView() != null) {
                                CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), DetailsFragment.this);
                            }

                        }
                        return true;
                    }
                    return false;
                });
            } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                // In route mode the arrow just finishes the host activity and hides the keyboard.
                toolbar.setNavigationOnClickListener((View view) -> {
                    getActivity().finish();
                    CommonFunctions.hideSoftKeyPad(getContext(), view);
                });
            } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.LassoActivity")) {
                toolbar.setNavigationOnClickListener((View view) -> {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentActivity activity = getActivity();
                    if (activity != null && getView() != null) {
                        CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), new DetailsFragment());
                    }
                    CommonFunctions.hideSoftKeyPad(getContext(), view);
                });
                ((LassoActivity)getActivity()).setOnBackClickListener(() -> {
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            if (getView() != null) {
                                CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), new DetailsFragment());
                            }
                        }
                        return true;
                    }
                    return false;
                });

            } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.Multiple_Accounts")) {

                toolbar.setNavigationOnClickListener((View view) -> {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        if (getView() != null) {
                            CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), new DetailsFragment());
                        }
                    }
                    CommonFunctions.hideSoftKeyPad(getContext(), view);
                });

                ((Multiple_Accounts)getActivity()).setOnBackClickListener(() -> {
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            if (getView() != null) {
                                CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), new DetailsFragment());
                            }
                        }
                        return true;
                    }
                    return false;
                });
            }
        }

        // At this point the pager has no adapter yet and reports item 0, so this branch sets up
        // the initial Edit button. It is shown to users with the "edit" account permission or the
        // name-only edit flag; for anyone else it is left as the layout defines it.
        if (mViewPager.getCurrentItem() == 0) {
            if (getContext() != null)
                BadgerPreferences.getBadgerUser(getContext());

            if (user != null) {

                if (CommonFunctions.checkUserAccountPermission("edit", getContext())) {
                    textViewMenuDetails.setVisibility(View.VISIBLE);
                    textViewMenuDetails.setText(R.string.textEdit);
                    textViewMenuDetails.setOnClickListener(v -> editAccountDetails());

                } else {
                    if (user.is_user_can_edit_account_name_only) {
                        textViewMenuDetails.setVisibility(View.VISIBLE);
                        textViewMenuDetails.setText(R.string.textEdit);
                        textViewMenuDetails.setOnClickListener(v -> editAccountDetails());
                    }
                }
            }
        }
    }

    private void initUi(View view) {

        textAddTo = view.findViewById(R.id.textAddTo);
        textCheckIn = view.findViewById(R.id.textCheckIn);
        textCenterOnMap = view.findViewById(R.id.textCenterOnMap);
        textNavigate = view.findViewById(R.id.textNavigate);
        imgClose = view.findViewById(R.id.imgClose);
        imgDelete = view.findViewById(R.id.imgDelete);

        constraintHistoryDetails = view.findViewById(R.id.constraintHistoryDetails);
        relativeLayoutToolbar = view.findViewById(R.id.relativeLayoutToolbar);

        toolbar = view.findViewById(R.id.toolbar_details);
        progressBarDetailFragment = view.findViewById(R.id.progressBarDetailFragment);

        mViewPager = view.findViewById(R.id.viewpager_details);

        tabLayout = view.findViewById(R.id.tabs);

        textViewMenuDetails = view.findViewById(R.id.textViewMenuDetails);

    }

    /**
     * Lets other code switch pages and is ignored before onCreateView assigns the pager. Positions
     * follow getItem: 0 details, 1 location, 2 notes, 3 history.
     */
    public void changeTabPosition(int tabPosition) {

        if (mViewPager != null)
            mViewPager.setCurrentItem(tabPosition);
    }


    @Override
    public void onPause() {
        super.onPause();
        inBackground = true;
    }


    /**
     * Supplies the four tab pages to the ViewPager in a fixed order.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged remove and re-add all pages.
         * FragmentPagerAdapter reattaches a fragment it already holds under the tag
         * "android:switcher:" plus pager id plus position, which is the same tag the history code
         * uses for its lookups.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    detailTabFragment = new DetailTabFragment();
                    return detailTabFragment;

                case 1:
                    locationTabFragment = new LocationTabFragment();
                    return locationTabFragment;

                case 2:
                    notesTabFragment = new NotesTabFragment();
                    return notesTabFragment;

                case 3:
                    historyTabFragment = new HistoryTabFragment();
                    return historyTabFragment;
                default:
                    return null;
            }

        }

        @Override
        public int getCount() {
            return 4;
        }

    }

    /**
     * Fetches the customer and then builds the pager from it, so the tab pages are created only
     * after the customer is in AppData. The window stays untouchable until one of the request
     * callbacks clears the flag.
     */
    private void getCustomerDetails(final Context context) {
        if (getActivity() != null) {
            // Block touches while the request is running
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        String url = "https://api.service.example/api/2/customers/" + custId;
        Log.i("@detailsFrag", "getCustomerDetails: " + url);
        VolleyUtils.GET_METHOD_JSON(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@onError", "getCustomerDetails: " + message);
                // Restores touch, hides the progress bar and treats any failure as a missing
                // account. The try catches a getResources call on a fragment that has since been
                // detached, which throws IllegalStateException.
                if (getActivity() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                try {

                    if (context != null) {
                        progressBarDetailFragment.setVisibility(View.GONE);
                        CommonFunctions.showAlertDialogWithAlert(context, getResources().getString(R.string.textCouldNOTFindAccount), getResources().getString(R.string.removedFromSystem));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("@Exception", "Exception: " + e);
                }

            }

            @Override
            public void onResponse(Object response) {
                Log.i("@onResponse", "getCustomerDetails: " + response);
                Gson gson = new Gson();
                // The customer is stored in AppData before the pager exists, so it is already
                // there when the pager below creates the tab pages.
                customer = gson.fromJson(response.toString(), BadgerCustomer.class);
                AppData.getInstance().setCustomers(customer);
                if (getActivity() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // The progress bar stays visible for 400 ms after the data arrives, while the
                // pager is being built.
                new Handler().postDelayed(() -> {
                    progressBarDetailFragment.setVisibility(View.GONE);
                } ,400);

                name = customer.getLast_name();
                // The loop overwrites the coordinates on each pass, so they end up as those of the
                // last location: with two locations the second one wins, and with none the earlier
                // values remain.
                for (int i = 0; i < customer.getLocations().size(); i++) {
                    latitude = customer.getLocations().get(i).getLat();
                    longitude = customer.getLocations().get(i).getLng();
                }
                // Each response builds a fresh adapter. With four pages, an offscreen limit of 4
                // keeps all three hidden pages alive, so switching tabs does not destroy any of
                // them.
                mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mViewPager.setOffscreenPageLimit(4);
                mSectionsPagerAdapter.notifyDataSetChanged();
                if (mViewPager.getAdapter() != null) {
                    try {
                        mViewPager.getAdapter().notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("@exception", "getCustomerDetails onResp DetailsFrag: " + e);
                    }
                }
                // The two listeners keep the tab strip and the pager in step: this one moves the
                // tab indicator when the user swipes, and the tab listener added at the end moves
                // the pager when a tab is tapped.
                mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        if (mViewPager.getAdapter() != null) {
                            try {
                                // The refresh is posted so it runs after onPageSelected returns,
                                // not while the pager is still dispatching the selection; because
                                // of POSITION_NONE, it rebinds every page.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mViewPager.getAdapter().notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.i("@exception", "onPageSelected DetailsFrag: " + e);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("@exception", "onPageSelected DetailsFrag: " + e);
                            }
                        }
                        CommonFunctions.hideSoftKeyPad(context, getView());

                        // Position 0 shows Edit to the same two kinds of user as initListener,
                        // puts the account editor back on it, and for those users swaps the
                        // history action bar back for the normal toolbar.
                        if (position == 0) {
                            if (getContext() != null) {
                                BadgerUser badgerUser = BadgerPreferences.getBadgerUser(getContext());
                                if (badgerUser != null) {
                                    if (CommonFunctions.checkUserAccountPermission("edit", getContext())) {
                                        textViewMenuDetails.setVisibility(View.VISIBLE);
                                        textViewMenuDetails.setText(R.string.textEdit);
                                        constraintHistoryDetails.setVisibility(View.GONE);
                                        relativeLayoutToolbar.setVisibility(View.VISIBLE);
                                        textViewMenuDetails.setOnClickListener(v -> editAccountDetails());
                                    } else {
                                        if (badgerUser.is_user_can_edit_account_name_only) {
                                            textViewMenuDetails.setVisibility(View.VISIBLE);
                                            textViewMenuDetails.setText(R.string.textEdit);
                                            constraintHistoryDetails.setVisibility(View.GONE);
                                            relativeLayoutToolbar.setVisibility(View.VISIBLE);
                                            textViewMenuDetails.setOnClickListener(v -> editAccountDetails());
                                        }
                                    }
                                }
                            }

                        } else if (position == 1) {
                            // The location and notes tabs hide Edit and clear its text, since
                            // neither has an edit mode here.
                            constraintHistoryDetails.setVisibility(View.GONE);
                            relativeLayoutToolbar.setVisibility(View.VISIBLE);
                            textViewMenuDetails.setVisibility(View.GONE);
                            textViewMenuDetails.setText("");
                        } else if (position == 2) {
                            constraintHistoryDetails.setVisibility(View.GONE);
                            relativeLayoutToolbar.setVisibility(View.VISIBLE);
                            textViewMenuDetails.setVisibility(View.GONE);
                            textViewMenuDetails.setText("");
                        } else if (position == 3) {
                            if (getContext() != null) {
                                BadgerUser user = BadgerPreferences.getBadgerUser(getContext());
                                if (user != null) {
                                    if (CommonFunctions.checkUserAccountPermission("edit", getContext())) {
                                        // The history page is found by its adapter tag, because
                                        // getItem, which sets the field, does not run when an
                                        // existing page is reattached.
                                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" +
                                                R.id.viewpager_details + ":" + mViewPager.getCurrentItem());
                                        if (fragment != null) {
                                            historyTabFragment = (HistoryTabFragment) fragment;
                                        }

                                        // Edit appears on history only when the history has
                                        // entries or AppData reports a newly added check-in.
                                        // Otherwise it becomes INVISIBLE, which keeps its layout
                                        // space, instead of GONE as on tabs 1 and 2.
                                        if (historyTabFragment != null && (historyTabFragment.historyDetails.size() > 0 || AppData.getInstance().isNewCheckInAdded())) {
                                            textViewMenuDetails.setVisibility(View.VISIBLE);
                                            textViewMenuDetails.setText(R.string.textEdit);
                                            constraintHistoryDetails.setVisibility(View.GONE);
                                            relativeLayoutToolbar.setVisibility(View.VISIBLE);
                                            initHistoryTabEditListener();
                                        } else {
                                            textViewMenuDetails.setVisibility(View.INVISIBLE);
                                            textViewMenuDetails.setText(" ");
                                            constraintHistoryDetails.setVisibility(View.GONE);
                                            relativeLayoutToolbar.setVisibility(View.VISIBLE);
                                        }

                                    } else {
                                        // Users who may edit only the account name never get Edit
                                        // on the history tab.
                                        if (user.is_user_can_edit_account_name_only) {
                                            textViewMenuDetails.setVisibility(View.INVISIBLE);
                                            textViewMenuDetails.setText(" ");
                                            constraintHistoryDetails.setVisibility(View.GONE);
                                            relativeLayoutToolbar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Fetches the customer's contact list in parallel with the details request. Both requests set
     * and clear the same window flag, so whichever callback runs first restores touch even if the
     * other request is still pending.
     */
    private void getCustomerContacts(final Context context) {

        if (getActivity() != null) {
            // Block touches while the request is running
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        String url = "https://api.service.example/api/2/contacts/?customer_id=" + custId;
        Log.i("@url", "getCustomerContacts in details frag: " + url);
        VolleyUtils.GET_METHOD_STRING(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("onError", "getCustomerContacts in details frag: " + message);
                if (getActivity() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "getCustomerContacts in details frag: " + response);
                if (getActivity() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the ArrayList<Customer_Contacts> element
                // type, which a plain class literal loses to erasure, so Gson builds
                // Customer_Contacts objects instead of maps.
                customer_contacts = gson.fromJson(response.toString(), new TypeToken<ArrayList<Customer_Contacts>>() {
                }.getType());
                AppData.getInstance().setCustomers_contacts(customer_contacts);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Turns Edit into the history selection switch: Edit swaps in the history action bar and turns
     * on selection in the adapter, close reverses that, and delete removes the selected items. It
     * replaces the Edit listener that tab 0 installs, so it is rewired each time history is
     * selected with entries.
     */
    final void initHistoryTabEditListener() {
        textViewMenuDetails.setOnClickListener(v -> {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" +
                    R.id.viewpager_details + ":" + mViewPager.getCurrentItem());
            if (fragment != null) {
                historyTabFragment = (HistoryTabFragment) fragment;
            }

            if (historyTabFragment != null && historyTabFragment.adapter != null) {
                relativeLayoutToolbar.setVisibility(View.GONE);
                constraintHistoryDetails.setVisibility(View.VISIBLE);
                historyTabFragment.adapter.setEditVisibility(true);
            }
        });

        imgClose.setOnClickListener(v -> {
            if (historyTabFragment != null && historyTabFragment.adapter != null)
                historyTabFragment.adapter.setEditVisibility(false);
            relativeLayoutToolbar.setVisibility(View.VISIBLE);
            constraintHistoryDetails.setVisibility(View.GONE);
        });
        imgDelete.setOnClickListener(v -> deleteAppointmentLogsFromHistory());
    }

    /**
     * Opens the account editor with no extras; the customer travels through the AppData singleton,
     * and the read followed by the store also reloads the field from AppData's current value.
     */
    final void editAccountDetails() {

        Intent intent = new Intent(getContext(), CreateAccountActivity.class);
        customer = AppData.getInstance().getCustomers();
        AppData.getInstance().setCustomers(customer);
        startActivity(intent);
    }

    /**
     * Sends one DELETE per selected appointment id, all at once. Each success closes the history
     * action bar, turns selection off and reloads the history, so selecting three ids can reload
     * it up to three times. Each callback also hides the shared progress bar.
     */
    private void deleteAppointmentLogsFromHistory() {
        if (historyTabFragment != null && historyTabFragment.adapter != null) {
            List<String> logIds = historyTabFragment.adapter.logIds;
            if (logIds != null && logIds.size() > 0) {
                for (int i = 0; i < logIds.size() ; i++ ) {
                    historyTabFragment.progressBarHistoryFragment.setVisibility(View.VISIBLE);
                    String url = "https://api.service.example/api/2/appointments/" + logIds.get(i) + "/";
                    Log.i("@url", "deleteAppointmentLogsFromHistory: " + url);
                    VolleyUtils.DELETE_METHOD_STRING(getContext(), url, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.i("@Error", "deleteAppointmentLogsFromHistory: " + message);
                            historyTabFragment.progressBarHistoryFragment.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.i("@onResponse", "deleteAppointmentLogsFromHistory: " + response);
                            constraintHistoryDetails.setVisibility(View.GONE);
                            relativeLayoutToolbar.setVisibility(View.VISIBLE);
                            historyTabFragment.progressBarHistoryFragment.setVisibility(View.GONE);
                            historyTabFragment.adapter.setEditVisibility(false);
                            historyTabFragment.getHistoryDetails(getContext());
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }
            } else {
                // An empty or missing selection sends no request and only shows a toast.
                Toast.makeText(getContext(), "Select atleast one appointment", Toast.LENGTH_SHORT).show();
            }



        }

    }

    /**
     * Initialisation of bottom navigation tabs data
     */
    private void initBottomNavigationView(final View view) {
        bottom_navigation_view_details = view.findViewById(R.id.bottom_navigation_view_details);
        removeShiftMode(bottom_navigation_view_details);
        // Child 0 of the bar is its menu view. Each item's icon is resized to 50 by 32 dp,
        // converted to pixels with the screen density, so at density 2.0 it becomes 100 by 64 px.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottom_navigation_view_details.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View iconView = menuView.getChildAt(i).findViewById(R.id.icon);
            final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
            iconView.setLayoutParams(layoutParams);
        }
        bottom_navigation_view_details.setOnNavigationItemSelectedListener(
                (@NonNull MenuItem item) -> {
                    switch (item.getItemId()) {
                        case R.id.action_add_to:
                            bottomSheetView(getActivity());
                            break;

                        case R.id.action_check_in:
                            // Unlike the textCheckIn handler, this passes only the id, with no
                            // coordinates, and does not check that a customer is loaded.
                            Intent checkInIntent = new Intent(getContext(), CreateCheckInActivity.class);
                            checkInIntent.putExtra("Customer ID", custId);
                            startActivity(checkInIntent);
                            break;

                        case R.id.action_center_on_map:
                            if (getActivity() != null) {

                                if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    FragmentActivity activity = getActivity();
                                    if (getActivity() instanceof MainActivity) {

                                        if (getContext() != null)
                                            BadgerPreferences.setCenterOnMap(getContext(), "1");

                                        if (customer != null)
                                            ((MainActivity)getActivity()).selectTab(0, latitude, longitude, name, customer);
                                        else
                                            CommonFunctions.showAlertDialogWithAlert(context, getResources().getString(R.string.textCouldNOTFindAccount), getResources().getString(R.string.removedFromSystem));
                                    }

                                    if (activity != null && getView() != null) {
                                        // Here the view that removeFragmentWithAnimation animates
                                        // is the one passed to initBottomNavigationView, and
                                        // removal happens after the map tab was asked to center.
                                        CommonFunctions.removeFragmentWithAnimation(activity, fm, view, new DetailsFragment());
                                    }

                                } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                                    getActivity().finish();
                                }

                                if (getActivity() instanceof Multiple_Accounts) {
                                    AppData.getInstance().setCentreOnMapfromMultipltAccounts(true);
                                    AppData.getInstance().setLatitute(latitude);
                                    AppData.getInstance().setLongitude(longitude);
                                    AppData.getInstance().setCustomers(customer);
                                    AppData.getInstance().setName(name);

                                    BadgerPreferences.setCenterOnMap(getContext(), "1");

                                    getActivity().finish();
                                }
                            }
                            break;

                        case R.id.action_navigate:
                            // Builds the navigation URI from the stored last-location coordinates,
                            // for example "google.navigation:q=43.07,-89.4", and restricts the
                            // intent to the maps app package, so no other app is offered.
                            String uriBegin = "google.navigation:q=" + latitude + "," + longitude;
                            Intent navigateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriBegin));
                            navigateIntent.setPackage("com.google.android.apps.maps");
                            startActivity(navigateIntent);
                            break;
                    }
                    return true;
                });

    }
    /**
     * Carries out the add-to choice stored in preferences. An unset or empty value, or "Give me
     * the option each time", shows a menu sheet; "Add to Route by default" adds directly; any
     * other value counts as add to calendar.
     */
    private void bottomSheetView(FragmentActivity activity) {
        if (getContext() != null) {
            String  bottomText = BadgerPreferences.getAddToRouteOrAddToCalendar(getContext());

            if (bottomText != null && !bottomText.isEmpty() && !bottomText.equals("Give me the option each time")) {
                if (bottomText.equals("Add to Route by default")) {
                    //add to route
                    AddToRoute();
                } else {
                    //add to calendar
                    if (checkCalendarPermissions(getContext())) {

                        if (getContext() != null) {
                            // A calendar entry needs at least one active calendar and a default
                            // calendar. If either is missing, the user is asked to choose one
                            // instead of seeing the appointment screen; without permission,
                            // onRequestPermissionsResult continues the flow after the system
                            // prompt.
                            List<String> activeCalendarIds = BadgerPreferences.getActiveCalendarIds(getContext());
                            Calendar defaultCalendar = BadgerPreferences.getDefaultCalendar(getContext());
                            if (activeCalendarIds == null || activeCalendarIds.size() <= 0 || defaultCalendar == null) {
                                alertDialogForChooseCalendar(activity);
                            } else {
                                gotoAddAppointmentActivity();
                            }
                        }
                    } else {
                        requestCalendarPermissions();
                    }
                }
            } else {
                new BottomSheet
                        .Builder(getContext(), R.style.BottomSheet_Dialog)
                        .sheet(R.menu.account_details_add_to)
                        .listener((DialogInterface dialog, int which) -> {
                            switch (which) {
                                case R.id.addToRoute: {
                                    AddToRoute();
                                    break;
                                }
                                case R.id.addToCalendar: {
                                    if (checkCalendarPermissions(getContext())) {

                                        if (getContext() != null) {
                                            List<String> activeCalendarIds = BadgerPreferences.getActiveCalendarIds(getContext());
                                            Calendar defaultCalendar = BadgerPreferences.getDefaultCalendar(getContext());
                                            if (activeCalendarIds == null || activeCalendarIds.size() <= 0 || defaultCalendar == null) {
                                                alertDialogForChooseCalendar(activity);
                                            } else {
                                                gotoAddAppointmentActivity();
                                            }
                                        }
                                    } else {
                                        requestCalendarPermissions();
                                    }
                                }
                                break;
                            }
                        }).show();
            }
        }
    }
    /**
     * OK sends a MainActivity host to its pager page 3 through a cast of the attached context; in
     * any other host, both buttons only close the dialog.
     */
    private void alertDialogForChooseCalendar(FragmentActivity activity) {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Please choose the calendar you would like to allow");
            builder.setPositiveButton("OK", (DialogInterface dialog, int which) -> {
                if (activity != null && activity.getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                    (( MainActivity) context).selectViewpagerTab(3);
                }
                dialog.dismiss();
            });
            builder.setNegativeButton("Cancel", (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                    }
            );
            builder.show();
        }
    }
    /**
     * Requires both calendar permissions. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so
     * the bitwise OR is 0 only when both checks return 0: read granted with write denied gives 0 |
     * -1 = -1, which fails.
     */
    @VisibleForTesting
    protected boolean checkCalendarPermissions(Context context) {

        int checkResultRead = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
        int checkResultWrite = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);

        return (checkResultRead | checkResultWrite) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fragment.requestPermissions routes the answer to this fragment's onRequestPermissionsResult,
     * tagged with REQUEST_CODE_CALENDAR_DETAILS.
     */
    @VisibleForTesting
    protected void requestCalendarPermissions() {
        this.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQUEST_CODE_CALENDAR_DETAILS);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Inspects only the first result, READ_CALENDAR, then rechecks both grants. If write is still
     * missing, the request is made again; once both are held, the excluded calendar list is
     * rebuilt and the add-to-calendar flow resumes as in bottomSheetView.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CALENDAR_DETAILS
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (checkCalendarPermissions(getContext())) {
                setUpPreferences();

                if (getContext() != null) {
                    List<String> activeCalendarIds = BadgerPreferences.getActiveCalendarIds(getContext());
                    Calendar defaultCalendar = BadgerPreferences.getDefaultCalendar(getContext());

                    if (activeCalendarIds == null || activeCalendarIds.size() <= 0 || defaultCalendar == null) {
                        alertDialogForChooseCalendar(getActivity());
                    } else {
                        gotoAddAppointmentActivity();
                    }
                }

            } else {
                requestCalendarPermissions();
            }
        }
    }

    /**
     * Works out which device calendars to exclude: every calendar whose id, as a string, is not in
     * the active list, or all of them when the active list is null or empty. With device calendars
     * 1, 2 and 3 and active ids ["2"], the excluded ids are "1" and "3".
     */
    public void setUpPreferences() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (getContext() != null) {
            List<String> activeCalendarIds = BadgerPreferences.getActiveCalendarIds(getContext());
            List<String> exCalendarIds = new ArrayList<>();
            if (checkCalendarPermissions(getContext())) {

                List<Calendar> allCalendars = CommonFunctions.getAllCalendars(getContext() ,false, false);

                if (allCalendars != null) {
                    for (int i = 0; i < allCalendars.size(); i++) {
                        if (activeCalendarIds != null && activeCalendarIds.size() > 0) {
                            if (!activeCalendarIds.contains(String.valueOf(allCalendars.get(i).calendarID))) {
                                exCalendarIds.add(String.valueOf(allCalendars.get(i).calendarID));
                            }
                        } else {
                            exCalendarIds.add(String.valueOf(allCalendars.get(i).calendarID));
                        }
                    }
                }
            }
            // Only a MainActivity host receives the result: the ids are appended to its calendar
            // fragment's excluded list, and that list is then saved to preferences.
            if (getActivity() != null && getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                if (exCalendarIds.size() > 0)
                    (( MainActivity)getActivity()).calendarFragment.mExcludedCalendarIds.addAll(exCalendarIds);

                BadgerPreferences.setExcludedCalendarIds(getContext(), (( MainActivity)getActivity()).calendarFragment.mExcludedCalendarIds);
            }
        }
        // Falls back to Sunday when no "weekStart" value has been stored.
        CalendarUtils.sWeekStart = preferences.getInt("weekStart", java.util.Calendar.SUNDAY);
    }

    /**
     * Follows the same preference switch as bottomSheetView but uses a plain list dialog. Its
     * calendar path opens the appointment screen as soon as permission is held, without checking
     * for active or default calendars.
     */
    private void addToRouteOrAddToCalendar() {
        CharSequence choseAction[] = new CharSequence[]{"Add to Route", "Add to Calendar"};
        if (getContext() != null) {
            String  bottomText = BadgerPreferences.getAddToRouteOrAddToCalendar(getContext());
            if (bottomText != null && !bottomText.isEmpty() && !bottomText.equals("Give me the option each time")) {
                if (bottomText.equals("Add to Route by default")) {
                    //add to route
                    AddToRoute();
                } else {
                    //add to calendar
                    if (checkCalendarPermissions(getContext())) {
                        gotoAddAppointmentActivity();

                    } else {
                        requestCalendarPermissions();
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setItems(choseAction, (DialogInterface dialog, int position) -> {

                    // The choice is read back as the item's text and compared with "Add to Route",
                    // so the labels in choseAction must match this comparison; any other item
                    // counts as calendar.
                    String selectedText = ((AlertDialog) dialog).getListView().getItemAtPosition(position).toString();
                    if (selectedText.equals("Add to Route")) {

                        AddToRoute();

                        dialog.cancel();
                    } else {
                        if (checkCalendarPermissions(getContext())) {

                            gotoAddAppointmentActivity();
                            dialog.cancel();
                        } else {
                            // Without permission, the dialog closes before the system prompt
                            // appears, and the result continues in onRequestPermissionsResult.
                            dialog.dismiss();
                            requestCalendarPermissions();
                        }

                    }
                });

                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Opens the appointment editor prefilled from the customer, with isUpdate false for a new
     * entry, after clearing the stored event item; it does nothing while no customer is loaded.
     * The url extra comes from the customer's custom_text6 field.
     */
    private void gotoAddAppointmentActivity() {
        if (customer != null) {
            if (getContext() != null)
                BadgerPreferences.setEventItem(getContext(), null);
            Intent intent = new Intent(getContext(), AddAppointment.class);
            Bundle extras = new Bundle();
            extras.putString("title", customer.getFull_name());
            extras.putString("location", customer.getOriginal_address());
            extras.putString("notes", customer.getNotes());
            extras.putString("url", customer.custom_text6);
            extras.putString("custId", customer.getId());
            // Formatted as "lat,lng" from the first location, for example "43.07,-89.4". A customer
            // without a location gets none.
            if (!customer.getLocations().isEmpty())
                extras.putString("latitude_Longitude", customer.getLocations().get(0).getLat() + "," + customer.getLocations().get(0).getLng());
            extras.putBoolean("isUpdate", false);
            intent.putExtras(extras);

            startActivity(intent);
        }

    }

    /**
     * Appends this customer's first location to the stored route, or starts a new route when none
     * is stored. A customer without a location is not added.
     */
    private void AddToRoute() {
        if (customer != null && !customer.getLocations().isEmpty()) {
            WayPoint waypoint = new WayPoint();
            if (customer.getOriginal_address() != null && !customer.getOriginal_address().isEmpty()) {
                waypoint.setAddress(customer.getOriginal_address());
            }
            // Coordinates come from the first location as strings such as "43.07". The layover is
            // the user's default appointment length, so user must have been loaded in
            // onCreateView.
            waypoint.setLat(new Double(customer.getLocations().get(0).getLat()).toString());
            waypoint.setLng(new Double(customer.getLocations().get(0).getLng()).toString());
            waypoint.setLayover_minutes(user.default_appt_length);

            // The location is a WKT point with longitude first: lat 43.07 and lng -89.4 give
            // "POINT (-89.4 43.07)".
            waypoint.setLocation("POINT (" + waypoint.getLng() + " " + waypoint.getLat() + ")");
            // A random UUID gives the waypoint its own id, separate from the customer_id and
            // location_id set below.
            waypoint.setId(UUID.randomUUID().toString());
            waypoint.type = 1;
            waypoint.setName(customer.getFull_name());
            waypoint.customer_id = customer.getId();
            waypoint.location_id = customer.getLocations().get(0).getId();

            if (getContext() != null) {
                BadgerRoute oldBadgerRoute = BadgerPreferences.getBadgerRoute(getContext());
                if (oldBadgerRoute != null) {
                    // A route holds at most 23 waypoints. With 22 stored, 22 + 1 = 23 is allowed;
                    // with 23 stored, 24 > 23 shows the alert and nothing is saved.
                    if ((oldBadgerRoute.waypoints.size() + 1) > 23) {
                        CommonFunctions.showAlertDialog(getContext(), "!Alert", "Can't add more than 23 appointments to route.");
                        return;
                    } else {
                        // Appending clears the optimized and saved flags of the stored route and
                        // sets reload.
                        oldBadgerRoute.isOptimized = false;
                        oldBadgerRoute.isSaved = false;
                        oldBadgerRoute.reload = true;
                        // The position is the old count, which is the zero-based index at the end:
                        // with 5 waypoints stored, the new one gets 5, and modPostion starts equal
                        // to it.
                        waypoint.setPosition(oldBadgerRoute.getWaypoints().size());
                        waypoint.modPostion = waypoint.getPosition();
                        oldBadgerRoute.waypoints.add(waypoint);
                        Toast.makeText(getContext(), "Added", Toast.LENGTH_SHORT).show();
                        // The whole route is written back to preferences as Gson JSON, and a
                        // MainActivity host's badge shows the new waypoint count.
                        BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(oldBadgerRoute));

                        if (getActivity() instanceof MainActivity) {
                            (( MainActivity)getActivity()).setBadgeValue(oldBadgerRoute.getWaypoints().size());
                        }
                    }
                } else {
                    // With no stored route, a new one is started that holds only this waypoint, at
                    // position 0.
                    BadgerRoute newBadgerRoute = new BadgerRoute();
                    newBadgerRoute.isSaved = false;
                    newBadgerRoute.isOptimized = false;
                    waypoint.setPosition(0);
                    waypoint.modPostion = waypoint.getPosition();
                    newBadgerRoute.waypoints.add(waypoint);
                    Toast.makeText(getContext(), "Added", Toast.LENGTH_SHORT).show();
                    BadgerPreferences.setBadgerRoute(getContext(), new Gson().toJson(newBadgerRoute));

                    if (getActivity() instanceof MainActivity) {
                        (( MainActivity)getActivity()).setBadgeValue(newBadgerRoute.getWaypoints().size());
                    }
                }
            }
        }

    }

    /**
     * Uses reflection to turn off the menu view's private mShiftingMode field, then turns shifting
     * off on each item and sets its checked state again so the item redraws. If the field cannot
     * be found or written, the error is only logged and the bar keeps its default look.
     */
    @SuppressLint("RestrictedApi")
    public static void removeShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BottomNav", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BottomNav", "Unable to change value of shift mode", e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void reLoadSavedRouteFragment() {
    }

}
