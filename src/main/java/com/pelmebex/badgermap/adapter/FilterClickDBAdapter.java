package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.FiltersClickActivity;

/**
 * Binds filter rows from a cursor with the columns value, text, position, trueFalse and _id. Each
 * switch writes its state back through FiltersClickActivity.
 */
public class FilterClickDBAdapter extends RecyclerView.Adapter<FilterClickDBAdapter.ViewHolder> {
    private Context mContext;
    private Cursor mCursor;

    public FilterClickDBAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_stage_filter, parent, false);
        return new ViewHolder(view);

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // If the cursor cannot reach this row, the row is left unbound with no listener.
        if (!mCursor.moveToPosition(position)) {
            return;
        }
        // Rows whose value is a single space get no label or checked state, but they still get the
        // toggle listener below. The listener of the row bound before is detached first, so
        // setting this row's state does not write it to the other row's _id.
        holder.switchText.setOnCheckedChangeListener(null);
        if (!mCursor.getString((mCursor.getColumnIndex("value"))).equalsIgnoreCase(" ")) {

            String value = mCursor.getString((mCursor.getColumnIndex("value")));
            String textStage = mCursor.getString((mCursor.getColumnIndex("text")));

            int stage = mCursor.getInt((mCursor.getColumnIndex("position")));

            String switchStatus = mCursor.getString((mCursor.getColumnIndex("trueFalse")));

            holder.switchText.setText(textStage);

            // trueFalse holds "1" for on. Any other string means off.
            if (switchStatus.equals("1")) {
                holder.switchText.setChecked(true);
            } else {
                holder.switchText.setChecked(false);
            }
        }
        String id = mCursor.getString((mCursor.getColumnIndex("_id")));
        // mContext must be a FiltersClickActivity, or these casts throw. The switch stores "1" or
        // "0" for this row's _id.
        holder.switchText.setOnCheckedChangeListener((buttonView, isActivated) -> {
            if (isActivated) {
                ((FiltersClickActivity) mContext).updateValuesFilter("1", id);
                ((FiltersClickActivity) mContext).setTextOnToggleClick();

            } else {
                holder.switchText.setChecked(false);
                ((FiltersClickActivity) mContext).updateValuesFilter("0", id);
                ((FiltersClickActivity) mContext).setTextOnToggleClick();
            }
        });
    }


    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        SwitchCompat switchText;

        public ViewHolder(View itemView) {
            super(itemView);
            switchText = itemView.findViewById(R.id.scStageFilter);
        }
    }

    /**
     * Closes the old cursor before taking the new one, so callers must not use the old cursor
     * afterwards. A null cursor skips the refresh.
     */
    public void swapCursor(Cursor newCursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = newCursor;
        if (newCursor != null) {
            notifyDataSetChanged();
        }
    }

}
