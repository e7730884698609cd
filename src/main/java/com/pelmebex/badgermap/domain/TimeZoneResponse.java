package com.pelmebex.badgermap.domain;

/**
 * Google Time Zone response. timeZoneId is null when the status is not OK.
 */
public class TimeZoneResponse {
    public String timeZoneId;

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
