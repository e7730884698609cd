/*
 * Shows the user's customers in a RecyclerView and switches its behaviour on the host activity's
 * local class name, either MainActivity or AddToRouteActivity. Loads come from onResume and from
 * pull-to-refresh, and both are skipped when offline. In MainActivity a load is also skipped while
 * the search box of that activity's accountFragment holds text. getCustomersList fetches a JSON
 * array with Volley, parses it with Gson into customersArrayList, stores it in AppData and binds a
 * fresh adapter. filter then narrows that stored list locally, while searchCustomers asks the
 * server and binds a separate adapter. The FAB appears only for users with the "create" permission
 * and opens CreateAccountActivity.
 */
package com.pelmebex.badgermap.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.CreateAccountActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.adapter.AccountListAdapter;
import com.pelmebex.badgermap.adapter.AccountListSearchCustomerAdapter;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.tools.IndexLayoutManager;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * customersArrayList is replaced with a new list on each successful load, so a reference taken
 * earlier from this public field points at stale data afterwards.
 */
public class AccountList extends Fragment {

    TextView accountsNotAvailable;
    View layoutAccountsBlank;
    private RecyclerView recyclerView;
    public ProgressBar progressBar;
    /**
     * Starts as an empty list so filter can iterate before the first response arrives.
     */
    public List<BadgerCustomer> customersArrayList = new ArrayList<>();
    public List<String> CustIDForRoute = new ArrayList<>();
    RelativeLayout RelativeSwipe,Relative2;
    private LinearLayoutManager mLayoutManager;
    public AccountListAdapter adapter;
    private Context context;
    public SwipeRefreshLayout swipeRefreshLayout;
    FloatingActionButton fab_accounts;
    public IndexLayoutManager index_layout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        final View view = inflater.inflate(R.layout.account_list, container, false);

        // Must run before any listener setup below, since every view field is null until initUi
        // assigns it.
        initUi(view);


