package com.pelmebex.badgermap.calendarViewUi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.Log;

import com.pelmebex.badgermap.R;

import java.util.ArrayList;

//Summary:
/*
        Draws a day's text on the CalendarView with colored dots underneath, one per calendar ID (up to 4)
*/
public class UnderDotSpan extends ReplacementSpan {
    private int dayEventCount = 1;
    private final ArrayList<String> calendarIds;
    private static String[] colorizeArray; //Contains our colors for the selected calendars (Different colors used to differentiate the different calendars on the CalendarView)
    private final float mSize;
    private final int mTextColor;
    private boolean isToday;
    private Context ctx;


    //Sets up the Span with the text color, the dot size and the calendar colors
    public UnderDotSpan(Context context, int dayEventCount, ArrayList<String> calendarIds)
    {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                new int[] {
                        R.attr.colorPrimaryDark,
                        android.R.attr.textColorPrimary,
                });
        // Index 1 is textColorPrimary, the second requested attribute; colorPrimaryDark at index 0
        // is not read.
        mTextColor = ta.getColor(1, Color.TRANSPARENT);
        ta.recycle();
        Resources r = context.getResources();
        mSize = r.getDimension(R.dimen.dot_size);
        this.dayEventCount = dayEventCount;
        this.calendarIds = calendarIds;
        // The color list is static, so it is loaded once and shared by every span.
        if(colorizeArray==null)
            colorizeArray = context.getResources().getStringArray(R.array.colorizeColors);
    }

    //Set the size of the span (The width of the text)
    //This is an overridden method in "ReplacementSpan" which we need in order to make the dots
    // CLASS METHODS
    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // The width covers only the text, so the dots drawn below the text add no width.
        return Math.round(paint.measureText(text, start, end));
    }
    public static int mDotColor = 0;
    public static int dotSpanSpace = 15;

    //This is so we can "draw" our dots for each day (With color)
    //It takes measurements on where to put the dots and everything and then draws them out
    // SETTING THE SPAN AND DRAWING THEME DOTS
    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint)
    {

        if(TextUtils.isEmpty(text))
            return;
        // Get the width of our text
        float textWidth = paint.measureText(text, start, end);
        // Get the position of our textWidth
        float textXPosition = canvas.getWidth() / 2 - textWidth / 2;

        //set the offset of the first dot
        int dotSpace = 0;
        if(dayEventCount >3){
            // With four dots the row starts 8 px further left to stay centered.
            dotSpace =-8;
        }
        if(dayEventCount>4){
            // This caps the field itself, so later draws also see at most 4.
            dayEventCount=4; //For spacing reasons on the dayframe, we can only have the first 4 calendars outlined with a dot
        }

        // For example, 4 events give 4*7.5/2 = 15, so the first dot sits 15 px left of the text
        // center.
        float totalDotSpace = dayEventCount*7.5f/2f;
        float totalDotSpanSpace = Math.round(textXPosition + textWidth/2-totalDotSpace);

        //Insert the dots into the position defined by the array of calendar IDs
        if(calendarIds!=null) {
            // At most 4 dots are drawn even if more IDs are given. Each ID must be a numeric
            // string.
            for (int i = 0;  i < calendarIds.size() && i <4; i++) {
                 //IDs below 30 index the color array directly, the others by their last digit
                if (Integer.parseInt(calendarIds.get(i)) < 30) {
                    Log.i("@underDot", "ColorizeIf: " + colorizeArray.length);
                    Log.i("@underDot", "Integer.parseInt(calendarIds.get(i)): " + Integer.parseInt(calendarIds.get(i)));
                    // ID 1 maps to index 0. IDs of 30 and above use their last digit, so 37 maps
                    // to index 7.
                    paint.setColor(Color.parseColor(colorizeArray[Integer.parseInt(calendarIds.get(i)) - 1]));
                } else {
                    paint.setColor(Color.parseColor(colorizeArray[Integer.parseInt(calendarIds.get(i)) % 10]));
                    Log.i("@underDot", "ColorizeMod: " + Integer.parseInt(calendarIds.get(i)) % 10);
                }
                // With four dots the offsets are -8, 7, 22 and 37.
                float x1 = totalDotSpanSpace + dotSpace;
                float y1 = bottom + mSize - 9f;
                float radius = mSize / 2f;
                canvas.drawCircle(x1, y1, radius, paint);
                dotSpace += dotSpanSpace; //Create space in between dots
            }
        }


        //If this isn't today's date (Today's date still needs to retain the Span)
        if(!isToday) {
            // The dots changed the shared paint color, so the text color is set again before
            // drawing.
            paint.setColor(mTextColor);
        } else
            paint.setColor(ContextCompat.getColor(ctx, R.color.calendarBlue)); //Set Text color to blue if it's today's date

        //Draw the text on the calendarView by placing it in the correct x and y values on the canvas
        canvas.drawText(text, start, end, textXPosition, y, paint);


    }
}
