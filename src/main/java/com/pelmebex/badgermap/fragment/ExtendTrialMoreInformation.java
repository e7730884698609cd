/*
 * Runs the second page of the trial-extension form as a dialog that cannot be cancelled. It
 * receives the first page's values as arguments and asks three questions, each answered from a
 * picker list. Which list the picker shows, and which field it fills, depends on three flags set
 * by the field's tap handler. Submit sends the page-one values with the three answers through
 * SignUpAsyncTask; on completion this page closes with a toast. "No thanks" records the current
 * user's email with the current date, closes this page and reopens a fresh first page prefilled
 * with the same values.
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
 * processFinish is the callback SignUpAsyncTask uses when the request started here completes.
 */
public class ExtendTrialMoreInformation extends DialogFragment implements SignUpAsyncTask.AsyncResponse {
    Button btn_submit;
    private Object checkedItem1;
    TextView spend_day, currently_use, problem, text_no_thanks;
    EditText spend_day_edit, currently_use_edit, problem_edit;
    /**
     * Holds the current picker's choices; it is rebuilt from scratch on every open.
     */
    List<String> lstValues1 = new ArrayList<>();
    ProgressBar progressBar;
    /**
     * Page-one values copied from the arguments. They are sent in the request and handed back when
     * page one is rebuilt.
     */
    String First_Name, Last_Name, Email, Phone_Number, Team_Size;
    /**
     * Each flag is set by its field's tap handler and read by the picker to choose a list and a
     * target field. A flag is cleared only when an item is chosen.
     */
    boolean spendDayClicked = false;
    boolean currentlyUsedClicked = false;
    boolean problemClicked = false;

