/*
 * Runs the first page of a trial-extension form as a dialog that cannot be cancelled. The user
 * enters first name, last name, email and phone, and picks a team size from a list. Fields may be
 * prefilled from arguments. Submit validates the fields and gives a URL-encoded form body and an
 * endpoint URL to SignUpAsyncTask. The task reports back through processFinish. There a team size
 * of "1" ends with a toast; any other size opens ExtendTrialMoreInformation with the entered
 * values. "No thanks" records the current user's email with the current date and closes the
 * dialog. That close assumes the dialog was shown under the tag "dialog".
 */
package com.pelmebex.badgermap.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.SignUpAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements SignUpAsyncTask.AsyncResponse, so the task created in callExtendTrialProfileCompleted
 * calls processFinish on this instance when it completes.
 */
public class ExtendTrialDialogFragment extends DialogFragment implements SignUpAsyncTask.AsyncResponse {
    Button btn_submit;
    TextView first_name, last_name, email, team_size, phone, text_no_thanks;
    EditText first_name_edit, last_name_edit, email_edit, team_size_edit, phone_edit;
    /**
     * Holds the team-size choices; it is cleared and refilled each time the picker opens.
     */
    List<String> lstValues = new ArrayList<>();
    /**
     * Holds the adapter item last chosen in the picker, read back as text into team_size_edit.
     */
    private Object checkedItem1;
    RelativeLayout relative_extendTrial;
    ProgressBar progressBar;

