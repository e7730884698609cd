/*
 * Orders BadgerDataFields ascending by position, converted with Integer.valueOf and compared
 * numerically.
 */
package com.pelmebex.badgermap.domain;

import java.util.Comparator;

public class DataFieldComparator implements Comparator<BadgerDataFields> {


    @Override
    public int compare(BadgerDataFields badgerDataFields1, BadgerDataFields badgerDataFields2) {
        Integer position1 = Integer.valueOf(badgerDataFields1.position);
        Integer position2 = Integer.valueOf(badgerDataFields2.position);
        // Negative puts the first argument earlier; equal positions give zero.
        return position1.compareTo(position2);
    }
}
