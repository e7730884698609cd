/*
 * Shows the customers found at one map point as rows of name and address, and opens a tapped
 * customer's details in the same screen. Binding sets the row text and a click handler. The
 * handler sets two AppData flags, records the customer as a recent account, and replaces the
 * container's content with a DetailsFragment given the customer's id. updateList swaps in a new
 * list and redraws every row.
 */
package com.pelmebex.badgermap.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.fragment.DetailsFragment;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.CommonFunctions;

import java.util.List;

/**
 * Lists the customers found at one map point, by name and address. Tapping a row opens that
 * customer's details inside Multiple_Accounts, in frameLayoutMultipleAccounts.
 */
public class MultipleAccountListAdapter extends RecyclerView.Adapter<MultipleAccountListAdapter.ViewHolder> {
    private Context context;
    /**
     * The whole list is replaced by updateList; the adapter never copies or edits it.
     */
    private List<BadgerCustomer> customers;

    /**
     * The context is only used for the recent-accounts table; Multiple_Accounts passes its base
     * context, so the fragment transaction takes the activity from the tapped row instead.
     */
    public MultipleAccountListAdapter(Context context, List<BadgerCustomer> customers) {
        this.context = context;
        this.customers = customers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_map_account, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BadgerCustomer customer = customers.get(position);
        holder.textAccountName.setText(customer.getFull_name());
        holder.textAccountAddress.setText(customer.getOriginal_address());

        holder.layoutMapAccount.setOnClickListener(v -> {
            // Both flags are global AppData state, set before the details fragment is created.
            AppData.getInstance().setcustomerClicked(true);
            // DetailTabFragment reads this after a delete and then just goes back.
            AppData.getInstance().setDetailsOpenedFromMultipleAccounts(true);
            // The customer is recorded on every tap, by id and last name.
            CommonFunctions.addRecentAccountToDatabase(customer.getId(), customer.getLast_name(), context);

            AppCompatActivity activity = (AppCompatActivity) v.getContext();
            DetailsFragment detailsFragment = new DetailsFragment();
            Bundle args = new Bundle();
            // The details screen receives only the customer id, under the key "id".
            args.putString("id", customer.getId());
            detailsFragment.setArguments(args);
            // The transaction goes on the back stack, so Back removes the details and shows the
            // list again.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                    .replace(R.id.frameLayoutMultipleAccounts, detailsFragment)
                    .addToBackStack(null)
                    .attach(detailsFragment)
                    .commit();
        });
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    /**
     * notifyDataSetChanged redraws every row, since no per-item changes are worked out.
     */
    public void updateList(List<BadgerCustomer> customers) {
        this.customers = customers;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textAccountName, textAccountAddress;
        LinearLayout layoutMapAccount;

        public ViewHolder(View itemView) {
            super(itemView);
            textAccountName = itemView.findViewById(R.id.textAccountName);
            textAccountAddress = itemView.findViewById(R.id.textAccountAddress);
            layoutMapAccount = itemView.findViewById(R.id.layoutMapAccount);
        }
    }
}