    public ExtendTrialDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.extend_trial_layout, container, false);
        initializeUI(view);
        initListner();
        // Arguments use the same keys that ExtendTrialMoreInformation.dismissDialog writes. Each
        // field is set only for a non-null, non-empty value, so a missing key leaves that field
        // blank.
        if (getArguments() != null) {
            if (getArguments().getString("firstName") != null && !getArguments().getString("firstName").isEmpty()) {
                first_name_edit.setText(getArguments().getString("firstName"));
            }
            if (getArguments().getString("lastName") != null && !getArguments().getString("lastName").isEmpty()) {
                last_name_edit.setText(getArguments().getString("lastName"));
            }
            if (getArguments().getString("email") != null && !getArguments().getString("email").isEmpty()) {
                email_edit.setText(getArguments().getString("email"));
            }
            if (getArguments().getString("phone") != null && !getArguments().getString("phone").isEmpty()) {
                phone_edit.setText(getArguments().getString("phone"));
            }
            if (getArguments().getString("teamSize") != null && !getArguments().getString("teamSize").isEmpty()) {
                team_size_edit.setText(getArguments().getString("teamSize"));
            }
        }
        // Back presses and outside touches do not close the dialog. It closes only through
        // dismissDialog, from "No thanks" or from processFinish.
        setCancelable(false);
        return view;
    }

    private void initListner() {
        // Making the field unfocusable but clickable means a tap opens the team-size picker
        // instead of the keyboard. The arrow icon is looked up by name; if getIdentifier finds
        // nothing it returns 0 and no icon is drawn.
        team_size_edit.setFocusable(false);
        team_size_edit.setClickable(true);
        team_size_edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, getContext().getResources().getIdentifier("icons___navigation_24px___grey___arrow_drop_down", "drawable", getContext().getPackageName()), 0);

        text_no_thanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.hideSoftKeyPad(getContext(), v);
                // Builds a one-entry map from the stored user's email to now. With no stored user
                // nothing is saved, but the dialog still closes.
                HashMap<String, Date> currentUserTrialAttempts = new HashMap<>();
                BadgerUser badgerUser = BadgerPreferences.getBadgerUser(getContext());
                Date date = new Date();
                if (badgerUser != null) {
                    currentUserTrialAttempts.put(badgerUser.email, date);
                    BadgerPreferences.setLastTrialAttemptedDate(getContext(), currentUserTrialAttempts);
                }
                dismissDialog();

            }
        });
        team_size_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.hideSoftKeyPad(getContext(), v);
                showAlertDialogWithSingleChoiceItems();
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown before validation; every early exit in
                // callExtendTrialProfileCompleted hides it again, and processFinish hides it after
                // a completed request.
                progressBar.setVisibility(View.VISIBLE);
                CommonFunctions.hideSoftKeyPad(getContext(), v);
                callExtendTrialProfileCompleted();
            }
        });
        // Tapping the dialog background only dismisses the keyboard.
        relative_extendTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.hideSoftKeyPad(getContext(), v);
            }
        });
    }

    /**
     * Calling Extend trial API
     */
    private void callExtendTrialProfileCompleted() {
        // These defaults stay if encoding throws, but UTF-8 is always supported, so each catch is
        // not reached in practice.
        String lname = "", email = "", team_size = "", phone = "";
        // All five fields must be non-empty; a field holding only spaces counts as filled.
        if (!first_name_edit.getText().toString().isEmpty() && !last_name_edit.getText().toString().isEmpty() && !team_size_edit.getText().toString().isEmpty() && !email_edit.getText().toString().isEmpty() && !phone_edit.getText().toString().isEmpty()) {

            try {
                // The last_name parameter carries the full name: "Ann" and "Lee" join as "Ann Lee"
                // and encode to "Ann+Lee".
                lname = URLEncoder.encode(first_name_edit.getText().toString() + " " + last_name_edit.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                team_size = URLEncoder.encode(team_size_edit.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                email = URLEncoder.encode(email_edit.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                phone = URLEncoder.encode(phone_edit.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The length is checked on the encoded text. "123" stays length 3 and is rejected,
            // while "+12" encodes to "%2B12", length 5, and passes.
            if (phone.length() < 4) {
                CommonFunctions.showAlertDialog(getContext()," ","Enter a valid phone number");
                progressBar.setVisibility(View.GONE);
                return;
            }
            // The body ends with a bare firstValidation parameter that has no value. The second
            // page posts to the same endpoint without it and adds role, crm_name and solution.
            String body_ = "last_name=" + lname + "&email=" + email + "&team_size=" + team_size + "&phone_number=" + phone + "&firstValidation";
            SignUpAsyncTask mExtendTrialAsyncTask = new SignUpAsyncTask(this, getContext());
            // The arguments are the form body and the endpoint URL; the result comes back through
            // processFinish.
            mExtendTrialAsyncTask.execute(body_, "https://trial.example/api/2/profiles/complete/");
        } else {
            CommonFunctions.showAlertDialog(getContext(),  " ","Complete all fields to extend your trial");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Team_Size_Picker
     */
    private void showAlertDialogWithSingleChoiceItems() {
        // Clearing first keeps repeated opens from appending the five choices again.
        lstValues.clear();
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Select an option");
        lstValues.add("1");
        lstValues.add("2-5");
        lstValues.add("6-10");
        lstValues.add("10-50");
        lstValues.add("50+");

        // -1 opens the list with no item preselected.
        final int[] checkedItem = {-1};
        alertDialog.setNegativeButton("Cancel", null);
        if (lstValues != null && lstValues.size() > 0) {
            int size = lstValues.size();
            alertDialog.setSingleChoiceItems(lstValues.toArray(new String[lstValues.size()]), checkedItem[0], (dialogInterface, i) -> {
                AlertDialog alert = (AlertDialog) dialogInterface;
                ListView lw = alert.getListView();
                // The list's checked position is the tapped row, so this reads the chosen label.
                // Cancelling afterwards closes the picker as soon as one item is chosen.
                checkedItem1 = lw.getAdapter().getItem(lw.getCheckedItemPosition());
                team_size_edit.setText(checkedItem1.toString());
                // closing dialog
                dialogInterface.cancel();
            });

        }
        AlertDialog dialog2 = alertDialog.create();
        // Cancel and outside taps close the picker without changing the field.
        dialog2.setCanceledOnTouchOutside(true);
        dialog2.show();
    }

    public void dismissDialog() {
        // Finds the dialog by the tag "dialog", so nothing closes if this page was shown under
        // another tag. The cast expects that tag to hold this class.
        Fragment prev1 = getActivity().getFragmentManager().findFragmentByTag("dialog");
        if (prev1 != null) {
            ExtendTrialDialogFragment df1 = (ExtendTrialDialogFragment) prev1;
            df1.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        // Sizes the window to 95% of the screen width, truncated to int (1080 px gives 1026). This
        // is done in onResume because the dialog window exists by then.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Must run before initListner, which attaches listeners to the views found here.
     */
    private void initializeUI(View view) {
        first_name = view.findViewById(R.id.first_name);
        last_name = view.findViewById(R.id.last_name);
        email = view.findViewById(R.id.email);
        team_size = view.findViewById(R.id.team_size);
        phone = view.findViewById(R.id.phone);
        first_name_edit = view.findViewById(R.id.first_name_edit);
        last_name_edit = view.findViewById(R.id.last_name_edit);
        email_edit = view.findViewById(R.id.email_edit);
        team_size_edit = view.findViewById(R.id.team_size_edit);
        phone_edit = view.findViewById(R.id.phone_edit);
        text_no_thanks = view.findViewById(R.id.text_no_thanks);
        btn_submit = view.findViewById(R.id.btn_submit);
        progressBar = view.findViewById(R.id.progressBar);
        relative_extendTrial = view.findViewById(R.id.relative_extendTrial);
    }

    @Override
    public void processFinish(String output) {
        progressBar.setVisibility(View.GONE);
        // Only the picker value "1" matches exactly; "2-5" and the larger sizes go on to the
        // second page.
        if (team_size_edit.getText().toString().equalsIgnoreCase("1")) {
            dismissDialog();
            Toast toast = Toast.makeText(getContext(), "Trial Extended", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            dismissDialog();
            // Any existing "dialog_more_information" fragment is removed in the same transaction,
            // so only one second page is shown. addToBackStack lets Back reverse the transaction.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog_more_information");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            ExtendTrialMoreInformation newFragment = new ExtendTrialMoreInformation();
            Bundle bundle = new Bundle();
            // The keys match those ExtendTrialMoreInformation reads in onCreateView. The fields
            // still hold their text after dismissDialog above.
            bundle.putString("firstName", first_name_edit.getText().toString());
            bundle.putString("lastName", last_name_edit.getText().toString());
            bundle.putString("email", email_edit.getText().toString());
            bundle.putString("phone", phone_edit.getText().toString());
            bundle.putString("teamSize", team_size_edit.getText().toString());
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog_more_information");
        }

    }


}
