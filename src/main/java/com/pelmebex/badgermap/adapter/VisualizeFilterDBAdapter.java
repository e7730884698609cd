/*
 * Lists data fields with their label, a "min - max" range for numeric fields, and a marker on the
 * field currently chosen for colorizing. Tapping a row starts FiltersClickActivity with that
 * field's position, label, bounds, name and type packed in a Bundle under the public FILTER_ keys.
 * The receiving activity can read the values back under those same key constants. The list is only
 * read here. No selection state is written, unlike the colorize adapter.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.FiltersClickActivity;
import com.pelmebex.badgermap.domain.BadgerDataFields;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.util.List;

public class VisualizeFilterDBAdapter extends RecyclerView.Adapter<VisualizeFilterDBAdapter.ViewHolder> {
    private Context mContext;
    private List<BadgerDataFields> badgerDataFields;

    /**
     * Bundle keys shared with FiltersClickActivity. FILTER_NUMERIC_TEXT carries the field's type
     * string.
     */
    public static final String FILTER_POSITION = "position";
    public static final String FILTER_LABEL = "label";
    public static final String FILTER_MIN = "min";
    public static final String FILTER_MAX = "max";
    public static final String FILTER_RAW_MAX = "rawMax";
    public static final String FILTER_RAW_MIN = "rawMin";
    public static final String FILTER_VALUES = "values";
    public static final String FILTER_NAME="filterName";
    public static final String FILTER_NUMERIC_TEXT = "textNumeric";

    public VisualizeFilterDBAdapter(Context mContext, List<BadgerDataFields> badgerDataFields) {
        this.mContext = mContext;
        this.badgerDataFields = badgerDataFields;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_visualize_filters, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        String label = badgerDataFields.get(i).getLabel();
        String name = badgerDataFields.get(i).getName();
        // The field's own position value is sent to the filter screen, not the adapter index i.
        final int position = badgerDataFields.get(i).getPosition();
        String min = badgerDataFields.get(i).getMin();
        String max = badgerDataFields.get(i).getMax();
        // Raw bounds are only passed on to the filter screen and are never displayed in the row.
        String rawmin = badgerDataFields.get(i).getRawmin();
        String rawmax = badgerDataFields.get(i).getRawmax();
        String type = badgerDataFields.get(i).getType();
        viewHolder.txtLabel.setText(label);
        // type must be non-null. Only numeric fields show a range such as "0 - 100"; other types
        // show txtMiddle empty.
        if(type.equals("numeric")){
            viewHolder.txtMiddle.setText(min+" "+"-"+" "+max);
        }else {
            viewHolder.txtMiddle.setText("");
        }
        // Only the label is compared here, whereas the colorize list also matches the name. When
        // nothing is stored, the marker visibility is not set.
        if(BadgerPreferences.getColorize(mContext) != null){
            if(BadgerPreferences.getColorize(mContext).equals(label)){
                viewHolder.imgColorizeFilter.setVisibility(View.VISIBLE);
            }else {
                viewHolder.imgColorizeFilter.setVisibility(View.GONE);
            }
        }
        viewHolder.constraintFilters.setOnClickListener(v -> {
            // mContext must be an Activity, or this cast throws ClassCastException on tap.
            Activity activity = (Activity) mContext;
            Intent intent = new Intent(mContext, FiltersClickActivity.class);
            Bundle bundle = new Bundle();
            // The values captured at bind time are sent, so the filter screen receives the field
            // as it was when the row was last bound.
            bundle.putInt(FILTER_POSITION, position);
            bundle.putString(FILTER_LABEL, label);
            bundle.putString(FILTER_MIN, min);
            bundle.putString(FILTER_MAX, max);
            bundle.putString(FILTER_RAW_MAX, rawmax);
            bundle.putString(FILTER_RAW_MIN, rawmin);
            bundle.putString(FILTER_NAME, name);
            bundle.putString(FILTER_NUMERIC_TEXT, type);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // One row per data field.
        return badgerDataFields.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtLabel,txtMiddle;
        ImageView imgColorizeFilter;
        ConstraintLayout constraintFilters;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtLabel = itemView.findViewById(R.id.txtLabel);
            txtMiddle = itemView.findViewById(R.id.txtMiddle);
            imgColorizeFilter = itemView.findViewById(R.id.imgColorizeFilter);
            constraintFilters = itemView.findViewById(R.id.constraintFilters);
        }
    }
}
