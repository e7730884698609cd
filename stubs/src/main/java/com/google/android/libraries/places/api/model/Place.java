// Stand-in for the Places SDK (com.google.android.libraries.places.api.model.Place): a place's details, as a Parcelable.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Any detail may be null: a place holds only the fields that were asked for and known.
 */
public final class Place implements Parcelable {

    /**
     * Seven fields only; the SDK's Place.Field also has RATING, TYPES and more. WEBSITE_URI may be
     * asked for, yet this Place keeps no website and lacks the SDK's getWebsiteUri.
     */
    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG, OPENING_HOURS, PHONE_NUMBER, WEBSITE_URI
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final String phoneNumber;
    private final OpeningHours openingHours;

    /**
     * A public constructor here; the SDK's Place is abstract and made through Place.builder().
     */
    public Place(String id, String name, String address, LatLng latLng, String phoneNumber, OpeningHours openingHours) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.phoneNumber = phoneNumber;
        this.openingHours = openingHours;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(latLng != null ? 1 : 0);
        if (latLng != null) {
            dest.writeDouble(latLng.latitude);
            dest.writeDouble(latLng.longitude);
        }
        dest.writeString(phoneNumber);
        dest.writeInt(openingHours != null ? 1 : 0);
        if (openingHours != null) {
            dest.writeStringList(openingHours.getWeekdayText());
        }
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String address = in.readString();
            LatLng latLng = in.readInt() != 0 ? new LatLng(in.readDouble(), in.readDouble()) : null;
            String phoneNumber = in.readString();
            OpeningHours openingHours = null;
            if (in.readInt() != 0) {
                List<String> weekdayText = new ArrayList<>();
                in.readStringList(weekdayText);
                openingHours = new OpeningHours(weekdayText);
            }
            return new Place(id, name, address, latLng, phoneNumber, openingHours);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
