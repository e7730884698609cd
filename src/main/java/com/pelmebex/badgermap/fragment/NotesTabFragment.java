/*
 * Loads the cached customer's notes into an editor and reads the last-save time from a local
 * SQLite table. A save sends a PATCH carrying only the notes field. Only when the PATCH succeeds
 * does it update the customer object, replace the timestamp row and redisplay it, so the shown
 * time follows the server's acceptance. Without the "edit" permission the editor is disabled and
 * the button hidden, so saveNotes cannot be reached.
 */
package com.pelmebex.badgermap.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.database.profile.NotesDate.NoteDateEntry;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.volley.ResponseListner;
import com.pelmebex.badgermap.volley.VolleyUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Notes tab of the account details. It shows the notes of the customer cached in AppData; users
 * with the "edit" account permission can change and save them. Each save is recorded in
 * badger_customer_note, which gives the "last saved" line.
 */
public class NotesTabFragment extends Fragment {

    EditText editNotes;
    TextView textNotesLastSaved;
    Button buttonSaveNotes;
    ProgressBar progressBarNotesTab;
    /**
     * Taken once when the view is created. The date helpers read its id, so they run only while it
     * is non-null.
     */
    BadgerCustomer customer;

    public NotesTabFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes_tab, container, false);
        customer = AppData.getInstance().getCustomers();
        initUi(view);
        if (customer != null) {
            editNotes.setText(customer.getNotes());
            // Called only inside the null check, because the query needs the customer's id.
            showLastSavedDate();
        }
        if (CommonFunctions.checkUserAccountPermission("edit", getContext())) {
            buttonSaveNotes.setOnClickListener(v -> saveNotes());
        } else {
            editNotes.setEnabled(false);
            buttonSaveNotes.setVisibility(View.GONE);
        }
        return view;
    }

    private void initUi(View view) {
        editNotes = view.findViewById(R.id.editNotes);
        textNotesLastSaved = view.findViewById(R.id.textNotesLastSaved);
        buttonSaveNotes = view.findViewById(R.id.buttonSaveNotes);
        progressBarNotesTab = view.findViewById(R.id.progressBarNotesTab);
    }

    private void saveNotes() {
        // A missing customer leaves no id to build the request URL from, so nothing is sent.
        if (customer == null) {
            return;
        }
        CommonFunctions.hideSoftKeyPad(getContext(), editNotes);
        progressBarNotesTab.setVisibility(View.VISIBLE);
        // Captured before the request so the success handler stores exactly the text that was
        // sent, even if the editor changes while waiting.
        String notes = editNotes.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("notes", notes);
        String url = "https://api.crm.example/api/2/customers/" + customer.getId() + "/";
        Log.i("@url", "saveNotes: " + url);
        VolleyUtils.PATCH_METHOD(getContext(), url, params, new ResponseListner() {
            @Override
            public void onResponse(Object response) {
                Log.i("@response", "saveNotes: " + response);
                // The progress bar is hidden first, before the context check, so it is cleared
                // even when the fragment has detached.
                progressBarNotesTab.setVisibility(View.GONE);
                customer.setNotes(notes);
                // getContext() is null once the fragment is detached. The database and the toast
                // both need a context, so the date is neither written nor shown then.
                if (getContext() != null) {
                    saveLastSavedDate();
                    showLastSavedDate();
                    Toast.makeText(getContext(), R.string.accounts_notes_saved, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("@Error", "saveNotes: " + error);
                progressBarNotesTab.setVisibility(View.GONE);
                if (getContext() != null) {
                    // A failed PATCH changes neither the customer's notes nor the stored date.
                    CommonFunctions.showAlertDialog(getContext(), "", getString(R.string.savecheckInFailed));
                }
            }
        });
    }

    /**
     * Keeps one row per customer: the previous date is replaced.
     */
    private void saveLastSavedDate() {
        SQLiteDatabase database = new SQLiteDBHelper(getContext()).getWritableDatabase();
        database.delete(NoteDateEntry.TABLE_NAME, NoteDateEntry.COLUMN_CUST_ID + "=?", new String[]{customer.getId()});
        ContentValues contentValues = new ContentValues();
        contentValues.put(NoteDateEntry.COLUMN_CUST_ID, customer.getId());
        // Month-first, 12-hour time with an AM/PM marker. Locale.US keeps the marker and digits in
        // US form whatever the device language.
        contentValues.put(NoteDateEntry.COLUMN_DATE, new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US).format(new Date()));
        database.insert(NoteDateEntry.TABLE_NAME, null, contentValues);
    }

    private void showLastSavedDate() {
        SQLiteDatabase database = new SQLiteDBHelper(getContext()).getReadableDatabase();
        Cursor cursor = database.query(NoteDateEntry.TABLE_NAME, new String[]{NoteDateEntry.COLUMN_DATE},
                NoteDateEntry.COLUMN_CUST_ID + "=?", new String[]{customer.getId()}, null, null, null);
        // Reads only the first matching row, which the delete-then-insert in saveLastSavedDate
        // keeps as the only one for this customer. With no row, the line is blanked.
        if (cursor.moveToFirst()) {
            textNotesLastSaved.setText(getString(R.string.accounts_last_saved, cursor.getString(0)));
        } else {
            textNotesLastSaved.setText("");
        }
        cursor.close();
    }
}
