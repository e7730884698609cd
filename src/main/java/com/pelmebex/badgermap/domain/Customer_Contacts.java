package com.pelmebex.badgermap.domain;

/**
 * A contact of a customer. A numeric JSON id is kept as its text, e.g. 12 as "12".
 */
public class Customer_Contacts {
    public String id;
    public String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
