package com.pelmebex.badgermap.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A customer location. The longitude arrives as "lng", or as "long" as in LocationAccount.
 * Serializable because BadgerCustomer, which holds a list of these, is passed in Bundles.
 */
public class BadgerLocation implements Serializable {
    public String id;
    public double lat;
    @SerializedName(value = "lng", alternate = {"long"})
    public double lng;

    public String getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
