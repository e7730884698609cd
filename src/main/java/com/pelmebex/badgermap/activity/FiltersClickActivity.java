/*
 * Edits one badger data filter, either as a numeric min/max range or as a list of values that can
 * be switched on and off. onCreate reads the filter's name, label, mode, position and min/max
 * strings from the launching intent, records the name and label in BadgerPreferences, loads the
 * values cursor into the list, then shows only the pane matching the mode. Toggle changes write
 * the trueFalse column of dataFieldValues at once, while a numeric range is written to
 * badgerDataFields only when leaving through the home arrow or back.
 */
package com.pelmebex.badgermap.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.FilterClickDBAdapter;
import com.pelmebex.badgermap.database.Cursors;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

public class FiltersClickActivity extends AppCompatActivity {
    TextView textToggle;
    RecyclerView recyclerViewFilterClick;
    ConstraintLayout constraintRecyclerView, constraintMinMax;
    EditText edtMin, edtMax;
    TextView textDefault;
    NestedScrollView FilterClickNestedScrollView;
    private List<Values> values = new ArrayList<>();
    private FilterClickDBAdapter adapter;
    private SQLiteDatabase database;
    /**
     * name keys the badgerDataFields update, numericText picks the pane and save path, and
     * rawMin/rawMax are what the Default button restores.
     */
    private String name, numericText, rawMin, rawMax;
    SQLiteDBHelper dbHelper;
    // set on back press, where the activity is already finishing
    private boolean backPressed = false;

    /**
     * Intent extra defaulting to 0; it selects which dataFieldValues rows the toggle-all update
     * touches and which values the cursor loads.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters_click);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.icons___navigation_24px___white___back_arrow);
        initUi();
        name = getIntent().getStringExtra("filterName");
        String label = getIntent().getStringExtra("label");
        String min = getIntent().getStringExtra("min");
        String max = getIntent().getStringExtra("max");
        numericText = getIntent().getStringExtra("textNumeric");
        rawMin = getIntent().getStringExtra("rawMin");
        rawMax = getIntent().getStringExtra("rawMax");
        position = getIntent().getIntExtra("position", 0);


        Cursor cursor = Cursors.getBadgerValues(this, position, name);

        BadgerPreferences.setActiveFilterName(getBaseContext(), name);
        BadgerPreferences.setActiveFilterLabelName(this, label);
        // Without a label extra the title falls back to "Filter".
        if (label != null && getIntent() != null) {
            setTitle(label);
        } else {
            setTitle("Filter");
        }

        initRecyclerView(cursor);
        initListener();


        // Only the exact string "numeric" shows the range editor, prefilled with the intent's min
        // and max; any other mode shows the value list.
        if (numericText.equals("numeric")) {
            constraintRecyclerView.setVisibility(View.GONE);
            constraintMinMax.setVisibility(View.VISIBLE);
            edtMin.setText(min);
            edtMax.setText(max);
        } else {
            constraintMinMax.setVisibility(View.GONE);
            constraintRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Default only refills the fields from rawMin and rawMax; nothing reaches the database until
     * saveAndClose runs.
     */
    private void updateMinMaxFilters() {
        edtMin.setText(rawMin);
        edtMax.setText(rawMax);
    }

    /**
     * In numeric mode both fields must be non-empty; the typed strings are stored unparsed, as
     * bound arguments, on every badgerDataFields row with this name, and an empty field raises an
     * alert instead. Text mode just closes, and any other mode value makes the home arrow do
     * nothing.
     */
    private void saveAndClose() {
        if (numericText.equals("numeric")) {
            if (!edtMin.getText().toString().isEmpty() && !edtMax.getText().toString().isEmpty()) {
                dbHelper = new SQLiteDBHelper(this);
                database = dbHelper.getWritableDatabase();
                database.execSQL("update badgerDataFields set min=?,max=? where name=?;",
                        new Object[]{edtMin.getText().toString(), edtMax.getText().toString(), name});
                if (!backPressed)
                    finish();
            } else {
                CommonFunctions.showAlertDialog(this, "", "Min max should not be empty");
            }
        } else if (numericText.equals("text")) {
            finish();
        }
    }

