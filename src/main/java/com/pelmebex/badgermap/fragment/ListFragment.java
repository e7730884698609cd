/*
 * Builds one row per customer from the bound locations saved in BadgerPreferences and shows an
 * empty-state text when there are none. onCreateView fills two parallel lists, customers and
 * addresses, which MapListAdapter reads at the same position for each row. A row tap closes
 * details screens opened from other tabs, records the customer in AppData and the recent accounts,
 * and then swaps a DetailsFragment into frameLayoutMaps. onDestroyView resets the map fragment's
 * toolbar title when this list goes away.
 */
package com.pelmebex.badgermap.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.domain.Customer;
import com.pelmebex.badgermap.domain.LocationAccount;
import com.pelmebex.badgermap.domain.LocationBound;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * The Map tab as a list: one row per account in the area the map last settled on, from the bound
 * locations MapFragment stores on camera idle. A tapped row opens the account's details the same
 * way the map banner does. Not the support library's ListFragment.
 */
public class ListFragment extends Fragment {
    RecyclerView recyclerViewMapList;
    TextView textMapListEmpty;

    public ListFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerViewMapList = view.findViewById(R.id.recyclerViewMapList);
        textMapListEmpty = view.findViewById(R.id.textMapListEmpty);

        // Each location carries the customers at it; every customer gets a row with the
        // location's address.
        List<Customer> customers = new ArrayList<>();
        // Kept parallel to customers: index i in both lists belongs to the same row, so every add
        // to one is matched by an add to the other.
        List<String> addresses = new ArrayList<>();
        LocationBound locationBound = BadgerPreferences.getLocationBound(getContext());
        // With no stored bound, or a bound without locations, both lists stay empty and the
        // empty-state text is shown.
        if (locationBound != null && locationBound.locations != null) {
            for (LocationAccount location : locationBound.locations) {
                if (location.customers == null) {
                    continue;
                }
                for (Customer customer : location.customers) {
                    customers.add(customer);
                    // Falls back to the location's name when it has no first address line. If both
                    // are null, the row's address is null.
                    addresses.add(location.address_line_1 != null ? location.address_line_1 : location.name);
                }
            }
        }
        // Example: two locations with 2 and 1 customers give 3 rows, and the empty text is hidden.
        textMapListEmpty.setVisibility(customers.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerViewMapList.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewMapList.setAdapter(new MapListAdapter(customers, addresses));
        return view;
    }

    /**
     * Back pops this list without going through the title popup, so the title is set back to
     * "Map" here as well.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each link of the chain is checked because the host may not be MainActivity, and its map
        // fragment or title view may be absent during teardown.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).mapFragment != null
                && ((MainActivity) getActivity()).mapFragment.toolBarTitle != null) {
            ((MainActivity) getActivity()).mapFragment.toolBarTitle.setText(R.string.textMap);
        }
    }

    /**
     * Holds the two lists by reference and needs them to be the same length, since rows index both
     * with one position.
     */
    private class MapListAdapter extends RecyclerView.Adapter<MapListAdapter.ViewHolder> {
        private List<Customer> customers;
        private List<String> addresses;

        MapListAdapter(List<Customer> customers, List<String> addresses) {
            this.customers = customers;
            this.addresses = addresses;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_map_account, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Customer customer = customers.get(position);
            holder.textAccountName.setText(customer.full_name);
            holder.textAccountAddress.setText(addresses.get(position));

            // The listener captures this row's customer, so a recycled holder gets a fresh
            // listener on each bind.
            holder.layoutMapAccount.setOnClickListener(v -> {
                // Assumes the row was inflated with an AppCompatActivity as its context.
                AppCompatActivity activity = (AppCompatActivity) v.getContext();
                CommonFunctions.detachAlreadyOpenedDetailsFragmentByTag(activity, "detailsFragmentTagFromAppointment",
                        "detailsFragmentTagFromRouteDetails", "detailsFragmentTagFromAccount");
                // AppData's map customer id and clicked flag are set before DetailsFragment is
                // created, so they are in place when it starts.
                AppData.getInstance().setMapCustomerId(customer.id);
                CommonFunctions.addRecentAccountToDatabase(customer.id, customer.full_name, activity);
                AppData.getInstance().setcustomerClicked(true);

                DetailsFragment detailsFragment = new DetailsFragment();
                Bundle args = new Bundle();
                args.putString("id", customer.id);
                detailsFragment.setArguments(args);
                // The replace is added to the back stack, so Back returns to this list. The tag
                // marks the details screen as opened from the map.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                        .replace(R.id.frameLayoutMaps, detailsFragment, "detailsFragmentTagFromMap")
                        .addToBackStack(null)
                        .attach(detailsFragment)
                        .commit();
            });
        }

        @Override
        public int getItemCount() {
            return customers.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textAccountName, textAccountAddress;
            LinearLayout layoutMapAccount;

            ViewHolder(View itemView) {
                super(itemView);
                textAccountName = itemView.findViewById(R.id.textAccountName);
                textAccountAddress = itemView.findViewById(R.id.textAccountAddress);
                layoutMapAccount = itemView.findViewById(R.id.layoutMapAccount);
            }
        }
    }
}
