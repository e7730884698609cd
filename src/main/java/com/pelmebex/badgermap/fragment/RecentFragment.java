/*
 * Shows every row of the accounts table, newest timestamp first, in a list with pull-to-refresh.
 * onCreateView opens a writable database through SQLiteDBHelper, wires the swipe layout and calls
 * initRecyclerView, which queries the table and attaches a new RecentAccountsAdapter; each swipe
 * repeats that step. filterRecentContactList swaps in a keyword-filtered cursor from Cursors, and
 * deleteDataFromTable clears the table and rebinds the list. The database, cursor and adapter
 * fields are shared by these methods, so the view must be created before deleteDataFromTable uses
 * recyclerView.
 */
package com.pelmebex.badgermap.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.RecentAccountsAdapter;
import com.pelmebex.badgermap.database.Cursors;
import com.pelmebex.badgermap.database.SQLiteDBHelper;

public class RecentFragment extends Fragment {
    private SQLiteDatabase database;
    Cursors cursors = new Cursors();
    private Cursor cursor;
    private RecyclerView recyclerView;
    private RecentAccountsAdapter accountsAdapter;
    private SwipeRefreshLayout swipeToRefresh;

    public RecentFragment() {

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.resent, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);
        SQLiteDBHelper helper = new SQLiteDBHelper(getContext());
        // Kept in a field because getAllItems reads it, so it must be set before initRecyclerView
        // runs on the next lines.
        database = helper.getWritableDatabase();
        swipeToRefresh = v.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setColorSchemeResources(R.color.colorAccent);
        initRecyclerView();
        // A pull rebuilds the layout manager and adapter from a fresh query; initRecyclerView then
        // turns the spinner off again.
        swipeToRefresh.setOnRefreshListener(() -> {
            swipeToRefresh.setRefreshing(true);
            initRecyclerView();
        });
        return v;
    }

    /**
     * Runs on view creation and on every swipe, and stops the refresh indicator even when the
     * query returns null.
     */
    private void initRecyclerView() {

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        cursor = getAllItems();
        swipeToRefresh.setRefreshing(false);
        if (cursor != null) {
            // The adapter is built on the first cursor and then handed a second query result
            // through swapCursor, so each call queries the table twice.
            accountsAdapter = new RecentAccountsAdapter(getContext(), cursor);
            recyclerView.setAdapter(accountsAdapter);
            accountsAdapter.swapCursor(getAllItems());
        }
    }


    //get all data from accounts table
    private Cursor getAllItems() {
        // Null columns, selection and grouping select all columns of all rows, ordered by
        // descending timestamp.
        return database.query(
                "accounts",
                null,
                null,
                null,
                null,
                null,
                "timestamp DESC"
        );
    }

    //filter the search result
    public void filterRecentContactList(Context context, String keyword) {
        // The filtered cursor is stored either way, but it reaches the list only once
        // initRecyclerView has created an adapter.
        cursor = cursors.getRecentContactByKeyword(context, keyword);
        if (accountsAdapter != null)
            accountsAdapter.swapCursor(cursor);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    public void deleteDataFromTable() {
        SQLiteDBHelper helper = new SQLiteDBHelper(getContext());
        database = helper.getWritableDatabase();
        // The delete statement runs through rawQuery, and whatever cursor it returns becomes the
        // new adapter's data.
        cursor = database.rawQuery("delete from accounts", null);
        if (cursor != null) {
            accountsAdapter = new RecentAccountsAdapter(getContext(), cursor);
            recyclerView.setAdapter(accountsAdapter);
        }
    }
}
