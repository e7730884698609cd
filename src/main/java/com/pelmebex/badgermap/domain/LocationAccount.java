/*
 * One account with address, distance text and customers; JSON keys lat and long fill the
 * coordinates, which stay 0.0 if absent.
 */
package com.pelmebex.badgermap.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationAccount {
    public String id;
    public String name;
    public String distance;
    public String address_line_1;
    public String city;
    public String zipcode;
    public String state;
    public List<Customer> customers;
    @Expose
    @SerializedName("lat")
    public double latitude;
    @Expose
    @SerializedName("long")
    public double longitude;
}
