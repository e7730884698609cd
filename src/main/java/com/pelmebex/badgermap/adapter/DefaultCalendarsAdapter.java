/*
 * Lists calendars with one checkbox per row, where a checked box marks the default calendar.
 * Checking a box clears isDefault on every calendar, sets it on that row's calendar and redraws
 * all rows, so only that one shows as checked. Unchecking changes no calendar, so the next rebind
 * checks the box again.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.Calendar;

import java.util.List;

public class DefaultCalendarsAdapter extends RecyclerView.Adapter<DefaultCalendarsAdapter.ViewHolder> {

    Context context;
    private List<Calendar> calendars;

    public DefaultCalendarsAdapter(Context context, List<Calendar> calendars) {
        this.context = context;
        this.calendars = calendars;
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCalendarName;
        CheckBox checkboxCalendar;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewCalendarName = itemView.findViewById(R.id.textViewCalendarName);
            checkboxCalendar = itemView.findViewById(R.id.checkboxCalendar);
        }
    }
    @NonNull
    @Override
    public DefaultCalendarsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_calendar_list, parent, false);
        return new ViewHolder(view);

    }

    @Override

    public void onBindViewHolder(@NonNull DefaultCalendarsAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        holder.textViewCalendarName.setText(calendars.get(position).calendarName);
        // The box is set without the listener of the row the holder showed before.
        holder.checkboxCalendar.setOnCheckedChangeListener(null);
        if (calendars.get(position).isDefault) {
            holder.checkboxCalendar.setChecked(true);
        } else {
            holder.checkboxCalendar.setChecked(false);
        }

        // With a single calendar, its box cannot be toggled.
        if (calendars.size()==1) {
            holder.checkboxCalendar.setClickable(false);
        }


        holder.checkboxCalendar.setOnCheckedChangeListener((buttonView, isChecked) -> {


            // position is the one captured at bind time. The redraw rebinds every row so all of
            // them show the cleared flags.
            if (isChecked) {
                for (int i = 0; i < calendars.size(); i++) {
                    calendars.get(i).isDefault = false;
                }
                holder.checkboxCalendar.setChecked(true);
                calendars.get(position).isDefault = true;

                // RecyclerView throws IllegalStateException when notified while it is computing a
                // layout or scrolling. The flags are already changed by then, so only the redraw
                // is skipped.
                try {
                    notifyDataSetChanged();
                }catch (IllegalStateException exception){
                    exception.printStackTrace();
                    Log.i("@catch","Catch: "+exception);
                }
            }
        });

    }

    @Override
    public int getItemCount() {

        return calendars.size();
    }
}
