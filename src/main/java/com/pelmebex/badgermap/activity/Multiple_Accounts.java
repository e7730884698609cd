/*
 * Shows the customers that share one clicked map point, as a list built from a JSON extra in the
 * launching Intent. onCreate sets up the toolbar and RecyclerView, then getDataFromMapFragment
 * parses the extras into customerAtLocation and copies its customers into customersArrayList, then
 * initRecyclerViewWithAdapter attaches an adapter only if that list has entries. This order
 * matters, because the adapter step reads the list the parse step fills. On back press, a
 * registered OnBackClickListener may consume the event. Otherwise the default back handling runs
 * and the same point is requested again with the stored latitude, longitude and zoom, and the
 * result is loaded into the same list and adapter.
 */
package com.pelmebex.badgermap.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.MultipleAccountListAdapter;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.CustomerAtLocation;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Multiple_Accounts extends AppCompatActivity {
	MultipleAccountListAdapter multipleAccountListAdapter;
	private RecyclerView recyclerView;

	CustomerAtLocation customerAtLocation;
	/**
	 * The coordinates stay as the strings read from the extras and are put unchanged into the
	 * refresh query.
	 */
	public String mapClicked_Latitude, mapClicked_Longitude;
	public int mapClicked_zoom;
	/**
	 * The first load and every refresh share this one list, and the adapter is built over it.
	 */
	private List<BadgerCustomer> customersArrayList = new ArrayList<>();
	/**
	 * This is null until setOnBackClickListener is called, and while it is null back presses are
	 * never intercepted.
	 */
	private OnBackClickListener onBackClickListener;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new Logcat().checkLogFileSize(Multiple_Accounts.this);
		setContentView(R.layout.activity_multiple_accounts);

		Toolbar tool_bar = findViewById(R.id.toolbar_Multiple_Accounts);
		tool_bar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
		tool_bar.setNavigationOnClickListener(v -> finish());

		recyclerView = findViewById(R.id.recyclerViewPlaces);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setNestedScrollingEnabled(false);

		// Parsing must come first, because initRecyclerViewWithAdapter sets no adapter while the
		// list is empty.
		getDataFromMapFragment();
		initRecyclerViewWithAdapter();
	}

	public void getDataFromMapFragment(){
		Gson gson = new Gson();
		// The Intent must carry extras with a MULTIPLE_CUSTOMER string; without it, getExtras() or
		// multipleCustomer.toString() throws a NullPointerException.
		String multipleCustomer = getIntent().getExtras().getString("MULTIPLE_CUSTOMER");
		mapClicked_Latitude = getIntent().getExtras().getString("MAP_CLICKED_LATITUDE");
		mapClicked_Longitude = getIntent().getExtras().getString("MAP_CLICKED_LONGITUDE");
		// Bundle.getInt returns 0 when the key is absent, so the zoom defaults to 0.
		mapClicked_zoom = getIntent().getExtras().getInt("MAP_CLICKED_ZOOM");

		customerAtLocation = gson.fromJson(multipleCustomer.toString(), CustomerAtLocation.class);
		Log.i("@multiple", "Accounts:"+customerAtLocation);

		// Customers are appended in their JSON order; the list is not cleared first, so a second
		// call would add them again.
		for (int j = 0; j < customerAtLocation.getCustomers().size(); j++){

			customersArrayList.add(customerAtLocation.getCustomers().get(j));
		}

	}


	public void initRecyclerViewWithAdapter(){
		// When the list is empty no adapter is set and the RecyclerView shows nothing.
		if (customersArrayList != null && customersArrayList.size() > 0) {
			multipleAccountListAdapter = new MultipleAccountListAdapter(getBaseContext(), customersArrayList);
			recyclerView.setAdapter(multipleAccountListAdapter);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onBackPressed() {
		// A listener that returns true consumes the press, and neither the default handling nor
		// the refresh runs.
		if (onBackClickListener != null && onBackClickListener.onBackClick()) {
			return;
		}
		super.onBackPressed();
		// The refresh callbacks later write into this instance's customersArrayList and adapter.
		getRefreshedMultipleAccount();
		finish();
	}

	public void getRefreshedMultipleAccount(){
		// For example, lat "12.5", lng "-3.25" and zoom 10 produce the query
		// ?lat=12.5&lng=-3.25&sc=10, with the values inserted as they are.
		String url = "https://api.service.example/api/2/locations/point/" + "?lat=" + mapClicked_Latitude + "&lng=" + mapClicked_Longitude + "&sc=" + mapClicked_zoom;
		Log.i("@url", "getRefreshedMultipleAccount: " + url);
		VolleyUtils.GET_METHOD_STRING(Multiple_Accounts.this, url, new VolleyResponseListener() {
			@Override
			public void onError(String message) {
				Log.i("@Error", "getRefreshedMultipleAccount" + message);
			}

			@Override
			public void onResponse(Object response) {
				Log.i("@response", "getRefreshedMultipleAccount" + response);
				Gson gson = new Gson();
				customerAtLocation = gson.fromJson(response.toString(), CustomerAtLocation.class);
				if (customerAtLocation != null){
					// Clearing first makes the list match the latest response instead of growing
					// with each refresh.
					customersArrayList.clear();
					for (int j = 0; j < customerAtLocation.getCustomers().size(); j++) {
						customersArrayList.add(customerAtLocation.getCustomers().get(j));
					}

					// An existing adapter gets the new list; otherwise initRecyclerViewWithAdapter
					// creates one, still only for a non-empty list.
					if (multipleAccountListAdapter != null)
						multipleAccountListAdapter.updateList(customersArrayList);
					else
						initRecyclerViewWithAdapter();
				}
			}

			// Only the String overload of onError logs; this VolleyError overload does nothing.
			@Override
			public void onError(VolleyError error) {
			}
		});
	}

	public void setOnBackClickListener(OnBackClickListener listener) {
		this.onBackClickListener = listener;
	}
	/**
	 * onBackClick returns true to take over the back press.
	 */
	public interface OnBackClickListener {
		boolean onBackClick();
	}
}
