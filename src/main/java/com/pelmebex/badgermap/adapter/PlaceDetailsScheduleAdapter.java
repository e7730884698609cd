/*
 * Shows a place's weekly opening hours in a RecyclerView, one row per day string, and reports on a
 * fragment whether the place is open now. Binding splits each "Day: hours" string on colons,
 * rebuilds zero-padded start and end times, and highlights the row whose day name matches today's.
 * For that row, a time range starts a time-zone lookup by the stored coordinates. The asynchronous
 * response formats the local time there, compares it with the range, and sets the fragment's open
 * or closed text and icon tint. Rows reading "Open 24 hours" or "Closed" set that state directly,
 * without a lookup.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.TimeZoneResponse;
import com.pelmebex.badgermap.fragment.PlaceDetailsFragment;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PlaceDetailsScheduleAdapter extends RecyclerView.Adapter<PlaceDetailsScheduleAdapter.ViewHolder> {

    private Context context;
    /**
     * Each entry is parsed as a day name, a colon, then the hours, such as "Monday: 9:00 AM – 5:00
     * PM"; the list size is the row count.
     */
    List<String> weekday_text = new ArrayList<>();
    /**
     * Receives the result: binds and the network callback write its textOpenNow, imgOpenClose and
     * progressBarPlaceDetails views.
     */
    PlaceDetailsFragment placeDetailsFragment;
    String StartTime = "";
    String EndTime = "";
    TimeZoneResponse timeZoneResponse;
    private String Longitude;
    private String Latitude;
    /**
     * currentTime, startTime and endTime are written by the time-zone callback, each parsed from
     * an "hh:mm a" string.
     */
    Date currentTime, startTime, endTime, cTime;



    /**
     * The list is stored as given, not copied. Latitude and longitude stay strings and go straight
     * into the lookup URL.
     */
    public PlaceDetailsScheduleAdapter(Context context, List weekday_text,String latitude,String longitude,PlaceDetailsFragment placeDetailsFragment) {

        this.weekday_text = weekday_text;
        this.Longitude = longitude;
        this.Latitude = latitude;
        this.context = context;
        this.placeDetailsFragment = placeDetailsFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_place_weeklist, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        if(weekday_text.size()>0){

            // Today's name in the default locale, such as "Monday"; the row is highlighted only if
            // it matches the entry's day text, ignoring case.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            Date d = new Date();
            String dayOfTheWeek = sdf.format(d);
            // For "Monday: 9:00 AM – 5:00 PM" the colon split gives "Monday", " 9", "00 AM – 5"
            // and "00 PM"; an entry such as "Monday: Closed" gives only two parts.
            String[] daySplit = weekday_text.get(i).split(":");
            viewHolder.week_name_Text.setText(daySplit[0]);
            String rangeParts[] = new String[0];
            // Only an entry of four or more parts has a range. Its third part is split on the en
            // dash, so "00 AM – 5" becomes "00 AM " and " 5".
            if (daySplit.length > 3) {
                String rangeMiddle = daySplit[2].trim();
                rangeParts = rangeMiddle.split("\u2013");

            }
            String startTimeH = "";
            String endTimeH = "";
            if (daySplit.length > 3 && rangeParts.length>1) {
                // The hours come from the second part and from after the dash, 9 and 5 here, and
                // are padded to two digits as "09" and "05"; hours of 10 or more are kept as they
                // are. A non-numeric part throws NumberFormatException.
                int openTimeHour = Integer.parseInt(daySplit[1].trim());
                int closeTimeHour = Integer.parseInt(rangeParts[1].trim());
                if (openTimeHour >= 10) {
                    startTimeH = openTimeHour + "";
                } else {
                    startTimeH = "0" + openTimeHour;
                }
                if (closeTimeHour >= 10) {
                    endTimeH = closeTimeHour + "";
                } else {
                    endTimeH = "0" + closeTimeHour;
                }
            }

            if (daySplit.length > 3 && rangeParts.length>1) {
                // These are fields, so they persist across binds; a row without a range empties
                // them. Today's are handed to the time-zone callback. For the example they become
                // "09:00 AM " and "05:00 PM".
                StartTime = startTimeH + ":" + rangeParts[0];
                EndTime = endTimeH + ":" +daySplit[3];
                // Shown as "09:00 AM - 05:00 PM" for the example; without a range, the raw text
                // after the first colon is shown, leading space included.
                viewHolder.week_time_text.setText(startTimeH + ":" + rangeParts[0] + "- " + endTimeH+":" + daySplit[3] );
            }else {
                StartTime = "";
                EndTime = "";
                viewHolder.week_time_text.setText(daySplit[1]);
            }

            // Only today's row is restyled and drives the open/closed state.
            if(dayOfTheWeek.equalsIgnoreCase(daySplit[0])) {


                // Sizes are converted from dp to pixels with rounding: at density 2, 7.5dp gives
                // 15px of top padding and 36dp gives a 72px row.
                float density  = context.getResources().getDisplayMetrics().density;
                int topPaddingPx = (int) ((7.5 * density) + 0.5);
                int rowHeightPx = (int) ((36f * density) + 0.5f);

            ViewGroup.LayoutParams currentParams = viewHolder.weekScheduleConstraintLayout.getLayoutParams();
            currentParams.height = rowHeightPx;
            viewHolder.weekScheduleConstraintLayout.setBackgroundColor(Color.parseColor("#4a90e2"));
                viewHolder.week_time_text.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.week_name_Text.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.week_name_Text.setPadding(0, topPaddingPx, 0, 0);
                viewHolder.week_time_text.setPadding(0, topPaddingPx, 0, 0);

                // A parsed range needs the remote time zone, so the open/closed result arrives
                // later through the callback.
                if (!StartTime.isEmpty() && !EndTime.isEmpty()) {
                    getCurrentTimeZone(Latitude, Longitude, StartTime, EndTime);

                } else {
                    if (daySplit.length > 0) {
                        // The split keeps the space after the colon, hence the leading space in
                        // these texts. Any other text leaves the fragment's state untouched, and
                        // the open branch changes only the text, not the icon tint.
                        if (daySplit[1].equalsIgnoreCase(" Open 24 hours")) {

                            placeDetailsFragment.textOpenNow.setText(R.string.textOpenNow);
                            placeDetailsFragment.textOpenNow.setTextColor(Color.parseColor("#1bcb32"));


                        } else if (daySplit[1].equalsIgnoreCase(" Closed")) {
                            placeDetailsFragment.textOpenNow.setText(R.string.textCloseNow);
                            placeDetailsFragment.textOpenNow.setTextColor(Color.parseColor("#ff0000"));
                            placeDetailsFragment.imgOpenClose.setColorFilter(ContextCompat.getColor(context, R.color.colorClosedRed), android.graphics.PorterDuff.Mode.SRC_IN);
                        }

                    } else {
                        placeDetailsFragment.textOpenNow.setText(R.string.textCloseNow);
                        placeDetailsFragment.textOpenNow.setTextColor(Color.parseColor("#ff0000"));
                        placeDetailsFragment.imgOpenClose.setColorFilter(ContextCompat.getColor(context, R.color.colorClosedRed), android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                }
            }

        }
    }

    /**
     * Returns true only when all three dates are non-null and currentTime is strictly between opens
     * and closes. Equal to either bound counts as false, and an end earlier than the start runs past
     * midnight.
     */
    private  boolean isNowBetweenDateTime(final Date currentTime, final Date opens, final Date closes)  {

        if(currentTime != null && opens != null && closes != null) {
            // With opens at 10:00 PM and closes at 02:00 AM, 11:30 PM is after opens and so counts
            // as inside.
            if (closes.before(opens) ? currentTime.after(opens) || currentTime.before(closes) : currentTime.after(opens) && currentTime.before(closes)) {
                return true;
            } else {
                return false;
            }
        }else {
            return false ;
        }
    }
    /**
     * Looks up the time zone for the coordinates, then compares the local time there with today's
     * opening and closing times.
     */
    private void getCurrentTimeZone(String latitude, String longitude, String opens, String closes) {

        // The coordinates are joined as "lat,lng" with a fixed timestamp; only the returned zone
        // ID is used below.
        String timezoneurl = "https://maps.googleapis.com/maps/api/timezone/json?location="+latitude+","+longitude+"&timestamp=1458000000&key=YOUR_API_KEY";


        VolleyUtils.GET_METHOD_JSON(context, timezoneurl, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@error","error getCustomerDetails "+message);
                // A failed lookup only hides the fragment's progress bar and leaves the
                // open/closed state as it was.
                placeDetailsFragment.progressBarPlaceDetails.setVisibility(View.GONE);

            }

            @Override
            public void onResponse(Object response) {

                Log.i("@response", "TimeZone " + response);

                Gson gson = new Gson();
                TimeZoneResponse timeZoneResponse = gson.fromJson(response.toString(),TimeZoneResponse.class);
                Log.i("@response", "TimeZone " + timeZoneResponse);
                // An error status comes without a time zone, and is taken as an error.
                if (timeZoneResponse.getTimeZoneId() == null) {
                    onError(response.toString());
                    return;
                }

                // Now is formatted in the place's zone and parsed back with the same pattern, so
                // it lands on the same base day as the parsed opening and closing times and only
                // the time of day is compared. At 14:30 there, "02:30 PM" lies between "09:00 AM "
                // and "05:00 PM", so the place shows as open.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                sdf.setTimeZone(TimeZone.getTimeZone(timeZoneResponse.getTimeZoneId()));
                String dateString = sdf.format(new Date()).toString();
                Log.i("@CurrentTime", "CurrentTime: " + dateString);

                 // A parse failure is only logged and leaves the field with its earlier value,
                 // null until first set; a null makes isNowBetweenDateTime report closed.
                 try {
                     currentTime =  sdf.parse(dateString);
                 } catch (ParseException e) {
                     e.printStackTrace();
                 }
                 try {
                     startTime  =   sdf.parse(opens);
                 } catch (ParseException e) {
                    e.printStackTrace();
                 }
                 try {
                    endTime  =  sdf.parse(closes);
                 } catch (ParseException e) {
                    e.printStackTrace();
                 }

                 // The result sets the fragment's text, text colour and icon tint to open or
                 // closed.
                 if (isNowBetweenDateTime(currentTime, startTime, endTime)) {
                     placeDetailsFragment.textOpenNow.setText(R.string.textOpenNow);
                     placeDetailsFragment.textOpenNow.setTextColor(Color.parseColor("#1bcb32"));
                     placeDetailsFragment.imgOpenClose.setColorFilter(ContextCompat.getColor(context, R.color.colorOpenedGreen), android.graphics.PorterDuff.Mode.SRC_IN);

                 } else {
                     placeDetailsFragment.textOpenNow.setText(R.string.textCloseNow);
                     placeDetailsFragment.textOpenNow.setTextColor(Color.parseColor("#ff0000"));
                     placeDetailsFragment.imgOpenClose.setColorFilter(ContextCompat.getColor(context, R.color.colorClosedRed), android.graphics.PorterDuff.Mode.SRC_IN);
                 }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });


    }

    @Override
    public int getItemCount() {
        return weekday_text.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView  week_time_text,week_name_Text;
        RelativeLayout weekScheduleConstraintLayout;

        /**
         * Looks up the day name, the hours text and the row layout that today's highlight
         * restyles.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            week_time_text = itemView.findViewById(R.id.week_time_text);
            week_name_Text = itemView.findViewById(R.id.week_name_Text);
            weekScheduleConstraintLayout = itemView.findViewById(R.id.weekScheduleConstraintLayout);

        }
    }
}
