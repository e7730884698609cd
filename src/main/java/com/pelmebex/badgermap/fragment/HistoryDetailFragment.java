/*
 * Shows one history entry's field values by pairing the map passed as the "historyDetailObject"
 * argument with a list of appointment-log fields. The fields come from the profile's extra-field
 * JSON in preferences, flattened across all containers, or from two defaults when that yields
 * none. The adapter gets the map, the field list and the context.
 */
package com.pelmebex.badgermap.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.HistoryOnClickDetailAdapter;
import com.pelmebex.badgermap.domain.ApptLogFieldContainer;
import com.pelmebex.badgermap.domain.BadgerAppointmentLogField;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.Logcat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class HistoryDetailFragment extends Fragment {
    private LinearLayoutManager mLayoutManager;

    RecyclerView recyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_detail, container, false);

        new Logcat().checkLogFileSize(getContext());

        // A null map is swapped for an empty one before it reaches the adapter, so the adapter
        // never receives null.
        HashMap historyDetail = (HashMap) getArguments().getSerializable("historyDetailObject");
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        Set set = null;
        if (historyDetail != null && historyDetail.size() > 0) {
            set = historyDetail.keySet();
        }

        // The view cache is sized to the number of keys, or 0 for a null or empty map, so every
        // row's view can be kept once built.
        recyclerView.setItemViewCacheSize(set != null ? set.size() : 0);
        recyclerView.setAdapter(new HistoryOnClickDetailAdapter(historyDetail != null ? historyDetail : new HashMap<>(), getAppointmentLogFields(), getContext()));

        return view;
    }

    /**
     * The profile's appointment-log fields in form order, or the default Log Type and Meeting
     * Notes fields that CreateCheckInActivity shows when the profile has none.
     */
    private List<BadgerAppointmentLogField> getAppointmentLogFields() {
        // A null parse result, an empty container list or containers whose field lists are all
        // null leave fields empty, which selects the defaults below.
        List<ApptLogFieldContainer> containers = new Gson().fromJson(BadgerPreferences.getBadgerProfileExtraFields(getContext()),
                new TypeToken<List<ApptLogFieldContainer>>() {
                }.getType());
        List<BadgerAppointmentLogField> fields = new ArrayList<>();
        if (containers != null) {
            for (ApptLogFieldContainer container : containers) {
                if (container.fields != null) {
                    fields.addAll(container.fields);
                }
            }
        }
        if (fields.isEmpty()) {
            // Each pair is a name followed by a type, and the name doubles as the label.
            String[][] defaults = {{"Log Type", "PicklistType"}, {"Meeting Notes", "MemoType"}};
            for (String[] nameAndType : defaults) {
                BadgerAppointmentLogField field = new BadgerAppointmentLogField();
                field.name = nameAndType[0];
                field.label = nameAndType[0];
                field.type = nameAndType[1];
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
