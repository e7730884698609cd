/*
 * Loads the current customer's appointment history from the server and lists it, or shows an
 * empty-state text when none comes back. The customer id is read once in onCreateView from
 * AppData. getHistoryDetails fetches a JSON array for that id, parses it with Gson into
 * historyDetails and only then builds the adapter through initRecyclerView. When AppData's
 * new-check-in flag is set, onResume restores the toolbar of any visible details fragment, fetches
 * again and clears the flag. The progress bar is shown for each request and hidden on the response
 * path and both error paths.
 */
package com.pelmebex.badgermap.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.HistoryDetailsAdapter;
import com.pelmebex.badgermap.domain.HistoryDetails;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.Logcat;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class HistoryTabFragment extends Fragment {

    /**
     * Replaced as a whole by each successful response, not appended to; initRecyclerView reads it
     * right after parsing.
     */
    public List<HistoryDetails> historyDetails = new ArrayList<>();
    public RecyclerView recyclerView;
    public HistoryDetailsAdapter adapter;
    public ProgressBar progressBarHistoryFragment;
    TextView textEmpty;
    /**
     * Set only in onCreateView, so refreshes from onResume fetch the same customer.
     */
    private String custId;

    public HistoryTabFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_tab, container, false);

        new Logcat().checkLogFileSize(getContext());

        AppData.getInstance();

        custId = AppData.getCustomers().getId();

        initUi(view);
        // Must follow initUi, because the request shows the progress bar at once and its callbacks
        // touch the list and the empty text.
        getHistoryDetails(getContext());
        return view;
    }

    public void initRecyclerView() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // A null or empty list leaves any earlier adapter in place; the response handler hides the
        // list in that case.
        if (historyDetails != null && historyDetails.size() > 0) {
            adapter = new HistoryDetailsAdapter(historyDetails, getContext());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The cache is sized to the item count, so each row keeps its view once it has been
            // built.
            recyclerView.setItemViewCacheSize(historyDetails.size());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppData.getInstance();
        // A refresh happens only after a new check-in. The flag is cleared afterwards, so later
        // resumes do not fetch again until it is set once more.
        if (AppData.isNewCheckInAdded()) {
            checkForActiveDetailsFragment();
            getHistoryDetails(getContext());
            AppData.getInstance();
            AppData.setNewCheckInAdded(false);
        }
    }

    /**
     * Looks up the details fragment under each of the four tags it may have been added with. For
     * each one that is visible and whose menu text is exactly one space, it restores the Edit
     * text, hides the history details panel and shows the toolbar. A fragment with any other text
     * is left untouched.
     */
    private void checkForActiveDetailsFragment() {
        DetailsFragment detailsFragmentFromAccount =
            (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromAccount");
        if (detailsFragmentFromAccount != null) {
            if (detailsFragmentFromAccount.isVisible()) {
                if (detailsFragmentFromAccount.textViewMenuDetails.getText().equals(" ")) {
                    detailsFragmentFromAccount.textViewMenuDetails.setVisibility(View.VISIBLE);
                    detailsFragmentFromAccount.textViewMenuDetails.setText(R.string.textEdit);
                    detailsFragmentFromAccount.constraintHistoryDetails.setVisibility(View.GONE);
                    detailsFragmentFromAccount.relativeLayoutToolbar.setVisibility(View.VISIBLE);
                }
            }
        }
        DetailsFragment detailsFragmentFromMap =
            (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromMap");
        if (detailsFragmentFromMap != null) {
            if (detailsFragmentFromMap.isVisible()) {
                if (detailsFragmentFromMap.textViewMenuDetails.getText().equals(" ")) {
                    detailsFragmentFromMap.textViewMenuDetails.setVisibility(View.VISIBLE);
                    detailsFragmentFromMap.textViewMenuDetails.setText(R.string.textEdit);
                    detailsFragmentFromMap.constraintHistoryDetails.setVisibility(View.GONE);
                    detailsFragmentFromMap.relativeLayoutToolbar.setVisibility(View.VISIBLE);
                }
            }
        }
        DetailsFragment detailsFragmentFromRouteDetails =
            (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromRouteDetails");
        if (detailsFragmentFromRouteDetails != null) {
            if (detailsFragmentFromRouteDetails.isVisible()) {
                if (detailsFragmentFromRouteDetails.textViewMenuDetails.getText().equals(" ")) {
                    detailsFragmentFromRouteDetails.textViewMenuDetails.setVisibility(View.VISIBLE);
                    detailsFragmentFromRouteDetails.textViewMenuDetails.setText(R.string.textEdit);
                    detailsFragmentFromRouteDetails.constraintHistoryDetails.setVisibility(View.GONE);
                    detailsFragmentFromRouteDetails.relativeLayoutToolbar.setVisibility(View.VISIBLE);
                }
            }
        }
        DetailsFragment detailsFragmentFromAppointment =
            (DetailsFragment) getFragmentManager().findFragmentByTag("detailsFragmentTagFromAppointment");
        if (detailsFragmentFromAppointment != null) {
            if (detailsFragmentFromAppointment.isVisible()) {
                if (detailsFragmentFromAppointment.textViewMenuDetails.getText().equals(" ")) {
                    detailsFragmentFromAppointment.textViewMenuDetails.setVisibility(View.VISIBLE);
                    detailsFragmentFromAppointment.textViewMenuDetails.setText(R.string.textEdit);
                    detailsFragmentFromAppointment.constraintHistoryDetails.setVisibility(View.GONE);
                    detailsFragmentFromAppointment.relativeLayoutToolbar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void getHistoryDetails(Context context) {
        progressBarHistoryFragment.setVisibility(View.VISIBLE);
        // The customer id goes into the appointments query string as it stands.
        String url = "https://api.sales-maps.example/api/2/appointments/?customer_id=" + custId;
        Log.i("@url", "Url GetHistoryDetails: " + url);
        // The listener has two onError overloads, one taking a message and one taking a
        // VolleyError. Both only log and hide the progress bar, leaving the current list and empty
        // text as they were.
        VolleyUtils.GET_METHOD_JSON_ARRAY(context, url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@onError", "GetHistoryDetails: " + message);
                progressBarHistoryFragment.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@onResponse", "GetHistoryDetails: " + response);

                Gson gson = new Gson();
                // A null result or an empty array takes the else branch, which hides the list and
                // shows the empty text.
                historyDetails =
                    gson.fromJson(response.toString(), new TypeToken<ArrayList<HistoryDetails>>() {
                    }.getType());
                if (historyDetails != null && historyDetails.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    textEmpty.setVisibility(View.GONE);

                    initRecyclerView();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    textEmpty.setVisibility(View.VISIBLE);
                }
                // Hidden after either branch, so the spinner never outlives a response.
                progressBarHistoryFragment.setVisibility(View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("@onError", "GetHistoryDetails: " + error.getMessage());
                progressBarHistoryFragment.setVisibility(View.GONE);
            }
        });

    }

    private void initUi(View view) {
        progressBarHistoryFragment = view.findViewById(R.id.progressBarHistoryTab);
        textEmpty = view.findViewById(R.id.textEmpty);
        recyclerView = view.findViewById(R.id.recyclerView);
    }
}
