// Stand-in for the Places SDK (com.google.android.libraries.places.api.model.OpeningHours): a place's weekly hours.
package com.google.android.libraries.places.api.model;

import java.util.ArrayList;
import java.util.List;

public final class OpeningHours {

    private final List<String> weekdayText;

    /**
     * One line a day, e.g. "Monday: 9:00 AM – 5:00 PM".
     */
    public OpeningHours(List<String> weekdayText) {
        this.weekdayText = new ArrayList<>(weekdayText);
    }

    public List<String> getWeekdayText() {
        return weekdayText;
    }
}