        // This interim layout manager lets the list render before data arrives; getCustomersList
        // and searchCustomers each replace it with their own.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // A pull hides the keyboard and, when online, reloads according to the host activity.
        swipeRefreshLayout.setOnRefreshListener(() -> {

            swipeRefreshLayout.setRefreshing(true);
            CommonFunctions.hideSoftKeyPad(getContext(), view);
            if (getContext() != null) {
                if (!Network.isOffline(getContext())) {

                    if (getActivity() != null) {
                        // getLocalClassName returns the activity class name relative to the app
                        // package, which is why it is compared with "activity.MainActivity" rather
                        // than the fully qualified name.
                        if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {

                            if (getActivity() != null && ((MainActivity) getActivity()).accountFragment != null) {
                                // A non-empty search box blocks the reload, because
                                // getCustomersList would otherwise replace the search results with
                                // the full list.
                                if (((MainActivity) getActivity()).accountFragment.edt_search_account.getText().toString().isEmpty())
                                getCustomersList();
                            }

                        } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {
                            // In AddToRouteActivity the FAB is removed from layout (GONE) and the
                            // list always reloads.
                            fab_accounts.setVisibility(View.GONE);
                            getCustomersList();

                        }

                        // The spinner stops right after the request is issued, not when the
                        // response arrives. With any other host activity nothing loads and the
                        // spinner simply stops here.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.textNoInternetConnection, Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The scroll listener is added only in MainActivity, so the FAB and swipe handling below
        // do not apply in AddToRouteActivity.
        if (getActivity() != null && (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity"))) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Swipe-to-refresh is disabled during scrolling and re-enabled only when the
                    // list cannot scroll further up, so a pull gesture refreshes only from the
                    // top.
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(false);
                    if (!recyclerView.canScrollVertically(-1)) {
                        swipeRefreshLayout.setEnabled(true);
                    }

                    // Both directions leave the FAB hidden, and dy == 0 leaves it unchanged;
                    // onScrollStateChanged brings it back once scrolling goes idle.
                    if (dy > 0) {
                        // Scrolling down, hide the FAB
                        fab_accounts.hide();
                    } else if (dy < 0) {
                        // Scrolling up, hide the FAB if it is visible
                        if (fab_accounts.isShown()) {
                            fab_accounts.hide();
                        }
                    }

                }
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // The FAB reappears only for users with the "create" account permission.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE){
                        if(CommonFunctions.checkUserAccountPermission("create",getContext())){
                            fab_accounts.show();
                        }
                    }
                    // The top-of-list check is repeated on every state change, not only inside
                    // onScrolled.
                    if (!recyclerView.canScrollVertically(-1)) {
                        swipeRefreshLayout.setEnabled(true);
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        }

        // Clearing the shared customer in AppData before launching means CreateAccountActivity
        // does not start from a previously selected customer.
        fab_accounts.setOnClickListener(view1 -> {
            AppData.getInstance().setCustomers(null);
            startActivity(new Intent(getContext(), CreateAccountActivity.class));
        });
        // Installs the touch listener that hides the keyboard; it must come after initUi because
        // it uses recyclerView.
        hideSoftInput();
        // The FAB's starting visibility follows the "create" permission, checked once here and
        // again on each onResume.
        if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
            if (CommonFunctions.checkUserAccountPermission("create", getContext())) {
                fab_accounts.show();
            } else {
                fab_accounts.hide();
            }
            ((MainActivity) getActivity()).setOnBackClickListener(() -> {
                AppData.getInstance().setSearchEditValue(false);
                return false;
            });

        }
        return view;
    }
    /**
     * Binds every view field from the inflated layout; the other methods expect these to be set.
     */
    private void initUi(View view) {
        accountsNotAvailable = view.findViewById(R.id.accountsNotAvailable);
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        layoutAccountsBlank=view.findViewById(R.id.layoutAccountsBlank);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        index_layout = view.findViewById(R.id.index_layout);
        fab_accounts = view.findViewById(R.id.fab_accounts);
        RelativeSwipe = view.findViewById(R.id.RelativeSwipe);
        Relative2 = view.findViewById(R.id.Relative2);
    }


    @Override
    public void onResume() {
        super.onResume();

        // When the flag is set, this resume skips the reload once and clears the flag, so the list
        // currently shown stays in place.
        if (AppData.getInstance().isSearchEditValue()) {
            AppData.getInstance().setSearchEditValue(false);

        } else {
            if (getContext() != null) {
                if (!Network.isOffline(getContext())) {
                    if (getActivity() != null) {
                        if (getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                            if (CommonFunctions.checkUserAccountPermission("create", getContext())) {
                                fab_accounts.show();
                            } else {
                                fab_accounts.hide();
                            }
                            if (getActivity() != null && ((MainActivity) getActivity()).accountFragment != null) {
                                if (((MainActivity) getActivity()).accountFragment.edt_search_account.getText().toString().isEmpty()) {
                                    getCustomersList();
                                }
                            }

                        } else if (getActivity().getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {
                            // Only in AddToRouteActivity is the progress bar shown; both the
                            // response and the String onError hide it again.
                            progressBar.setVisibility(View.VISIBLE);
                            getCustomersList();
                            fab_accounts.setVisibility(View.GONE);

                        }
                    }
                } else {
                    // This path uses a literal message, whereas the refresh path uses the string
                    // resource.
                    Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("@aaaa", "setUserVisibleHintAccountList");
    }


    /**
     * Builds the customers URL from the stored user and subordinate id, then replaces the list,
     * adapter and blank-state layouts with the response.
     */
    public void getCustomersList() {
        String params = "";
        String apiUrlForCustomerList = "";
        if (getContext() != null) {
            BadgerUser badgerUser = BadgerPreferences.getBadgerUser(getContext());
            if (badgerUser.is_manager) {
                // The first load for a manager seeds the subordinate id with the manager's own id,
                // so the default view shows the manager's own customers.
                if (BadgerPreferences.getSubordinateUserId(getContext()) == null) {
                    BadgerPreferences.setSubordinateUserId(getContext(), badgerUser.getId());
                }
                // Managers viewing a subordinate request that user's customers
                if (!badgerUser.getId().equalsIgnoreCase(BadgerPreferences.getSubordinateUserId(getContext()))) {
                    params = "rn=" + BadgerPreferences.getSubordinateUserId(getContext());
                    apiUrlForCustomerList = "https://api.salesmap.example/api/2/customers/" + "?" + params;
                } else {
                    apiUrlForCustomerList = "https://api.salesmap.example/api/2/customers/";
                }
            } else {
                apiUrlForCustomerList = "https://api.salesmap.example/api/2/customers/";
            }
        }
        // Of the two onError overloads the listener declares, only the String one does any work
        // here.
        VolleyUtils.GET_METHOD_JSON_ARRAY(getContext(), apiUrlForCustomerList, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (getActivity() != null) {
                    if (getActivity().getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                Log.e("@Error","getCustomersList"+message);
            }

            @SuppressLint("ResourceType")
            @Override
            public void onResponse(Object response) {
                // Defaults to 0, so the list opens at the top when no newly created id matches.
                int position = 0;
                if (getActivity() != null) {
                    if (getActivity().getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                Gson gson = new Gson();
                // Gson reads the JSON array text into a new list that replaces the field.
                customersArrayList = gson.fromJson(response.toString(), new TypeToken<ArrayList<BadgerCustomer>>() {
                }.getType());

                Log.i("@response","getCustomersList"+response);
                // The parsed list is also kept in AppData for other screens to read.
                AppData.getInstance().setCustomersList(customersArrayList);

                // Scroll to the newly created customer, if there is one
                if (AppData.getInstance().getNewlyCreatedId() != null) {

                    // A match records its index and resets the stored id to a single space, so
                    // later iterations no longer match. For example, id "abc" found at index 3
                    // gives position 3 and scrollToPosition(3). The single-space value is not
                    // empty, so the next load runs the loop but finds nothing.
                    if(!AppData.getInstance().getNewlyCreatedId().isEmpty()){
                        for (int i = 0; i < customersArrayList.size(); i++) {
                            if (AppData.getInstance().getNewlyCreatedId().equalsIgnoreCase(customersArrayList.get(i).id)) {
                                position = i;
                                AppData.getInstance().setNewlyCreatedId(" ");
                            }
                        }
                    }

                }

                if (customersArrayList != null && customersArrayList.size() > 0) {

                    // Every successful load builds a new layout manager and a new adapter instead
                    // of updating the old ones.
                    recyclerView.setHasFixedSize(true);
                    mLayoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setNestedScrollingEnabled(false);
                    adapter = new AccountListAdapter(getContext(),customersArrayList);
                    recyclerView.setAdapter(adapter);
                    recyclerView.scrollToPosition(position);
                    // The view cache is sized to the whole list, so off-screen rows are kept
                    // rather than rebound.
                    recyclerView.setItemViewCacheSize(customersArrayList.size());
                    // The index bar is attached after the adapter is set, so it sees the new data.
                    index_layout.attach(recyclerView);


                    // In MainActivity, the list and blank layouts belong to accountFragment, and
                    // each is null-checked before its visibility is changed.
                    if (getActivity() != null && getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity") && ((MainActivity) getActivity()).accountFragment != null) {
                        if (((MainActivity) getActivity()).accountFragment.layoutAccounts != null) {
                            ((MainActivity) getActivity()).accountFragment.layoutAccounts.setVisibility(View.VISIBLE);
                        }
                        if (((MainActivity) getActivity()).accountFragment.layoutAccountsBlank != null) {
                            ((MainActivity) getActivity()).accountFragment.layoutAccountsBlank.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (getActivity() != null && getActivity().getLocalClassName().equalsIgnoreCase("activity.MainActivity") && ((MainActivity) getActivity()).accountFragment != null) {

                        if (((MainActivity) getActivity()).accountFragment.layoutAccounts != null) {
                            ((MainActivity) getActivity()).accountFragment.layoutAccounts.setVisibility(View.GONE);
                        }
                        if (((MainActivity) getActivity()).accountFragment.layoutAccountsBlank != null) {
                            ((MainActivity) getActivity()).accountFragment.layoutAccountsBlank.setVisibility(View.VISIBLE);
                        }
                        // The blank layout's create button shows only with the "create" permission.
                        ((MainActivity) getActivity()).accountFragment.setBlankLayouts(true);
                    }
                }
                // Stops the pull spinner once the data has been bound.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            // Failures passed to this VolleyError overload are not handled.
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Keeps customers whose last name contains the text, ignoring case, searching only the last
     * full load. For example, "SMI" matches "Smith", and an empty string matches everyone.
     */
    public void filter(String text){

        ArrayList<BadgerCustomer> filteredList = new ArrayList<>();

        for(BadgerCustomer item : customersArrayList){
            if(item.getLast_name().toLowerCase().contains(text.toLowerCase())){
                filteredList.add(item);
            }
        }

        // When matches exist, the adapter created by getCustomersList gets the filtered list. When
        // none match, the list and index bar are hidden and the adapter keeps its old items.
        if(filteredList.size()>0){
            recyclerView.setVisibility(View.VISIBLE);
            index_layout.setVisibility(View.VISIBLE);

            adapter.updateList(filteredList);
        }else {
            if(recyclerView!=null) {
                recyclerView.setVisibility(View.GONE);
                index_layout.setVisibility(View.GONE);

            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void hideSoftInput() {
        // In MainActivity, touching the list hides the search box's cursor and the keyboard.
        // Returning false leaves the touch unconsumed, so scrolling and row clicks still work.
        recyclerView.setOnTouchListener((view1, motionEvent) -> {
            if (getActivity() != null) {
                if (!getActivity().getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {
                    if (getActivity() != null && ((MainActivity) getActivity()).accountFragment != null) {
                        ((MainActivity) getActivity()).accountFragment.edt_search_account.setCursorVisible(false);
                    }
                }
            }
            CommonFunctions.hideSoftKeyPad(getContext(), view1);
            return false;
        });

    }
    /**
     * Server-side search: the text is URL-encoded with UTF-8, so "john doe" is sent as
     * "q=john+doe".
     */
    public void searchCustomers( String searchString){
        Log.i("@string","Account Search String: "+searchString);

        String query = searchString;
        // A null searchString skips encoding, and string concatenation then sends the literal text
        // "null".
        if (searchString != null) {
            try {
                query = URLEncoder.encode(searchString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                query = searchString;
            }
        }
        String url = "https://api.salesmap.example/api/2/customers/search/?q="+query;
        Log.i("@url","Account Search String: "+url);


        VolleyUtils.GET_METHOD_JSON_ARRAY(getContext(), url, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@searchCustomers","OnError: "+message);

            }

            @Override
            public void onResponse(Object response) {
                Log.i("@searchCustomers","response: "+response);

                Gson gson = new Gson();
                // Results go into a local list, so customersArrayList and filter still refer to
                // the last full load.
                List<BadgerCustomer>  customerSearchArrayList  = gson.fromJson(response.toString(), new TypeToken<ArrayList<BadgerCustomer>>() {}.getType());
                if(customerSearchArrayList!=null&&customerSearchArrayList.size()>0){

                    recyclerView.setVisibility(View.VISIBLE);
                    index_layout.setVisibility(View.VISIBLE);

                    recyclerView.setHasFixedSize(true);
                    mLayoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setNestedScrollingEnabled(false);
                    // This local adapter shadows the field; the field adapter still refers to the
                    // one built by getCustomersList.
                    AccountListSearchCustomerAdapter adapter = new AccountListSearchCustomerAdapter( getContext() , customerSearchArrayList);
                    recyclerView.setAdapter(adapter);
                    index_layout.attach(recyclerView);
                    recyclerView.setItemViewCacheSize(customerSearchArrayList.size());
                } else {
                    // With no results, the RecyclerView stays visible with whatever adapter it
                    // already had; only the index bar is hidden, and a toast reports the empty
                    // result.
                    recyclerView.setVisibility(View.VISIBLE);
                    index_layout.setVisibility(View.GONE);

                    Toast.makeText(getContext(), "No Records found", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(VolleyError error) {

            }
        });


    }
}
