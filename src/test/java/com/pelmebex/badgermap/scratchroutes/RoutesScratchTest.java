package com.pelmebex.badgermap.scratchroutes;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.activity.*;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.utils.AppData;
import com.pelmebex.badgermap.utils.BadgerPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoutesScratchTest {
    String base, token;

    String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    void idle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void flows() throws Exception {
        base = StubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        http("POST", "/osignup/", "email=a%40b.com&password1=secret12&first_name=A&last_name=B");
        JsonObject login = new Gson().fromJson(http("POST", "/api/2/login/", "username=a%40b.com&password=secret12"), JsonObject.class);
        token = login.get("token").getAsString();
        BadgerPreferences.setToken(ctx, token);
        BadgerPreferences.setUserId(ctx, login.get("user_id").getAsString());
        BadgerPreferences.setUserName(ctx, "a@b.com");
        String prof = http("GET", "/api/2/profiles/", null);
        BadgerPreferences.setBadgerUser(ctx, new Gson().fromJson(prof, BadgerUser.class));
        String[][] acc = {{"Alpha", "43.07", "-89.40"}, {"Bravo", "43.10", "-89.30"}, {"Charlie", "43.00", "-89.50"}, {"Delta", "43.05", "-89.35"}};
        for (String[] a : acc) System.out.println(http("POST", "/api/2/customers/", "last_name=" + a[0] + "&address=" + a[0] + "+St&lat=" + a[1] + "&lng=" + a[2]));

        // AddToRouteActivity
        ActivityController<AddToRouteActivity> ac = Robolectric.buildActivity(AddToRouteActivity.class).setup();
        idle();
        AddToRouteActivity add = ac.get();
        RecyclerView rv = add.findViewById(R.id.recyclerView);
        System.out.println("accounts rows: " + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount()));
        for (int i = 0; i < 4; i++) {
            rv.measure(0, 0); rv.layout(0, 0, 320, 2000);
            View row = rv.getLayoutManager().findViewByPosition(i);
            if (row != null) row.findViewById(R.id.layoutAccounts).performClick();
        }
        System.out.println("CustIDs " + add.CustIDs);
        add.findViewById(R.id.textAdd).performClick();
        BadgerRoute r = BadgerPreferences.getBadgerRoute(ctx);
        System.out.println("route stops " + (r == null ? -1 : r.waypoints.size()));

        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        idle();
        main.selectViewpagerTab(2);
        idle();
        System.out.println("badge " + main.badge.getText() + " vis " + main.badge.getVisibility());
        RecyclerView cur = main.routeFragment.currentRouteFragment.getView().findViewById(R.id.recyclerViewCurrentRoute);
        System.out.println("current rows " + (cur.getAdapter() == null ? -1 : cur.getAdapter().getItemCount()));
        TextView opt = main.routeFragment.currentRouteFragment.getView().findViewById(R.id.textOptimize);
        System.out.println("optimize enabled " + opt.isEnabled());
        for (Object w : BadgerPreferences.getBadgerRoute(ctx).waypoints) System.out.print(((com.pelmebex.badgermap.domain.WayPoint) w).name + " " + ((com.pelmebex.badgermap.domain.WayPoint) w).modStartTimeString + ", ");
        System.out.println();
        opt.performClick();
        idle();
        for (Object w : BadgerPreferences.getBadgerRoute(ctx).waypoints) System.out.print(((com.pelmebex.badgermap.domain.WayPoint) w).name + ", ");
        System.out.println(" optimized=" + BadgerPreferences.getBadgerRoute(ctx).isOptimized);
        TextView dist = main.routeFragment.currentRouteFragment.getView().findViewById(R.id.text_distance);
        System.out.println("distance " + dist.getText());

        // save
        main.routeFragment.currentRouteFragment.getView().findViewById(R.id.textSave).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("started " + next.getComponent().getShortClassName());
        ActivityController<SaveRouteActivity> sc = Robolectric.buildActivity(SaveRouteActivity.class, next).setup();
        ((EditText) sc.get().findViewById(R.id.edtRouteName)).setText("");
        sc.get().findViewById(R.id.textSaveRoute).performClick();
        ((EditText) sc.get().findViewById(R.id.edtRouteName)).setText("Monday Loop");
        sc.get().findViewById(R.id.textSaveRoute).performClick();
        idle();
        System.out.println("saved id=" + BadgerPreferences.getBadgerRoute(ctx).id + " name=" + BadgerPreferences.getBadgerRoute(ctx).name + " saved=" + BadgerPreferences.getBadgerRoute(ctx).isSaved + " finishing=" + sc.get().isFinishing());
        mc.pause().resume();
        idle();
        System.out.println("title " + main.routeFragment.toolbar_title.getText());
        main.routeFragment.selectTab(1);
        idle();
        RecyclerView saved = main.routeFragment.savedRouteFragment.getView().findViewById(R.id.recyclerViewSavedRoutes);
        System.out.println("saved rows " + (saved.getAdapter() == null ? -1 : saved.getAdapter().getItemCount()));


        // edit mode: tick by row tap, then delete
        main.routeFragment.imgMenuNew.performClick();
        idle();
        saved.measure(0, 0); saved.layout(0, 0, 320, 2000);
        saved.getLayoutManager().findViewByPosition(0).findViewById(R.id.constraintSavedRoutes).performClick();
        System.out.println("routeIds " + main.routeFragment.savedRouteFragment.adapter.routeIds + " include vis " + main.routeFragment.savedRouteFragment.include.getVisibility());
        main.routeFragment.getView().findViewById(R.id.imgDelete).performClick();
        idle();
        RecyclerView saved2 = main.routeFragment.savedRouteFragment.getView().findViewById(R.id.recyclerViewSavedRoutes);
        System.out.println("after delete rows " + (saved2.getAdapter() == null ? -1 : saved2.getAdapter().getItemCount()) + " vis " + saved2.getVisibility());
        // start/end result into current route
        main.routeFragment.selectTab(0);
        idle();
        ActivityController<StartEndLocationActivity> sec = Robolectric.buildActivity(StartEndLocationActivity.class, new Intent(ctx, StartEndLocationActivity.class).putExtra("routeFrag", "ABCD")).setup();
        ((EditText) sec.get().findViewById(R.id.edtStartLocation)).setText("Alpha St");
        ((EditText) sec.get().findViewById(R.id.edtEndLocation)).setText("Delta St");
        sec.get().findViewById(R.id.textDone).performClick();
        Intent res = shadowOf(sec.get()).getResultIntent();
        main.routeFragment.currentRouteFragment.onActivityResult(111, android.app.Activity.RESULT_OK, res);
        main.routeFragment.currentRouteFragment.onResume();
        idle();
        BadgerRoute r2 = BadgerPreferences.getBadgerRoute(ctx);
        System.out.println("start=" + r2.start_address + " end=" + r2.destination_address + " endDist=" + r2.endDistanceText);
        // other screens inflate
        Intent se = new Intent(ctx, StartEndLocationActivity.class).putExtra("routeFrag", "ABCD");
        Robolectric.buildActivity(StartEndLocationActivity.class, se).setup();
        Robolectric.buildActivity(RouteModeActivity.class).setup();
        idle();
        Robolectric.buildActivity(RouteModeHelperActivity.class, new Intent(ctx, RouteModeHelperActivity.class).putExtra("tag", "View Route")).setup();
        idle();
        Robolectric.buildActivity(RouteModeHelperActivity.class, new Intent(ctx, RouteModeHelperActivity.class).putExtra("tag", "Customer").putExtra("id", "102")).setup();
        idle();
        Robolectric.buildActivity(PushToCalendarActivity.class).setup();
        System.out.println("DONE");
    }
}
