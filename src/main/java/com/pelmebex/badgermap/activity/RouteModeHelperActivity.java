package com.pelmebex.badgermap.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.fragment.CurrentRouteFragment;
import com.pelmebex.badgermap.fragment.DetailsFragment;

/**
 * Opened from RouteModeActivity. The extra "tag" picks the one fragment it hosts: "View Route"
 * shows the stored route in CurrentRouteFragment, read-only, and "Customer" shows the account
 * whose id comes in the extra "id" in DetailsFragment. Both fragments finish this activity from
 * their own toolbars.
 */
public class RouteModeHelperActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_mode_helper);
        if (savedInstanceState == null) {
            Fragment fragment;
            if ("Customer".equalsIgnoreCase(getIntent().getStringExtra("tag"))) {
                fragment = new DetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", getIntent().getStringExtra("id"));
                fragment.setArguments(bundle);
            } else {
                fragment = new CurrentRouteFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutRouteModeHelper, fragment).commit();
        }
    }
}
