/*
 * Fills both fields from the stored defaults and lets each search icon open the Places
 * autocomplete screen under its own request code. onActivityResult copies the picked address into
 * the field that code names. done reads both trimmed fields and, depending on which extra opened
 * the screen, either stores them or returns them to the caller; in every case it then closes the
 * screen.
 */
package com.pelmebex.badgermap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

/**
 * Asks for a start and an end address, typed or picked on the Places autocomplete screen. Opened
 * with the extra "settingsFrag" it stores them as the default start and end locations. Opened
 * with "routeFrag" by CurrentRouteFragment it hands them back: "startLocation" and "endLoc" for a
 * start request, "endLocation" for an end request.
 */
public class StartEndLocationActivity extends AppCompatActivity {
    /**
     * Request codes of the autocomplete screen, one per field.
     */
    private static final int START_LOC = 111;
    /**
     * START_LOC and END_LOC must differ, because onActivityResult tells the two searches apart
     * only by this code.
     */
    private static final int END_LOC = 110;
    /**
     * Places is initialised with this key on the first search, and later searches reuse it.
     */
    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    Toolbar toolbar;
    TextView textDone;
    EditText edtStartLocation, edtEndLocation;
    ImageView imgSearchStart, imgSearchEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_end_location);
        initUi();
        initListener();
        // Both modes start from the stored defaults.
        edtStartLocation.setText(BadgerPreferences.getStartLocation(this));
        edtEndLocation.setText(BadgerPreferences.getEndLocation(this));
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarStartEndLocation);
        textDone = findViewById(R.id.textDone);
        edtStartLocation = findViewById(R.id.edtStartLocation);
        edtEndLocation = findViewById(R.id.edtEndLocation);
        imgSearchStart = findViewById(R.id.imgSearchStart);
        imgSearchEnd = findViewById(R.id.imgSearchEnd);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(view -> finish());
        imgSearchStart.setOnClickListener(view -> openActivityIntentAutoComplete(START_LOC));
        imgSearchEnd.setOnClickListener(view -> openActivityIntentAutoComplete(END_LOC));
        textDone.setOnClickListener(view -> done());
    }

    private void openActivityIntentAutoComplete(int requestCode) {
        if (!Places.isInitialized()) {
            Places.initialize(this, GOOGLE_API_KEY);
        }
        // Four place fields are requested, but onActivityResult reads back only the address.
        List<Place.Field> fieldList = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fieldList).build(this);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed search gives a result other than RESULT_OK, and both fields stay
        // as they were.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            // A place without an address changes neither field.
            if (place != null && place.getAddress() != null) {
                // The request code tells which search icon was tapped, so the address lands in the
                // matching field.
                if (requestCode == START_LOC) {
                    edtStartLocation.setText(place.getAddress());
                } else if (requestCode == END_LOC) {
                    edtEndLocation.setText(place.getAddress());
                }
            }
        }
    }

    private void done() {
        String startLocation = edtStartLocation.getText().toString().trim();
        String endLocation = edtEndLocation.getText().toString().trim();
        // In settings mode both values are stored even when blank, which clears a default. No
        // result is set, so the caller gets RESULT_CANCELED.
        if (getIntent().getStringExtra("settingsFrag") != null) {
            BadgerPreferences.setStartLocation(this, startLocation);
            BadgerPreferences.setEndLocation(this, endLocation);
        } else if (!startLocation.isEmpty() || !endLocation.isEmpty()) {
            Intent data = new Intent();
            data.putExtra("startLocation", startLocation);
            data.putExtra("endLoc", endLocation);
            // The end address goes under two keys, so either kind of request finds it.
            data.putExtra("endLocation", endLocation);
            setResult(Activity.RESULT_OK, data);
        }
        // The screen closes after every Done tap, whether or not anything was stored or returned.
        finish();
    }
}
