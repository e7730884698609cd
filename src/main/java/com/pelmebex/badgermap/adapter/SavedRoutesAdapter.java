/*
 * Lists the saved routes in a RecyclerView, each row showing the URL-decoded route name and the
 * route date in the device's date format. The flag set through visibility() switches edit mode:
 * rows then show checkboxes whose route ids collect in the public routeIds list, and each change
 * calls back to the owning SavedRouteFragment. Outside edit mode, tapping a row loads that route
 * through getSingleSavedRoute. That method fetches the route by id, stores it in BadgerPreferences
 * as the current route, and two seconds later hides the progress bar and switches MainActivity's
 * route fragment to tab 0. If MainActivity holds an unsaved current route, a dialog first offers
 * to save it.
 */
package com.pelmebex.badgermap.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.fragment.SavedRouteFragment;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SavedRoutesAdapter extends RecyclerView.Adapter<SavedRoutesAdapter.ViewHolder> {

    /**
     * Used to read and write BadgerPreferences, to get the locale date format and to build
     * dialogs.
     */
    Context context;
    /**
     * Backing list, kept as the reference the caller passed in, so its size is the row count and
     * positions index into it directly.
     */
    private List<BadgerRoute> routes;
    /**
     * Holds the last route parsed from a getSingleSavedRoute response.
     */
    BadgerRoute singleRoute = null;
    /**
     * Edit mode. When true, checkboxes are shown and a row tap toggles its checkbox instead of
     * loading the route.
     */
    private boolean flag = false;
    public SavedRouteFragment savedRouteFragment;

    /**
     * Ids of the routes checked in edit mode. The fragment reads this list for its bulk actions.
     * It is not cleared when edit mode is switched off.
     */
    public ArrayList<String> routeIds = new ArrayList<>();

    /**
     * The fragment is called back on every checkbox change so it can update its bottom navigation.
     */
    public SavedRoutesAdapter(Context context, List<BadgerRoute> savedRoutes, SavedRouteFragment savedRoutesFragment) {
        this.context = context;
        routes = savedRoutes;
        this.savedRouteFragment = savedRoutesFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_saved_routes, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The fade runs on every bind, including the rebinds caused by visibility(), so switching
        // edit mode fades every visible row in from alpha 0 over 400 ms.
        setFadeAnimation(holder.itemView);

        String routeName = routes.get(position).getName();

        try {
            // Names are stored URL-encoded, so for example "Main+St%2C" is shown as "Main St,".
            holder.txtName.setText(URLDecoder.decode(routeName, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.i("@Exception", "Exception: " + e);
        }

        // Route dates arrive as yyyy-MM-dd. A string that fails to parse leaves date null, and the
        // check-in text is then not set.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        if (routes.get(position).getRoute_date() != null) {
            try {
                date = dateFormat.parse(routes.get(position).getRoute_date());
            } catch (ParseException e) {
            }
        }

        // Reformats the parsed date with the short date pattern of the device's locale.
        DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(context);
        if (date != null) {
            holder.txtCheckIn.setText("" + dateFormatter.format(date));
        }

        //set checkbox visibility for edit mode
        if (flag) {
            holder.chkBoxSavedRoutes.setVisibility(View.VISIBLE);
        } else {
            holder.chkBoxSavedRoutes.setVisibility(View.GONE);
        }

        // A recycled row shows whether this route is selected; the old listener is detached first
        // so that it does not fire for the route bound before.
        holder.chkBoxSavedRoutes.setOnCheckedChangeListener(null);
        // The checked state is derived from routeIds rather than held in the view, so a selection
        // survives scrolling and recycling.
        holder.chkBoxSavedRoutes.setChecked(routeIds.contains(routes.get(position).getId()));
        //check the selected lists
        holder.chkBoxSavedRoutes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // routeIds.remove(String) uses the Object overload, so it removes the first equal id,
            // not an index.
            if (isChecked) {
                //add the route id to the list when checked
                Log.i("@ids", "Ids: " + routes.get(position).getName());
                routeIds.add(routes.get(position).getId());
                savedRouteFragment.setBottomNavigationVisible();
                Log.i("@ids", "Ids: " + routeIds);
            } else {
                //remove the route id on unchecking
                routeIds.remove(routes.get(position).getId());
                savedRouteFragment.setBottomNavigationVisible();
            }
        });


        // A row tap does one of two things depending on flag: load the route when not in edit
        // mode, or toggle the checkbox in edit mode.
        holder.constraintSavedRoutes.setOnClickListener(v -> {

            if (v.getContext() instanceof MainActivity) {

                if (!flag) {

                    // If any link in this MainActivity chain is missing, the tap does nothing.
                    if (v.getContext() != null)
                        if (((MainActivity) v.getContext()).routeFragment != null)
                            if (((MainActivity) v.getContext()).routeFragment.currentRouteFragment != null) {

                                //if the current route is not saved, ask to save it first
                                if (((MainActivity) v.getContext()).
                                        routeFragment.
                                        currentRouteFragment.currentRoute != null &&
                                        !((MainActivity) v.getContext()).routeFragment.
                                                currentRouteFragment.
                                                currentRoute.isSaved &&
                                        BadgerPreferences.
                                                getBadgerRoute(context) != null) {

                                    // The dialog appears only when a current route exists, it is
                                    // not saved, and a route is stored in preferences. Otherwise
                                    // the branch below loads the tapped route immediately.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("You haven't saved");
                                    builder.setMessage("You haven't saved " +
                                            "your current route,\n do you" + " want to save first?");
                                    builder.setPositiveButton("YES", (dialog, which) -> {
                                        //open save route activity when clicked YES
                                        ((MainActivity) v.getContext()).routeFragment
                                                .currentRouteFragment.openSaveRouteActivity();

                                        // On YES the tapped route is not fetched. It is only
                                        // handed to AppData while the save screen opens.
                                        AppData.getInstance();
                                        AppData.setBadgerRoute(routes.get(position));
                                        dialog.dismiss();
                                    });

                                    builder.setNegativeButton("NO", (dialog, which) -> {
                                        // load the new saved route when clicked NO
                                        BadgerPreferences.setBadgerRoute(context, null);

                                        getSingleSavedRoute(routes.get(position).getId(), v);
                                        dialog.dismiss();
                                    });
                                    builder.show();
                                } else {
                                    ((MainActivity) v.getContext()).
                                            routeFragment.savedRouteFragment.progressBar.
                                            setVisibility(View.VISIBLE);
                                    // The progress bar shown here is hidden on a String error or
                                    // two seconds after a successful load.
                                    getSingleSavedRoute(routes.get(position).getId(), v);
                                }

                            }


                }

                //if in edit mode
                else {
                    // In edit mode, setChecked triggers the checkbox listener, so routeIds and the
                    // fragment's bottom navigation stay in step with a row tap.
                    if (holder.chkBoxSavedRoutes.isChecked()) {
                        // setChecked also fires the checkbox listener set above, which updates
                        // routeIds.
                        holder.chkBoxSavedRoutes.setChecked(false);
                    } else {
                        holder.chkBoxSavedRoutes.setChecked(true);
                    }
                }

            }

        });


    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    // the function to show and hide
    // the checkboxes on click of edit button in activity
    public void visibility(boolean b) {
        // notifyDataSetChanged rebinds every visible row, so each checkbox's visibility follows
        // the new flag. routeIds is kept.
        flag = b;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtCheckIn;
        CheckBox chkBoxSavedRoutes;
        ConstraintLayout constraintSavedRoutes;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtCheckIn = itemView.findViewById(R.id.txtCheckIn);
            chkBoxSavedRoutes = itemView.findViewById(R.id.chkBoxSavedRoutes);
            constraintSavedRoutes = itemView.findViewById(R.id.constraintSavedRoutes);
        }
    }

    private void setFadeAnimation(View view) {
        // Fades the view from fully transparent to opaque.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        view.startAnimation(anim);
    }

    //loads the saved route, stores it as the current route and switches to the first tab
    private void getSingleSavedRoute(String id, View v) {
        final String URL_GetSingleSavedRoute =
                "https://routes.example/api/2/routes/" + id + "/" + "?_=" + System.currentTimeMillis() / 1000L;

        Log.i("@url", "GetSingleSavedRoute: " + URL_GetSingleSavedRoute);
        // Fetches the single route by id. Results come back through the listener below, which has
        // two error overloads.
        VolleyUtils.GET_METHOD_JSON(context, "https://routes.example/api/2/routes/" + id, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@Error", "getSingleSavedRoute msg: " + message);
                ((MainActivity) v.getContext()).
                        routeFragment.savedRouteFragment.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object response) {
                Log.i("@response", "getSingleSavedRoute" + response);
                // Marks in AppData that a new route has been added.
                AppData.getInstance().setNewRouteIdAdded(true);

                singleRoute = new BadgerRoute();
                Gson gson = new Gson();

                // The response text is parsed into a BadgerRoute. It is then serialized again with
                // Gson and saved as the current route, and onResume on the current-route fragment
                // is called directly.
                singleRoute = gson.fromJson(response.toString(), BadgerRoute.class);
                if (singleRoute != null) {
                    BadgerPreferences.setBadgerRoute(context, gson.toJson(singleRoute));
                    ((MainActivity) v.getContext()).routeFragment.currentRouteFragment.onResume();

                    // getWaypoints() must return a non-null list here, or the loop throws.
                    for (int i = 0; i < singleRoute.getWaypoints().size(); i++) {
                        Log.i("@getSingleSavedRoute",
                                "getSingleSavedRoute: " + singleRoute.getWaypoints().get(i).getName());
                    }


                    // new Handler() posts to the looper of the thread running this callback. After
                    // 2000 ms it hides the progress bar and selects tab 0 of the route fragment.
                    new Handler().postDelayed(() -> {
                        ((MainActivity) v.getContext()).
                                routeFragment.savedRouteFragment.progressBar.setVisibility(View.GONE);

                        ((MainActivity) v.getContext()).
                                routeFragment.selectTab(0);

                    }, 2000);

                }


            }

            @Override
            public void onError(VolleyError error) {
                Log.i("@Error", "getSingleSavedRoute err: " + error);
            }
        });
    }
}
