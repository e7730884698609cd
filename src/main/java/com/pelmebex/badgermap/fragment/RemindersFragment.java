/*
 * Shows a reminders screen whose toolbar back arrow removes the fragment with an animation through
 * CommonFunctions and hides the soft keypad. When the host is MainActivity, the activity's back
 * handling is routed to the same removal. initUi must find the toolbar before initListener
 * attaches listeners, which is why onCreateView calls them in that order.
 */
package com.pelmebex.badgermap.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.utils.CommonFunctions;

public class RemindersFragment extends Fragment {
    Toolbar toolbar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminders, container, false);
        initUi(view);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
        initListener();
        return view;
    }

    private void initListener() {
        // Removal is skipped when the fragment has no activity, but the keypad is hidden for the
        // clicked view in both cases.
        toolbar.setNavigationOnClickListener(view -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentActivity activity = getActivity();
            if (activity != null)
                CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), new RemindersFragment());
            CommonFunctions.hideSoftKeyPad(getContext(), view);
        });

        // The host's package-relative class name is compared case-insensitively, and the cast to
        // MainActivity is made only on a match, so other hosts get no back-key handling.
        if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity"))
            ((MainActivity) getActivity()).setOnBackClickListener(new MainActivity.OnBackClickListener() {
                @Override
                public boolean onBackClick() {
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentActivity activity = getActivity();
                        if (activity != null)
                            CommonFunctions.removeFragmentWithAnimation(activity, fm, getView(), new RemindersFragment());
                        return true;
                    } else
                        return false;
                }
            });
    }

    private void initUi(View view) {
        toolbar = view.findViewById(R.id.toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
