/*
 * Shows each check-in form field as one row, fills it from the values saved in SQLite for the
 * customer, and lets the user change it in place. Each bind picks one of two row layouts by field
 * type, then reads the saved row at the same position. It then fills the value box or the notes
 * box. Picklist, boolean and contact fields get a tap handler that opens a single-choice or
 * multi-choice dialog, and other fields get a text watcher. Every edit path writes the result back
 * into the field's value member, so the public fields list holds the current answers.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerAppointmentLogField;
import com.pelmebex.badgermap.domain.Customer_Contacts;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One builder serves pick lists and one serves contacts, and all rows reuse them, so each dialog
 * shows the items, title and listeners set on its builder just before create().
 */
public class CreateCheckinAdapter extends RecyclerView.Adapter<CreateCheckinAdapter.ViewHolder> {

    Context ctx;
    /**
     * Each element's value is overwritten as the user edits and holds an Integer, a String, or an
     * int[] of contact ids.
     */
    public List<BadgerAppointmentLogField> fields;
    private SQLiteDatabase database;
    /**
     * Reassigned on each bind and used only within that bind.
     */
    private Cursor cursor;
    AlertDialog.Builder builder;

    AlertDialog.Builder Contactbuilder;

    /**
     * Static, so all adapter instances share it; binds replace it with the list held by AppData.
     */
    public static List<Customer_Contacts> customers_contacts = new ArrayList<>();
    /**
     * When null or empty, no saved values are loaded.
     */
    String customer_Id;

