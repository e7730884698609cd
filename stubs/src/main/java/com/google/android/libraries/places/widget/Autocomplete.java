// Stand-in for the Places SDK (com.google.android.libraries.places.widget.Autocomplete): opens the place picker and reads its answer.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_PLACE = "places/place";
    static final String EXTRA_STATUS_CODE = "places/status_code";
    static final String EXTRA_STATUS_MESSAGE = "places/status_message";

    private Autocomplete() {
    }

    /**
     * The Place the picker returned with RESULT_OK; null for an Intent that carries none.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    /**
     * Why the picker returned AutocompleteActivity.RESULT_ERROR.
     */
    public static Status getStatusFromIntent(Intent intent) {
        String message = intent.getStringExtra(EXTRA_STATUS_MESSAGE);
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, 13), message != null ? message : "Unknown error");
    }

    public static final class IntentBuilder {

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        /**
         * The stand-in picker fills the name, address and lat/lng of the place it returns.
         */
        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
