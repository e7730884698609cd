/*
 * Keeps the list it is given and returns that same reference, so changes made through either side
 * are shared.
 */
package com.pelmebex.badgermap.domain;

import java.util.List;

public class DataFieldsSorter {
    private List<BadgerDataFields> badgerDataFields;

    public DataFieldsSorter(List<BadgerDataFields> badgerDataFields) {
        this.badgerDataFields = badgerDataFields;

    }

    public List<BadgerDataFields> getBadgerDataFields() {
        return badgerDataFields;
    }
}
