/*
 * Builds the form rows for an account's extra data fields and keeps each field's value current as
 * the user works. The constructor seeds every field's value, from the customer when one is given.
 * Binding then makes each row either a chooser row (the follow-up date, or any field with choices)
 * or a typed row. Chooser rows write the value from their dialog callbacks. Typed rows write it
 * from the holder's single text watcher, which acts only once holder.field points at the row's
 * field. The results stay in the field objects of the public dataFields list.
 */
package com.pelmebex.badgermap.adapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.domain.Values;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Rows for the permitted data fields of CreateAccountActivity. Each row writes the user's choice
 * into the field's public value, which is never null: "" means nothing entered. The follow-up date
 * is kept as MM/dd/yyyy, account_owner as the chosen subordinate's value, a field with stored values
 * as the chosen value, and anything else as typed. When an account is edited, values start from the
 * customer.
 */
public class CreateAccountDataFieldAdapter extends RecyclerView.Adapter<CreateAccountDataFieldAdapter.ViewHolder> {
    /**
     * Used to build the choice and date dialogs, so it must be a context that can show dialogs.
     */
    private Context context;
    /**
     * These are the same field objects the caller passed in; their value fields are overwritten
     * here and hold the form's state.
     */
    public List<BadgerDataFields> dataFields;
    /**
     * Subordinate users are fetched once, at construction; they serve both as the account_owner
     * choices and to match the customer's current owner.
     */
    private List<Values> ownerValues;

    public CreateAccountDataFieldAdapter(Context context, List<BadgerDataFields> dataFields, BadgerCustomer badgerCustomer) {
        this.context = context;
        this.dataFields = dataFields;
        this.ownerValues = CommonFunctions.getSubOrdinateUsersValues(context);
        // Every value is reset to "" first, so with no customer the form starts empty whatever the
        // objects held before.
        for (BadgerDataFields field : dataFields) {
            field.value = "";
            if (badgerCustomer != null) {
                field.value = getCustomerValue(field, badgerCustomer);
            }
        }
    }

