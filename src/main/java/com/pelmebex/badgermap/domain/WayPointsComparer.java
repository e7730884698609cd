package com.pelmebex.badgermap.domain;

import java.util.Comparator;

public class WayPointsComparer implements Comparator<WayPoint> {

    @Override
    public int compare(WayPoint wayToDoPoint, WayPoint waydonePoint) {
        Integer srcHit = Integer.valueOf(wayToDoPoint.modPostion);
        Integer compareTo = Integer.valueOf(waydonePoint.modPostion);
        return srcHit.compareTo(compareTo);
    }
}
