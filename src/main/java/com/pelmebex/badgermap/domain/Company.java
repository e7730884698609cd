package com.pelmebex.badgermap.domain;

import com.google.gson.annotations.SerializedName;

/**
 * The user's company from the profile JSON. The short name arrives under the key "short_name".
 */
public class Company {
    public String id;
    public String name;
    @SerializedName("short_name")
    public String shortName;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }
}
