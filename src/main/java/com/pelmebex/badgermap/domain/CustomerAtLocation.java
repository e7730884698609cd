/*
 * Pairs one BadgerLocation with its BadgerCustomer list; both start null until their setters run,
 * and last_checkin_date has no accessor here, so only same-package code reaches it.
 */
package com.pelmebex.badgermap.domain;

import java.util.List;

public class CustomerAtLocation {
    String last_checkin_date;

    BadgerLocation locations = null;


    List<BadgerCustomer> customers = null;

    public CustomerAtLocation() {

    }

    public void setLocations(BadgerLocation locations) {
        this.locations = locations;
    }

    public BadgerLocation getLocations() {
        return locations;
    }

    public void setCustomers(List<BadgerCustomer> customers) {
        this.customers = customers;
    }

    public List<BadgerCustomer> getCustomers() {
        return customers;
    }
}
