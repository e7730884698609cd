/*
 * Lists saved places from a database cursor, one row per cursor row, each with a name and either a
 * switch or a check box. The switches act as a single selection: turning one on stores its name as
 * the chosen place in BadgerPreferences and turns the previous one off, and when rows are bound
 * the stored name decides which switch is on. In check-box mode, set through
 * setCheckBoxVisibility, ticked rows collect their ids in deletePlaces. swapCursor replaces the
 * cursor and closes the old one.
 */
package com.pelmebex.badgermap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.util.ArrayList;

public class PlacesDBAdapter extends RecyclerView.Adapter<PlacesDBAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Read by position in each bind; it needs place, trueFalse, id and _id columns.
     */
    private Cursor mCursor;

    /**
     * The switch view that is currently on. Views are recycled, so it is cleared when that view is
     * bound to another row.
     */
    private Switch lastSelectedSwitch = null;
    /**
     * Set when the user turns a switch off by hand, and reset by the next switch turned on.
     */
    private boolean clickedAgain = false;
    /**
     * True shows the check boxes for deleting several places, false shows the selection switches.
     */
    private boolean flag = false;

    /**
     * Values from the id column, not _id, of the ticked rows; they are kept across rebinds and
     * mode changes.
     */
    public ArrayList<String> deletePlaces = new ArrayList<>();

    public PlacesDBAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_places, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A position outside the cursor's rows leaves the holder as it was.
        if (!mCursor.moveToPosition(position)) {
            return;
        }

        // Every bind replays a 400 ms fade-in, whichever control is shown.
        if (flag) {
            holder.placesCheckBox.setVisibility(View.VISIBLE);
            holder.placesSwitch.setVisibility(View.GONE);
            setFadeAnimation(holder.itemView);
        } else {
            holder.placesCheckBox.setVisibility(View.GONE);
            holder.placesSwitch.setVisibility(View.VISIBLE);
            setFadeAnimation(holder.itemView);
        }

        String place = mCursor.getString(mCursor.getColumnIndex("place"));
        // Only logged.
        String trueFalse = mCursor.getString(mCursor.getColumnIndex("trueFalse"));
        String id = mCursor.getString(mCursor.getColumnIndex("id"));
        String _id = mCursor.getString(mCursor.getColumnIndex("_id"));


        Log.i("@places", "Place: " + place);
        Log.i("@places", "TrueFalse: " + trueFalse);
        Log.i("@places", "id: " + _id);

        holder.txtName.setText(place);

        /*----- click listener for deleting more than one place from list -----*/
        // The box shows whether the row's id is in deletePlaces, set before its listener.
        holder.placesCheckBox.setOnCheckedChangeListener(null);
        holder.placesCheckBox.setChecked(deletePlaces.contains(id));
        holder.placesCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                deletePlaces.add(id);
            }else {
                deletePlaces.remove(id);
            }
        });


        /*------ marking the saved place as selected ----------*/
        // The switch is set without the listener of the row the holder showed before.
        holder.placesSwitch.setOnCheckedChangeListener(null);
        if (BadgerPreferences.getPlaceName(mContext) != null) {
                // The stored place name is matched case-insensitively. The switch of the row bound
                // for it becomes lastSelectedSwitch, and stops being it when bound to another row.
                if (BadgerPreferences.getPlaceName(mContext).equalsIgnoreCase(place)) {
                    holder.placesSwitch.setChecked(true);
                    lastSelectedSwitch = holder.placesSwitch;
                } else {
                    holder.placesSwitch.setChecked(false);
                    if (lastSelectedSwitch == holder.placesSwitch) {
                        lastSelectedSwitch = null;
                    }
                }

        }

        /*----- click listener for checking the places -----*/
        holder.placesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Turning a switch on marks the place as changed in AppData and makes this row the
            // selection.
            if (isChecked) {
                String placeName = holder.txtName.getText().toString();

                AppData.getInstance().setPlaceChanged(true);
                AppData.getInstance().setRedoButtonTapped(false);

                if (lastSelectedSwitch != null) {

                    // Normally the previous switch is turned off, unless the stored name already
                    // equals this row's name. That switch's listener then gets isChecked false,
                    // but its view is not pressed, so the stored name is left alone.
                    if (!clickedAgain) {

                        if (!BadgerPreferences.getPlaceName(mContext).equalsIgnoreCase(placeName)) {
                            lastSelectedSwitch.setChecked(false);
                        }

                    } else {

                        // After a manual turn-off, the previous switch is flipped instead, and the
                        // flag is reset.
                        if (lastSelectedSwitch.isChecked()) {
                            lastSelectedSwitch.setChecked(false);
                        } else {
                            lastSelectedSwitch.setChecked(true);
                        }
                        clickedAgain = false;
                    }
                }
                lastSelectedSwitch = holder.placesSwitch;
                // The current and the previous place name are both set to this row's name.
                BadgerPreferences.setPlaceName(mContext, placeName);
                BadgerPreferences.setPreviousPlaceName(mContext, placeName);


            } else {
                // Only a user press clears the selection; the unchecks done from code above report
                // isPressed false and are ignored. The stored name becomes null, and binds then
                // skip the name match.
                if (buttonView.isPressed()) {
                    clickedAgain = true;
                    BadgerPreferences.setPlaceName(mContext, null);
                    lastSelectedSwitch = null;
                }
            }
        });
    }

    private void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f );
        anim.setDuration(400);
        view.startAnimation(anim);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Changing the mode rebinds every row so each shows the check box or the switch.
     */
    public void setCheckBoxVisibility(boolean checkBoxFlag) {
        flag = checkBoxFlag;
        notifyDataSetChanged();
    }

    public void updateList() {
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        CheckBox placesCheckBox;
        Switch placesSwitch;
        ConstraintLayout place_constraintLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.switchText);
            placesSwitch = itemView.findViewById(R.id.placesSwitch);
            placesCheckBox = itemView.findViewById(R.id.placesCheckBox);
            place_constraintLayout = itemView.findViewById(R.id.place_constraintLayout);

        }
    }

    /**
     * The old cursor is closed here, so callers must not use it afterwards. Passing null skips the
     * refresh, and the list then counts no rows.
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
