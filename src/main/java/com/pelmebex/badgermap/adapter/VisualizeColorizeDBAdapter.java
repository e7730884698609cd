/*
 * Lists data fields by label and lets at most one be chosen for colorizing the map, stored in
 * BadgerPreferences as both its label (setColorize) and its name (setColorizeName). A row is
 * ticked when the stored value equals its label or its name. A tap on the selected row clears both
 * preferences. A tap on any other row replaces them. Each change calls notifyDataSetChanged so
 * every visible row re-evaluates its tick against the new stored value.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.util.List;

public class VisualizeColorizeDBAdapter extends RecyclerView.Adapter<VisualizeColorizeDBAdapter.ViewHolder> {
    private Context mContext;
    private List<BadgerDataFields> badgerDataFields;
    public VisualizeColorizeDBAdapter(Context mContext, List<BadgerDataFields> badgerDataFields) {
        this.mContext = mContext;
        this.badgerDataFields = badgerDataFields;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_visualize_colorize, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        String label = badgerDataFields.get(i).getLabel();
        String name = badgerDataFields.get(i).getName();

        viewHolder.txtLabel.setText(label);
        // Ticks the row if the stored value matches either the label or the name. When nothing is
        // stored, this block leaves the tick visibility as it is.
        if(BadgerPreferences.getColorize(mContext)!= null) {
            if (BadgerPreferences.getColorize(mContext).equals(label) || BadgerPreferences.getColorize(mContext).equals(name) ) {
                viewHolder.imgTick.setVisibility(View.VISIBLE);
            }else {
                viewHolder.imgTick.setVisibility(View.GONE);
            }
        }

        viewHolder.constraintColorize.setOnClickListener(v -> {
            if(BadgerPreferences.getColorize(mContext)!= null) {
                // Deselection compares the label only. Tapping the ticked "Revenue" row clears
                // both stored values, and tapping any other row stores that row's label and name
                // instead.
                if (BadgerPreferences.getColorize(mContext).equals(label)) {
                    viewHolder.imgTick.setVisibility(View.GONE);
                    BadgerPreferences.setColorize(mContext,null);
                    BadgerPreferences.setColorizeName(mContext,null);
                    // Rebinding clears the tick from every row, since no stored value remains to
                    // match.
                    notifyDataSetChanged();
                }
                else {
                    viewHolder.imgTick.setVisibility(View.VISIBLE);
                    BadgerPreferences.setColorize(mContext,label);
                    BadgerPreferences.setColorizeName(mContext,name);
                    // Rebinding moves the tick: the old row no longer matches the stored label or
                    // name and hides its tick.
                    notifyDataSetChanged();
                    // Select column to Map
                }
            }
            else {
                // No field was selected yet, so the tapped row becomes the selection.
                viewHolder.imgTick.setVisibility(View.VISIBLE);
                BadgerPreferences.setColorize(mContext,label);
                BadgerPreferences.setColorizeName(mContext,name);
                notifyDataSetChanged();
            }
        });

    }


    @Override
    public int getItemCount() {
        // One row per data field.
        return badgerDataFields.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtLabel;
        ImageView imgTick;
        ConstraintLayout constraintColorize;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtLabel = itemView.findViewById(R.id.txtLabel);
            imgTick = itemView.findViewById(R.id.imgTick);
            constraintColorize = itemView.findViewById(R.id.constraintColorize);
        }
    }
}
