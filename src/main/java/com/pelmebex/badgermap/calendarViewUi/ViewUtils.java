/*
 * Reads the calendar_colors resource array into resolved color ints, one per entry, and returns a
 * single transparent color when the array is empty.
 */
package com.pelmebex.badgermap.calendarViewUi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;

import com.pelmebex.badgermap.R;

public class ViewUtils {

    public static int[] getCalendarColors(Context context) {
        int defaultColor = ContextCompat.getColor(context, android.R.color.transparent);
        Resources resources = context.getResources();
        TypedArray colorRes = resources.obtainTypedArray(R.array.calendar_colors);

        int[] colors;
        if(colorRes.length() > 0) {
            colors = new int[colorRes.length()];
            for(int i = 0; i < colorRes.length(); i++) {
                // An entry with no value yields the transparent default.
                colors[i] = colorRes.getColor(i, defaultColor);
            }
        }
        else {
            // Callers always get at least one color.
            colors = new int[]{defaultColor};
        }

        // Recycle only after all reads, since the TypedArray must not be used afterwards.
        colorRes.recycle();
        return colors;
    }
}
