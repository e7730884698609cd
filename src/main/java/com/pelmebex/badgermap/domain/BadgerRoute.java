/*
 * Holds one route (its start, destination, ordered WayPoint stops, and the stats and polyline that
 * come back) and runs two remote exchanges for it. generateQueryForDump builds a Google Maps
 * Directions query, and callDirectionsForStats sends it through VolleyUtils. The parsed responses,
 * as nested Map and ArrayList values, are read by processDumpResponse, processOptimizeResponse or
 * processDirectionsStatsResponse. These fill in the start and destination coordinates, each stop's
 * duration from the previous stop, and the polyline; the optimize path also reorders the stops.
 * calculateWayPointTimes sends those stored durations with layovers to a times endpoint, so it
 * should run after a directions response has been processed. processWayPointTimesResponse writes
 * the returned start and end times back onto the same waypoint list.
 */
package com.pelmebex.badgermap.domain;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are public and are used directly by the methods below as well as through the accessors.
 * String fields default to "", so an isEmpty() check means "not set" throughout.
 */
public class BadgerRoute{

    public String id = "";
    public String name = "";
    public String duration = "";
    public String start_address = "";
    public String destination_address = "";
    /**
     * calculateWayPointTimes uses this value unless it is empty. Only when it has been cleared
     * does it fall back to the first waypoint's startTime.
     */
    public String start_time = "09:00:00";
    public String route_date = "";
    /**
     * Set to true, and shouldOptimize cleared, by processOptimizeResponse.
     */
    public boolean isOptimized = false;
    public boolean isSaved = true;
    /**
     * Filled from the first leg's start_location when start_address is set but a coordinate is
     * still empty. processOptimizeResponse also treats both start coordinates being set as the
     * route having a start.
     */
    public String startLatitude = "";
    public String startLongitude = "";
    public String destinationLatitude = "";
    public String destinationLongitude = "";
    public long start_time_in_millis ;
    public List<WayPoint> waypoints = new ArrayList<WayPoint>();
    public String htmlInstructions = "";
    /**
     * processDumpResponse replaces this with a new empty map, sized to the leg count, each time
     * the response has legs.
     */
    public Map<String ,Object> htmlInstructionsMap;
    /**
     * Stats of the final leg to destination_address, filled by processDirectionsStatsResponse.
     * They are cleared to "" when no destination address is set.
     */
    public String endDurationValue = "";
    public String endDistanceValue = "";
    public String endDurationText = "";
    public String endDistanceText = "";
    /**
     * Encoded "points" string of the first route's overview_polyline. Each response processor
     * overwrites it when present.
     */
    public String polyline = "";

    public boolean reload = true;
    public boolean shouldOptimize = false;
    int processOptimizeResponseCount = 0;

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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStart_address() {
        return start_address;
    }

    public void setStart_address(String start_address) {
        this.start_address = start_address;
    }

    public String getDestination_address() {
        return destination_address;
    }