    public CreateCheckinAdapter(Context ctx, List<BadgerAppointmentLogField> fields, String customer_Id) {
        this.ctx = ctx;
        this.fields = fields;
        this.builder = new AlertDialog.Builder(ctx);
        this.Contactbuilder = new AlertDialog.Builder(ctx);
        this.customer_Id = customer_Id;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_checkin_extra_field, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Order matters here: layout and label first, then the saved value, then the memo copy, then
     * the dialog or watcher. Later steps read text set by earlier ones: the chooser preselects the
     * current text and the memo box copies the loaded value.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Watchers from the row this holder showed before would write into that row's value.
        holder.txtValue.removeTextChangedListener(holder.valueWatcher);
        holder.edit_text_meeting_notes.removeTextChangedListener(holder.notesWatcher);
        // String and lookup types use the second layout, which shows only the label text; all
        // other types show a label and a value box.
        if (fields != null && fields.get(position) != null) {
            if (fields.get(position).type.equals("Stringtype") || fields.get(position).type.equals("stringtype") || fields.get(position).type.equalsIgnoreCase("LookupType")) {
                holder.relativeCheckIn1.setVisibility(View.INVISIBLE);
                holder.relativeCheckIn2.setVisibility(View.VISIBLE);
                holder.separator_text.setText(fields.get(position).label);
            } else {
                holder.relativeCheckIn1.setVisibility(View.VISIBLE);
                holder.relativeCheckIn2.setVisibility(View.INVISIBLE);
                try {
                    // Labels in this layout are URL-decoded, so "Next%20step" shows as "Next
                    // step". If decoding throws, setText is skipped and the label keeps the text
                    // it had before.
                    holder.txtLabel.setText(URLDecoder.decode(fields.get(position).label, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.i("@exception", "Exception: " + e);
                }

                // Cleared so that a recycled row doesn't show the previous field's value when
                // nothing is loaded below.
                holder.txtValue.setText("");
            }
        }


        // Getting saved data...
        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(ctx);
        // A new helper and readable database are opened on every bind, and closed at its end.
        database = sqLiteDBHelper.getReadableDatabase();
        if (customer_Id != null && !customer_Id.isEmpty()) {
            // Table and column names are fixed in the query; only the customer id is bound as an
            // argument.
            String completeQuery = String.format("SELECT * FROM %s WHERE %s = ?", "saveCheckIns", "customer_id");

            cursor = database.rawQuery(completeQuery, new String[]{customer_Id});

            // The saved row is chosen by its place in the result, so the n-th saved row for this
            // customer fills the n-th field. If there are fewer saved rows than that, nothing is
            // loaded for this field.
            if (cursor != null && cursor.moveToPosition(position)) {
                String labelName = cursor.getString(cursor.getColumnIndex("label_name"));
                String checkinValue = cursor.getString(cursor.getColumnIndex("checkIn_data"));

                if (fields != null && fields.get(position) != null) {

                    // For fields with options, the stored value is matched against each option's
                    // value, ignoring case, and the matching option's label is shown. The value is
                    // kept as an Integer when it parses, so "3" becomes 3 and "High" stays a
                    // String. With no match, the value box stays cleared.
                    if (fields.get(position).options != null && fields.get(position).options.size() > 0) {
                        for (int i = 0; i < fields.get(position).options.size(); i++) {
                            if (fields.get(position).options.get(i).value.equalsIgnoreCase(checkinValue)) {
                                try {
                                    int f = Integer.parseInt(checkinValue);
                                    fields.get(position).value = Integer.parseInt(checkinValue);
                                } catch (NumberFormatException Ex) {
                                    fields.get(position).value = checkinValue;
                                }
                                holder.txtValue.setText(fields.get(position).options.get(i).label);
                            }
                        }
                    } else {
                        if (fields.get(position).type.equals("ContactType")) {
                            // Saved contacts are stored as "[id1,id2,...]"
                            String[] ContactStringID = new String[0];
                            StringBuilder contact_Builder = new StringBuilder("");
                            // Only a bracketed, non-empty value is split. "[12,40]" gives
                            // {"12","40"}, then int[]{12,40}, and the text "Name12, Name40".
                            if (checkinValue.startsWith("[") && !checkinValue.equals("[]")) {
                                ContactStringID = checkinValue.replace("[", "").replace("]", "").split(",");
                                cursor.close();
                            }

                            int[] contact_ids_int = new int[ContactStringID.length];

                            // Ids are kept whether or not the account's contacts are loaded, and
                            // named from the AppData contacts.
                            customers_contacts = AppData.getInstance().getCustomers_contacts();
                            if (ContactStringID.length > 0) {
                                for (int i = 0; i < ContactStringID.length; i++) {
                                    contact_ids_int[i] = Integer.parseInt(ContactStringID[i]);
                                    for (int j = 0; customers_contacts != null && j < customers_contacts.size(); j++) {
                                        if (customers_contacts.get(j).getId().equalsIgnoreCase(ContactStringID[i])) {
                                            // The last id is appended without the trailing comma
                                            // and space.
                                            if (i == ContactStringID.length - 1)
                                                contact_Builder.append(customers_contacts.get(j).getName());
                                            else
                                                contact_Builder.append(customers_contacts.get(j).getName() + ", ");

                                        }
                                    }
                                }
                            }
                            // Set even when nothing was parsed, which gives an empty int[] for
                            // "[]" or for a value without brackets.
                            fields.get(position).value = contact_ids_int;
                            holder.txtValue.setText(contact_Builder.toString());
                            cursor.close();
                        } else {
                            // Plain fields show and keep the stored text exactly as saved.
                            holder.txtValue.setText(checkinValue);
                            fields.get(position).value = checkinValue;
                            cursor.close();
                        }
                    }
                }
            }
            // Covers the cases where no row existed at this position, so the cursor is not left
            // open.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Closing the helper also closes the database it opened for this bind.
        sqLiteDBHelper.close();

        // Memo fields swap the value box for the notes box. Other types hide the notes box, so a
        // recycled memo row doesn't leave it showing.
        if (fields != null && fields.get(position).type.equalsIgnoreCase("MemoType")) {
            holder.txtValue.setVisibility(View.GONE);
            holder.edit_text_meeting_notes.setVisibility(View.VISIBLE);
            // A kept draft was loaded into the hidden value box; the notes box shows it.
            holder.edit_text_meeting_notes.setText(holder.txtValue.getText());
        } else {
            holder.txtValue.setVisibility(View.VISIBLE);
            holder.edit_text_meeting_notes.setVisibility(View.GONE);
        }

        // These types are chosen from a dialog. The value box gets a drop-down arrow and can't
        // take focus, so a tap opens the chooser instead of the keyboard.
        if (fields != null && fields.get(position).type.equals("PicklistType") || fields.get(position).type.equals("BooleanType") || fields.get(position).type.equals("ContactType")) {
            holder.txtValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icons___navigation_24px___grey___arrow_drop_down, 0);
            holder.txtValue.setFocusable(false);

            // Replaced by "Choose <label>" when the row is tapped.
            builder.setTitle("Select Log Type");

            List<String> lstValues = new ArrayList<>();

            // Contact choices are the names from AppData in its order. Dialog entry i therefore
            // matches contact i in customers_contacts, and the OK handler relies on that to look
            // up ids.
            if (fields.get(position).type.equals("ContactType")) {
                AppData appData = AppData.getInstance();
                customers_contacts = appData.getCustomers_contacts();
                if (customers_contacts != null && customers_contacts.size() > 0) {
                    Contactbuilder.setTitle("Select contacts:");
                    for (int i = 0; i < customers_contacts.size(); i++) {
                        lstValues.add(customers_contacts.get(i).getName());
                    }
                } else
                    Contactbuilder.setTitle("No contacts at this account");
            } else {
                // stream() needs API 24. Below that, the labels are added one by one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    lstValues = fields.get(position).options.stream().map(x -> x.label).collect(Collectors.toList());
                } else {
                    for (int i = 0; i < fields.get(position).options.size(); i++) {
                        lstValues.add(fields.get(position).options.get(i).label);
                    }
                }
                // "(blank)" is put first, so a picklist with options Low and High lists "(blank)",
                // "Low", "High". The click handler matches choices by label, not by index.
                lstValues.add(0, "(blank)");
            }

            // An effectively final copy, so the listeners below can use it.
            final List<String> finalLstValues = lstValues;

            // One checked flag per contact, created on each bind and set for the contacts in the
            // value. The flags persist between openings of the contact dialog for this row.
            final boolean[] boolean_contactList = new boolean[lstValues.size()];

            // All flags start false. For a row whose value is an int[], flag i is set when contact
            // i's id equals a stored id. For example, value {40} with contacts whose ids are 12
            // and 40 gives {false, true}.
            for (int i = 0; i < lstValues.size(); i++) {
                boolean_contactList[i] = false;
                if (fields.get(position).value instanceof int[])
                    for (int id : (int[]) fields.get(position).value)
                        if (customers_contacts.get(i).getId().equals(String.valueOf(id)))
                            boolean_contactList[i] = true;
            }


            // The dialog is built at tap time from this bind's lists and position, which is why
            // each bind installs a fresh listener.
            holder.txtValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CommonFunctions.hideSoftKeyPad(ctx, view);
                    if (fields != null && fields.get(position) != null) {
                        builder.setTitle("Choose " + fields.get(position).label);

                        // Preselects the entry whose text equals the shown value. An empty box
                        // gives 0, the "(blank)" entry. Text not in the list, such as " " after
                        // choosing blank, gives -1, so nothing is checked.
                        int checkedType = 0;
                        if (!holder.txtValue.getText().toString().isEmpty()) {
                            checkedType = finalLstValues.indexOf(holder.txtValue.getText().toString());
                        }

                        if (!fields.get(position).type.equals("ContactType")) {
                            builder
                                    .setSingleChoiceItems(finalLstValues.toArray(new String[0]), checkedType,
                                            (dialog, item) -> {

                                                // The chosen label is read back from the dialog's
                                                // own list at its checked position.
                                                ListView lw = ((AlertDialog) dialog).getListView();
                                                Object checkedItem = lw.getAdapter().getItem(lw.getCheckedItemPosition());

                                                if (checkedItem.toString().equalsIgnoreCase("(blank)")) {
                                                    holder.txtValue.setText(" ");
                                                    fields.get(position).value = " ";
                                                } else {
                                                    // Options are matched by label, ignoring case, and
                                                    // the option's value is stored, as an Integer when
                                                    // isInteger accepts it. Fields without options store
                                                    // the label text itself.
                                                    if (fields.get(position).options != null && fields.get(position).options.size() > 0) {
                                                        for (int i = 0; i < fields.get(position).options.size(); i++) {
                                                            if (fields.get(position).options.get(i).label.equalsIgnoreCase(checkedItem.toString())) {
                                                                if (isInteger(fields.get(position).options.get(i).value)) {
                                                                    fields.get(position).value = Integer.parseInt(fields.get(position).options.get(i).value);
                                                                } else {
                                                                    fields.get(position).value = fields.get(position).options.get(i).value;
                                                                }
                                                            }
                                                        }
                                                        holder.txtValue.setText(checkedItem.toString());
                                                    } else {
                                                        holder.txtValue.setText(checkedItem.toString());
                                                        fields.get(position).value = checkedItem.toString();
                                                    }
                                                }
                                                // Closing right after a choice makes the list work
                                                // as a pick-and-close menu.
                                                dialog.cancel();
                                            });

                            builder
                                    .setNegativeButton(
                                            "Cancel",
                                            null);

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            // Each toggle is written into the same flags array the dialog was
                            // given, which is also what the OK handler reads.
                            Contactbuilder.setMultiChoiceItems(finalLstValues.toArray(new String[0]), boolean_contactList, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                    boolean_contactList[which] = isChecked;
                                    String currentItem = finalLstValues.get(which);
                                }
                            });

                            // Names come from the dialog list and ids from the contacts at the
                            // same indices. With contact ids 12, 40, 7 and flags {true, false,
                            // true}, it shows the first and third names joined by ", " and stores
                            // int[]{12, 7}.
                            Contactbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    StringBuilder stringBuilder = new StringBuilder("");
                                    StringBuilder Contactid_builder = new StringBuilder("");
                                    int count = 0;
                                    if (boolean_contactList.length > 0) {
                                        for (int i = 0; i < boolean_contactList.length; i++) {
                                            if (boolean_contactList[i]) {
                                                count++;
                                                if (count == 1) {
                                                    stringBuilder.append(finalLstValues.get(i));
                                                    if (customers_contacts != null && customers_contacts.size() > 0)
                                                        Contactid_builder.append(customers_contacts.get(i).getId());
                                                } else {
                                                    stringBuilder.append(", " + finalLstValues.get(i));
                                                    if (customers_contacts != null && customers_contacts.size() > 0)
                                                        Contactid_builder.append("," + customers_contacts.get(i).getId());
                                                }
                                            }

                                        }

                                        holder.txtValue.setText(stringBuilder);

                                        // If no contact is ticked, the text is empty and the value
                                        // becomes "" rather than an empty array.
                                        if (!stringBuilder.toString().equalsIgnoreCase("") && !stringBuilder.toString().isEmpty()) {
                                            String[] array = Contactid_builder.toString().split(",");

                                            int[] intArray = new int[array.length];
                                            for (int i = 0; i < array.length; i++)
                                                intArray[i] = Integer.parseInt(array[i]);

                                            fields.get(position).value = intArray;
                                        } else {
                                            fields.get(position).value = "";
                                        }
                                    } else {
                                        holder.txtValue.setText("");
                                        fields.get(position).value = "";
                                    }

                                    dialog.cancel();
                                }
                            });