    public ExtendTrialMoreInformation() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.extend_trial_second_page, container, false);
        initializeUI(view);
        initListner();
        // Without arguments these five fields stay null.
        if (getArguments() != null) {
            First_Name = getArguments().getString("firstName");
            Last_Name = getArguments().getString("lastName");
            Email = getArguments().getString("email");
            Phone_Number = getArguments().getString("phone");
            Team_Size = getArguments().getString("teamSize");
        }
        // Back and outside touches do not close this page; only "No thanks" and a completed
        // request do.
        setCancelable(false);
        return view;
    }

    private void initListner() {
        // Unfocusable but clickable fields open pickers on tap instead of the keyboard.
        spend_day_edit.setFocusable(false);
        spend_day_edit.setClickable(true);
        currently_use_edit.setFocusable(false);
        currently_use_edit.setClickable(true);
        problem_edit.setFocusable(false);
        problem_edit.setClickable(true);
        spend_day_edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, getContext().getResources().getIdentifier("icons___navigation_24px___grey___arrow_drop_down", "drawable", getContext().getPackageName()), 0);
        currently_use_edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, getContext().getResources().getIdentifier("icons___navigation_24px___grey___arrow_drop_down", "drawable", getContext().getPackageName()), 0);
        problem_edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, getContext().getResources().getIdentifier("icons___navigation_24px___grey___arrow_drop_down", "drawable", getContext().getPackageName()), 0);
        text_no_thanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the attempt as page one does, but dismissDialog here then reopens page
                // one instead of ending the flow.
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
        spend_day_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spendDayClicked = true;
                showAlertDialogWithSingleChoiceItems();
            }
        });
        currently_use_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentlyUsedClicked = true;
                showAlertDialogWithSingleChoiceItems();
            }
        });
        problem_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                problemClicked = true;
                showAlertDialogWithSingleChoiceItems();
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is hidden again if validation fails, or by processFinish after the
                // request completes.
                progressBar.setVisibility(View.VISIBLE);
                callExtendTrialProfileCompleted();
            }
        });
    }

    /**
     * Calling Extend trial API
     */
    private void callExtendTrialProfileCompleted() {
        // Each value stays empty if its encoding throws, which UTF-8 does not.
        String lname = "", email = "", team_size = "", phone = "", role = "", crm_name = "", solution = "";

        try {
            // Rebuilds the full name as page one does: "Ann" and "Lee" become "Ann+Lee".
            lname = URLEncoder.encode(First_Name + " " + Last_Name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            team_size = URLEncoder.encode(Team_Size, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            email = URLEncoder.encode(Email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            phone = URLEncoder.encode(Phone_Number, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only the three answers are checked here; the page-one values are checked before page one
        // opens this page.
        if (!spend_day_edit.getText().toString().isEmpty() && !currently_use_edit.getText().toString().isEmpty() && !problem_edit.getText().toString().isEmpty()) {
            try {
                role = URLEncoder.encode(spend_day_edit.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                crm_name = URLEncoder.encode(currently_use_edit.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                solution = URLEncoder.encode(problem_edit.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // spend_day is sent as role, currently_use as crm_name and problem as solution. Unlike
            // page one, no firstValidation parameter is added.
            String body_ = "last_name=" + lname + "&email=" + email + "&team_size=" + team_size + "&phone_number=" + phone + "&role=" + role + "&crm_name=" + crm_name + "&solution=" + solution;
            SignUpAsyncTask mExtendTrialAsyncTask = new SignUpAsyncTask(this, getContext());
            mExtendTrialAsyncTask.execute(body_, "https://trial.example/api/2/profiles/complete/");
        } else {
            CommonFunctions.showAlertDialog(getContext()," ","Complete all fields to extend your trial");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Picker
     */
    private void showAlertDialogWithSingleChoiceItems() {
        lstValues1.clear();
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Select an option");
        // The flags are tested in this order, so if more than one is set, the first true one picks
        // the list.
        if (spendDayClicked) {
            lstValues1.add("Selling");
            lstValues1.add("Prospecting");
            lstValues1.add("Managing a Sales Team");
            lstValues1.add("other");
        } else if (currentlyUsedClicked) {
            lstValues1.add("None");
            lstValues1.add("Spreadsheet");
            lstValues1.add("Salesforce");
            lstValues1.add("Dynamics");
            lstValues1.add("Zoho");
            lstValues1.add("Hubspot");
            lstValues1.add("Oracle");
            lstValues1.add("Insightly");
            lstValues1.add("SAP");
            lstValues1.add("Other");
        } else if (problemClicked) {
            lstValues1.add("See accounts on map");
            lstValues1.add("Keep track of customer details");
            lstValues1.add("Optimize Routing");
            lstValues1.add("Dynamics");
            lstValues1.add("Day Planning");
            lstValues1.add("Team Management");
        }

        // -1 opens the list with no item preselected.
        final int[] checkedItem = {-1};
        alertDialog.setNegativeButton("Cancel", null);
        if (lstValues1 != null && lstValues1.size() > 0) {
            int size = lstValues1.size();
            alertDialog.setSingleChoiceItems(lstValues1.toArray(new String[lstValues1.size()]), checkedItem[0], (dialogInterface, i) -> {
                AlertDialog alert = (AlertDialog) dialogInterface;
                ListView lw = alert.getListView();
                // The checked position is the tapped row. Clearing the matching flag lets the next
                // tap's flag decide the list.
                checkedItem1 = lw.getAdapter().getItem(lw.getCheckedItemPosition());
                if (spendDayClicked) {
                    spend_day_edit.setText(checkedItem1.toString());
                    spendDayClicked = false;
                } else if (currentlyUsedClicked) {
                    currently_use_edit.setText(checkedItem1.toString());
                    currentlyUsedClicked = false;
                } else if (problemClicked) {
                    problem_edit.setText(checkedItem1.toString());
                    problemClicked = false;
                }
                // closing dialog
                dialogInterface.cancel();
            });

        }
        AlertDialog dialog2 = alertDialog.create();
        // Cancel and outside taps close the picker without writing a value or clearing the flag.
        dialog2.setCanceledOnTouchOutside(true);
        dialog2.show();
    }

    /**
     * Closes this page by its tag and then shows a new ExtendTrialDialogFragment under "dialog".
     * The new page is prefilled with the stored page-one values through the argument keys that its
     * onCreateView reads.
     */
    public void dismissDialog() {
        Fragment prev1 = getActivity().getFragmentManager().findFragmentByTag("dialog_more_information");
        if (prev1 != null) {
            ExtendTrialMoreInformation df1 = (ExtendTrialMoreInformation) prev1;
            df1.dismiss();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any fragment already tagged "dialog" is removed in the same transaction, so only one
        // first page is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ExtendTrialDialogFragment newFragment = new ExtendTrialDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("firstName", First_Name);
        bundle.putString("lastName", Last_Name);
        bundle.putString("email", Email);
        bundle.putString("phone", Phone_Number);
        bundle.putString("teamSize", Team_Size);
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");

    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        // 95% of screen width, truncated to int; a 1080 px screen gives 1026 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Must run before initListner, which attaches listeners to these views.
     */
    private void initializeUI(View view) {
        spend_day = view.findViewById(R.id.spend_day);
        currently_use = view.findViewById(R.id.currently_use);
        problem = view.findViewById(R.id.problem);
        spend_day_edit = view.findViewById(R.id.spend_day_edit);
        currently_use_edit = view.findViewById(R.id.currently_use_edit);
        problem_edit = view.findViewById(R.id.problem_edit);
        text_no_thanks = view.findViewById(R.id.text_no_thanks);
        btn_submit = view.findViewById(R.id.btn_submit);
        progressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void processFinish(String output) {
        progressBar.setVisibility(View.GONE);
        Fragment prev1 = getActivity().getFragmentManager().findFragmentByTag("dialog_more_information");
        if (prev1 != null) {
            ExtendTrialMoreInformation df1 = (ExtendTrialMoreInformation) prev1;
            df1.dismiss();
        }
        Toast toast = Toast.makeText(getContext(), "Trial Extended", Toast.LENGTH_SHORT);
        toast.show();
    }
}
