package com.pelmebex.badgermap.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.ViewMapAsAdpater;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets a manager view the map, accounts and saved routes as one of their reps. The list holds the
 * manager first, then the reps of the "Rep Names" field; ViewMapAsAdpater stores the choice as the
 * subordinate user id, which the map tiles, account list and saved routes then ask for.
 */
public class ViewMapAsFragment extends Fragment {
    Toolbar toolbar;
    RecyclerView recyclerViewUsers;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_map_as, container, false);
        initUi(view);
        initListener();
        initRecyclerView();
        return view;
    }

    private void initRecyclerView() {
        // Keyed by user id, in the order shown.
        Map<String, String> users = new LinkedHashMap<>();
        BadgerUser user = BadgerPreferences.getBadgerUser(getContext());
        if (user != null) {
            users.put(user.getId(), user.getFirstName() + " " + user.getLastName());
        }
        for (Values rep : CommonFunctions.getSubOrdinateUsersValues(getContext())) {
            if (!users.containsKey(rep.getValue())) {
                users.put(rep.getValue(), rep.getText());
            }
        }
        recyclerViewUsers.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter's context must be MainActivity, whose route badge it hides.
        recyclerViewUsers.setAdapter(new ViewMapAsAdpater(getActivity(), users));
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        });
    }

    private void initUi(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        recyclerViewUsers = view.findViewById(R.id.recyclerViewUsers);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
    }
}
