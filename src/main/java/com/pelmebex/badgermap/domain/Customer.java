/*
 * Minimal customer record holding only an id and full name.
 */
package com.pelmebex.badgermap.domain;

public class Customer {

    public String id;
    public String full_name;
}
