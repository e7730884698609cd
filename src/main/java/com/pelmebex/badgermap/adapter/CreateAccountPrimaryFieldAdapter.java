package com.pelmebex.badgermap.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerCustomer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows for the primary account fields of CreateAccountActivity (last_name, phone_number, email,
 * address), one per key of the permission map and in its order. Every non-empty value is kept in
 * primaryFieldvalues under its key, so on create an emptied field drops out and the activity's
 * required-field checks see it missing; on edit an emptied field other than the address is kept
 * empty, so the update empties it. When an account is edited the address is kept under
 * "original_address", the key updateAccount reads.
 */
public class CreateAccountPrimaryFieldAdapter extends RecyclerView.Adapter<CreateAccountPrimaryFieldAdapter.ViewHolder> {
    /**
     * Same request id as CreateAccountActivity.END_LOC, which forwards the result here.
     */
    private static final int END_LOC = 111;
    private Context context;
    private List<String> keys;
    private boolean isEdit;
    private String pickedAddress = "";
    private EditText addressText;

    public Map<String, String> primaryFieldvalues = new HashMap<>();
    /**
     * Coordinates and address details of a picked place, or of a "lat, lng" map long-press. They
     * stay "" for a typed address, which the server then geocodes.
     */
    public String latitude = "";
    public String longitude = "";
    public String address_component = "";

    public CreateAccountPrimaryFieldAdapter(Context context, Map<String, Object> fieldLevelPermissionsPrimary, BadgerCustomer badgerCustomer,
                                            String edtCreateAccountAddress, String placeName, String placeAddress, String placePhone) {
        this.context = context;
        this.keys = new ArrayList<>(fieldLevelPermissionsPrimary.keySet());
        this.isEdit = badgerCustomer != null;

        if (badgerCustomer != null) {
            putValue("last_name", badgerCustomer.getLast_name());
            putValue("phone_number", badgerCustomer.getPhone_number());
            putValue("email", badgerCustomer.getEmail());
            putValue("address", badgerCustomer.getOriginal_address());
        } else {
            putValue("last_name", placeName);
            putValue("phone_number", placePhone);
            putValue("address", placeAddress);
            // A map long-press gives "lat, lng" as the address text, and those are the coordinates.
            if (edtCreateAccountAddress != null) {
                putValue("address", edtCreateAccountAddress);
                String[] latLng = edtCreateAccountAddress.split(",");
                if (latLng.length == 2) {
                    latitude = latLng[0].trim();
                    longitude = latLng[1].trim();
                    pickedAddress = edtCreateAccountAddress;
                }
            }
        }
    }

    /**
     * The address goes under "original_address" in edit mode. Only the keys that have a row are
     * kept, so a name-only editor sends the name alone.
     */
    private void putValue(String key, String value) {
        if (!keys.contains(key)) {
            return;
        }
        String mapKey = key.equals("address") && isEdit ? "original_address" : key;
        if (value != null && !value.trim().isEmpty()) {
            primaryFieldvalues.put(mapKey, value.trim());
        } else if (isEdit && !key.equals("address")) {
            primaryFieldvalues.put(mapKey, "");
        } else {
            primaryFieldvalues.remove(mapKey);
        }
    }

    private String getValue(String key) {
        String mapKey = key.equals("address") && isEdit ? "original_address" : key;
        String value = primaryFieldvalues.get(mapKey);
        return value != null ? value : "";
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_create_account_primary_field, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String key = keys.get(position);
        holder.key = null;
        holder.imgPickAddress.setVisibility(View.GONE);
        switch (key) {
            case "last_name":
                holder.textLabel.setText(R.string.accounts_label_name);
                holder.editValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
            case "phone_number":
                holder.textLabel.setText(R.string.accounts_label_phone);
                holder.editValue.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "email":
                holder.textLabel.setText(R.string.accounts_label_email);
                holder.editValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "address":
                holder.textLabel.setText(R.string.accounts_label_address);
                holder.editValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                holder.imgPickAddress.setVisibility(View.VISIBLE);
                addressText = holder.editValue;
                break;
            default:
                holder.textLabel.setText(key);
                break;
        }
        holder.editValue.setText(getValue(key));
        holder.key = key;
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    /**
     * Opens Places autocomplete for the address row; the activity forwards the result here.
     */
    private void openAddressAutoComplete() {
        if (!Places.isInitialized()) {
            Places.initialize(context, context.getString(R.string.google_maps_key));
        }
        List<Place.Field> fieldList = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fieldList).build(context);
        ((Activity) context).startActivityForResult(intent, END_LOC);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == END_LOC && resultCode == Activity.RESULT_OK && data != null) {
            try {
                Place place = Autocomplete.getPlaceFromIntent(data);
                pickedAddress = place.getAddress();
                latitude = String.valueOf(place.getLatLng().latitude);
                longitude = String.valueOf(place.getLatLng().longitude);
                address_component = place.getAddress();
                putValue("address", pickedAddress);
                if (addressText != null) {
                    addressText.setText(pickedAddress);
                }
            } catch (Exception e) {
                Log.e("@autocomplete exception", "Create account address: " + e.getMessage());
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textLabel;
        EditText editValue;
        ImageView imgPickAddress;
        /**
         * Null while the row is being bound, so setting the shown text does not write back.
         */
        String key;

        public ViewHolder(View itemView) {
            super(itemView);
            textLabel = itemView.findViewById(R.id.textPrimaryFieldLabel);
            editValue = itemView.findViewById(R.id.editPrimaryFieldValue);
            imgPickAddress = itemView.findViewById(R.id.imgPickAddress);
            imgPickAddress.setOnClickListener(v -> openAddressAutoComplete());
            editValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (key == null) {
                        return;
                    }
                    putValue(key, s.toString());
                    // A typed address no longer matches the picked coordinates.
                    if (key.equals("address") && !s.toString().equals(pickedAddress)) {
                        latitude = "";
                        longitude = "";
                        address_component = "";
                    }
                }
            });
        }
    }
}
