/*
 * Lists the filterable data fields in a recycler view and lets the user clear every active filter.
 * On each resume the reset button is enabled or dimmed, depending on whether a tile-URL filter
 * string exists. The list is then rebuilt from the field cursor and a per-field values cursor:
 * numeric fields are always listed, and text fields only when they have at least one value row.
 * The reset button clears the active filter names in preferences, resets the filter state in the
 * database and rebuilds the list. The rebuild reads the restored ranges back from the database.
 */
package com.pelmebex.badgermap.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.VisualizeFilterDBAdapter;
import com.pelmebex.badgermap.database.Cursors;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

public class FiltersFragment extends Fragment {
    RecyclerView recyclerViewFilters;
    Button btnResetFilters;
    VisualizeFilterDBAdapter adapter;
    private SQLiteDatabase database;
    private SQLiteDBHelper dbHelper;
    private Cursor cursor;
    List<BadgerDataFields> dataFields = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filters, container, false);

        // The handle opened here is what updateResetFilters writes through; initRecyclerView opens
        // another on every rebuild.
        dbHelper = new SQLiteDBHelper(getContext());
        database = dbHelper.getWritableDatabase();

        initUi(view);
        initListener();

        return view;
    }

    private void initRecyclerView() {
        dbHelper = new SQLiteDBHelper(getContext());
        database = dbHelper.getWritableDatabase();
        recyclerViewFilters.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewFilters.setLayoutManager(layoutManager);

        String name;
        String label;
        String type;
        String min;
        String max;
        String rawmin;
        String rawmax;
        String value;
        int position;

        // One row per data field; each row's position and name are used below to look up that
        // field's value rows.
        cursor = Cursors.getBadgerDataFields(getContext());

        List<BadgerDataFields> dataFields = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                boolean isTextField = false;
                boolean fieldAdded = false;

                position = cursor.getInt(cursor.getColumnIndex("position"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                label = cursor.getString(cursor.getColumnIndex("label"));
                type =
                    cursor.getString(cursor.getColumnIndex("type"));
                min = cursor.getString(cursor.getColumnIndex("min"));
                max = cursor.getString(cursor.getColumnIndex("max"));
                rawmin = cursor.getString(cursor.getColumnIndex("rawMin"));
                rawmax = cursor.getString(cursor.getColumnIndex("rawMax"));

                // Numeric fields are listed whether or not they have value rows. min and max hold
                // the current filter range, and rawMin and rawMax hold the full range that a reset
                // copies back.
                if (type.equals("numeric")) {
                    BadgerDataFields dataField = new BadgerDataFields();
                    dataField.setName(name);
                    dataField.setLabel(label);
                    dataField.setType(type);
                    dataField.setMin(min);
                    dataField.setMax(max);
                    dataField.setRawmax(rawmax);
                    dataField.setRawmin(rawmin);
                    dataField.setPosition(position);

                    dataFields.add(dataField);
                    fieldAdded = true;
                    Log.i("@colorize", "NameNumeric: " + label);
                }

                // A text field is listed once, only if it has at least one value
                Cursor valuesCursor = Cursors.getBadgerValues(getContext(), position, name);
                if (valuesCursor.moveToFirst()) {
                    do {
                        // fieldAdded also covers text fields, so a text field is added on its first
                        // value row only, however many value rows follow.
                        if (!fieldAdded && type.equals("text")) {
                            BadgerDataFields dataField = new BadgerDataFields();
                            dataField.setName(name);
                            dataField.setLabel(label);
                            dataField.setType(type);
                            dataField.setMin(min);
                            dataField.setMax(max);
                            dataField.setRawmax(rawmax);
                            dataField.setRawmin(rawmin);
                            dataField.setPosition(position);

                            dataFields.add(dataField);
                            fieldAdded = true;
                            isTextField = true;
                            Log.i("@colorize", "NameText: " + label);
                        }
                        // isTextField is set only in the pass that added the field, so values are
                        // logged from that row and every later row of the same field.
                        if (isTextField) {
                            value = valuesCursor.getString(valuesCursor.getColumnIndex("text"));
                            if (value != null && !value.isEmpty()) {
                                Log.i("@colorize", "Values: " + value);
                            }
                        }
                    } while (valuesCursor.moveToNext());
                }
                // Closed once per field, so no values cursor stays open across the outer loop.
                valuesCursor.close();
            } while (cursor.moveToNext());
        }
        cursor.close();

        // A new adapter is built on each rebuild, so it always holds the freshly read list rather
        // than a stale one.
        adapter = new VisualizeFilterDBAdapter(getContext(), dataFields);
        recyclerViewFilters.setAdapter(adapter);
    }

    private void initListener() {
        btnResetFilters.setOnClickListener(view -> {
            // The order is preferences, then database, then button state, then the rebuild, which
            // must come last so it reads the reset ranges.
            BadgerPreferences.setActiveFilterName(getContext(), null);
            BadgerPreferences.setActiveFilterLabelName(getContext(), null);
            updateResetFilters();
            // Stays dimmed at 0.5 alpha, the same look onResume uses for the disabled state, until
            // a later resume finds a non-empty filter string.
            btnResetFilters.setEnabled(false);
            btnResetFilters.setAlpha(0.5f);
            initRecyclerView();
        });
    }

    /**
     * Undoes every filter in the database. Value rows with trueFalse 0 are set back to 1. Each
     * numeric field's min and max are copied from rawMin and rawMax; for example, a field with raw
     * range 0 to 100 filtered to 20 to 50 goes back to 0 to 100.
     */
    private void updateResetFilters() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("trueFalse", "1");
        database.update("dataFieldValues", contentValues, "trueFalse" + "=0", null);

        database.execSQL(
            "update badgerDataFields set min = rawMin, max=rawMax where type ='numeric' ");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty filter string for the tiles URL means some filter is active, so reset is
        // offered. The list is rebuilt on every resume, so filter changes made elsewhere show up
        // here.
        if (!CommonFunctions.getFilterStringForTilesUrl(getContext()).isEmpty()) {
            btnResetFilters.setEnabled(true);
            btnResetFilters.setAlpha(1f);
        } else {
            btnResetFilters.setEnabled(false);
            btnResetFilters.setAlpha(0.5f);
        }
        initRecyclerView();
    }

    private void initUi(View view) {
        recyclerViewFilters = view.findViewById(R.id.recyclerViewFilters);
        btnResetFilters = view.findViewById(R.id.btnResetFilters);
    }
}
