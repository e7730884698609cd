/*
 * Holds one BadgerCustomer, which getCustomer returns as stored.
 */
package com.pelmebex.badgermap.domain;

/**
 * The create-account response, {"customer": {...}}.
 */
public class CreateCustomer {
    public BadgerCustomer customer;

    public BadgerCustomer getCustomer() {
        return customer;
    }
}
