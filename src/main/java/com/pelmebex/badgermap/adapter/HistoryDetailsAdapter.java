/*
 * Shows each HistoryDetails log as a row with its creator, a note and an "on date at time" line,
 * plus a checkbox in edit mode. For the note, onBindViewHolder tries the extra_fields entry
 * "Meeting Notes" first, then "description" (only when comments is non-null), then non-empty
 * comments, and otherwise shows a blank. It also stores the "on ... at ...\nby ..." text per
 * position in createdBy. Outside edit mode, a row tap opens HistoryDetailActivity with that text
 * and a field map. In edit mode, a tap toggles the checkbox, whose listener adds or removes the
 * row's id string in logIds. setEditVisibility switches the mode, empties the selection and
 * rebinds every row.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.HistoryDetailActivity;
import com.pelmebex.badgermap.domain.HistoryDetails;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HistoryDetailsAdapter extends RecyclerView.Adapter<HistoryDetailsAdapter.ViewHolder> {
    /**
     * Intent extra key under which the field map is handed to HistoryDetailActivity, next to the
     * "createdByText" extra.
     */
    public static final String HISTORY_DETAIL_OBJECT = "historyDetailObject";
    private Date logTime;
    private Date logDate;
    /**
     * Edit mode: true shows the checkboxes and makes a row tap toggle its box instead of opening
     * details.
     */
    private boolean flag;
    private List<HistoryDetails> historyDetails;
    /**
     * Maps an adapter position to its "on <date> at <time>\nby <creator>" text; only positions
     * already bound with a parsable datetime have an entry, so a click on any other row sends a
     * null "createdByText".
     */
    private HashMap<Integer, String> createdBy = new HashMap<>();
    /**
     * Ids of checked rows as decimal strings built with "" + getId(); public so the host can read
     * the selection, and swapped for a new empty list by setEditVisibility.
     */
    public List<String> logIds = new ArrayList<>();
    private Context context;

    public HistoryDetailsAdapter(List<HistoryDetails> historyDetails, Context context) {
        this.historyDetails = historyDetails;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_details, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        String dateTime = getItem(position).getLog_datetime();
        String dateOnly, timeOnly;
        // Twelve-hour clock with an AM/PM marker, so a parsed 14:05:00 is shown as "02:05 PM".
        SimpleDateFormat stf = new SimpleDateFormat("hh:mm aa", Locale.US);
        if (historyDetails != null && historyDetails.get(position) != null && historyDetails.get(position).getCreated_by() != null)
            holder.text_name_history_details.setText(historyDetails.get(position).getCreated_by());
        if (flag) {
            holder.checkBoxHistory.setVisibility(View.VISIBLE);
        } else {
            holder.checkBoxHistory.setVisibility(View.GONE);
        }
        // The box shows whether this row's id is selected, without the listener of the row the
        // holder showed before.
        holder.checkBoxHistory.setOnCheckedChangeListener(null);
        // Restoring the state from logIds before the new listener is attached means a recycled
        // holder neither shows the old row's state nor adds or removes an id while being bound.
        holder.checkBoxHistory.setChecked(logIds.contains("" + historyDetails.get(position).getId()));

        // Each branch re-checks the list and item for null before reading extra_fields or
        // comments, and a toString failure is only printed, leaving whatever text the holder had.
        if (historyDetails != null && historyDetails.get(position) != null && historyDetails.get(position).getExtra_fields() != null && historyDetails.get(position).getExtra_fields().get("Meeting Notes") != null) {
            try {
                holder.text_note_history.setText(historyDetails.get(position).getExtra_fields().get("Meeting Notes").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (historyDetails != null && historyDetails.get(position) != null && historyDetails.get(position).getComments() != null && historyDetails.get(position).getExtra_fields() != null && historyDetails.get(position).getExtra_fields().get("description") != null) {
            try {
                holder.text_note_history.setText(historyDetails.get(position).getExtra_fields().get("description").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (historyDetails != null && historyDetails.get(position) != null && historyDetails.get(position).getComments() != null && !historyDetails.get(position).getComments().isEmpty() && !historyDetails.get(position).getComments().equalsIgnoreCase("")) {
            try {
                holder.text_note_history.setText(historyDetails.get(position).getComments());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.text_note_history.setText(" ");
        }

        // log_datetime is expected as "<date>T<time>.<fraction>": splitting on "T" yields the date
        // part, and splitting the rest on a literal "." drops the fraction; a value with no "T"
        // makes parts[1] throw.
        String[] parts = dateTime.split("T");
        dateOnly = parts[0];
        timeOnly = parts[1].split("\\.")[0];

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            logDate = format.parse(dateOnly);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formattedDate = dateOnly + " " + timeOnly;
        // The date and time are parsed together, but only the time of day is shown from logTime;
        // the date shown comes from logDate.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            logTime = inputFormat.parse(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The short date pattern from the device's locale settings, so the date order follows the
        // user's preference while the time keeps the fixed US pattern.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

        if (logDate != null && logTime != null)
            holder.text_check_in_history.setText("on " + dateFormat.format(logDate) + " at " + stf.format(logTime));

        // Captured by the click lambda below, so the map in force at bind time is what gets sent.
        final HashMap extra_fields = historyDetails.get(position).getExtra_fields();

        if (logDate != null && logTime != null) {
            String createdByText = "on " + dateFormat.format(logDate) + " at " + stf.format(logTime) + "\nby " + historyDetails.get(position).getCreated_by();
            createdBy.put(position, createdByText);
        }
        // The listener closes over this bind's position, so checking toggles the id of the row
        // currently shown in the holder.
        holder.checkBoxHistory.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                logIds.add("" + historyDetails.get(position).getId());
            } else {
                logIds.remove("" + historyDetails.get(position).getId());
            }
        });
        holder.historyLayout.setOnClickListener(view -> {
            if (!flag) {
                if (extra_fields != null && extra_fields.size() > 0) {

                    final Intent intent = new Intent(view.getContext(), HistoryDetailActivity.class);
                    // Full field map case: the whole extra_fields map travels as a Serializable
                    // extra.
                    intent.putExtra("createdByText", createdBy.get(position));
                    intent.putExtra(HISTORY_DETAIL_OBJECT, extra_fields);
                    view.getContext().startActivity(intent);
                } else if (historyDetails != null && historyDetails.get(position) != null && historyDetails.get(position).getComments() != null && historyDetails.get(position).getType() != null) {
                    // Without extra fields, a two-entry map is built from the comments and the log
                    // type so the detail screen still has something to list.
                    HashMap extra_fields_4_Notes = new HashMap<>();
                    extra_fields_4_Notes.put("Meeting Notes", historyDetails.get(position).getComments().toString());
                    extra_fields_4_Notes.put("Log Type", historyDetails.get(position).getType().toString());
                    final Intent intent = new Intent(view.getContext(), HistoryDetailActivity.class);
                    intent.putExtra("createdByText", createdBy.get(position));
                    intent.putExtra(HISTORY_DETAIL_OBJECT, extra_fields_4_Notes);
                    view.getContext().startActivity(intent);
                } else {
                    // Reached when the row has neither extra fields nor both comments and a type.
                    CommonFunctions.showAlertDialog(context, context.getResources().getString(R.string.Alert), context.getResources().getString(R.string.textDataNotAvailable));
                }
            } else {
                // In edit mode a row tap toggles the checkbox instead of opening details; the
                // checkbox listener above updates logIds.
                if (holder.checkBoxHistory.isChecked()) {
                    holder.checkBoxHistory.setChecked(false);
                } else {
                    holder.checkBoxHistory.setChecked(true);
                }
            }
        });
    }

    public HistoryDetails getItem(int pos) {
        return historyDetails.get(pos);
    }

    // URL-decodes the text while keeping literal '%' and '+' characters.
    public static String replacer(StringBuffer outStr) {
        // Every '%' and '+' is swapped for a placeholder before URLDecoder runs and restored
        // afterwards, so neither is turned into an escape or a space; input that already contains
        // the literal text "<percentage>" or "<plus>" also comes back as "%" or "+".
        String original = outStr.toString();
        try {
            StringBuffer str = new StringBuffer();
            int len = original.length();
            for (int i = 0; i < len; i++) {
                char ch = original.charAt(i);
                if (ch == '%') {
                    str.append("<percentage>");
                } else if (ch == '+') {
                    str.append("<plus>");
                } else {
                    str.append(ch);
                }
            }
            original = str.toString();
            original = URLDecoder.decode(original, "utf-8");
            original = original.replaceAll("<percentage>", "%");
            original = original.replaceAll("<plus>", "+");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return original;
    }

    @Override
    public int getItemCount() {
        // Throws if the list given to the constructor is null.
        return historyDetails.size();
    }

    public void setEditVisibility(boolean flag) {
        this.flag = flag;
        // Leaving or entering edit mode always starts from an empty selection; a reference taken
        // earlier to the old list no longer sees changes.
        logIds = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Holds the row's three text views, its checkbox and the clickable layout, all looked up once
     * per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_name_history_details;
        TextView text_check_in_history;
        TextView text_note_history;
        CheckBox checkBoxHistory;
        ConstraintLayout historyLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBoxHistory = itemView.findViewById(R.id.checkBoxHistory);
            text_name_history_details = itemView.findViewById(R.id.text_name_history_details);
            text_check_in_history = itemView.findViewById(R.id.text_check_in_history);
            text_note_history = itemView.findViewById(R.id.text_note_history);
            historyLayout = itemView.findViewById(R.id.historyLayout);

        }
    }
}
