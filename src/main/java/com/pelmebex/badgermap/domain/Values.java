package com.pelmebex.badgermap.domain;

/**
 * One choice of a profile data field (JSON keys "value" and "text"). Read both through the public
 * fields and through the getters.
 */
public class Values {
    public String value;
    public String text;

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