    /**
     * The customer's current value of a field in the form the rows keep, or "".
     */
    private String getCustomerValue(BadgerDataFields field, BadgerCustomer customer) {
        // The field's name is mapped to its full name before any comparison, so the date check and
        // the reflective lookup below both use the full name.
        String name = CommonFunctions.getFullFieldNameForAbbreviatedFieldName(field.getName(), true);
        if (name.equalsIgnoreCase("followupdate")) {
            // The server keeps yyyy-MM-dd; the row shows and sends MM/dd/yyyy.
            try {
                // A missing or malformed date throws, including a null from the customer, and the
                // catch turns it into "".
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(customer.getFollow_up_date());
                return new SimpleDateFormat("MM/dd/yyyy").format(date);
            } catch (Exception e) {
                return "";
            }
        }
        if (name.equalsIgnoreCase("account_owner")) {
            // The customer names its owner by text or by value.
            for (Values owner : ownerValues) {
                // The match ignores case, is tried against both the owner's text and its value,
                // and the first match wins; a null owner on the customer matches nothing.
                if (customer.account_owner != null && (customer.account_owner.equalsIgnoreCase(owner.text) || customer.account_owner.equalsIgnoreCase(owner.value))) {
                    // The value, not the text, is stored so that it compares with choice.value in
                    // binding and in showChoices.
                    return owner.value;
                }
            }
            return "";
        }
        try {
            // Reads the customer's public field whose name equals the full field name; a missing
            // or non-public field throws and gives "".
            Object value = customer.getClass().getField(name).get(customer);
            if (value == null) {
                return "";
            }
            String text = String.valueOf(value);
            // Whole numbers come back as doubles, e.g. 12.0 is shown as 12.
            return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The choices of a field: the subordinate users for account_owner, else its stored values.
     */
    private List<Values> getChoices(BadgerDataFields field) {
        if (field.getName().equalsIgnoreCase("account_owner")) {
            return ownerValues;
        }
        // A field with no stored values gets an empty list, which makes its row a typed row in
        // binding.
        return field.getValues() != null ? field.getValues() : new ArrayList<>();
    }

    private boolean isFollowUpDate(BadgerDataFields field) {
        return CommonFunctions.getFullFieldNameForAbbreviatedFieldName(field.getName(), true).equalsIgnoreCase("followupdate");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_create_account_data_field, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BadgerDataFields field = dataFields.get(position);
        // Cleared before any setText below; otherwise the holder's watcher would write this row's
        // display text into the field of whatever row the recycled holder showed before.
        holder.field = null;
        holder.textLabel.setText(field.getLabel());
        List<Values> choices = getChoices(field);
        // The date field counts as a chooser even with no stored values; any other field needs at
        // least one choice.
        if (isFollowUpDate(field) || choices.size() > 0) {
            // Picked, not typed: the row opens a chooser when tapped.
            holder.editValue.setFocusable(false);
            // Holders are recycled, so this branch and the typed branch each set focus, click
            // listener and icon anew; leaving one out would carry a chooser's behaviour into a
            // typed row or the reverse.
            holder.editValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icons___navigation_24px___grey___arrow_drop_down, 0);
            holder.editValue.setOnClickListener(v -> {
                if (isFollowUpDate(field)) {
                    showDatePicker(holder, field);
                } else {
                    showChoices(holder, field, choices);
                }
            });
            // The stored value is shown through its choice's text, e.g. value "2" with a choice
            // ("2", "West") shows "West"; with no matching choice, as for the follow-up date, the
            // raw value is shown.
            String shown = field.value;
            for (Values choice : choices) {
                if (choice.value != null && choice.value.equalsIgnoreCase(field.value)) {
                    shown = choice.text;
                }
            }
            // holder.field stays null on this branch, so this display text never reaches
            // field.value through the watcher.
            holder.editValue.setText(shown);
        } else {
            // This also makes the view focusable again after a chooser row turned focus off.
            holder.editValue.setFocusableInTouchMode(true);
            holder.editValue.setOnClickListener(null);
            holder.editValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Fields of type numeric get a signed decimal keyboard; every other type is treated as
            // sentence text.
            if ("numeric".equalsIgnoreCase(field.getType())) {
                holder.editValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else {
                holder.editValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
            holder.editValue.setText(field.value);
            // Set last, after the text is in place, so only the user's later edits write back
            // through the watcher.
            holder.field = field;
        }
    }

    private void showChoices(ViewHolder holder, BadgerDataFields field, List<Values> choices) {
        // "(blank)" at index 0 clears the value, so choice i is at index i + 1.
        String[] items = new String[choices.size() + 1];
        items[0] = "(blank)";
        // Index 0, the blank entry, stays preselected when no choice matches the current value.
        int checked = 0;
        for (int i = 0; i < choices.size(); i++) {
            items[i + 1] = choices.get(i).text;
            // For example, choices A and B with the value equal to B's value give checked 2;
            // picking row 2 later stores choices.get(1).value.
            if (choices.get(i).value != null && choices.get(i).value.equalsIgnoreCase(field.value)) {
                checked = i + 1;
            }
        }
        // Cancel, or dismissing the dialog, leaves the value as it was.
        new AlertDialog.Builder(context)
                .setTitle(field.getLabel())
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    if (which == 0) {
                        field.value = "";
                        holder.editValue.setText("");
                    } else {
                        field.value = choices.get(which - 1).value;
                        holder.editValue.setText(choices.get(which - 1).text);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showDatePicker(ViewHolder holder, BadgerDataFields field) {
        // This is the same pattern getCustomerValue produces, so stored dates parse back here.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        Calendar calendar = Calendar.getInstance();
        try {
            // An empty or unparseable value leaves the calendar at today, so the picker opens on
            // the current date.
            if (!field.value.isEmpty()) {
                calendar.setTime(format.parse(field.value));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        new DatePickerDialog(context, R.style.DialogTheme, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            // The picker's month is zero-based, like Calendar's, so it passes through unchanged;
            // only the date part of picked is formatted.
            picked.set(year, month, dayOfMonth);
            field.value = format.format(picked.getTime());
            holder.editValue.setText(field.value);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public int getItemCount() {
        // There is one row per data field and no header rows.
        return dataFields.size();
    }

    /**
     * No data field row starts an activity; the activity forwards every result to both adapters.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Holds one row's label and value views, plus the field that a typed row writes to.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textLabel;
        EditText editValue;
        /**
         * Set only on typed rows once bound; the text watcher writes into it.
         */
        BadgerDataFields field;

        public ViewHolder(View itemView) {
            super(itemView);
            textLabel = itemView.findViewById(R.id.textDataFieldLabel);
            editValue = itemView.findViewById(R.id.editDataFieldValue);
            // The watcher is added once per holder, not at each bind, so rebinding switches
            // holder.field instead of stacking listeners.
            editValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (field != null) {
                        // Each change replaces the whole value, e.g. typing "12" stores "1" and
                        // then "12".
                        field.value = s.toString();
                    }
                }
            });
        }
    }
}
