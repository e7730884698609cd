/*
 * Binds each BadgerCustomer's full name into a row that fades in over 400 ms. Outside edit mode, a
 * tap replaces the content of frameLayoutLasso with a DetailsFragment for the customer id and adds
 * the change to the back stack. visibility only switches the mode. visibilityAndDataChanged also
 * swaps the list and, in a LassoActivity, updates its "Selected Accounts (n)" text. Because every
 * edit-mode bind unchecks the row and drops its name, a selection lasts only until that row is
 * bound again.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.LassoActivity;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.fragment.DetailsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists lasso-selected customers. In edit mode (flag) rows show a checkbox and checked rows are
 * tracked in checkedNames. Otherwise a tap opens the customer's details.
 */
public class LassoCustomersAdapter extends RecyclerView.Adapter<LassoCustomersAdapter.ViewHolder> {
    Context context;
    private boolean flag = false;
    public List<BadgerCustomer> lassoCust;
    /**
     * Selection is tracked by full name, not id, and remove drops only one occurrence, so two
     * customers with the same name share entries.
     */
    public ArrayList<String> checkedNames = new ArrayList<>();

    public LassoCustomersAdapter(Context context, List<BadgerCustomer> lassoCust) {
        this.context = context;
        this.lassoCust = lassoCust;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_lasso_customers, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.txtName.setText(lassoCust.get(position).getFull_name());
        setFadeAnimation(holder.itemView);
        if (flag) {
            holder.chkBoxLassoEdit.setVisibility(View.VISIBLE);
            // Every bind in edit mode resets the box to unchecked and drops this row's name from
            // checkedNames. The listener set for the row bound before is detached first, so that it
            // does not fire with that row's position.
            holder.chkBoxLassoEdit.setOnCheckedChangeListener(null);
            holder.chkBoxLassoEdit.setChecked(false);
            // Done before the new listener is attached, so resetting the box does not reach the
            // listener.
            checkedNames.remove(lassoCust.get(position).getFull_name());
        } else {
            holder.chkBoxLassoEdit.setVisibility(View.GONE);
        }

        holder.constraintLassoCust.setOnClickListener(v -> {
            if (!flag) {
                // The cast requires the row's context to be an AppCompatActivity that hosts
                // frameLayoutLasso.
                AppCompatActivity activity = (AppCompatActivity) v.getContext();
                DetailsFragment detailsFragment = new DetailsFragment();
                Bundle args = new Bundle();
                // DetailsFragment receives the customer through the "id" argument only.
                args.putString("id", lassoCust.get(position).getId());
                detailsFragment.setArguments(args);

                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                        .replace(R.id.frameLayoutLasso, detailsFragment).addToBackStack(null)
                        .attach(detailsFragment)
                        .commit();
            } else {
                // In edit mode a row tap only toggles the box; the checkbox listener keeps checkedNames
                // in step.
                if (holder.chkBoxLassoEdit.isChecked()) {
                    holder.chkBoxLassoEdit.setChecked(false);
                    Log.i("@cust", "IF Pos Constraint: " + checkedNames);
                } else {
                    holder.chkBoxLassoEdit.setChecked(true);
                    Log.i("@cust", "Else Pos Constraint: " + checkedNames);
                }
            }
        });

        // Attached after the reset above; the position it closes over is the one bound now, so
        // later toggles update the right name.
        holder.chkBoxLassoEdit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkedNames.add(lassoCust.get(position).getFull_name());
                Log.i("@cust", "IF Pos: " + lassoCust.get(position).getFull_name());
                Log.i("@cust", "checkedNames: " + checkedNames);
            } else {
                // The contains check makes unchecking a name that is not in the list do nothing.
                if (checkedNames.contains(lassoCust.get(position).getFull_name())) {
                    checkedNames.remove(lassoCust.get(position).getFull_name());
                }
                Log.i("@cust", "Else Pos: " + lassoCust.get(position).getFull_name());
                Log.i("@cust", "checkedNames: " + checkedNames);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lassoCust.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        CheckBox chkBoxLassoEdit;
        ConstraintLayout constraintLassoCust;

        public ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            chkBoxLassoEdit = itemView.findViewById(R.id.chkBoxLassoEdit);
            constraintLassoCust = itemView.findViewById(R.id.constraintLassoCust);
        }
    }

    /**
     * Leaves checkedNames as it is; entering edit mode rebinds all rows, and each bind clears that
     * row's name.
     */
    public void visibility(boolean flag) {
        this.flag = flag;
        notifyDataSetChanged();
    }

    public void visibilityAndDataChanged(boolean flag, List<BadgerCustomer> custList) {
        // The count shown is the size of the new list, not the number of checked names.
        if (context instanceof LassoActivity) {
            ((LassoActivity) context).textSelectedAccounts.setText("Selected Accounts (" + custList.size() + ")");
        }
        this.lassoCust = custList;
        this.flag = flag;
        notifyDataSetChanged();
    }

    /**
     * Runs from fully transparent to opaque on every bind, including when a recycled row is
     * scrolled back into view.
     */
    private void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        view.startAnimation(anim);
    }
}
