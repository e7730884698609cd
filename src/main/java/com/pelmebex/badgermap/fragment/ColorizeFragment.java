/*
 * Shows a list of data fields for colouring, built from field definitions and their stored values
 * read through Cursors, along with a one-time prompt asking whether the user enjoys the app.
 * onCreateView binds the views first, then wires the prompt buttons, then builds the list, so
 * initUi must run before initListener. The prompt's visibility depends only on whether the
 * enjoying preference has been set. onResume shows the prompt while that preference is null and
 * hides it otherwise, and the button handlers call onResume again so a newly stored answer takes
 * effect at once.
 */
package com.pelmebex.badgermap.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.adapter.VisualizeColorizeDBAdapter;
import com.pelmebex.badgermap.database.Cursors;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

public class ColorizeFragment extends Fragment {

    /**
     * Prompt views, assigned in initUi; the listeners and onResume use them without null checks.
     */
    TextView textEnjoyingBadger;
    Button btnNotReally;
    Button btnYes;
    ConstraintLayout constraintEnjoyingBadger;
    private RecyclerView recyclerViewColorize;
    private VisualizeColorizeDBAdapter adapter;
    private List<BadgerDataFields> sortedJobCandidate;
    private Cursor cursor;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colorize, container, false);
        initUi(view);
        initListener();

        initRecyclerView(view);
        return view;
    }

    private void initListener() {
        // Declining stores "false", which makes the preference non-null, so the following onResume
        // call hides the prompt.
        btnNotReally.setOnClickListener(v -> {
            if(getContext() !=null) {
                BadgerPreferences.setEnjoyingBadger(getContext(), "false");
            }
            onResume();
        });

        // The Yes button has two stages, told apart by its current label. The first tap stores
        // "true" and turns the prompt into a rating request. A tap while the label equals the
        // literal "Ok Sure!" opens the app's store page. The check compares displayed text, so it
        // matches only if the textOkSure string reads exactly that.
        btnYes.setOnClickListener(v -> {
            if (btnYes.getText().equals("Ok Sure!")) {
                CommonFunctions.openUrl(getContext(), "market://details?id=com.pelmebex.badgermap");
                // The preference was stored by the first tap, so onResume now hides the prompt.
                onResume();
            } else {
                if(getContext() !=null) {
                    // The answer is stored here, before the rating step, so the prompt stays
                    // hidden on later resumes even if the second button is never tapped.
                    BadgerPreferences.setEnjoyingBadger(getContext(), "true");
                }
                textEnjoyingBadger.setText(R.string.textRatingUsOnPlayStore);
                btnNotReally.setText(R.string.textNoThanks);
                btnYes.setText(R.string.textOkSure);
            }
        });
    }

    private void initUi(View view) {
        textEnjoyingBadger = view.findViewById(R.id.textEnjoyingBadger);
        constraintEnjoyingBadger = view.findViewById(R.id.constraintEnjoyingBadger);
        btnNotReally = view.findViewById(R.id.btnNotReally);
        btnYes = view.findViewById(R.id.btnYes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any stored answer, "true" or "false", hides the prompt; only an unset preference shows
        // it. Without a context the visibility is left unchanged.
        if (getContext() != null) {
            if (BadgerPreferences.getEnjoyingBadger(getContext()) == null) {
                constraintEnjoyingBadger.setVisibility(View.VISIBLE);
            } else {
                constraintEnjoyingBadger.setVisibility(View.GONE);
            }
        }
    }


    private void initRecyclerView(View view) {
        recyclerViewColorize = view.findViewById(R.id.recyclerViewColorize);
        recyclerViewColorize.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewColorize.setLayoutManager(layoutManager);

        // Each row of this cursor is one field definition; for each field a second query fetches
        // its stored values by position and name.
        cursor = Cursors.getBadgerDataFields(getContext());
        List<BadgerDataFields> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // isAdded keeps a field from entering the list twice. Numeric fields set it before
                // the value loop, so the text branch is skipped for them. Fields whose type is
                // neither "numeric" nor "text" are never added.
                boolean isAdded = false;
                int position = cursor.getInt(cursor.getColumnIndex("position"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String label = cursor.getString(cursor.getColumnIndex("label"));
                String type_name = cursor.getString(cursor.getColumnIndex("type"));

                // Numeric fields are always listed; text fields only once they have stored values
                if (type_name.equals("numeric")) {
                    isAdded = true;
                    BadgerDataFields badgerDataFields = new BadgerDataFields();
                    badgerDataFields.setName(name);
                    badgerDataFields.setLabel(label);
                    list.add(badgerDataFields);
                    Log.i("@colorize", "NameNumeric: " + label);
                }
                // canAdd becomes true only for a text field that has at least one stored value
                // row; its values are then only logged, not kept. Example: a text field with three
                // value rows is added on the first row, and all three texts are logged if
                // non-empty.
                boolean canAdd = false;

                // The value query also runs for numeric fields, but for them its rows only pass
                // through the loop.
                Cursor badgerValues = Cursors.getBadgerValues(getContext(), position, name);
                if (badgerValues.moveToFirst()) {
                    do {
                        if (!isAdded && type_name.equals("text")) {
                            canAdd = true;
                            isAdded = true;
                            BadgerDataFields badgerDataFields = new BadgerDataFields();
                            badgerDataFields.setName(name);
                            badgerDataFields.setLabel(label);
                            list.add(badgerDataFields);
                            Log.i("@colorize", "NameText: " + label);
                        }
                        if (canAdd) {
                            String text = badgerValues.getString(badgerValues.getColumnIndex("text"));
                            if (text != null && !text.isEmpty()) {
                                Log.i("@colorize", "Values: " + text);

                            }
                        }
                    } while (badgerValues.moveToNext());
                }
                // Each value cursor is closed before the next field is read.
                badgerValues.close();
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The adapter gets the list in cursor order, one entry per numeric field and per text
        // field that has values.
        adapter = new VisualizeColorizeDBAdapter(getContext(), list);
        recyclerViewColorize.setAdapter(adapter);
    }
}
