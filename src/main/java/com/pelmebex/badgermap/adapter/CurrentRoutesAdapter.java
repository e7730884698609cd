/*
 * Shows the waypoints of one route as draggable rows, each with a marker image, arrival time, stop
 * length, travel time from the previous stop and an early or late label. onBindViewHolder fills a
 * row from the waypoint at its index and the asset name at the same index, and records the end
 * travel time and start time it last showed in public fields. Dragging the handle asks the
 * OnStartDragListener to start a drag. Each move step swaps two waypoints and renumbers all of
 * them, and dropping the row in MainActivity marks the current route as changed and reloads its
 * directions. Tapping a row outside RouteModeHelperActivity opens that waypoint's details.
 */
package com.pelmebex.badgermap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.RouteModeHelperActivity;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.fragment.RouteDetailsFragment;
import com.pelmebex.badgermap.interfaces.ItemTouchHelperAdapter;
import com.pelmebex.badgermap.interfaces.ItemTouchHelperViewHolder;
import com.pelmebex.badgermap.interfaces.OnStartDragListener;
import com.pelmebex.badgermap.utils.AppData;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class CurrentRoutesAdapter extends RecyclerView.Adapter<CurrentRoutesAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private final OnStartDragListener mDragStartListener;
    /**
     * Marker file names under the planner_marker asset folder, read by row index, so there must be
     * at least as many entries as waypoints.
     */
    private String[] assetImages;
    /**
     * The same list object as route.waypoints, so reordering here also reorders the route itself.
     */
    public List<WayPoint> wayPoints;
    BadgerRoute route;
    Context ctx;
    /**
     * Set while binding the last row when an end location is set, and holds route.endDurationText.
     */
    public String lastTravelTime;
    /**
     * The start time string of whichever row was bound most recently, which follows binding order
     * rather than list order.
     */
    public String lastTime;

    public CurrentRoutesAdapter(Context ctx, BadgerRoute route, OnStartDragListener mDragStartListener, String[] assetImages) {
        this.assetImages = assetImages;
        this.mDragStartListener = mDragStartListener;
        this.ctx = ctx;
        this.wayPoints = route.waypoints;
        this.route = route;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_current_route, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        final WayPoint wayPoint = wayPoints.get(position);
        // ctx must be an AppCompatActivity. The drag handle shows in MainActivity and is hidden in
        // RouteModeHelperActivity.
        AppCompatActivity hostActivity = (AppCompatActivity) ctx;

        if (hostActivity instanceof MainActivity) {
            holder.img_view_layers.setVisibility(View.VISIBLE);
        } else if (hostActivity instanceof RouteModeHelperActivity) {
            holder.img_view_layers.setVisibility(View.GONE);
        }

        // If the asset cannot be opened, the stack trace is printed and the stream stays null.
        InputStream is = null;
        try {
            is = ctx.getAssets().open("planner_marker/" + assetImages[position]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A recycled row first drops the label, the Set marker and the time colour (the layout's
        // #212121) of the waypoint bound before.
        holder.text_LateValue.setVisibility(View.GONE);
        holder.text_Set.setVisibility(View.GONE);
        holder.text_time.setTextColor(Color.parseColor("#212121"));
        // mins_before is parsed as a double and truncated, so "-12.7" becomes -12. Negative means
        // late (red) and positive means early (green). A value that truncates to 0 leaves the
        // label hidden.
        if (!wayPoint.mins_before.isEmpty()) {
            if (Double.valueOf(Double.parseDouble(wayPoint.mins_before)).longValue() != 0) {
                long time = Double.valueOf(Double.parseDouble(wayPoint.mins_before)).longValue();
                String information = getFormattedTime(time);

                if ((time < 0)) {
                    holder.text_LateValue.setVisibility(View.VISIBLE);
                    holder.text_LateValue.setText(information + " Late");
                    holder.text_LateValue.setTextColor(Color.RED);

                } else {
                    holder.text_LateValue.setVisibility(View.VISIBLE);
                    holder.text_LateValue.setText(information + " Early");
                    holder.text_LateValue.setTextColor(Color.GREEN);

                }
            }
        }
        // Must run after the late/early block: it reads the label that block sets, red for late
        // and green otherwise or when hidden.
        if (wayPoint.fixed) {
            if ((holder.text_LateValue.getVisibility() == View.VISIBLE) && (holder.text_LateValue.getCurrentTextColor() == Color.RED)) {
                holder.text_Set.setVisibility(View.VISIBLE);
                holder.text_time.setTextColor(Color.RED);
            } else {
                holder.text_Set.setVisibility(View.VISIBLE);
                holder.text_time.setTextColor(Color.GREEN);
            }
        }
        // The drawable is decoded only after the late and early work. When it is null, a recycled
        // holder keeps the marker it showed before.
        Drawable d = Drawable.createFromStream(is, null);
        if (d != null)
            holder.img_view_marker.setImageDrawable(d);
        // Only the last row can show travel time to the end location, and only when AppData
        // reports one is set. Every other row hides that view so recycled rows drop it.
        if (position == wayPoints.size() - 1) {

            if (AppData.getInstance().isEndLocationSet()) {
                holder.viewTravelTimeEnd.setVisibility(View.VISIBLE);
                holder.text_travel_time_end.setText(route.endDurationText);
                lastTravelTime = route.endDurationText;
            } else {
                holder.viewTravelTimeEnd.setVisibility(View.GONE);
            }
        } else {
            holder.viewTravelTimeEnd.setVisibility(View.GONE);
        }
        holder.text_name.setText(wayPoint.getName());
        // The time turns red or green to match a visible label. Otherwise it keeps the colour set
        // above, either the default or the fixed waypoint's colour. Spaces are removed in every
        // case, so "9:30 AM" becomes "9:30AM".
        if ((holder.text_LateValue.getVisibility() == View.VISIBLE) && (holder.text_LateValue.getCurrentTextColor() == (Color.RED))) {
            holder.text_time.setText(wayPoint.modStartTimeString.replace(" ", ""));
            holder.text_time.setTextColor(Color.RED);
        } else if ((holder.text_LateValue.getVisibility() == View.VISIBLE) && (holder.text_LateValue.getCurrentTextColor() == (Color.GREEN))) {
            holder.text_time.setText(wayPoint.modStartTimeString.replace(" ", ""));
            holder.text_time.setTextColor(Color.GREEN);
        } else {
            holder.text_time.setText(wayPoint.modStartTimeString.replace(" ", ""));
        }

        lastTime = wayPoint.modStartTimeString;

        // Layover minutes arrive as a numeric string and are truncated, so "125.5" becomes 125 and
        // shows as "02:05".
        holder.text_length.setText(getFormattedMinutes(Double.valueOf(Double.parseDouble(wayPoint.getLayover_minutes())).longValue()));
        // INVISIBLE keeps the travel-time space in the layout. A route with one waypoint also
        // hides a "1 min" travel time.
        if (wayPoint.durationFromPreviousValue.isEmpty()) {
            holder.viewTravelTime.setVisibility(View.INVISIBLE);
        } else {
            if (wayPoints.size() <= 1 && wayPoint.durationFromPreviousText.equalsIgnoreCase("1 min")) {
                holder.viewTravelTime.setVisibility(View.INVISIBLE);
            } else {
                holder.viewTravelTime.setVisibility(View.VISIBLE);
                holder.text_travel_time.setText(wayPoint.durationFromPreviousText);
            }
        }

        // Both press and release ask the listener to start a drag. Returning false lets the touch
        // reach other handlers.
        holder.img_view_layers.setOnTouchListener((view, event) -> {

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
                mDragStartListener.onStartDrag(holder);
            }
            return false;
        });

        holder.constraintCurrentRoute.setOnClickListener(view -> {

            AppCompatActivity activity = (AppCompatActivity) view.getContext();

            // The host is matched by its local class name, and the waypoint is passed as JSON
            // under the key "message".
            if (activity != null && !hostActivity.getLocalClassName().equalsIgnoreCase("activity.RouteModeHelperActivity")) {
                Gson gson = new Gson();
                String json = gson.toJson(wayPoint);
                Bundle bundle = new Bundle();
                bundle.putString("message", json);
                RouteDetailsFragment routeDetailsFragment = new RouteDetailsFragment();
                routeDetailsFragment.setArguments(bundle);
                // The transaction is added to the back stack, so Back returns to the route list.
                activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                        .replace(R.id.frameLayoutRoutesFragment, routeDetailsFragment, "RouteDetailsFragment").addToBackStack(null).attach(routeDetailsFragment).commit();

            }
        });

    }

    /**
     * Formats a minute count as hours and minutes, ignoring the sign. Traced: 125 gives "02:05",
     * 600 gives "10:00", 7 gives "00:07" and 0 gives "00:00".
     */
    public String getFormattedMinutes(long currentDuration) {

        if (currentDuration < 0) {
            currentDuration = -currentDuration;
        }
        String information = "";
        if (currentDuration == 0) {
            information = "00:00";

        } else if (currentDuration >= 60) {

            long hours = currentDuration / 60;
            long minutes = currentDuration % 60;

            if (minutes > 0) {
                if (hours > 1 && hours < 10)
                    information = information + "0" + hours;
                else
                    information = information + hours;


                information = information + (minutes < 10 ? ":0" : ":") + minutes;

            } else {
                if (hours > 1 && hours < 10)
                    information = "0" + hours + ":00";
                else
                    information = hours + ":00";
            }

        } else {

            if (currentDuration > 1) {
                information = (currentDuration < 10 ? "00:0" : "00:") + currentDuration;
            } else {
                information = "00:01";
            }
        }

        return information;

    }

    /**
     * Spells out a minute count in words, ignoring the sign because the caller appends Late or
     * Early. Traced: 125 gives "2 hours 5 minutes", 90 gives "1 hour 30 minutes", 45 gives "45
     * minutes" and 1 gives "1 minute".
     */
    public String getFormattedTime(long currentDuration) {

        if (currentDuration < 0) {
            currentDuration = -currentDuration;
        }
        String information = "";
        if (currentDuration == 0) {
            information = "0 hour 0 minutes";

        } else if (currentDuration >= 60) {

            long hours = currentDuration / 60;
            long minutes = currentDuration % 60;

            if (minutes > 0) {
                if (hours > 1)
                    information = hours + " hours";
                else
                    information = "1 hour";


                information = information + " " + minutes + " minutes";

            } else {
                if (hours > 1)
                    information = hours + " hours";
                else
                    information = "1 hour";
            }

        } else {

            if (currentDuration > 1) {
                information = currentDuration + " minutes";
            } else {
                information = "1 minute";
            }
        }

        return information;

    }


    @Override
    public int getItemCount() {
        return wayPoints.size();
    }

    /**
     * Called for each step of a drag. After the swap, every waypoint's modPostion and position are
     * set to its index, so both follow list order. An exception from the swap is ignored and the
     * renumbering still runs.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        try {
            Collections.swap(wayPoints, fromPosition, toPosition);
        } catch (Exception e) {
        }
        for (int i = 0; i < wayPoints.size(); i++) {
            wayPoints.get(i).modPostion = i;
            wayPoints.get(i).setPosition(i);
        }
        AppCompatActivity activity = (AppCompatActivity) ctx;

        try {
            notifyItemMoved(fromPosition, toPosition);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Holds one row's views and receives the selection and clear events from the touch helper.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView text_travel_time;
        TextView text_time;
        TextView text_length;
        TextView text_name;
        ImageView img_view_marker;
        ImageView img_view_layers;
        ConstraintLayout constraintCurrentRoute;
        TextView text_Set;
        TextView text_LateValue;
        ConstraintLayout viewTravelTime;
        ConstraintLayout viewTravelTimeEnd;
        TextView text_travel_time_end;

        public ViewHolder(View itemView) {
            super(itemView);

            text_travel_time = itemView.findViewById(R.id.text_travel_time);
            text_time = itemView.findViewById(R.id.text_time);
            text_length = itemView.findViewById(R.id.text_length);
            text_name = itemView.findViewById(R.id.text_name);
            img_view_marker = itemView.findViewById(R.id.img_view_marker);
            img_view_layers = itemView.findViewById(R.id.img_view_layers);
            constraintCurrentRoute = itemView.findViewById(R.id.constraintCurrentRoute);
            viewTravelTime = itemView.findViewById(R.id.viewTravelTime);
            viewTravelTimeEnd = itemView.findViewById(R.id.viewTravelTimeEnd);
            text_travel_time_end = itemView.findViewById(R.id.text_travel_time_end);
            text_Set = itemView.findViewById(R.id.textSet);
            text_LateValue = itemView.findViewById(R.id.textLateTime);
        }

        @Override
        public void onItemSelected() {
            // The row stays grey while it is being dragged.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * Runs when the drag ends. In MainActivity it shows the route fragment's progress bar and
         * marks the current route unsaved. It sets isOptimized to true only when the route has no
         * waypoint list or three or fewer waypoints, and false otherwise. If the route has any
         * waypoints, it then sets reload and calls loadDirections(false).
         */
        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
            AppCompatActivity activity = (AppCompatActivity) ctx;
            if (activity != null && activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                if (mainActivity.routeFragment != null) {

                    mainActivity.routeFragment.progressBar.setVisibility(View.VISIBLE);

                }
                if (mainActivity.routeFragment != null && mainActivity.routeFragment.currentRouteFragment != null && mainActivity.routeFragment.currentRouteFragment.currentRoute != null) {
                    mainActivity.routeFragment.currentRouteFragment.currentRoute.isOptimized = mainActivity.routeFragment.currentRouteFragment.currentRoute == null || mainActivity.routeFragment.currentRouteFragment.currentRoute.getWaypoints() == null || mainActivity.routeFragment.currentRouteFragment.currentRoute.getWaypoints().size() <= 3;
                    mainActivity.routeFragment.currentRouteFragment.currentRoute.isSaved = false;
                    if (mainActivity.routeFragment.currentRouteFragment.currentRoute.getWaypoints() != null && mainActivity.routeFragment.currentRouteFragment.currentRoute.getWaypoints().size() > 0) {
                        mainActivity.routeFragment.currentRouteFragment.currentRoute.reload = true;
                        mainActivity.routeFragment.currentRouteFragment.loadDirections(false);
                    }
                }
            }
        }
    }
}
