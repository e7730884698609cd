/*
 * Fills the address and coordinate views once per view creation from AppData's cached customer.
 * With no customer, both views keep their layout text; with no locations, only the address is set.
 */
package com.pelmebex.badgermap.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.utils.AppData;

/**
 * Location tab of the account details: the account's address and the coordinates of its first
 * location, from the customer cached in AppData.
 */
public class LocationTabFragment extends Fragment {

    TextView textLocationAddress, textLocationCoordinates;

    public LocationTabFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_tab, container, false);
        initUi(view);
        BadgerCustomer customer = AppData.getInstance().getCustomers();
        if (customer != null) {
            textLocationAddress.setText(customer.getOriginal_address());
            if (customer.getLocations() != null && customer.getLocations().size() > 0) {
                // Only index 0 is used, joined as "lat, lng". For example, getLat 41.5 and getLng
                // -87.6 show "41.5, -87.6".
                textLocationCoordinates.setText(customer.getLocations().get(0).getLat() + ", " + customer.getLocations().get(0).getLng());
            }
        }
        return view;
    }

    private void initUi(View view) {
        textLocationAddress = view.findViewById(R.id.textLocationAddress);
        textLocationCoordinates = view.findViewById(R.id.textLocationCoordinates);
    }
}
