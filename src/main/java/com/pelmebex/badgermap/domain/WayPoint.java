package com.pelmebex.badgermap.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One stop of a route. The snake_case fields are the route JSON keys from the server; the camelCase
 * ones are computed in the app and travel with the route when it is stored as JSON. Strings that
 * callers use without a null check start as "". Each piece of data is read both through its field
 * and through its accessor, so the accessors use the same fields.
 */
public class WayPoint {

    /**
     * Times from the route-times response and the time picker are kept in this 12-hour form, e.g.
     * "09:30 AM".
     */
    private static final String TIME_FORMAT = "hh:mm a";

    public String id = "";
    /**
     * 1 is a customer, 2 a Google place, 3 any other address.
     */
    public int type;
    public String name = "";
    public String address = "";
    public String complete_address = "";
    public String lat = "";
    public String lng = "";
    /**
     * A WKT point, "POINT (lng lat)". Empty when the stop has no coordinates.
     */
    public String location = "";
    public String customer_id = "";
    public String location_id = "";
    public String place_id = "";
    public int position;
    /**
     * The place in the planner's order, kept in step with position by callers and sorted on by
     * WayPointsComparer.
     */
    public int modPostion;
    public String layover_minutes = "0";
    public boolean fixed;
    public String appt_time;
    /**
     * "HH:mm:ss", read when the route itself has no start time.
     */
    public String startTime = "";

    public String durationFromPreviousValue = "";
    public String durationFromPreviousText = "";
    public String distanceFromPreviousValue = "";
    public String distanceFromPreviousText = "";
    /**
     * Minutes early (positive) or late (negative) against a fixed time, as the route-times
     * response gives it.
     */
    public String mins_before = "";
    public Date modStartTime;
    public Date modEndTime;
    public String modStartTimeString = "";
    public String modEndTimeString = "";
    /**
     * "HH:mm" length of the stop, as chosen in the stop details.
     */
    public String nextWaypointLength = "";

    public WayPoint() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Also sets complete_address, which the Directions query uses for a stop without coordinates.
     */
    public void setAddress(String address) {
        this.address = address;
        this.complete_address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLayover_minutes() {
        return layover_minutes;
    }

    public void setLayover_minutes(String layover_minutes) {
        this.layover_minutes = layover_minutes;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public String getPlace_id() {
        return place_id;
    }

    public void setPlace_id(String place_id) {
        this.place_id = place_id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Takes a "start" value of the route-times response, e.g. "9:30 AM". Text that does not parse
     * is kept as it is, with no Date.
     */
    public void setStartTimeWithString(String time) {
        modStartTime = parseTime(time);
        modStartTimeString = modStartTime != null ? formatTime(modStartTime) : time;
    }

    /**
     * Same as setStartTimeWithString, for the "end" value.
     */
    public void setEndTimeWithString(String time) {
        modEndTime = parseTime(time);
        modEndTimeString = modEndTime != null ? formatTime(modEndTime) : time;
    }

    private static Date parseTime(String time) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatTime(Date time) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(time);
    }
}