    public void setDestination_address(String destination_address) {
        this.destination_address = destination_address;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getRoute_date() {
        return route_date;
    }

    public void setRoute_date(String route_date) {
        this.route_date = route_date;
    }

    /**
     * Returns the live list, so the response processors below mutate what callers hold.
     */
    public List<WayPoint> getWaypoints() {
        return waypoints;
    }

    /**
     * Keeps the given list reference rather than a copy. Later reordering and duration updates
     * therefore act on the caller's list.
     */
    public void setWaypoints(List<WayPoint> waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * Builds the Directions query as "origin=...&destination=...&waypoints=...". An explicit start
     * or destination address takes precedence. Otherwise the first or last waypoint fills that
     * role, using its lat,lng when its location is set and its complete_address when it is not.
     * Addresses are URL-encoded.
     */
    public String generateQueryForDump(boolean optimize) {
        boolean containsStart = false;
        boolean containsEnd = false;
        StringBuilder parameters = new StringBuilder();
        if (!start_address.isEmpty()) {
            parameters.append("origin=" + Uri.encode(start_address) + "&");
            containsStart = true;
        } else {
            // With no start address and no waypoints, no origin parameter is added at all.
            if (waypoints != null && waypoints.size() > 0) {
                WayPoint startPoint = waypoints.get(0);
                if (!startPoint.location.isEmpty()) {
                    parameters.append("origin=" + startPoint.lat + "," + startPoint.lng + "&");
                } else {
                    parameters.append("origin=" + Uri.encode(startPoint.complete_address) + "&");
                }
            }
        }
        if (!destination_address.isEmpty()) {
            parameters.append("destination=" + Uri.encode(destination_address) + "&");
            containsEnd = true;
        } else {
            if (waypoints != null && waypoints.size() > 0) {
                WayPoint endPoint = waypoints.get(waypoints.size() - 1);
                if (!endPoint.location.isEmpty()) {
                    parameters.append("destination=" + endPoint.lat + "," + endPoint.lng + "&");
                } else {
                    parameters.append("destination=" + Uri.encode(endPoint.complete_address) + "&");
                }
            }
        }
        int wayPointSize = waypoints.size();
        // The first waypoint is the origin when no start address is set, so it is skipped here
        int start = 1;
        if (containsStart) {
            start = 0;
        }
        // Worked example with waypoints A,B,C,D and no addresses: origin=A and destination=D,
        // start=1 and wayPointSize=3, so the loop emits "waypoints=B|C". With only a start
        // address, start=0 and wayPointSize=3, giving A|B|C with D as destination. With one
        // waypoint and no addresses, it is both origin and destination and the waypoints value
        // stays empty.
        if (!containsEnd && wayPointSize > 1) {
            wayPointSize = wayPointSize - 1;
        }
        // The "optimize:true|" prefix lets the Directions API reorder the intermediate stops.
        // processOptimizeResponse reads the chosen order from waypoint_order.
        if (optimize) {
            parameters.append("waypoints=optimize:true|");
        } else {
            parameters.append("waypoints=");
        }
        for (int i = start; i < wayPointSize; i++) {
            WayPoint point = waypoints.get(i);
            if (!point.location.isEmpty()) {
                parameters.append(point.lat + "," + point.lng);
            } else {
                parameters.append(Uri.encode(point.complete_address));
            }
            // A separator goes only between entries, so the last intermediate (index
            // wayPointSize-1) is not followed by "|".
            if (i != wayPointSize - 1) {
                parameters.append("|");
            }
        }
        // No trailing "&" follows the waypoints value; callDirectionsForStats appends its own.
        return parameters.toString();
    }

    /**
     * Reads only the first route. Stop durations are copied only when the waypoint count is within
     * one of the leg count; the polyline is read whenever a route exists.
     */
    public void processDumpResponse(Map<String, Object> response) {
        ArrayList<Object> directions;
        directions = (ArrayList<Object>) response.get("routes");
        if (directions != null && directions.size() > 0) {
            ArrayList<Object> legs = (ArrayList<Object>) ((Map<String, Object>) directions.get(0)).get("legs");
            if (legs != null && legs.size() > 0) {
                int legSize = legs.size();
                // Worked example: waypoints A,B,C with no addresses give legs A→B and B→C, so size
                // 3 equals legSize+1. Adding a start address gives three legs, which equals the
                // size.
                if (getWaypoints().size() == legSize || (getWaypoints().size() - 1) == legSize || getWaypoints().size() == legSize + 1 || getWaypoints().size() == legSize - 1) {
                            Map<String, Object> legMap = (Map<String, Object>) legs.get(0);
                            // The start coordinates are filled when either one is missing; the
                            // destination coordinates below are filled only when both are missing.
                            if ( !start_address.isEmpty() && (startLatitude.isEmpty() || startLongitude.isEmpty())) {
                                Map<String, Object> location = (Map<String, Object>) legMap.get("start_location");
                                if (location.containsKey("lat") && location.containsKey("lng")) {
                                    this.startLatitude = location.get("lat").toString();
                                    this.startLongitude = location.get("lng").toString();
                                }
                            }
                            if (!destination_address.isEmpty() && destinationLatitude.isEmpty() && destinationLongitude.isEmpty()) {
                                // The last leg's end_location is the geocoded destination address.
                                Map<String, Object> locationMap = (Map<String, Object>) legs.get(legs.size() - 1);
                                Map<String, Object> locationLatLng = (Map<String, Object>) locationMap.get("end_location");
                                if (locationLatLng != null && locationLatLng.size() > 0) {
                                    if (locationLatLng.containsKey("lat") && locationLatLng.containsKey("lng")) {
                                        destinationLatitude = locationLatLng.get("lat").toString();
                                        destinationLongitude = locationLatLng.get("lng").toString();
                                    }
                                }
                            }
                            WayPoint waypointToHandle = null;
                            // With a destination address, the final leg ends at that address
                            // rather than at a waypoint. It is therefore excluded from the
                            // per-waypoint loop.
                            if (!destination_address.isEmpty()) {
                                legSize = legSize - 1;
                            }
                            for (int i = 0; i < legSize; i++) {
                                Map<String, Object> legStats = (Map<String, Object>) legs.get(i);
                                Map<String, Object> legStatsValues = null;
                                if (legStats != null && legStats.size() > 0) {
                                    legStatsValues = (Map<String, Object>) legStats.get("duration");
                                }
                                // When the start address has coordinates, leg i ends at waypoint
                                // i. Otherwise the first waypoint is the origin, its
                                // previous-duration is cleared, and leg i ends at waypoint i+1.
                                // Example with A,B,C: leg 0 goes to B and leg 1 to C. The start
                                // coordinates filled above decide this branch, so that step must
                                // come first.
                                if (!start_address.isEmpty() && !startLatitude.isEmpty() && !startLongitude.isEmpty()) {
                                    if (getWaypoints().size() > i) {
                                        waypointToHandle = getWaypoints().get(i);
                                    }
                                } else {
                                    getWaypoints().get(0).durationFromPreviousText = "";
                                    getWaypoints().get(0).durationFromPreviousValue = "";
                                    if (getWaypoints().size() > 1) {
                                        waypointToHandle = getWaypoints().get(i + 1);
                                    } else {
                                        // With a single waypoint, leg 0 writes its duration onto
                                        // that waypoint itself.
                                        waypointToHandle = getWaypoints().get(i);
                                    }
                                }
                                if (legStatsValues != null && (legStatsValues.size() > 0) && waypointToHandle != null) {
                                    waypointToHandle.durationFromPreviousValue = legStatsValues.containsKey("value") ? legStatsValues.get("value").toString() : "";
                                    waypointToHandle.durationFromPreviousText = legStatsValues.containsKey("text") ? legStatsValues.get("text").toString() : "";
                                }
                            }
                    }
                this.htmlInstructions = "";
                htmlInstructionsMap = new HashMap<String, Object>(legs.size());
            }
            Map<String, Object> polylineMap = (Map<String, Object>) ((Map<String, Object>) directions.get(0)).get("overview_polyline");
            if (polylineMap != null && polylineMap.size() > 0) {
                if (polylineMap.containsKey("points"))
                    polyline = polylineMap.get("points").toString();
            }
        }
    }

    /**
     * Applies an optimized Directions result. The route's end points are set aside, the
     * intermediates get modPostion from waypoint_order, the end points are put back, and the list
     * is sorted with WayPointsComparer; durations are then reassigned. Requires a non-empty
     * waypoint list, because the first and last entries are read unconditionally.
     */
    public void processOptimizeResponse(Map<String, Object> response) {
        ArrayList<Object> directions;
        isOptimized = true;
        shouldOptimize = false;
        boolean containsStart = false;
        // Both end candidates are captured before anything is removed. waypoint_order indexes only
        // the intermediate stops, so the list must match them when the order is applied.
        WayPoint waypointToMoveStart = getWaypoints().get(0);
        WayPoint waypointToMoveEnd = getWaypoints().get(getWaypoints().size() - 1);
        directions = (ArrayList<Object>) response.get("routes");
        if (directions != null && directions.size() > 0) {
            ArrayList<Object> waypointOrder = (ArrayList<Object>) ((Map<String, Object>) directions.get(0)).get("waypoint_order");
            // A start exists when there is a start address or both start coordinates. Otherwise
            // the first waypoint was the origin: it is removed and pinned to position 0.
            if (!start_address.isEmpty() || (!startLatitude.isEmpty() && !startLongitude.isEmpty())) {
                containsStart = true;
            } else {
                waypointToMoveStart.durationFromPreviousText = "";
                waypointToMoveStart.durationFromPreviousValue = "";
                waypointToMoveStart.modPostion = 0;
                getWaypoints().remove(waypointToMoveStart);
            }
            // The last waypoint is treated as the route end unless the destination address and
            // both destination coordinates are all set.
            if (destination_address.isEmpty() || destinationLatitude.isEmpty() || destinationLongitude.isEmpty()) {
                // Worked example with A,B,C,D and no start or destination. After A is removed, the
                // list size is 3, so D gets modPostion 3 and is removed, leaving B,C. An order of
                // [1,0] sets C=1 and B=2, and the sort yields A,C,B,D.
                waypointToMoveEnd.modPostion = containsStart ? getWaypoints().size() - 1 : getWaypoints().size();
                getWaypoints().remove(waypointToMoveEnd);
            }
            if (waypointOrder != null && waypointOrder.size() > 0) {
                for (int i = 0; i < waypointOrder.size(); i++) {
                    try {
                        // Indices are parsed through Double because JSON numbers may arrive as
                        // doubles. Any entry that fails to parse or index is skipped, and that
                        // waypoint keeps its previous modPostion.
                        Double value = Double.valueOf(waypointOrder.get(i).toString());
                        getWaypoints().get(value.intValue()).modPostion = containsStart ? i : i + 1;
                    } catch (Exception ex) {
                    }
                }
            }
            // Put the removed end points back before sorting by their new positions
            if (containsStart && (destination_address.isEmpty() || destinationLatitude.isEmpty() || destinationLongitude.isEmpty())) {
                getWaypoints().add(waypointToMoveEnd);
            } else if (!containsStart){
                getWaypoints().add(waypointToMoveStart);
                if (destination_address.isEmpty() || destinationLatitude.isEmpty() || destinationLongitude.isEmpty())
                    getWaypoints().add(waypointToMoveEnd);
            }

                Collections.sort(this.waypoints , new WayPointsComparer());

            ArrayList<Object> legs = (ArrayList<Object>) ((Map<String, Object>) directions.get(0)).get("legs");
            if (legs != null && legs.size() > 0) {
                int legSize = legs.size();
                // Durations are only reassigned when the waypoints are at most one more than the
                // legs.
                if (getWaypoints().size()  <= (legSize + 1)) {
                    // A destination address makes the last leg end off the waypoint list, so that
                    // leg is not assigned.
                    if (!destination_address.isEmpty()) {
                        legSize = legSize - 1;
                    }
                    for (int i = 0; i < legSize; i++) {
                        Map<String, Object> legStats = (Map<String, Object>) legs.get(i);
                        Map<String, Object> legStatsValues = null;
                        if (legStats != null && legStats.size() > 0) {
                            legStatsValues = (Map<String, Object>) legStats.get("duration");
                        }

                        WayPoint point = null;
                        // The first waypoint counts as origin only when there is no start address
                        // and a start coordinate is missing. In that case leg i lands on waypoint
                        // i+1, matching the order after sorting.
                        if (start_address.isEmpty() && (startLatitude.isEmpty() || startLongitude.isEmpty())) {
                            if (getWaypoints().size() > 1) {
                                point = getWaypoints().get(i + 1);
                            } else {
                                point = getWaypoints().get(i);
                            }
                        } else {
                            point = getWaypoints().get(i);
                        }

                        if (legStatsValues != null && legStatsValues.size() > 0) {
                            point.durationFromPreviousValue = legStatsValues.containsKey("value") ? legStatsValues.get("value").toString() : "";
                            point.durationFromPreviousText = legStatsValues.containsKey("text") ? legStatsValues.get("text").toString() : "";
                        }
                    }
                }
            }
            Map<String, Object> polylineMap = (Map<String, Object>) ((Map<String, Object>) directions.get(0)).get("overview_polyline");
            if (polylineMap != null && polylineMap.size() > 0) {
                if (polylineMap.containsKey("points"))
                    polyline = polylineMap.get("points").toString();
            }
        }
    }

    /**
     * Encodes each waypoint as "layover,duration[,time]" joined by "|", and sends it with the
     * start time as a JSON-array GET via VolleyUtils. processWayPointTimesResponse expects one
     * array entry per waypoint in the same order.
     */
    public void calculateWayPointTimes(Context context, final VolleyResponseListener listener) {
        String startTimeString;
        if (!start_time.isEmpty())
            startTimeString = CommonFunctions.getTimeStringFromDate(start_time, true);
        else {
            startTimeString = CommonFunctions.getTimeStringFromDate(waypoints.get(0).startTime, true);
        }
        // Normalizes locale-style markers such as "9:00 a. m." to "9:00 AM". The "a" check wins
        // first, so only one of the two replacements runs.
        if(startTimeString.contains("a")){
            startTimeString = startTimeString.replace("a.m." , "AM").replace("a. m." , "AM");
        }else if(startTimeString.contains("p")){
            startTimeString = startTimeString.replace("p.m." , "PM").replace("p. m." , "PM");
        }

        Log.i("@calculateWayPointTimes" , "StartTimeString: " + startTimeString);

        // Worked example: layover "15.0" and duration "1260" give "15,1260". A fixed stop with
        // modStartTimeString "10:30 AM" becomes "15,1260,10:30 AM". Double.valueOf(...).intValue()
        // truncates any fraction, and a missing value becomes "0".
        StringBuilder waypointsQuery = new StringBuilder();
        for(int i = 0 ; i < waypoints.size() ; i++){
            WayPoint point = waypoints.get(i);
            if(point.layover_minutes !=  null && !point.layover_minutes.isEmpty()){
                waypointsQuery.append(Double.valueOf(point.layover_minutes).intValue());
            }else{
                waypointsQuery.append("0");
            }
            waypointsQuery.append(",");
            if(point.distanceFromPreviousValue !=  null && !point.durationFromPreviousValue.isEmpty()){
                waypointsQuery.append(Double.valueOf(point.durationFromPreviousValue).intValue());
            }else{
                waypointsQuery.append("0");
            }
           // Fixed stops send their modified start time and non-fixed stops send appt_time. Since
           // fixed is one or the other, at most one time field is appended.
           if (point.fixed && point.modStartTimeString != null && !point.modStartTimeString.isEmpty()){
                waypointsQuery.append(",");
                waypointsQuery.append(point.modStartTimeString);
            }
            if( point.fixed == false && point.appt_time != null && !point.appt_time.isEmpty()){
                waypointsQuery.append(",");
                waypointsQuery.append(point.appt_time);
            }
            if(i != waypoints.size() - 1){
                waypointsQuery.append("|");
            }
        }

        // The query string is empty only when there are no waypoints, and then no request is made.
        if(startTimeString != null && !startTimeString.isEmpty() && !waypointsQuery.toString().isEmpty()){
            String url = "";
            try {
                // URLEncoder does form encoding, so spaces become "+" and the "," and "|"
                // separators become percent escapes.
                String encodedStartTimeString =  URLEncoder.encode(startTimeString, "UTF-8");
                String encodedWaypoints =  URLEncoder.encode(waypointsQuery.toString(), "UTF-8");
                url = "https://sidekick.badger.example/api/2/routes/times/?start=" + encodedStartTimeString + "&waypointtimes=" + encodedWaypoints;
            }catch (Exception ex){
                Log.i("@calculateWayPointTimes" , "Badger Route calculateWayPointTimes Exception: " + ex);
                ex.printStackTrace();
            }
            VolleyUtils.GET_METHOD_JSON_ARRAY(context , url , listener );
            Log.i("@calculateWayPointTimes" , "URL for routes calculateWayPointTimes: " + url);
        }
    }

    /**
     * The response is applied only when its length equals the waypoint count; otherwise it is
     * ignored entirely. Entry i updates waypoint i. A missing or null start or end clears
     * modStartTime or modEndTime, while a missing mins_before leaves the old value.
     */
    public void processWayPointTimesResponse( ArrayList<Object> jsonResponse){
        if(jsonResponse.size() == waypoints.size()){
            for(int i = 0 ; i < jsonResponse.size() ; i++){
                Map<String, Object> timesMap = (Map<String, Object>) jsonResponse.get(i);
                if(timesMap.containsKey("mins_before")){
                    waypoints.get(i).mins_before= timesMap.get("mins_before").toString();
                }
                if(timesMap.containsKey("start") && timesMap.get("start") != null)
                    waypoints.get(i).setStartTimeWithString(timesMap.get("start").toString());
                else
                    waypoints.get(i).modStartTime = null;
                if(timesMap.containsKey("end") && timesMap.get("end") != null)
                    waypoints.get(i).setEndTimeWithString(timesMap.get("end").toString());
                else
                    waypoints.get(i).modEndTime = null;
            }
        }
    }

    /**
     * Requests a non-optimized Directions route for the current order. Its response is meant for
     * processDirectionsStatsResponse.
     */
    public void callDirectionsForStats(Context context , final VolleyResponseListener listener){
        String url = "";
        String query = "https://maps.googleapis.com/maps/api/directions/json?" + generateQueryForDump(false) + "&" + "sensor=false";
        url = query + "&key=YOUR_GOOGLE_MAPS_API_KEY";
        // generateQueryForDump encodes the addresses; spaces elsewhere are escaped here.
        VolleyUtils.GET_METHOD_JSON(context, url.replaceAll(" ", "%20"), listener);
        // The API key is left out of the log
        Log.i("@url", "URL Directions Stats: " + query.replaceAll(" ", "%20"));
    }

    /**
     * Fills missing start and destination coordinates, the end-leg stats, and each waypoint's
     * duration and distance from the previous stop, all from the first route's legs.
     */
    public void processDirectionsStatsResponse(Map<String , Object> directionsResponse){
        ArrayList<Object> directions = (ArrayList<Object>) directionsResponse.get("routes");
        if (directions != null && directions.size() > 0) {
            ArrayList<Object> legs = (ArrayList<Object>) ((Map<String, Object>) directions.get(0)).get("legs");
            if (legs != null && legs.size() > 0) {
                if ( !start_address.isEmpty() && (startLatitude.isEmpty() || startLongitude.isEmpty())) {
                    Map<String, Object> location = (Map<String, Object>) ((Map<String, Object>) legs.get(0)).get("start_location");
                    if (location.containsKey("lat") && location.containsKey("lng")) {
                        this.startLatitude = location.get("lat").toString();
                        this.startLongitude = location.get("lng").toString();
                    }
                }
                if (!destination_address.isEmpty() && destinationLatitude.isEmpty() && destinationLongitude.isEmpty()) {
                    Map<String, Object> locationMap = (Map<String, Object>) ((Map<String, Object>) legs.get(legs.size()  - 1)).get("end_location");
                    if (locationMap != null && locationMap.size() > 0) {
                        if (locationMap.containsKey("lat") && locationMap.containsKey("lng")) {
                            destinationLatitude = locationMap.get("lat").toString();
                            destinationLongitude = locationMap.get("lng").toString();
                        }
                    }
                }

                // Without a start address, the first waypoint is the origin and has no previous
                // stop. Its from-previous values are therefore blanked.
                if(start_address.isEmpty()){
                    waypoints.get(0).durationFromPreviousText = "";
                    waypoints.get(0).durationFromPreviousValue = "";
                    waypoints.get(0).distanceFromPreviousText = "";
                    waypoints.get(0).distanceFromPreviousValue = "";
                }

                // The final leg leads to the destination address. Its stats go to the end fields,
                // and it is then removed from the response's own list, so the loop below sees only
                // legs ending at waypoints and the caller's map loses that leg.
                if(!destination_address.isEmpty()){
                    Map<String, Object> lastLeg = (Map<String, Object>) legs.get(legs.size() - 1);
                    if(lastLeg != null){
                        if(lastLeg.containsKey("duration")){
                            // A missing "value" or "text" throws inside the try and is ignored.
                            // Fields already assigned keep the new value, and the rest keep their
                            // old one.
                            try {
                                endDurationValue = ((Map<String, Object>) lastLeg.get("duration")).get("value").toString();
                                endDurationText = ((Map<String, Object>) lastLeg.get("duration")).get("text").toString();
                            }catch (Exception ex){

                            }

                        }
                        if(lastLeg.containsKey("distance")){
                            try{
                                endDistanceValue =  ((Map<String, Object>) lastLeg.get("distance")).get("value").toString();
                                endDistanceText = ((Map<String, Object>) lastLeg.get("distance")).get("text").toString();
                            }catch (Exception ex){

                            }

                        }
                        legs.remove(lastLeg);
                    }
                }else{
                   // A chained assignment clears all four end fields to "".
                   endDistanceText =  endDurationText =  endDurationValue = endDistanceValue = "";
                }

                for(int i = 0 ; i < legs.size() ;  i++){
                    Map<String, Object> leg = (Map<String, Object>) legs.get(i);
                    Map<String, Object> legDuration = null;
                    Map<String, Object> legDistance = null;
                    if(leg != null &&  leg.size() > 0 && leg.containsKey("duration")) {
                        legDuration = (Map<String, Object>) leg.get("duration");
                    }
                    if(leg != null &&  leg.size() > 0 && leg.containsKey("distance")) {
                        legDistance = (Map<String, Object>) leg.get("distance");
                    }
                    // Mapping example with no start address, stops A,B,C and a destination
                    // address: legs A→B, B→C and C→destination. After the last leg is removed, leg
                    // 0 updates B and leg 1 updates C. With a start address, leg i updates
                    // waypoint i.
                    if(i < waypoints.size()){
                        WayPoint point  = null;
                        if(!start_address.isEmpty()){
                            point = waypoints.get(i);
                        }else {
                            if(waypoints.size() > 1)
                                 point = waypoints.get(i + 1);
                            else
                                point = waypoints.get(i);
                        }
                        if (legDuration != null && legDuration.size() > 0 ) {
                            point.durationFromPreviousValue = legDuration.containsKey("value") ? legDuration.get("value").toString() : "";
                            point.durationFromPreviousText = legDuration.containsKey("text") ? legDuration.get("text").toString() : "";
                        }
                        if(legDistance != null && legDistance.size() > 0 ){
                            point.distanceFromPreviousValue = legDistance.containsKey("value") ? legDistance.get("value").toString() : "";
                            point.distanceFromPreviousText = legDistance.containsKey("text") ? legDistance.get("text").toString() : "";
                        }

                    }
                }
            }
        }
    }


        /**
         * Orders values by comparing their lower-cased forms. Every element must be a String,
         * since each is cast before comparing.
         */
        public static class SortIgnoreCase implements java.util.Comparator<Object> {
            public int compare(Object o1, Object o2) {
                String s1 = (String) o1;
                String s2 = (String) o2;
                return s1.toLowerCase().compareTo(s2.toLowerCase());
            }
        }

}