    /**
     * Runs from onCreate and again after each toggle-all, building a new adapter over the cursor
     * it is given each time.
     */
    private void initRecyclerView(Cursor cursor) {
        recyclerViewFilterClick.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewFilterClick.setLayoutManager(layoutManager);
        recyclerViewFilterClick.setNestedScrollingEnabled(false);

        adapter = new FilterClickDBAdapter(this, cursor);
        recyclerViewFilterClick.setAdapter(adapter);
        adapter.notifyDataSetChanged();


    }

    @SuppressLint("SetTextI18n")
    private void initListener() {
        // Tapping the pane background hides the keyboard and both cursors; tapping a field shows
        // its cursor again.
        constraintMinMax.setOnClickListener(v -> {
            CommonFunctions.hideSoftKeyPad(FiltersClickActivity.this, v);
            edtMax.setCursorVisible(false);
            edtMin.setCursorVisible(false);
        });

        edtMin.setOnClickListener(view -> edtMin.setCursorVisible(true));
        edtMax.setOnClickListener(view -> edtMax.setCursorVisible(true));

        textToggle.setOnClickListener(v -> {
            // The button's text is the state: "Toggle All Off" writes "0" to all rows at this
            // position and "Toggle All On" writes "1", after which the label is recomputed from
            // the database.
            if (textToggle.getText().equals("Toggle All Off")) {
                updateToggleOnOff("0");
                setTextOnToggleClick();
            } else if (textToggle.getText().equals("Toggle All On")) {
                updateToggleOnOff("1");
                setTextOnToggleClick();
            }
        });
        textDefault.setOnClickListener(view -> updateMinMaxFilters());
    }

    /**
     * Updates every dataFieldValues row whose position matches, then reloads the cursor so the
     * list shows the new values.
     */
    private void updateToggleOnOff(String value) {
        dbHelper = new SQLiteDBHelper(this);
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("trueFalse", value);
        database.update("dataFieldValues", values, "position=" + position, null);
        initRecyclerView(Cursors.getBadgerValues(this, position, name));
    }

    /**
     * Changes a single row by _id; unlike updateToggleOnOff it neither reloads the list nor
     * updates the toggle label.
     */
    public void updateValuesFilter(String value, String id) {
        dbHelper = new SQLiteDBHelper(this);
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("trueFalse", value);
        database.update("dataFieldValues", values, "_id=" + id, null);
    }

    private void initUi() {
        textToggle = findViewById(R.id.textToggle);
        recyclerViewFilterClick = findViewById(R.id.recyclerViewFilterClick);
        constraintRecyclerView = findViewById(R.id.constraintRecyclerView);
        constraintMinMax = findViewById(R.id.constraintMinMax);
        edtMin = findViewById(R.id.edtMin);
        edtMax = findViewById(R.id.edtMax);
        textDefault = findViewById(R.id.textDefault);
        FilterClickNestedScrollView = findViewById(R.id.FilterClickNestedScrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home arrow goes through the same validation and save as the back button.
            case android.R.id.home:
                saveAndClose();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onResume() {
        super.onResume();
        setTextOnToggleClick();

    }

    @SuppressLint("SetTextI18n")
    public void setTextOnToggleClick() {

        position = getIntent().getIntExtra("position", 0);
        // A non-empty result from getBadgerValues0or1 for this position gives "Toggle All On", so
        // the next tap writes "1"; a null or empty result gives "Toggle All Off".
        if (Cursors.getBadgerValues0or1(this, position) != null && Cursors.getBadgerValues0or1(this, position).size() > 0) {
            textToggle.setText("Toggle All On");
        } else {
            textToggle.setText("Toggle All Off");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set before saving so saveAndClose does not call finish() a second time.
        backPressed = true;
        // The save still runs after the default back handling, so non-empty numeric values typed
        // before pressing back are written.
        saveAndClose();
    }


}