                            Contactbuilder.create().show();
                        }
                    }

                }
            });

        } else {
            // Free-text fields: the arrow is removed, typing is enabled again, and any tap handler
            // left from a chooser binding is dropped.
            holder.txtValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.txtValue.setFocusableInTouchMode(true);
            holder.txtValue.setOnClickListener(null);

            if (fields.get(position).type.equalsIgnoreCase("MemoType")) {
                // Added after the loaded text was copied into the notes box, so loading doesn't
                // write back. Every edit copies the whole notes text into this position's value.
                holder.edit_text_meeting_notes.addTextChangedListener(holder.notesWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        fields.get(position).value = holder.edit_text_meeting_notes.getText().toString();
                    }
                });
            } else {
                // Added after the saved text is set, so only the user's edits copy the full box
                // text into this position's value.
                holder.txtValue.addTextChangedListener(holder.valueWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        fields.get(position).value = holder.txtValue.getText().toString();
                    }
                });
            }

        }

    }

    @Override
    public int getItemCount() {
        // One row per field definition, label-only rows included.
        return fields.size();
    }

    /**
     * Decides whether a chosen option value is stored as an Integer or a String. null, "" and
     * values outside int range such as "3000000000" all give false.
     */
    public boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Holds a row's views and the two watchers last attached to them, so the next bind can detach
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtLabel;
        EditText txtValue, edit_text_meeting_notes;
        RelativeLayout relativeCheckIn1, relativeCheckIn2;
        TextView separator_text;
        TextWatcher valueWatcher, notesWatcher;

        public ViewHolder(View itemView) {
            super(itemView);

            txtLabel = itemView.findViewById(R.id.textViewLabel);
            txtValue = itemView.findViewById(R.id.textViewValue);
            relativeCheckIn1 = itemView.findViewById(R.id.relativeCheckIn1);
            relativeCheckIn2 = itemView.findViewById(R.id.relativeCheckIn2);

            separator_text = itemView.findViewById(R.id.separator_text);
            edit_text_meeting_notes = itemView.findViewById(R.id.edit_text_meeting_notes);
        }
    }
}
