/*
 * Plain holder for one calendar event: title, start and end as separate date and time strings,
 * start millis, location, notes and optional coordinates.
 */
package com.pelmebex.badgermap.domain;

import com.google.android.gms.maps.model.LatLng;

public class MyEvent {

    public LatLng latLon = null;
    public int CalendarID;

    public String mTitle;
    public String startDate;
    public String startTime;
    public String endDate;
    public String endTime;
    public long mStartTimeInMillis;
    public int allDay;
    public String eventLocation;
    public String descriptionNotes;
    public String CustomAppUrl;

}
