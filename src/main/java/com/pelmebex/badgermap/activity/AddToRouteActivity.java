package com.pelmebex.badgermap.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.fragment.AccountList;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Picks several accounts at once for the current route. It hosts AccountList, whose rows show a
 * checkbox under this activity and collect the ticked ids in CustIDs. "Add" appends one waypoint
 * per ticked account to the route stored in BadgerPreferences; CurrentRouteFragment reads it back
 * in onResume.
 */
public class AddToRouteActivity extends AppCompatActivity {

    /**
     * Ids of the ticked accounts, filled by AccountListAdapter and AccountListSearchCustomerAdapter.
     * A row tap and its checkbox listener add its id once.
     */
    public List<String> CustIDs = new ArrayList<>();
    Toolbar toolbar;
    TextView textAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_route);
        initUi();
        initListener();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutAddToRoute, new AccountList()).commit();
        }
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarAddToRoute);
        textAdd = findViewById(R.id.textAdd);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(view -> finish());
        textAdd.setOnClickListener(view -> addToRoute());
    }

    /**
     * Builds the waypoints the same way DetailsFragment.AddToRoute does: the account's first
     * location, the user's default appointment length and a fresh UUID. Accounts without a
     * location cannot be placed and are left out. Nothing is added when the route would pass 23
     * stops.
     */
    private void addToRoute() {
        List<String> ids = new ArrayList<>(new LinkedHashSet<>(CustIDs));
        if (ids.isEmpty()) {
            Toast.makeText(this, "No accounts selected", Toast.LENGTH_SHORT).show();
            return;
        }
        BadgerRoute badgerRoute = BadgerPreferences.getBadgerRoute(this);
        if (badgerRoute == null) {
            badgerRoute = new BadgerRoute();
        }
        if (badgerRoute.waypoints.size() + ids.size() > 23) {
            CommonFunctions.showAlertDialog(this, getResources().getString(R.string.Alert), getResources().getString(R.string.cantAddMoreThan23Route));
            return;
        }
        BadgerUser user = BadgerPreferences.getBadgerUser(this);
        List<BadgerCustomer> customers = AppData.getCustomersList();
        for (String id : ids) {
            for (BadgerCustomer customer : customers) {
                if (id.equals(customer.getId()) && customer.getLocations() != null && customer.getLocations().size() > 0) {
                    WayPoint waypoint = new WayPoint();
                    if (customer.getOriginal_address() != null && !customer.getOriginal_address().isEmpty()) {
                        waypoint.setAddress(customer.getOriginal_address());
                    }
                    waypoint.setLat(Double.valueOf(customer.getLocations().get(0).getLat()).toString());
                    waypoint.setLng(Double.valueOf(customer.getLocations().get(0).getLng()).toString());
                    waypoint.setLayover_minutes(user.default_appt_length);
                    waypoint.setLocation("POINT (" + waypoint.getLng() + " " + waypoint.getLat() + ")");
                    waypoint.setId(UUID.randomUUID().toString());
                    waypoint.type = 1;
                    waypoint.setName(customer.getFull_name());
                    waypoint.customer_id = customer.getId();
                    waypoint.location_id = customer.getLocations().get(0).getId();
                    waypoint.setPosition(waypoint.modPostion = badgerRoute.getWaypoints().size());
                    badgerRoute.waypoints.add(waypoint);
                    break;
                }
            }
        }
        // Any change clears the optimised and saved state, and reload is set.
        badgerRoute.isOptimized = false;
        badgerRoute.isSaved = false;
        badgerRoute.reload = true;
        BadgerPreferences.setBadgerRoute(this, new Gson().toJson(badgerRoute));
        Toast.makeText(this, "Added", Toast.LENGTH_SHORT).show();
        finish();
    }
}
