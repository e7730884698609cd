/*
 * Lists recently viewed accounts from a database cursor and shows each row's last name. Tapping a
 * row opens a DetailsFragment for that account's id in the frameLayoutAccounts container and adds
 * it to the back stack. Each bind reads the cursor by position, and swapCursor replaces the cursor
 * and closes the old one.
 */
package com.pelmebex.badgermap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.fragment.DetailsFragment;
import com.pelmebex.badgermap.utils.AppData;

public class RecentAccountsAdapter extends RecyclerView.Adapter<RecentAccountsAdapter.ViewHolder> {

    private Context context;
    /**
     * Needs last_name, id and _id columns.
     */
    private Cursor cursor;

    public RecentAccountsAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.row_recent_account, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        if (!cursor.moveToPosition(position)) {
            return;
        }

        String name = cursor.getString(cursor.getColumnIndex("last_name"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        cursor.getString(cursor.getColumnIndex("_id"));

        holder.textName.setText(name);

        // The click uses the id captured at bind time, so it keeps this row's account even after
        // the cursor moves.
        holder.layoutRecentAccounts.setOnClickListener(v -> {

            AppData.getInstance().setcustomerClicked(true);
            // Rows are inflated from the constructor's context, so that context must be an
            // AppCompatActivity or this cast throws ClassCastException.
            AppCompatActivity activity = (AppCompatActivity) v.getContext();
            DetailsFragment details_fragment = new DetailsFragment();
            // commit() schedules the transaction rather than running it at once, so the arguments
            // set below are in place when the fragment is created.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutAccounts, details_fragment).addToBackStack(null).detach(details_fragment).attach(details_fragment).commit();

            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            details_fragment.setArguments(bundle);
        });

    }

    @Override
    public int getItemCount() {
        if (cursor!=null) {
            return cursor.getCount();
        }else {
            return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView textName;
        ConstraintLayout layoutRecentAccounts;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            textName = itemView.findViewById(R.id.textName);
            layoutRecentAccounts = itemView.findViewById(R.id.layoutRecentAccounts);
        }
    }

    /**
     * The old cursor is closed, so callers must not use it afterwards. Passing null skips the
     * refresh, and the list then counts no rows.
     */
    public void swapCursor(Cursor newCursor) {
        if (cursor != null) {
            cursor.close();
        }

        cursor = newCursor;

        if (newCursor != null) {
            notifyDataSetChanged();
        }
    }
}
