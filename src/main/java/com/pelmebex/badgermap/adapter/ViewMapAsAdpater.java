/*
 * Lists users by display name from an id-to-name map and lets one be chosen as the user whose map
 * is viewed, stored as the subordinate user id in BadgerPreferences. Each row's tick follows that
 * stored id. When no id is stored, binding the current user's row writes that user's id as the
 * default. Tapping another user replaces the stored id and rebinds all rows so only the new row is
 * ticked. If the route held in preferences is unsaved, getDialogForSavedRoute first asks whether
 * to clear it.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewMapAsAdpater extends RecyclerView.Adapter<ViewMapAsAdpater.ViewHolder> {

    /**
     * Maps user id to display name. Row count is taken from its size.
     */
    private Map<String,String> users;
    Context context;
    /**
     * User ids in the map's iteration order, copied once at construction so adapter position i
     * selects the id shown in row i.
     */
    private List<String> keySet;
    /**
     * Display names in the same iteration order as keySet, so the same index pairs a name with its
     * id.
     */
    private List<String> valueSet;
    /**
     * Read once at construction. Its id is the default selection when no subordinate id is stored.
     */
    private BadgerUser currentUser;
    private VisualizeColorizeDBAdapter adapter;
    private Cursor cursor;
    public ViewMapAsAdpater(Context context, Map<String,String> users) {
        this.context = context;
        this.users = users;
        keySet =  new ArrayList<>(users.keySet());
        valueSet = new ArrayList<>(users.values());
        currentUser = BadgerPreferences.getBadgerUser(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_view_map_as, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, @SuppressLint("RecyclerView") int i) {
       // Shows the name for the id at this position.
       viewHolder.textName.setText(users.get(keySet.get(i)));
        String subordinateUserId = BadgerPreferences.getSubordinateUserId(context);

        // Initially the current user is selected, so the tick mark is shown on the current user
        // if current user id == any id in keyset
        if (subordinateUserId != null) {
            if(subordinateUserId.equals(keySet.get(i))){
                viewHolder.imgTick.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.imgTick.setVisibility(View.GONE);
            }
        }else {
            // With nothing stored, binding the current user's row saves that user's id, so later
            // binds take the branch above.
            if(keySet.get(i).equals(currentUser.getId())){
                BadgerPreferences.setSubordinateUserId(context,currentUser.getId());
                viewHolder.imgTick.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.constraintLayoutRow.setOnClickListener(v -> {
            String subordinateUserId1 = BadgerPreferences.getSubordinateUserId(context);
            // The id is found again from the displayed name. indexOf returns the first match, so
            // if two users share a name, tapping either row selects the first one's id.
            String subId = keySet.get(valueSet.indexOf(viewHolder.textName.getText()));

            //if subordinateUserId is not null
            if (subordinateUserId1 != null){
                // if clicked user is not equal to the saved SubUserId
                if(!subordinateUserId1.equals(subId)){

                    //check the route is saved or not
                    // if route is not saved and the badgerRoute!=null then show dialog
                    if(BadgerPreferences.getBadgerRoute(context)!= null){
                        // An unsaved route blocks the switch until the dialog is answered. The
                        // stored id stays unchanged unless the user picks YES.
                        if(!BadgerPreferences.getBadgerRoute(context).isSaved){
                            getDialogForSavedRoute(viewHolder, subId);
                        }
                        else {
                            viewHolder.imgTick.setVisibility(View.VISIBLE);
                            BadgerPreferences.setSubordinateUserId(context,subId);
                            // Rebinding all rows makes the previously ticked row compare against
                            // the new stored id and hide its tick.
                            notifyDataSetChanged();
                        }
                    }
                    else {
                        viewHolder.imgTick.setVisibility(View.VISIBLE);
                        BadgerPreferences.setSubordinateUserId(context,subId);
                        notifyDataSetChanged();
                    }
                }
            }
            else {
                viewHolder.imgTick.setVisibility(View.VISIBLE);
                BadgerPreferences.setSubordinateUserId(context,subId);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * On YES, clears the stored route, hides MainActivity's badge and switches to subId. On NO,
     * nothing changes. context must be a MainActivity for the YES path.
     */
    public void getDialogForSavedRoute(ViewHolder viewHolder, String subId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("You haven't saved");
        builder.setMessage("You haven't saved " +
                "your current route,\n Are you sure you want to clear the route ?");
        builder.setPositiveButton("YES", (dialog, which) -> {

            //clear the unsaved route
            BadgerPreferences.setBadgerRoute(context, null);
            ((MainActivity) context).badge.setVisibility(View.GONE);
            viewHolder.imgTick.setVisibility(View.VISIBLE);
            BadgerPreferences.setSubordinateUserId(context, subId);
            notifyDataSetChanged();
            dialog.dismiss();
        });

        builder.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    @Override
    public int getItemCount() {
        // Row count follows the map, not the copied key list.
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView textName;
        ImageView imgTick;
        ConstraintLayout constraintLayoutRow;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
            imgTick = itemView.findViewById(R.id.imgTick);
            constraintLayoutRow = itemView.findViewById(R.id.constraint_layout_UserRow);
        }
    }
}
