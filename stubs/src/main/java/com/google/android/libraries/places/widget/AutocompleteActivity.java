// Stand-in for the Places SDK (com.google.android.libraries.places.widget.AutocompleteActivity): a plain place picker.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.List;

/**
 * One text field and an OK button, with no suggestions. OK returns RESULT_OK with a Place named by
 * the typed text; Android's Geocoder, when it knows the text, gives the address line and lat/lng.
 * Back returns RESULT_CANCELED. Without Places.initialize it returns RESULT_ERROR at once.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private EditText editPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            Intent data = new Intent();
            data.putExtra(Autocomplete.EXTRA_STATUS_CODE, 13);
            data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "Places must be initialized first.");
            setResult(RESULT_ERROR, data);
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        editPlace = new EditText(this);
        editPlace.setHint("Search");
        editPlace.setSingleLine(true);
        Button buttonOk = new Button(this);
        buttonOk.setText("OK");
        buttonOk.setOnClickListener(view -> returnPlace());
        layout.addView(editPlace);
        layout.addView(buttonOk);
        setContentView(layout);
    }

    private void returnPlace() {
        String text = editPlace.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        String address = text;
        LatLng latLng = null;
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(this).getFromLocationName(text, 1);
                if (found != null && !found.isEmpty()) {
                    Address first = found.get(0);
                    latLng = new LatLng(first.getLatitude(), first.getLongitude());
                    if (first.getMaxAddressLineIndex() >= 0) {
                        address = first.getAddressLine(0);
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                latLng = null;
            }
        }
        Intent data = new Intent();
        // The Place carries no id, phone or hours, whatever fields were asked for; the SDK's
        // picker returns a Place with its ID and the requested fields.
        data.putExtra(Autocomplete.EXTRA_PLACE, new Place(null, text, address, latLng, null, null));
        setResult(RESULT_OK, data);
        finish();
    }
}
