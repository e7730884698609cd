package com.pelmebex.badgermap.domain;

import java.util.Comparator;

public class DataFieldComparator implements Comparator<BadgerDataFields> {


    @Override
    public int compare(BadgerDataFields badgerDataFields1, BadgerDataFields badgerDataFields2) {
        Integer srcHit = Integer.valueOf(badgerDataFields1.position);
        Integer compareTo = Integer.valueOf(badgerDataFields2.position);
        return srcHit.compareTo(compareTo);
    }
}
