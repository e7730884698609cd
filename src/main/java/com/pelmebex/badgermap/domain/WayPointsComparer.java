/*
 * Orders WayPoint objects ascending by modPostion, converted with Integer.valueOf, so the smallest
 * value sorts first.
 */
package com.pelmebex.badgermap.domain;

import java.util.Comparator;

public class WayPointsComparer implements Comparator<WayPoint> {

    @Override
    public int compare(WayPoint wayPoint1, WayPoint wayPoint2) {
        Integer position1 = Integer.valueOf(wayPoint1.modPostion);
        Integer position2 = Integer.valueOf(wayPoint2.modPostion);
        return position1.compareTo(position2);
    }
}
