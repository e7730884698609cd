package com.pelmebex.badgermap.domain;

import java.util.List;

/**
 * A status string plus the accounts list, which is null if the key is absent.
 */
public class LocationBound {

    public String status;
    public List<LocationAccount> locations;
}
