/*
 * Lists an appointment log's fields, one row per BadgerAppointmentLogField, with the decoded label
 * and a value looked up in extraFields by field name and then by label. "Contacts" values are
 * contact ids, a Double or a list of Doubles, turned into names through AppData's customer
 * contacts. "Activity Type" values are matched against the options of the first field in the
 * profile extra fields, which are stored in BadgerPreferences as JSON. Other Double values whose
 * name starts with "kkg_" are matched against the field's own options, and anything else is shown
 * through toString. Fields of type "Stringtype" or "stringtype" switch the row to the
 * section-heading layout showing the label.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.ApptLogFieldContainer;
import com.pelmebex.badgermap.domain.BadgerAppointmentLogField;
import com.pelmebex.badgermap.domain.Customer_Contacts;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryOnClickDetailAdapter extends RecyclerView.Adapter<HistoryOnClickDetailAdapter.ViewHolder> {
    /**
     * Although declared with String values, its values are checked at run time for Double and
     * ArrayList, as produced by generic JSON parsing.
     */
    HashMap<String, String> extraFields = new HashMap<>();
    ArrayList<String> values;
    ArrayList<String> keys;
    public List<BadgerAppointmentLogField> fields;

    private Context context;

    /**
     * Re-parsed from preferences on every "Activity Type" bind and kept only as the latest result.
     */
    List<ApptLogFieldContainer> AppointmentLogFields = null;
    ArrayList<Double> contacts;

    /**
     * Static, so every instance shares it; each contact bind overwrites it with AppData's current
     * list.
     */
    static public List<Customer_Contacts> customers_contacts = new ArrayList<>();

    public HistoryOnClickDetailAdapter(HashMap<String, String> extraFields, List<BadgerAppointmentLogField> fields, Context context) {
        this.extraFields = extraFields;
        this.fields = fields;
        this.context = context;
    }

    @NonNull
    @Override
    public HistoryOnClickDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_history_onclick_details, parent, false);
        return new HistoryOnClickDetailAdapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull HistoryOnClickDetailAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        try {
            // Labels are stored URL-encoded: "Meeting%20Notes" becomes "Meeting Notes", and a '+'
            // becomes a space.
            holder.txtLabel.setText(URLDecoder.decode(fields.get(position).label, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.i("@exception", "Exception: " + e);
        }
        // The value is keyed by the field's name, with the label as fallback for maps saved under
        // display labels.
        Object fieldValue = extraFields.get(fields.get(position).name);
        if (fieldValue == null) {
            fieldValue = extraFields.get(fields.get(position).label);
        }
        if (fields.get(position).label.toString().equalsIgnoreCase("Contacts")) {
            if (fieldValue != null) {
                // Set first so a value that is neither a Double nor an ArrayList is still shown
                // through its toString.
                holder.txtLabelValue.setText(fieldValue.toString());
                if (fieldValue.getClass().getName().equalsIgnoreCase("java.lang.Double")) {
                    // Ids arrive as doubles, so 12.0 is rounded to 12 and compared as "12" with
                    // Customer_Contacts ids; with no match the number itself is shown, and with
                    // several matches the last one wins.
                    Double db = Double.parseDouble(fieldValue.toString());
                    long round = Math.round(db);
                    String finalValue = "" + (round);
                    AppData appData = AppData.getInstance();

                    customers_contacts = appData.getCustomers_contacts();
                    if (customers_contacts != null && customers_contacts.size() > 0) {
                        for (int index = 0; index < customers_contacts.size(); index++) {
                            if (customers_contacts.get(index).getId().equalsIgnoreCase(finalValue)) {
                                finalValue = customers_contacts.get(index).getName();
                            }
                        }
                        holder.txtLabelValue.setText(finalValue);
                    } else {
                        holder.txtLabelValue.setText(finalValue);
                    }
                } else if (fieldValue.getClass().getName().equalsIgnoreCase("java.util.ArrayList")) {
                    // count numbers matches across the whole list, so only the first matched name
                    // gets ", " after it: ids [5.0, 7.0] matching "Ann" and "Bo" give "Ann, Bo".
                    int count = 0;
                    StringBuilder finalValue = new StringBuilder();
                    // Unchecked cast; each element is re-parsed through toString and rounded like
                    // the single-id case.
                    contacts = (ArrayList<Double>) fieldValue;
                    for (int count1 = 0; count1 < contacts.size(); count1++) {
                        Double db = Double.parseDouble(contacts.get(count1).toString());
                        long round = Math.round(db);
                        String finalValue1 = "" + (round);
                        AppData appData = AppData.getInstance();

                        customers_contacts = appData.getCustomers_contacts();

                        if (customers_contacts != null && customers_contacts.size() > 0) {
                            for (int index = 0; index < customers_contacts.size(); index++) {
                                if (customers_contacts.get(index).getId().equalsIgnoreCase(finalValue1)) {
                                    count++;
                                    if (customers_contacts.size() > 1) {
                                        if (count == 1 && contacts.size() > 1) {
                                            finalValue.append(customers_contacts.get(index).getName() + ", ");
                                        } else {
                                            finalValue.append(customers_contacts.get(index).getName());
                                        }
                                    } else
                                        finalValue.append(customers_contacts.get(index).getName());
                                }
                            }
                        }
                    }
                    holder.txtLabelValue.setText(finalValue);
                }
            } else {
                holder.txtLabelValue.setText(" ");
            }
        } else if (fields.get(position).label.toString().equalsIgnoreCase("Activity Type")) {
            Gson gson = new Gson();
            String badgerProfileExtraFields = BadgerPreferences.getBadgerProfileExtraFields(context);
            java.lang.reflect.Type type = new TypeToken<List<ApptLogFieldContainer>>() {
            }.getType();
            // The profile's extra-field definitions are a JSON list of ApptLogFieldContainer read
            // with Gson's TypeToken for the generic type.
            AppointmentLogFields = gson.fromJson(badgerProfileExtraFields, type);
            // Cleared first, so a value matching no option leaves no earlier row's text.
            holder.txtLabelValue.setText(" ");
            if (fieldValue != null) {
                if (fieldValue.getClass().getName().equalsIgnoreCase("java.lang.Double")) {
                    Double db = Double.parseDouble(fieldValue.toString());
                    long round = Math.round(db);

                    // Only the first container's first field is consulted for options, and the
                    // guard reads that field without checking it exists.
                    if (AppointmentLogFields != null && AppointmentLogFields.size() > 0 && AppointmentLogFields.get(0).fields.get(0).options.size() > 0) {
                        for (int index = 0; index < AppointmentLogFields.get(0).fields.get(0).options.size(); index++) {
                            // Option values are compared as strings with the rounded number, so a
                            // stored 3.0 matches an option value "3"; a Double with no matching
                            // option leaves the blank set above.
                            if (String.valueOf(AppointmentLogFields.get(0).fields.get(0).options.get(index).value).equalsIgnoreCase(String.valueOf(round))) {
                                String activityTypeLabel = String.valueOf(AppointmentLogFields.get(0).fields.get(0).options.get(index).label);
                                holder.txtLabelValue.setText(activityTypeLabel);
                            }
                        }
                    }
                } else
                    holder.txtLabelValue.setText(fieldValue.toString());
            }
        } else if (fieldValue != null && fieldValue.getClass().getName().equalsIgnoreCase("java.lang.Double") && fields.get(position).name.toString().startsWith("kkg_")) {
            // The number in plain digits so it matches the option value: "1.23456789E8" gives
            // "123456789" and "3.0" gives "3". It is shown as is when no option matches.
            String plainNumber = new BigDecimal(fieldValue.toString()).stripTrailingZeros().toPlainString();
            Log.i("@val", "" + plainNumber);
            holder.txtLabelValue.setText(plainNumber);
            // Each matching option overwrites the text, so the last match wins and the plain
            // number stays when none matches.
            for (int index = 0; index < fields.get(position).options.size(); index++) {
                if (fields.get(position).options.get(index).value.equalsIgnoreCase(plainNumber)) {
                    holder.txtLabelValue.setText(fields.get(position).options.get(index).label);
                }
            }

        } else if (fieldValue != null) {
            holder.txtLabelValue.setText(fieldValue.toString());
        } else {
            holder.txtLabelValue.setText(" ");
        }
        // Only these two spellings select the heading layout; INVISIBLE keeps the hidden layout's
        // space in the row.
        if (fields.get(position).type.equals("Stringtype") || fields.get(position).type.equals("stringtype")) {
            holder.relativeCheckIn2.setVisibility(View.VISIBLE);
            holder.relativeCheckIn1.setVisibility(View.INVISIBLE);
            holder.separator_text.setText(fields.get(position).label);
        } else {
            holder.relativeCheckIn2.setVisibility(View.INVISIBLE);
            holder.relativeCheckIn1.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // One row per field definition; extraFields entries with no matching field are never
        // shown.
        return fields.size();
    }

    /**
     * Caches the label, value and heading views and the two alternative layouts of an inflated
     * row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtLabelValue;
        TextView txtLabel;
        TextView separator_text;
        RelativeLayout relativeCheckIn1;
        RelativeLayout relativeCheckIn2;

        public ViewHolder(View itemView) {
            super(itemView);
            txtLabelValue = itemView.findViewById(R.id.txtLabelValue);
            txtLabel = itemView.findViewById(R.id.txtLabel);
            separator_text = itemView.findViewById(R.id.separator_text);
            relativeCheckIn1 = itemView.findViewById(R.id.relativeCheckIn1);
            relativeCheckIn2 = itemView.findViewById(R.id.relativeCheckIn2);
        }
    }

}
