package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.AddToRouteActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.database.SQLiteDBHelper;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.fragment.DetailsFragment;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * This is Accounts Adapter which handle functionality of Accounts Search Functionality
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.ViewHolder> {
    /**
     * Argument key under which the clicked customer's id is passed to DetailsFragment.
     */
    public static final String CUSTOMER_ID = "id";
    public static final String CUSTOMER_NAME = "name";

    /**
     * Kept by reference, not copied, so the selection flags set by the click handlers land on the
     * caller's own objects. Every entry needs a non-null last name, because fillSections calls
     * length() on it.
     */
    public List<BadgerCustomer> customers;
    private Context context;
    private SQLiteDBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Maps the upper-cased first letter of the last name to the first position holding that
     * letter. LinkedHashMap keeps first-seen order. Example: last names "adams", "Baker", "Allen"
     * give {A=0, B=1}.
     */
    private LinkedHashMap<String, Integer> mMapIndex;

    int checkedCount = 0;

    public AccountListAdapter(Context context, List<BadgerCustomer> customers) {
        this.customers = customers;
        this.context = context;
        dbHelper = new SQLiteDBHelper(context);
        /***
         * this method is used to catch section means alphabets from A to Z
         *
         */
        fillSections();
    }

    /**
     * These methods is used for populate the alphabets of all accounts which is on left of list item;
     * if first character of account name is 'A' then alphabet 'A' will show infront of that account
     */
    private void fillSections() {


        // The context must be an Activity. Every branch in this adapter keys on
        // getLocalClassName(), the package-relative name such as "activity.MainActivity", so
        // renaming or moving either activity turns its branch off with no error.
        Activity act = (Activity) context;

        if (act != null) {
            // Only the first build, run by the constructor, empties the activity's selected ids.
            // updateList keeps them, as the customers it is given keep their selection flags.
            if (mMapIndex == null && act.getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {
                if (context != null) {
                    ((AddToRouteActivity) context).CustIDs.clear();
                }
            }
        }
        mMapIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < customers.size(); i++) {
            String custName = customers.get(i).getLast_name();
            // An empty last name gets no section. A null one throws here.
            if (custName.length() > 0) {
                String ch = custName.substring(0, 1);
                ch = ch.toUpperCase();
                // Only the first occurrence is kept. The list is not sorted here, so a letter that
                // shows up again later in the list gets no second header.
                if (!mMapIndex.containsKey(ch)) {
                    mMapIndex.put(ch, i);
                }

            }

        }

        Set<String> sectionLetters = mMapIndex.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

        Collections.sort(sectionList);

        String[] sectionArray = new String[sectionList.size()];
        sectionList.toArray(sectionArray);
    }



    @Override
    @NonNull
    public  ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_list_username, parent, false);
        return new ViewHolder(row);

    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final BadgerCustomer customer = getItem(position);
        if (customer == null) {
            return;
        }
        final Activity act = (Activity) context;
        Log.i("@sm", "Act: " + act.getLocalClassName());


        holder.account_username.setText(customer.getLast_name());

        String id = customer.getId();

        // Runs a query on every bind. The id is passed as a bound argument, not spliced into the
        // SQL.
        database = dbHelper.getReadableDatabase();

        String sqlforNewAccount = String.format(
                "SELECT * FROM %s WHERE %s = ?",
                new Object[]{"New_accounts_Entry", "customer_id"});

        // Customers without an id skip the lookup and never get the new-account badge. A
        // recycled row starts with the badge hidden.
        holder.imageNewAccount.setVisibility(View.GONE);
        Cursor cursor = id == null ? null : database.rawQuery(sqlforNewAccount, new String[]{id});
        if (cursor != null && cursor.moveToFirst()) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy  HH:mm:ss ");
            String currentDate = sdf.format(d);
            String AddedNewAccountDate = cursor.getString(cursor.getColumnIndex("date"));
            // The badge shows only when the stored entry date falls inside the window checked by
            // isDateIsValid.
            if (isDateIsValid(currentDate, AddedNewAccountDate)) {
                holder.imageNewAccount.setVisibility(View.VISIBLE);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (act.getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {

            /**
             * if activity is main activity then we will hide check box otherwise on add to route page
             * check box will visible
             * */
            holder.chkBoxAddToRoute.setVisibility(View.GONE);

        } else if (act.getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {
            // The route-picking screen hides the new-account badge even when the entry is recent.
            holder.imageNewAccount.setVisibility(View.GONE);
            holder.chkBoxAddToRoute.setVisibility(View.VISIBLE);
        }

        String section = getSection(customer);

        // Rows whose last name yields no section are not passed to bind.
        if (mMapIndex != null && mMapIndex.size() > 0 && section != null && !section.isEmpty()) {
            Integer index = mMapIndex.get(section);
            // Only the row at the letter's first position shows the section header. In the example
            // above, "Allen" at position 2 has it hidden.
            holder.bind(customer, section, index == position);
        }
        // position is captured when the row is bound. The handlers read customers at that index
        // when they fire.
        holder.layoutAccounts.setOnClickListener(view -> {

            CommonFunctions.hideSoftKeyPad(context, view);

            if (act.getLocalClassName().equalsIgnoreCase("activity.MainActivity")) {
                /** if activity is main activity when user come on account fragment after clicking on account detail
                 * then we have to hide cursor
                 * */
                ((MainActivity) context).accountFragment.edt_search_account.setCursorVisible(false);

                /** Detail Fragment open for Details Screen **/
                AppData.getInstance().setcustomerClicked(true);
                /**
                 * This method set recent account in database table on Main activity on details page
                 */
                CommonFunctions.addRecentAccountToDatabase(customers.get(position).getId(), customers.get(position).getLast_name(), context);
                AppCompatActivity activity = (AppCompatActivity) view.getContext();
                // Removes details screens opened from the map, route details or appointments, so
                // only one details fragment is open at a time.
                CommonFunctions.detachAlreadyOpenedDetailsFragmentByTag(activity, "detailsFragmentTagFromMap",
                        "detailsFragmentTagFromRouteDetails",
                        "detailsFragmentTagFromAppointment");

                DetailsFragment myFragment = new DetailsFragment();

                Bundle bundle = new Bundle();
                // The id goes both into AppData and into the fragment arguments.
                AppData.getInstance().setAccountCustomerId(customers.get(position).getId());
                bundle.putString(CUSTOMER_ID, customers.get(position).getId());
                myFragment.setArguments(bundle);
                // replace plus addToBackStack lets Back return to this list.
                activity.getSupportFragmentManager().
                        beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                        .replace(R.id.frameLayoutAccounts, myFragment, "detailsFragmentTagFromAccount")
                        .addToBackStack(null)
                        .attach(myFragment)
                        .commit();
            } else if (act.getLocalClassName().equalsIgnoreCase("activity.AddToRouteActivity")) {

                /**
                 *  if activity is AddToRouteActivity
                 */
                if (holder.chkBoxAddToRoute.isChecked()) {
                    // A row click flips the checkbox and mirrors the new state in
                    // isSelectedForRoute and in CustIDs. The checkbox listener has already added the
                    // id, so it is not added twice.
                    holder.chkBoxAddToRoute.setChecked(false);
                    customers.get(position).isSelectedForRoute = false;
                    /*
                     * remove id from list which is called from addtofragment
                     * */
                    if (context != null && ((AddToRouteActivity) context) != null)
                        ((AddToRouteActivity) context).CustIDs.remove(customers.get(position).getId());
                } else {
                    holder.chkBoxAddToRoute.setChecked(true);
                    customers.get(position).isSelectedForRoute = true;
                    /*
                     * add id into list which is called from addtofragment
                     * */
                    if (context != null && ((AddToRouteActivity) context) != null && !((AddToRouteActivity) context).CustIDs.contains(customers.get(position).getId()))
                        ((AddToRouteActivity) context).CustIDs.add(customers.get(position).getId());
                }
            }
        });

        // A recycled row shows this customer's own selection; the old listener is detached first
        // so that it does not fire for the customer bound before.
        holder.chkBoxAddToRoute.setOnCheckedChangeListener(null);
        holder.chkBoxAddToRoute.setChecked(customer.isSelectedForRoute);
        // Keeps the flag and CustIDs in step when the checkbox itself is toggled.
        holder.chkBoxAddToRoute.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                holder.chkBoxAddToRoute.setChecked(true);
                customers.get(position).isSelectedForRoute = true;
                if (context != null && ((AddToRouteActivity) context) != null)
                    ((AddToRouteActivity) context).CustIDs.add(customers.get(position).getId());

            } else {
                holder.chkBoxAddToRoute.setChecked(false);
                customers.get(position).isSelectedForRoute = false;
                if (context != null && ((AddToRouteActivity) context) != null)
                    ((AddToRouteActivity) context).CustIDs.remove(customers.get(position).getId());
            }
        });

    }

    /**
     * True when d2 lies between 0 and 24 hours before d1, counted to the minute. Example: added
     * 10:00, now 15:30 the same day, gives 0 days, 5 hours, 30 minutes, so true. 25 hours later
     * gives 1 day, so false.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean isDateIsValid(String d1, String d2) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm");
        long diffDays = 0;
        long diffHours = 0;
        long diffMinutes = 0;
        try {
            Date date1 = format.parse(d1);
            Date date2 = format.parse(d2);

            // Positive when d2 is earlier than d1.
            long diff = date1.getTime() - date2.getTime();

            diffMinutes = diff / (60 * 1000) % 60;
            diffHours = (diff / (60 * 60 * 1000)) % 24;
            // 24*60*60*1000 = 86,400,000 ms fits in an int. Integer division truncates toward
            // zero, so a date 23 hours in the future gives 0 days but -23 hours, and the method
            // returns false.
            diffDays = (diff / (24 * 60 * 60 * 1000));

        } catch (Exception e) {
            // If parsing fails, all three differences stay 0 and the method returns true.
            e.printStackTrace();
        }
        return !(diffDays != 0) && (diffHours >= 0) && (diffMinutes >= 0);
    }

    private BadgerCustomer getItem(int position) {
        return customers.get(position);
    }

    /**
     * Returns null for a missing customer or an empty or null last name.
     */
    private String getSection(BadgerCustomer contact) {
        if (contact != null && contact.getLast_name() != null && contact.getLast_name().length() != 0)
            return contact.getLast_name().substring(0, 1).toUpperCase();
        return null;
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    /**
     * notifyDataSetChanged only schedules the rebind, so the index rebuilt next is in place before
     * rows bind against the new list.
     */
    public void updateList(List<BadgerCustomer> customers) {
        this.customers = customers;
        notifyDataSetChanged();
        /**
         * this method is used to catch section means alphabets from A to Z which is on left side of Seach List
         */
        fillSections();
    }

    /***
     * this Inner class is used for setting list item which is coming from database
     */

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView account_username;
        TextView account_header;
        RelativeLayout layoutAccounts;
        CheckBox chkBoxAddToRoute;
        ImageView imageNewAccount;

        public ViewHolder(View itemView) {
            super(itemView);
            account_username = itemView.findViewById(R.id.name);
            account_header = itemView.findViewById(R.id.section_title);
            layoutAccounts = itemView.findViewById(R.id.layoutAccounts);
            chkBoxAddToRoute = itemView.findViewById(R.id.chkBoxAddToRoute);
            imageNewAccount = itemView.findViewById(R.id.imageNewAccount);

        }

        /**
         * visible decides whether the section letter header is shown for this row.
         */
        public void bind(BadgerCustomer contact, String s, boolean visible) {
            account_username.setText(contact.getLast_name());
            account_header.setText(s);
            account_header.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


}
