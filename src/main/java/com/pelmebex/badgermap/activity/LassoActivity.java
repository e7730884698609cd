package com.pelmebex.badgermap.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.fragment.LassoFragment;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Result screen of a lasso drawn on the map. LassoFragment lists the selected accounts in
 * frameLayoutLasso, where a tapped row's details also open. Create Route turns the list into the
 * current route and returns RESULT_OK, which makes MapFragment switch MainActivity to the Routes
 * tab.
 */
public class LassoActivity extends AppCompatActivity {
    /**
     * The "Selected Accounts (n)" header of the shown LassoFragment, set by it on every
     * onCreateView; LassoCustomersAdapter updates it after a change.
     */
    public TextView textSelectedAccounts;
    private OnBackClickListener onBackClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lasso);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frameLayoutLasso, new LassoFragment())
                    .commit();
        }
    }

    /**
     * Builds a new route from the lasso accounts, in list order. The lasso reply holds only ids
     * and names, so each account is fetched first for its address and location. A route holds at
     * most 23 waypoints, so a longer list is refused.
     */
    public void createRoute(List<BadgerCustomer> lassoCustomers) {
        if (lassoCustomers == null || lassoCustomers.isEmpty()) {
            return;
        }
        if (lassoCustomers.size() > 23) {
            CommonFunctions.showAlertDialog(this, getString(R.string.Alert), getString(R.string.cantAddMoreThan23Route));
            return;
        }
        BadgerCustomer[] fetched = new BadgerCustomer[lassoCustomers.size()];
        int[] answered = {0};
        for (int i = 0; i < lassoCustomers.size(); i++) {
            final int index = i;
            String url = "https://api.service.example/api/2/customers/" + lassoCustomers.get(i).getId();
            VolleyUtils.GET_METHOD_JSON(LassoActivity.this, url, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.i("@lasso", "createRoute onError: " + message);
                    answered[0]++;
                    if (answered[0] == fetched.length) {
                        saveRoute(fetched);
                    }
                }

                @Override
                public void onResponse(Object response) {
                    fetched[index] = new Gson().fromJson(response.toString(), BadgerCustomer.class);
                    answered[0]++;
                    if (answered[0] == fetched.length) {
                        saveRoute(fetched);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                }
            });
        }
    }

    /**
     * Accounts that could not be fetched or have no location are left out, as they cannot be
     * stops. The route is stored the same way as every other add path, then the screen closes.
     */
    private void saveRoute(BadgerCustomer[] customers) {
        BadgerUser user = BadgerPreferences.getBadgerUser(this);
        BadgerRoute badgerRoute = new BadgerRoute();
        badgerRoute.isSaved = false;
        badgerRoute.isOptimized = false;
        for (BadgerCustomer customer : customers) {
            if (customer == null || customer.getLocations() == null || customer.getLocations().isEmpty()) {
                continue;
            }
            WayPoint wayPoint = new WayPoint();
            wayPoint.setAddress(customer.getOriginal_address());
            wayPoint.setLat(Double.valueOf(customer.getLocations().get(0).getLat()).toString());
            wayPoint.setLng(Double.valueOf(customer.getLocations().get(0).getLng()).toString());
            if (user != null) {
                wayPoint.setLayover_minutes(user.default_appt_length);
            }
            wayPoint.setLocation("POINT (" + wayPoint.getLng() + " " + wayPoint.getLat() + ")");
            wayPoint.setId(UUID.randomUUID().toString());
            wayPoint.type = 1;
            wayPoint.setName(customer.getFull_name());
            wayPoint.customer_id = customer.getId();
            wayPoint.location_id = customer.getLocations().get(0).getId();
            wayPoint.setPosition(wayPoint.modPostion = badgerRoute.getWaypoints().size());
            badgerRoute.waypoints.add(wayPoint);
        }
        if (badgerRoute.waypoints.isEmpty()) {
            CommonFunctions.showAlertDialog(this, getString(R.string.Alert), getString(R.string.onErrorLasso));
            return;
        }
        BadgerPreferences.setBadgerRoute(this, new Gson().toJson(badgerRoute));
        AppData.getInstance().setNewRouteIdAdded(true);
        AppData.getInstance().setCallFromLassoActivity(true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A registered listener that returns true consumes the back press, as in Multiple_Accounts.
        if (onBackClickListener != null && onBackClickListener.onBackClick()) {
            return;
        }
        super.onBackPressed();
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        this.onBackClickListener = listener;
    }

    public interface OnBackClickListener {
        boolean onBackClick();
    }
}
