/*
 * Shows one customer account's details tab: the account name, the distance from the device's
 * stored position, a list of label/value rows handed to AccountsDetailAdapter, and a delete button
 * behind a confirmation dialog. The customer always comes from the AppData singleton. onCreateView
 * binds the views and computes the distance. onResume rebuilds the rows from that cached customer
 * when the device is online, and switches any visible DetailsFragment to tab 3 when AppData
 * reports a new check-in. Deleting sends a DELETE request built from customer_Id, which only a row
 * build fills in, then clears the local rows and navigates away.
 */
package com.pelmebex.badgermap.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.adapter.AccountsDetailAdapter;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.DataFieldComparator;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetailTabFragment extends Fragment {

    RecyclerView accountDetailsRecycler;
    TextView text_name, text_distance, button_delete_account_detail;
    /**
     * These start empty and are overwritten from the cached customer each time the rows are built;
     * account_owner is only assigned for managers and otherwise keeps whatever value it already
     * had.
     */
    String name = "", phone = "", email = "", date = "", days = "", customer_Id = "", account_owner = "";
    AccountsDetailAdapter adapter;

    private SQLiteDBHelper dbHelper;
    private SQLiteDatabase database;
    private String id;
    private Date date2;
    private Date date3;

    /**
     * Reloaded from the permitted data fields on every build; in fillAccountDetailsAdapter it is
     * sorted, and the follow-up entry is removed once formatted.
     */
    public List<BadgerDataFields> dataFields = null;
    /**
     * A LinkedHashMap keeps the rows in insertion order: Phone, Email, Last Check-in, an optional
     * Account Owner, then the permitted fields; putting the same label twice keeps its first
     * position but takes the later value.
     */
    private Map<String, String> dataFieldValue;

    BadgerCustomer customer;
    public static final int PERMISSIONS_REQUEST_PHONE_CALL = 101;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs AppData to already hold a customer, because its id is read here without a null
        // check.
        View view = inflater.inflate(R.layout.fragment_detail_tab, container, false);
        new Logcat().checkLogFileSize(getContext());
        customer = AppData.getInstance().getCustomers();
        id = customer.getId();
        // initUi must run first, because both following calls use the views it binds.
        initUi(view);
        onDeleteAccountClicked();
        setDistance();
        return view;
    }

    @SuppressLint("SetTextI18n")
    private void setDistance() {
        // Both coordinates stay 0.0 when the customer has no locations; otherwise only the first
        // location is used.
        double lat = 0.0;
        double lon = 0.0;
        if (AppData.getInstance().getCustomers() != null) {
            if (AppData.getInstance().getCustomers().getLocations() != null) {
                if (AppData.getInstance().getCustomers().getLocations().size() > 0) {
                    lat = AppData.getInstance().getCustomers().getLocations().get(0).getLat();
                }
            }
        }
        if (AppData.getInstance().getCustomers() != null) {
            if (AppData.getInstance().getCustomers().getLocations() != null) {
                if (AppData.getInstance().getCustomers().getLocations().size() > 0) {
                    lon = AppData.getInstance().getCustomers().getLocations().get(0).getLng();
                }
            }
        }
        // Distance calculate
        if (BadgerPreferences.getCurrentLon(getContext()) != null && BadgerPreferences.getCurrentLat(getContext()) != null) {
            double myCurrentLatitude = Double.parseDouble(BadgerPreferences.getCurrentLat(getContext()));
            double myCurrentLongitude = Double.parseDouble(BadgerPreferences.getCurrentLon(getContext()));

            Location startPoint = new Location("");
            startPoint.setLatitude(lat);
            startPoint.setLongitude(lon);

            Location endPoint = new Location("");
            endPoint.setLatitude(myCurrentLatitude);
            endPoint.setLongitude(myCurrentLongitude);

            // distanceTo returns meters, and the next line converts them to miles, e.g. 2414 m ×
            // 0.000621371192 ≈ 1.49999, which "##.#" formats as "1.5" → "1.5 Miles".
            double distance = startPoint.distanceTo(endPoint);

            double miles = distance * 0.000621371192;
            DecimalFormat f = new DecimalFormat("##.#");
            String result = f.format(miles);
            // The singular form is used only when the formatted text is exactly "1", e.g. 1609 m ≈
            // 0.9998 mi rounds to "1" → "1 Mile".
            if (result.equals("1")) {
                text_distance.setText(result + " Mile");
            } else {
                text_distance.setText(result + " Miles");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new Logcat().checkLogFileSize(getContext());
        // Re-reads the customer on every resume so changes made on other screens appear; the rows
        // are rebuilt only with a context, a customer and a network connection.
        customer = AppData.getInstance().getCustomers();
        if (getContext() != null && customer != null)
            if (!Network.isOffline(getContext()))
                fillAccountDetailsAdapter();

        // Whichever of the four tagged DetailsFragment instances is visible is moved to tab index
        // 3; the flag is not reset here.
        if (AppData.getInstance().isNewCheckInAdded()) {
            DetailsFragment detailsFragmentFromAccount = (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromAccount");
            if (detailsFragmentFromAccount != null && detailsFragmentFromAccount.isVisible())
                detailsFragmentFromAccount.changeTabPosition(3);

            DetailsFragment detailsFragmentFromMap = (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromMap");
            if (detailsFragmentFromMap != null && detailsFragmentFromMap.isVisible())
                detailsFragmentFromMap.changeTabPosition(3);

            DetailsFragment detailsFragmentFromRouteDetails = (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromRouteDetails");
            if (detailsFragmentFromRouteDetails != null && detailsFragmentFromRouteDetails.isVisible())
                detailsFragmentFromRouteDetails.changeTabPosition(3);

            DetailsFragment detailsFragmentFromAppointment = (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromAppointment");
            if (detailsFragmentFromAppointment != null && detailsFragmentFromAppointment.isVisible())
                detailsFragmentFromAppointment.changeTabPosition(3);
        }
    }

    private void initUi(View view) {
        text_name = view.findViewById(R.id.text_name);
        text_distance = view.findViewById(R.id.text_distance);
        accountDetailsRecycler = view.findViewById(R.id.accountDetailsRecycler);
        button_delete_account_detail = view.findViewById(R.id.button_delete_account_detail);
    }

    private void onDeleteAccountClicked() {
        // Only the YES button triggers deleteAccount; NO just closes the dialog.
        button_delete_account_detail.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setMessage("Are you sure you want to delete this account?");
            alertDialog.setPositiveButton("YES", (dialogInterface, which) -> {
                deleteAccount();
            });
            alertDialog.setNegativeButton("NO", (dialog, which) -> {
                dialog.dismiss();
            });
            alertDialog.show();
        });
    }

    private void deleteAccount() {
        // customer_Id stays empty until fillAccountDetailsAdapter or getCustomerDetails has copied
        // it from the customer, so the URL depends on one of those having run.
        String url = "https://app.example/api/2/customers/" + customer_Id + "/";
        Log.i("@url", "deleteAccount: " + url);
        VolleyUtils.DELETE_METHOD_JSON(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // A failed delete is only logged; local data and the screen are left as they are.
                Log.i("@onError", "deleteAccount: " + message);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@onResponse", "deleteAccount: " + response);
                // Only after the server accepts the delete are the local rows removed, from
                // accounts by id and from New_accounts_Entry by customer_id, so the local cache
                // matches the server.
                SQLiteDBHelper helper = new SQLiteDBHelper(getContext());
                database = helper.getWritableDatabase();
                database.delete("accounts", "id=?", new String[]{customer_Id});
                // also remove the account's locally saved new entry
                database.delete("New_accounts_Entry", "customer_id=?", new String[]{customer_Id});
                // When the details were opened from a multiple-accounts list, the flag is cleared
                // and a back press returns there; otherwise the account list is refreshed and the
                // back stack is popped.
                if (AppData.getDetailsOpenedFromMultipleAccounts()) {
                    AppData.setDetailsOpenedFromMultipleAccounts(false);
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                } else {
                    if (getActivity() != null) {
                        // getLocalClassName is relative to the app package, so this matches only
                        // the MainActivity host, and that check is what lets the cast below
                        // succeed.
                        if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                            if (((MainActivity) getActivity()).accountFragment != null) {
                                if (((MainActivity) getActivity()).accountFragment.accountList != null) {
                                    ((MainActivity) getActivity()).accountFragment.accountList.getCustomersList();
                                }
                            }
                        }
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(new DetailsFragment());
                        ft.commit();
                        fm.popBackStack();
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Loads the customer details from the server and fills the details list.
     */
    private void getCustomerDetails(Context context) {
        // Blocks touches on the whole window while the request runs; the callbacks below clear the
        // flag again.
        if (getActivity() != null)
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        VolleyUtils.GET_METHOD_JSON(context, "https://app.example/api/2/customers/" + id, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                if (getActivity() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onResponse(Object response) {
                Gson gson = new Gson();
                // Gson maps the JSON onto BadgerCustomer, and storing the result in AppData lets
                // later reads such as onResume see the fresh copy.
                customer = gson.fromJson(response.toString(), BadgerCustomer.class);
                AppData.getInstance().setCustomers(customer);
                if (getActivity() != null)
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                if (AppData.getInstance() != null)
                    if (AppData.getInstance().getCustomers() != null) {
                        name = AppData.getInstance().getCustomers().getLast_name();
                        phone = AppData.getInstance().getCustomers().getPhone_number();
                        email = AppData.getInstance().getCustomers().getEmail();
                        date = AppData.getInstance().getCustomers().getLast_checkin_date();
                        days = AppData.getInstance().getCustomers().getDays_since_last_checkin();
                        customer_Id = AppData.getInstance().getCustomers().getId();
                    }
                if (customer != null) {
                    name = customer.getLast_name();
                }

                dataFields = CommonFunctions.getPermittedDataFields(context, false);
                dataFieldValue = new LinkedHashMap<>();
                dataFieldValue.put("Phone", phone);
                dataFieldValue.put("Email", email);
                // Both values are needed: the date is parsed as yyyy-MM-dd and shown in the
                // device's locale date format, followed by the day count, e.g. days "5" gives
                // "<date> ( 5 days ago )".
                if (date != null && days != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date d = null;
                    try {
                        d = dateFormat.parse(date);
                    } catch (ParseException exception) {
                    }
                    DateFormat fmt = android.text.format.DateFormat.getDateFormat(context);
                    dataFieldValue.put("Last Check-in ", fmt.format(d) + " ( " + days + " days ago )");
                } else
                    dataFieldValue.put("Last Check-in ", "No check-ins");

                for (int i = 0; i < dataFields.size(); i++) {
                    // Only fields whose short name starts with "ct" or "cn" are mapped to a full
                    // field name and read by reflection as a public field of BadgerCustomer; a
                    // lookup failure is printed and that row is skipped, and a null field becomes
                    // the text "null".
                    if (dataFields.get(i).getName().startsWith("ct") || dataFields.get(i).getName().startsWith("cn")) {
                        String srcFieldName = CommonFunctions.getFullFieldNameForAbbreviatedFieldName(dataFields.get(i).getName(), true);
                        try {
                            String value = String.valueOf(customer.getClass().getField(srcFieldName).get(customer));
                            dataFieldValue.put(dataFields.get(i).label, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (getActivity() != null) {
                    // The delete button is shown in MainActivity or LassoActivity only with the
                    // "delete" permission, and hidden in RouteModeHelperActivity; any other host
                    // keeps the layout's visibility.
                    if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity") || getActivity().getLocalClassName().equalsIgnoreCase("activity.LassoActivity")) {
                        if (CommonFunctions.checkUserAccountPermission("delete", context))
                            button_delete_account_detail.setVisibility(View.VISIBLE);
                        else
                            button_delete_account_detail.setVisibility(View.GONE);
                    } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity"))
                        button_delete_account_detail.setVisibility(View.GONE);
                }
                text_name.setText(name);
                accountDetailsRecycler.setHasFixedSize(true);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                accountDetailsRecycler.setLayoutManager(linearLayoutManager);
                accountDetailsRecycler.setNestedScrollingEnabled(false);
                // A new adapter is built over the finished map each time instead of updating the
                // old one.
                adapter = new AccountsDetailAdapter(dataFieldValue, context);
                accountDetailsRecycler.setAdapter(adapter);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * fill Account Details Adapter :)
     */
    private void fillAccountDetailsAdapter() {
        // Removes any touch block on the window, such as the one getCustomerDetails sets, so the
        // screen is usable once the rows are rebuilt.
        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The stored user is only consulted to decide whether the account owner row is shown.
        BadgerUser user = BadgerPreferences.getBadgerUser(getContext());

        if (AppData.getInstance() != null) {
            if (AppData.getInstance().getCustomers() != null) {
                name = AppData.getInstance().getCustomers().getLast_name();
                phone = AppData.getInstance().getCustomers().getPhone_number();
                email = AppData.getInstance().getCustomers().getEmail();
                date = AppData.getInstance().getCustomers().getLast_checkin_date();
                days = AppData.getInstance().getCustomers().getDays_since_last_checkin();
                customer_Id = AppData.getInstance().getCustomers().getId();
            }
        }

        if (customer != null) {
            name = customer.getLast_name();
            if (user != null) {
                // The owner row is added only for managers, and only when the owner is non-empty.
                if (user.is_manager && customer.account_owner != null && !customer.account_owner.isEmpty()) {
                    account_owner = customer.account_owner.toString();
                }
            }
        }

        dataFields = CommonFunctions.getPermittedDataFields(getContext(), false);
        // sort the dataFields
        Collections.sort(dataFields, new DataFieldComparator());

        dataFieldValue = new LinkedHashMap<>();
        dataFieldValue.put("Phone", phone);
        dataFieldValue.put("Email", email);
        if (date != null && days != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date d = null;
            try {
                d = dateFormat.parse(date);
            } catch (ParseException exception) {
            }
            DateFormat fmt = android.text.format.DateFormat.getDateFormat(getContext());
            // Unlike getCustomerDetails, an unparseable date here leaves the Last Check-in row out
            // instead of formatting it.
            if (d != null) dataFieldValue.put("Last Check-in ", fmt.format(d) + " ( " + days + " days ago )");
        } else
            dataFieldValue.put("Last Check-in ", "No check-ins");

        if (!account_owner.isEmpty())
            dataFieldValue.put("Account Owner", account_owner);

        // format the follow-up date
        for (int i = 0; i < dataFields.size(); i++) {
            // The "dufu" field is handled separately: when it maps to "followupdate",
            // follow_up_date is read and shown in the locale date format, the text "null" is shown
            // unchanged, and a value that cannot be parsed adds no row.
            if (dataFields.get(i).getName().equalsIgnoreCase("dufu")) {
                String srcFieldName = CommonFunctions.getFullFieldNameForAbbreviatedFieldName(dataFields.get(i).getName(), true);
                if (srcFieldName.equalsIgnoreCase("followupdate")) {
                    try {
                        if (customer != null) {
                            String value = String.valueOf(customer.getClass().getField("follow_up_date").get(customer));
                            if (!value.equalsIgnoreCase("null")) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = null;
                                try {
                                    date = dateFormat.parse(value);
                                } catch (ParseException exception) {
                                }
                                DateFormat fmt = android.text.format.DateFormat.getDateFormat(getContext());
                                if (date != null)
                                    dataFieldValue.put(dataFields.get(i).label, fmt.format(date));
                            } else
                                dataFieldValue.put(dataFields.get(i).label, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Removing the entry keeps the loop below from overwriting the formatted date
                    // with the raw string.
                    dataFields.remove(i);
                }
            }
        }

        for (int i = 0; i < dataFields.size(); i++) {
            // The generic pass reads the raw value of every remaining ct, cn or dufu field by
            // reflection; a dufu entry still present here did not map to "followupdate".
            if (dataFields.get(i).getName().startsWith("ct") || dataFields.get(i).getName().startsWith("cn") || dataFields.get(i).getName().equalsIgnoreCase("dufu")) {
                String srcFieldName = CommonFunctions.getFullFieldNameForAbbreviatedFieldName(dataFields.get(i).getName(), true);
                try {
                    if (customer != null) {
                        String value = String.valueOf(customer.getClass().getField(srcFieldName).get(customer));
                        dataFieldValue.put(dataFields.get(i).label, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Uses the same per-host visibility rule for the delete button as getCustomerDetails.
        if (getActivity() != null) {
            if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity") || getActivity().getLocalClassName().equalsIgnoreCase("activity.LassoActivity")) {
                if (CommonFunctions.checkUserAccountPermission("delete", getContext()))
                    button_delete_account_detail.setVisibility(View.VISIBLE);
                else
                    button_delete_account_detail.setVisibility(View.GONE);
            } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity"))
                button_delete_account_detail.setVisibility(View.GONE);
        }
        // Sets up the list in the same way as getCustomerDetails: a linear layout, a fixed size
        // and nested scrolling turned off, so it scrolls together with the surrounding view.
        text_name.setText(name);
        accountDetailsRecycler.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        accountDetailsRecycler.setLayoutManager(linearLayoutManager);
        accountDetailsRecycler.setNestedScrollingEnabled(false);
        adapter = new AccountsDetailAdapter(dataFieldValue, getContext());
        accountDetailsRecycler.setAdapter(adapter);
    }
}
