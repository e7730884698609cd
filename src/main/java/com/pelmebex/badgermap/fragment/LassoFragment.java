/*
 * Shows the customers picked with the lasso, held as a list in preferences, and lets the user
 * remove ticked ones or start a route. The list is loaded once in onCreateView. The toolbar
 * becomes the activity's action bar, so the edit menu item can toggle the adapter's tick mode. The
 * selected-count view is handed to LassoActivity. The fragment must be hosted by LassoActivity,
 * because initUi and the route button cast the activity to it.
 */
package com.pelmebex.badgermap.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.LassoActivity;
import com.pelmebex.badgermap.adapter.LassoCustomersAdapter;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.util.ArrayList;
import java.util.List;

public class LassoFragment extends Fragment {
    Toolbar toolbar;
    TextView textClear, textBulkEdit, textCreateRoute, textSelectedAccounts;
    RecyclerView recyclerView;
    LassoCustomersAdapter adapter;
    /**
     * Flipped by the edit menu item and reset to false after a clear; passed to the adapter to
     * show or hide the ticks.
     */
    private boolean editMode = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lasso, container, false);
        initUi(view);
        initRecyclerView();

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);

        initListener();

        return view;
    }

    private void initListener() {
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        textClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the ticked accounts from the selection; the list kept in preferences
                // is what the next onCreateView shows.
                List<BadgerCustomer> remaining = new ArrayList<>();
                // Customers are matched by full name, so two customers with the same name are both
                // removed when either is ticked.
                for (BadgerCustomer customer : adapter.lassoCust) {
                    if (!adapter.checkedNames.contains(customer.getFull_name())) {
                        remaining.add(customer);
                    }
                }
                adapter.checkedNames.clear();
                // Editing ends with the clear, and the adapter is told so together with the new
                // list in a single call.
                editMode = false;
                BadgerPreferences.setLassoCustomers(getContext(), remaining);
                adapter.visibilityAndDataChanged(false, remaining);
            }
        });

        textBulkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Bulk Edit", Toast.LENGTH_SHORT).show();
            }
        });

        textCreateRoute.setOnClickListener(new View.OnClickListener() {
            // The route is built from the whole lasso list, whether or not a customer is ticked.
            @Override
            public void onClick(View view) {
                ((LassoActivity) getActivity()).createRoute(adapter.lassoCust);
            }
        });
    }

    private void initUi(View view) {
        textClear = view.findViewById(R.id.textClear);
        textBulkEdit = view.findViewById(R.id.textBulkEdit);
        textCreateRoute = view.findViewById(R.id.textCreateRoute);
        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);
        textSelectedAccounts = view.findViewById(R.id.textSelectedAccounts);
        ((LassoActivity) getActivity()).textSelectedAccounts = textSelectedAccounts;
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new LassoCustomersAdapter(getActivity(), BadgerPreferences.getLassoCustomers(getContext()));
        recyclerView.setAdapter(adapter);
        // With three customers this reads "Selected Accounts (3)". It is set here from the list as
        // loaded.
        textSelectedAccounts.setText("Selected Accounts (" + adapter.lassoCust.size() + ")");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_route_edit, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each tap on the edit item flips editMode; every item then goes on to the default
        // handling.
        if (item.getItemId() == R.id.action_edit) {
            editMode = !editMode;
            adapter.visibility(editMode);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
