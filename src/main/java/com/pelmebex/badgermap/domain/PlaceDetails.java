package com.pelmebex.badgermap.domain;

import java.util.List;

/**
 * Target of the Google Place Details response. PlaceDetailsFragment reads the address, phone and
 * weekly hours from its result.
 */
public class PlaceDetails {
    public String status;
    public Result result;

    public static class Result {
        public String formatted_address;
        public String formatted_phone_number;
        public OpeningHours opening_hours;
    }

    /**
     * weekday_text holds one line a day, e.g. "Monday: 9:00 AM – 5:00 PM".
     */
    public static class OpeningHours {
        public List<String> weekday_text;
    }
}
