/*
 * Robolectric tests that drive the Map tab through its real activities and fragments against the
 * stub server that setUp starts, then check the map's state, saved preferences and started
 * intents. Most tests sign up a fresh user with TestApp and seed accounts or places over HTTP with
 * token, account and call. They then log in through LoginActivity with openMain and wait for the
 * map with mapOf. The app works asynchronously, so most checks go through until, which keeps
 * idling and moves the looper's clock 10 ms per poll until a condition holds. Screens the app
 * starts are caught as intents, built by hand and paired with pausing and resuming MainActivity's
 * controller. The helpers at the end redo the tile arithmetic so pins can be checked in the
 * server's tile images.
 */
package com.pelmebex.badgermap.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.TestApp;
import com.pelmebex.badgermap.activity.CreateAccountActivity;
import com.pelmebex.badgermap.activity.FiltersClickActivity;
import com.pelmebex.badgermap.activity.LassoActivity;
import com.pelmebex.badgermap.activity.LayersActivity;
import com.pelmebex.badgermap.activity.LoginActivity;
import com.pelmebex.badgermap.activity.MainActivity;
import com.pelmebex.badgermap.activity.Multiple_Accounts;
import com.pelmebex.badgermap.activity.PlacesActivity;
import com.pelmebex.badgermap.activity.VisualizeActivity;
import com.pelmebex.badgermap.adapter.PlaceDetailsScheduleAdapter;
import com.pelmebex.badgermap.adapter.PlacesDBAdapter;
import com.pelmebex.badgermap.domain.BadgerCustomer;
import com.pelmebex.badgermap.domain.BadgerRoute;
import com.pelmebex.badgermap.domain.WayPoint;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.volley.VolleyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 17 and 30: the Map tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    // Two accounts in Madison, WI, a few blocks apart, where the stub server's Google places are.
    static final LatLng CAPITOL = new LatLng(43.0747, -89.3840);
    /**
     * About 0.0018° north and 0.0035° east of CAPITOL, close enough that both are in view at zoom
     * 15, which the first test relies on when it expects two stored accounts.
     */
    static final LatLng LAKE = new LatLng(43.0765, -89.3805);

    @Before
    public void setUp() {
        // Called only for its effect of having the stub server up before each test; its return
        // value, the base URL that leads builds on, is not needed here.
        TestApp.server();
    }

    /**
     * Seeds two accounts, then checks the opening camera, the tile URL and its pin, the accounts
     * stored on idle, and that the last camera survives a full teardown.
     */
    @Test
    public void mapShowsTheAccountsTilesAndOpensWhereTheUserLastLooked() throws Exception {
        String email = TestApp.signUp();
        // A direct login to the stub server, used only to create data behind the app's back; the
        // app itself logs in later through openMain.
        String token = token(email);
        account(token, "Capitol Books", CAPITOL);
        account(token, "Lake Tools", LAKE);
        // Granted before the app starts, so the map finds permission and a last known fix when it
        // comes up.
        grantLocation(CAPITOL);
        ActivityController<MainActivity> controller = openMain(email);
        MainActivity main = controller.get();
        GoogleMap map = mapOf(main);

        // The camera starts at the profile's map start, the first account, at zoom 15.
        assertEquals(CAPITOL.latitude, map.getCameraPosition().target.latitude, 1e-4);
        // A tolerance of 0 because the zoom is expected to be exactly 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        // The account pins come as server tiles: the tile under an account has its dot.
        String userId = BadgerPreferences.getUserId(main);
        // The tile at zoom 15 that covers LAKE; tileUrl works out its x and y the way the map
        // would.
        String tile = tileUrl(map, LAKE, 15);
        assertTrue(tile, tile.contains("?u=" + userId + "&m=False&dmy="));
        assertTrue(tile, tile.contains("&scale=2"));
        // Fetches the tile image itself and checks that the pixel under LAKE is painted.
        assertTrue(dotAt(tile, LAKE, 15));

        // Camera idle stores the accounts in view, for taps.
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null
                && BadgerPreferences.getLocationBound(main).locations.size() == 2));

        // Where the user looked last is where the map opens next time.
        LatLng elsewhere = new LatLng(43.0600, -89.4000);
        // An arbitrary spot at zoom 13, so both the target and the zoom differ from the opening
        // view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(elsewhere, 13));
        // Gives the camera-idle handling time to run and store the new position before teardown.
        idle(200);
        // A full teardown, so the activity built next is a new instance that can get the position
        // only from what was stored.
        controller.pause().stop().destroy();
        // Built with no intent, unlike openMain, and still expected to open at the stored spot.
        GoogleMap reopened = mapOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(elsewhere.latitude, reopened.getCameraPosition().target.latitude, 1e-6);
        assertEquals(13f, reopened.getCameraPosition().zoom, 0);
    }

    /**
     * A tap near a pin fills the banner, the name row opens details, and a tap far away hides the
     * banner again.
     */
    @Test
    public void tappingAnAccountShowsItsBannerThenItsDetails() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        account(token, "Capitol Books", CAPITOL);
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        MapFragment mapFragment = main.mapFragment;
        // Taps are matched against the accounts stored on camera idle, so the test waits until
        // they exist.
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));

        // 0.0002° of latitude is roughly 22 m north of the pin, so a tap near the pin, not only on
        // it, must still match.
        map.clickMap(new LatLng(CAPITOL.latitude + 0.0002, CAPITOL.longitude));
        // until is needed because the name arrives by a delayed post after the server's answer.
        assertTrue(until(() -> "Capitol Books".equals(mapFragment.customer_name.getText().toString())));
        View banner = mapFragment.getView().findViewById(R.id.tableRowName);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, mapFragment.customerNavigate.getVisibility());

        mapFragment.getView().findViewById(R.id.layoutName).performClick();
        idle(200);
        // The details screen is found by the tag it is added under when opened from the map.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromMap"));

        // A tap where no account is closes the banner without asking the server.
        main.onBackPressed();
        // Back removes the details fragment first, so the next tap reaches the map.
        idle(200);
        // 0.01° north is about 1.1 km away, far from the only account.
        map.clickMap(new LatLng(CAPITOL.latitude + 0.01, CAPITOL.longitude));
        assertTrue(until(() -> banner.getVisibility() == View.GONE));
    }

    /**
     * A tap made under a locale whose decimal separator is a comma must still find the account.
     */
    @Test
    public void tappingAnAccountFindsItWhereTheDecimalSeparatorIsAComma() throws Exception {
        String email = TestApp.signUp();
        account(token(email), "Capitol Books", CAPITOL);
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));

        Locale locale = Locale.getDefault();
        // Germany's locale formats decimals with a comma, which is the case under test.
        Locale.setDefault(Locale.GERMANY);
        try {
            map.clickMap(new LatLng(CAPITOL.latitude + 0.0002, CAPITOL.longitude));
        } finally {
            // The default is put back even if the click throws, so later tests run under the usual
            // locale.
            Locale.setDefault(locale);
        }
        assertTrue(until(() -> "Capitol Books".equals(main.mapFragment.customer_name.getText().toString())));
    }

    /**
     * Two accounts at one point give a multiple-accounts banner, then a list screen whose details
     * can centre the map.
     */
    @Test
    public void tappingTwoAccountsAtOneSpotListsBothInMultipleAccounts() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        account(token, "Capitol Books", CAPITOL);
        // The same coordinates as Capitol Books, so one tap hits both accounts.
        account(token, "Capitol Cafe", CAPITOL);
        ActivityController<MainActivity> controller = openMain(email);
        MainActivity main = controller.get();
        GoogleMap map = mapOf(main);
        MapFragment mapFragment = main.mapFragment;
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));

        map.clickMap(CAPITOL);
        assertTrue(until(() -> main.getString(R.string.textMultipleAccounts)
                .equals(mapFragment.customer_name.getText().toString())));
        // The route button is hidden for a multiple-accounts banner.
        assertEquals(View.GONE, mapFragment.customerRoute.getVisibility());

        mapFragment.getView().findViewById(R.id.layoutName).performClick();
        // nextStarted skips any location permission request that comes before the screen itself.
        Intent next = nextStarted(main);
        assertEquals(Multiple_Accounts.class.getName(), next.getComponent().getClassName());
        // Built by hand with the started intent, so it receives whatever extras the map put in it.
        Multiple_Accounts multiple = Robolectric.buildActivity(Multiple_Accounts.class, next).setup().get();
        RecyclerView list = multiple.findViewById(R.id.recyclerViewPlaces);
        assertEquals(2, list.getAdapter().getItemCount());
        // Measure specs of 0 mean UNSPECIFIED; together with layout this makes the list create its
        // row views without a window.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 0 is expected to be the account created first.
        View first = list.getChildAt(0);
        assertEquals("Capitol Books", ((TextView) first.findViewById(R.id.textAccountName)).getText().toString());
        first.findViewById(R.id.layoutMapAccount).performClick();
        idle(200);
        // The details fragment is placed in the multiple-accounts screen's own frame, not in
        // MainActivity.
        DetailsFragment details = (DetailsFragment) multiple.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMultipleAccounts);
        assertNotNull(details);

        // Its "Center on map" goes back to the map with that account's pin and banner.
        assertTrue(until(() -> ((ViewPager) details.getView().findViewById(R.id.viewpager_details)).getAdapter() != null));
        // The pager's adapter was awaited first because the button's handler runs once details
        // have loaded.
        details.getView().findViewById(R.id.textCenterOnMap).performClick();
        // Centring finishes the multiple-accounts screen, so control goes back to the map.
        assertTrue(multiple.isFinishing());
        // Pausing and resuming MainActivity mimics coming back to it after that screen closes.
        controller.pause().resume();
        assertTrue(until(() -> "Capitol Books".equals(mapFragment.customer_name.getText().toString())));
        // Unlike the multiple-accounts banner, a single account's banner shows the route button.
        assertEquals(View.VISIBLE, mapFragment.customerRoute.getVisibility());
    }

    @Test
    public void multipleAccountsOpenedEmptyTakesTheRefreshedListOnBack() throws Exception {
        String email = TestApp.signUp();
        account(token(email), "Capitol Books", CAPITOL);
        MainActivity main = openMain(email).get();
        Intent intent = new Intent(main, Multiple_Accounts.class);
        // An empty customers array, so the screen has nothing to list and sets no adapter.
        intent.putExtra("MULTIPLE_CUSTOMER", "{\"customers\":[]}");
        // The tapped point is passed as strings while the zoom is an int, matching what the screen
        // reads.
        intent.putExtra("MAP_CLICKED_LATITUDE", String.valueOf(CAPITOL.latitude));
        intent.putExtra("MAP_CLICKED_LONGITUDE", String.valueOf(CAPITOL.longitude));
        intent.putExtra("MAP_CLICKED_ZOOM", 15);
        Multiple_Accounts multiple = Robolectric.buildActivity(Multiple_Accounts.class, intent).setup().get();
        RecyclerView list = multiple.findViewById(R.id.recyclerViewPlaces);
        assertNull(list.getAdapter());

        multiple.onBackPressed();
        // The one account seeded above is what the refreshed list should hold.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
    }

    /**
     * The toolbar title's popup switches between the map and a list of the accounts in view, and
     * back.
     */
    @Test
    public void theMapTabSwitchesToAListOfTheAccountsInView() throws Exception {
        String email = TestApp.signUp();
        account(token(email), "Capitol Books", CAPITOL);
        MainActivity main = openMain(email).get();
        mapOf(main);
        MapFragment mapFragment = main.mapFragment;
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));

        mapFragment.toolBarTitle.performClick();
        // The popup is a window of its own, so clickPopupItem looks for it among the window views.
        clickPopupItem("List");
        idle(200);
        assertEquals("List", mapFragment.toolBarTitle.getText().toString());
        // rowWithText lays the list out if it has no children yet, then searches the rows for the
        // name.
        RecyclerView list = mapFragment.listFragment.getView().findViewById(R.id.recyclerViewMapList);
        assertEquals("Capitol Books", ((TextView) rowWithText(list, "Capitol Books").findViewById(R.id.textAccountName)).getText().toString());

        mapFragment.toolBarTitle.performClick();
        clickPopupItem("Map");
        idle(200);
        assertEquals("Map", mapFragment.toolBarTitle.getText().toString());
        // Going back to Map removes the list fragment from its frame.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMapsList) == null);
    }

    @Test
    public void layersTurnOnTrafficAndSatellite() throws Exception {
        ActivityController<MainActivity> controller = openMain(TestApp.signUp());
        MainActivity main = controller.get();
        GoogleMap map = mapOf(main);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        shadowOf(main).clickMenuItem(R.id.action_layers);
        Intent next = nextStarted(main);
        assertEquals(LayersActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is paused while the layers screen is in front and resumed after, where the
        // choices take effect.
        controller.pause();
        LayersActivity layers = Robolectric.buildActivity(LayersActivity.class, next).setup().get();
        layers.findViewById(R.id.switchTraffic).performClick();
        layers.findViewById(R.id.switchSatellite).performClick();
        layers.onBackPressed();
        controller.resume();

        assertTrue(map.isTrafficEnabled());
        // Satellite with traffic on is expected to give the hybrid type, satellite imagery with
        // roads.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    /**
     * Five accounts at known screen offsets, a square lasso, then the lasso screen's route and the
     * Routes tab.
     */
    @Test
    public void aLassoAroundThreeOfFiveAccountsMakesThemTheRoute() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        MapFragment mapFragment = main.mapFragment;
        View drawing = mapFragment.getView().findViewById(R.id.frameLayoutMapsLasso);
        // The lasso layer's centre in pixels, with the screen size used when the view has no size
        // yet.
        int cx = centre(drawing)[0], cy = centre(drawing)[1];
        // Accounts are placed by pixel, converted through the projection, so their position
        // against the drawn square is known.
        Projection projection = map.getProjection();
        // With the square's half-side of 60, offsets (-20,-20), (20,0) and (0,30) fall inside,
        // while (150,0) and (-150,-150) fall outside: three of five.
        account(token, "Ash", projection.fromScreenLocation(new Point(cx - 20, cy - 20)));
        account(token, "Birch", projection.fromScreenLocation(new Point(cx + 20, cy)));
        account(token, "Cedar", projection.fromScreenLocation(new Point(cx, cy + 30)));
        account(token, "Dogwood", projection.fromScreenLocation(new Point(cx + 150, cy)));
        account(token, "Elm", projection.fromScreenLocation(new Point(cx - 150, cy - 150)));

        // The lasso button switches on drawing; touches before it would pan the map.
        mapFragment.getView().findViewById(R.id.imgLasso).performClick();
        drawSquare(drawing, cx, cy, 60);
        IntentForResult[] lasso = new IntentForResult[1];
        // A one-element array lets the lambda hand the found intent out, since captured locals
        // must be effectively final.
        assertTrue(until(() -> (lasso[0] = nextLasso(main)) != null));
        // The drawn shape is left on the map as a single polygon.
        assertEquals(1, map.getPolygons().size());

        // Built from the intent MainActivity started for a result, so it gets the lasso's
        // accounts.
        LassoActivity screen = Robolectric.buildActivity(LassoActivity.class, lasso[0].intent).setup().get();
        assertEquals("Selected Accounts (3)", screen.textSelectedAccounts.getText().toString());
        screen.findViewById(R.id.textCreateRoute).performClick();
        // Creating the route finishes the screen once its work is done, hence until.
        assertTrue(until(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<String> stops = new ArrayList<>();
        for (WayPoint stop : BadgerPreferences.getBadgerRoute(main).getWaypoints()) {
            stops.add(stop.getName());
        }
        // The stops keep the order the accounts were created in.
        assertEquals(Arrays.asList("Ash", "Birch", "Cedar"), stops);

        // Its result opens the Routes tab.
        shadowOf(main).receiveResult(lasso[0].intent, Activity.RESULT_OK, null);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPagerMain)).getCurrentItem());
    }

    @Test
    public void clearDropsOnlyTheAccountsTickedSinceEditWasLastOpened() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        MapFragment mapFragment = main.mapFragment;
        View drawing = mapFragment.getView().findViewById(R.id.frameLayoutMapsLasso);
        int cx = centre(drawing)[0], cy = centre(drawing)[1];
        Projection projection = map.getProjection();
        String[] names = {"Ash", "Birch", "Cedar", "Dogwood", "Elm", "Fir", "Gum"};
        for (int i = 0; i < names.length; i++) {
            // Seven accounts in a row from cx-30 to cx+30 in 10 px steps (i = 0 gives cx-30, i = 6
            // gives cx+30), all inside the square of half-side 60.
            account(token, names[i], projection.fromScreenLocation(new Point(cx - 30 + i * 10, cy)));
        }
        mapFragment.getView().findViewById(R.id.imgLasso).performClick();
        drawSquare(drawing, cx, cy, 60);
        IntentForResult[] lasso = new IntentForResult[1];
        assertTrue(until(() -> (lasso[0] = nextLasso(main)) != null));
        LassoActivity screen = Robolectric.buildActivity(LassoActivity.class, lasso[0].intent).setup().get();
        // All seven accounts are selected.
        assertEquals("Selected Accounts (7)", screen.textSelectedAccounts.getText().toString());
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // Laying out after each menu click makes the rows' view holders exist and reflect the new
        // mode.
        layOut(list);
        // Ticks the first row in the first edit session, which should be forgotten when edit
        // closes.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Closing and opening edit again starts with no account ticked.
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // Edit is closed here and opened again on the next click.
        layOut(list);
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        layOut(list);
        // The name is read before ticking, so it can be checked that this is the account that
        // goes.
        String ticked = ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txtName)).getText().toString();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        screen.findViewById(R.id.textClear).performClick();
        layOut(list);
        // Six left means only the one ticked now went; the row ticked in the earlier session
        // stayed.
        assertEquals("Selected Accounts (6)", screen.textSelectedAccounts.getText().toString());
        // None of the remaining six rows may show the removed name.
        for (int i = 0; i < 6; i++) {
            assertNotEquals(ticked, ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtName)).getText().toString());
        }
    }

    /**
     * A two-point stroke leaves no polygon and drawing stays on; a square around no accounts gives
     * a dialog instead of the lasso screen.
     */
    @Test
    public void aLassoAroundNoAccountsSaysSoAndATooShortStrokeKeepsDrawing() throws Exception {
        MainActivity main = openMain(TestApp.signUp()).get();
        GoogleMap map = mapOf(main);
        View drawing = main.mapFragment.getView().findViewById(R.id.frameLayoutMapsLasso);
        int cx = centre(drawing)[0], cy = centre(drawing)[1];
        main.mapFragment.getView().findViewById(R.id.imgLasso).performClick();

        // Two points make no shape: nothing is sent and the next stroke still draws.
        touch(drawing, MotionEvent.ACTION_DOWN, cx, cy);
        touch(drawing, MotionEvent.ACTION_MOVE, cx + 40, cy);
        touch(drawing, MotionEvent.ACTION_UP, cx + 40, cy);
        assertTrue(map.getPolygons().isEmpty());

        // The user is new and has no accounts, so the square encloses none.
        drawSquare(drawing, cx, cy, 60);
        assertTrue(until(() -> main.getString(R.string.textNoCustomerInThisArea).equals(dialogMessage())));
        // No lasso screen is started for an empty selection.
        assertNull(nextLasso(main));
    }

    /**
     * Creates a place through the dialog, checks that blank and repeated names are not sent, then
     * deletes it and checks the server.
     */
    @Test
    public void placesAreCreatedCheckedAndDeletedOnTheServer() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        MainActivity main = openMain(email).get();
        shadowOf(main).clickMenuItem(R.id.action_places);
        Intent next = nextStarted(main);
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, next).setup().get();
        // With no places the blank layout shows, whose own create button is used first.
        assertTrue(until(() -> places.findViewById(R.id.layoutMapPlacesBlank).getVisibility() == View.VISIBLE));

        places.findViewById(R.id.button_Create_New_Place_blank).performClick();
        submitPlace("Coffee");
        // Waits for both the server to hold the lead and the screen to set its adapter.
        assertTrue(until(() -> leads(token).size() == 1 && places.adapter != null));
        // A newly created place becomes the place whose search is switched on.
        assertEquals("Coffee", BadgerPreferences.getPlaceName(places));
        RecyclerView list = places.findViewById(R.id.recyclerViewPlaces);
        assertNotNull(rowWithText(list, "Coffee"));

        // An empty name sends nothing; a name already there is refused.
        places.findViewById(R.id.button_Create_New_Place).performClick();
        // Only spaces counts as an empty name.
        submitPlace("   ");
        places.findViewById(R.id.button_Create_New_Place).performClick();
        // Lowercase "coffee" against "Coffee": the refusal is expected even though the case
        // differs.
        submitPlace("coffee");
        assertTrue(until(() -> "coffee already exists".equals(dialogMessage())));
        // Gives any request the refused name might have sent time to land before counting.
        idle(300);
        // The server still has only the first place.
        assertEquals(1, leads(token).size());

        // Edit, tick the row, delete.
        places.findViewById(R.id.imgMenuEdit).performClick();
        idle(100);
        // The checkbox appears only in edit mode, so the row is searched again after edit is
        // switched on.
        rowWithText(list, "Coffee").findViewById(R.id.placesCheckBox).performClick();
        places.findViewById(R.id.imgDelete).performClick();
        assertTrue(until(() -> leads(token).isEmpty()));
        assertTrue(until(() -> BadgerPreferences.getPlaceName(places) == null)); // the switched-on search is no longer searched
    }

    /**
     * A place deleted and another created directly on the server shows up in the app when Places
     * is opened again.
     */
    @Test
    public void aPlaceReplacedElsewhereIsReplacedHereToo() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        // The lead's id from the server's answer is kept so it can be deleted later.
        String coffee = call("POST", "/api/2/leads/", token, "query=coffee").get("id").getAsString();
        MainActivity main = openMain(email).get();
        shadowOf(main).clickMenuItem(R.id.action_places);
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, nextStarted(main)).setup().get();
        assertTrue(until(() -> places.adapter != null));
        // Closed so the next open starts a new screen that loads the list again.
        places.finish();

        // These changes go straight to the server, unseen by the app.
        call("DELETE", "/api/2/leads/" + coffee + "/", token, null);
        call("POST", "/api/2/leads/", token, "query=tea");
        shadowOf(main).clickMenuItem(R.id.action_places);
        PlacesActivity again = Robolectric.buildActivity(PlacesActivity.class, nextStarted(main)).setup().get();
        assertTrue(until(() -> again.adapter != null));
        // The new lead appears, so the list is built from what the server holds now.
        assertNotNull(rowWithText(again.findViewById(R.id.recyclerViewPlaces), "tea"));
    }

    @Test
    public void placeRowsReusedForOtherPlacesShowTheirOwnTickAndSwitch() throws Exception {
        String email = TestApp.signUp();
        for (String query : new String[]{"bagels", "coffee", "tea"}) {
            // token is called for each query, logging in again each time; each answer is used only
            // once.
            call("POST", "/api/2/leads/", token(email), "query=" + query);
        }
        // Saved before the app starts, so coffee opens as the switched-on place.
        BadgerPreferences.setPlaceName(RuntimeEnvironment.getApplication(), "coffee");
        MainActivity main = openMain(email).get();
        shadowOf(main).clickMenuItem(R.id.action_places);
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, nextStarted(main)).setup().get();
        assertTrue(until(() -> places.adapter != null && places.adapter.getItemCount() == 3));
        RecyclerView list = places.findViewById(R.id.recyclerViewPlaces);
        RecyclerView.ViewHolder coffee = list.getChildViewHolder(rowWithText(list, "coffee"));
        RecyclerView.ViewHolder tea = list.getChildViewHolder(rowWithText(list, "tea"));

        // The switched-on row's view is reused for tea, and coffee comes back in a new view; then bagels is switched on.
        PlacesDBAdapter.ViewHolder coffeeAgain = places.adapter.onCreateViewHolder(list, 0);
        // Coffee's view, which showed the switch on, is rebound to tea's position, so it must now
        // show tea's own state.
        places.adapter.onBindViewHolder((PlacesDBAdapter.ViewHolder) coffee, tea.getAdapterPosition());
        // Coffee's row bound into the new view must still show its switch on.
        places.adapter.onBindViewHolder(coffeeAgain, coffee.getAdapterPosition());
        Switch coffeeSwitch = coffeeAgain.itemView.findViewById(R.id.placesSwitch);
        assertTrue(coffeeSwitch.isChecked());
        // Switching bagels on moves the one active place to bagels.
        rowWithText(list, "bagels").findViewById(R.id.placesSwitch).performClick();
        assertEquals("bagels", BadgerPreferences.getPlaceName(places));
        // Coffee's view turns off when another place is switched on, so only one switch stays on.
        assertFalse(coffeeSwitch.isChecked());

        // In delete mode a ticked row's view reused for another place shows that place unticked.
        places.findViewById(R.id.imgMenuEdit).performClick();
        idle(100);
        // Looked up again by text, since after the rebinding above tea is shown by what was
        // coffee's view.
        RecyclerView.ViewHolder ticked = list.getChildViewHolder(rowWithText(list, "tea"));
        CheckBox teaBox = ticked.itemView.findViewById(R.id.placesCheckBox);
        teaBox.performClick();
        // The tick is stored by the adapter in deletePlaces, one entry here.
        assertEquals(1, places.adapter.deletePlaces.size());
        // Rebinding the ticked view to position 0 must clear the box, since the tick belongs to
        // the place, not the view.
        places.adapter.onBindViewHolder((PlacesDBAdapter.ViewHolder) ticked, 0);
        assertFalse(teaBox.isChecked());

        // A list whose cursor is taken away counts no rows.
        places.adapter.swapCursor(null);
        // A layout request makes the list ask the adapter again, and idling lets that pass run.
        list.requestLayout();
        idle(100);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aPickedPlaceIsSearchedAroundTheMapAndRedoneWhereTheMapMoved() throws Exception {
        String email = TestApp.signUp();
        // A coffee lead exists on the server, so the Places screen has a row to switch on.
        call("POST", "/api/2/leads/", token(email), "query=coffee");
        grantLocation(CAPITOL);
        ActivityController<MainActivity> controller = openMain(email);
        MainActivity main = controller.get();
        GoogleMap map = mapOf(main);

        shadowOf(main).clickMenuItem(R.id.action_places);
        // Paused while Places is in front; resuming below is when the map runs the search for the
        // chosen place.
        controller.pause();
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, nextStarted(main)).setup().get();
        assertTrue(until(() -> places.adapter != null));
        rowWithText(places.findViewById(R.id.recyclerViewPlaces), "coffee").findViewById(R.id.placesSwitch).performClick();
        places.finish();
        controller.resume();

        assertTrue(until(() -> markerTitled(map, "Capitol Square Cafe") != null));
        // The stub server's results depend on where the search is centred, so a result near the
        // other centre must be absent here.
        assertNull(markerTitled(map, "Hilldale Coffee Roasters"));

        // Moving the map offers "Redo search in this area", which searches around the new centre.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.0722, -89.4515), 15));
        Button redo = main.mapFragment.button_redue_places;
        // The redo button appears only after the camera moves.
        assertTrue(until(() -> redo.getVisibility() == View.VISIBLE));
        redo.performClick();
        assertTrue(until(() -> markerTitled(map, "Hilldale Coffee Roasters") != null));
    }

    @Test
    public void colorizingByAFieldPutsItOnTheTilesAndShowsTheLegend() throws Exception {
        String email = TestApp.signUp();
        // The extra field gives this account an Account Type value.
        account(token(email), "Capitol Books", CAPITOL, "custom_text2=Customer");
        ActivityController<MainActivity> controller = openMain(email);
        MainActivity main = controller.get();
        GoogleMap map = mapOf(main);

        // openVisualize pauses MainActivity; the resume below is where the choice reaches the map.
        VisualizeActivity visualize = openVisualize(controller);
        RecyclerView fields = visualize.findViewById(R.id.recyclerViewColorize);
        rowWithText(fields, "Account Type").findViewById(R.id.constraintColorize).performClick();
        visualize.finish();
        controller.resume();

        String tile = tileUrl(map, CAPITOL, 15);
        // The values are joined by %7C, an encoded vertical bar, in the order Prospect, Customer,
        // Partner, BlankX, and col names the field.
        assertTrue(tile, tile.contains("&colv=Prospect%7CCustomer%7CPartner%7CBlankX&col=ct2"));
        MapFragment mapFragment = main.mapFragment;
        assertEquals(View.VISIBLE, mapFragment.constraintMainColorize.getVisibility());
        // Four legend entries, one per value in colv; index 1 is the second value, Customer.
        assertEquals(4, mapFragment.flexBoxLayout.getChildCount());
        // The legend text pads the value with spaces as shown.
        assertEquals(" Customer  ", ((TextView) mapFragment.flexBoxLayout.getChildAt(1)).getText().toString());
    }

    @Test
    public void aFilterFromFiltersClickReachesTheTilesAndTheLasso() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        account(token, "Capitol Books", CAPITOL, "custom_text2=Customer");
        account(token, "Lake Tools", LAKE, "custom_text2=Prospect");
        ActivityController<MainActivity> controller = openMain(email);
        MainActivity main = controller.get();
        GoogleMap map = mapOf(main);
        // Before any filter the prospect's pin is drawn, which makes its absence later meaningful.
        assertTrue(dotAt(tileUrl(map, LAKE, 15), LAKE, 15));

        VisualizeActivity visualize = openVisualize(controller);
        ((TabLayout) visualize.findViewById(R.id.tabLayoutVisualize)).getTabAt(1).select();
        idle(200);
        RecyclerView fields = visualize.findViewById(R.id.recyclerViewFilters);
        rowWithText(fields, "Account Type").findViewById(R.id.constraintFilters).performClick();
        // Read straight from the shadow because this screen, unlike MainActivity, is not expected
        // to request permissions first.
        Intent next = shadowOf(visualize).getNextStartedActivity();
        assertEquals(FiltersClickActivity.class.getName(), next.getComponent().getClassName());
        FiltersClickActivity filter = Robolectric.buildActivity(FiltersClickActivity.class, next).setup().get();
        // Clicking the Prospect switch turns that value off; the remaining values make up ct2__in
        // below.
        rowWithText(filter.findViewById(R.id.recyclerViewFilterClick), "Prospect").findViewById(R.id.scStageFilter).performClick();
        filter.onBackPressed();
        visualize.finish();
        controller.resume();

        // The map's tiles leave the prospect out, and the "filters active" row shows.
        String tile = tileUrl(map, LAKE, 15);
        // The filter is the URL's last parameter and lists the values still allowed, with Prospect
        // gone.
        assertTrue(tile, tile.endsWith("&ct2__in=Customer%7CPartner%7CBlankX"));
        assertTrue(dotAt(tileUrl(map, CAPITOL, 15), CAPITOL, 15));
        // The same server now leaves the prospect's pin off its tile.
        assertFalse(dotAt(tile, LAKE, 15));
        assertEquals(View.VISIBLE, main.mapFragment.getView().findViewById(R.id.tableRowFiltersActive).getVisibility());

        // A lasso around both finds only the customer.
        View drawing = main.mapFragment.getView().findViewById(R.id.frameLayoutMapsLasso);
        int[] c = centre(drawing);
        main.mapFragment.getView().findViewById(R.id.imgLasso).performClick();
        // A half-side of 150 px, wider than in the other lasso tests, meant to take in both
        // accounts.
        drawSquare(drawing, c[0], c[1], 150);
        assertTrue(until(() -> nextLasso(main) != null));
        List<String> names = new ArrayList<>();
        // The lasso's accounts are read from preferences, where the map stores them before
        // starting the lasso screen.
        for (BadgerCustomer customer : BadgerPreferences.getLassoCustomers(main)) {
            names.add(customer.getFull_name());
        }
        // Only the customer is expected; the filtered-out prospect is not.
        assertEquals(Arrays.asList("Capitol Books"), names);
    }

    @Test
    public void accountsAddedToTheRouteFromTheBannerAreDrawnAsTheRoute() throws Exception {
        String email = TestApp.signUp();
        String token = token(email);
        account(token, "Capitol Books", CAPITOL);
        account(token, "Lake Tools", LAKE);
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));

        for (String stop : new String[]{"Capitol Books", "Lake Tools"}) {
            // Each name goes with its own pin's coordinates.
            map.clickMap(stop.equals("Lake Tools") ? LAKE : CAPITOL);
            assertTrue(until(() -> stop.equals(main.mapFragment.customer_name.getText().toString())));
            main.mapFragment.customerRoute.performClick();
            // The route button opens a bottom sheet, and the add item is picked by id.
            clickSheetItem(R.id.addToRoute);
        }
        assertEquals(2, BadgerPreferences.getBadgerRoute(main).getWaypoints().size());
        // The badge shows the number of stops as text.
        assertEquals("2", main.badge.getText().toString());

        // A blue line through the stops, with lettered markers a and b, drawn once.
        assertTrue(until(() -> !map.getPolylines().isEmpty()));
        // A second of idling, so a duplicate drawing would have time to show as a second polyline.
        idle(1000);
        assertEquals(1, map.getPolylines().size());
        assertNotNull(markerWithSnippet(map, "a"));
        // Marker "b", the second stop, sits at LAKE, the account added second.
        assertEquals(LAKE.latitude, markerWithSnippet(map, "b").getPosition().latitude, 1e-6);

        // The route is drawn at the next start, and stays drawn after a screen over the map closes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        GoogleMap next = mapOf(controller.get());
        assertTrue(until(() -> next.getPolylines().size() == 1 && markerWithSnippet(next, "b") != null));
        controller.pause().resume();
        assertTrue(next.getPolylines().isEmpty());                    // the refresh clears the map
        // After the refresh clears the map, the route is drawn again.
        assertTrue(until(() -> next.getPolylines().size() == 1 && markerWithSnippet(next, "b") != null));
    }

    @Test
    public void detailsCenterOnMapZoomsToTheAccountWithItsBanner() throws Exception {
        String email = TestApp.signUp();
        account(token(email), "Capitol Books", CAPITOL);
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));
        map.clickMap(CAPITOL);
        assertTrue(until(() -> "Capitol Books".equals(main.mapFragment.customer_name.getText().toString())));
        main.mapFragment.getView().findViewById(R.id.layoutName).performClick();
        idle(200);
        // The same tag that tappingAnAccountShowsItsBannerThenItsDetails checks for.
        DetailsFragment details = (DetailsFragment) main.getSupportFragmentManager().findFragmentByTag("detailsFragmentTagFromMap");
        // The camera is moved well away to zoom 11 first, so the centring has a visible effect.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.0, -89.5), 11));
        // The centring button is used only after details have loaded, which the pager's adapter
        // shows.
        assertTrue(until(() -> ((ViewPager) details.getView().findViewById(R.id.viewpager_details)).getAdapter() != null));

        details.getView().findViewById(R.id.textCenterOnMap).performClick();
        idle(200);
        assertEquals(CAPITOL.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals("Capitol Books", main.mapFragment.customer_name.getText().toString());
        assertEquals(View.VISIBLE, main.mapFragment.getView().findViewById(R.id.tableRowName).getVisibility());
    }

    @Test
    public void navigateHandsTheAccountsAddressToAMapsApp() throws Exception {
        String email = TestApp.signUp();
        account(token(email), "Capitol Books", CAPITOL);
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));
        map.clickMap(CAPITOL);
        assertTrue(until(() -> "Capitol Books".equals(main.mapFragment.customer_name.getText().toString())));

        main.mapFragment.customerNavigate.performClick();
        Intent navigate = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The query is the address account() sent for Capitol Books, after 0,0 in place of
        // coordinates.
        assertEquals("0,0?q=Capitol Books St, Madison", navigate.getData().getSchemeSpecificPart());
    }

    @Test
    public void aPlaceMarkerOpensThePlacesDetailsWhichAddItToTheRoute() throws Exception {
        String email = TestApp.signUp();
        grantLocation(CAPITOL);
        // A saved place name means a search runs as soon as the map is ready.
        BadgerPreferences.setPlaceName(RuntimeEnvironment.getApplication(), "coffee");
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        // The map opens before the first location fix, so the user pans and searches again there.
        assertTrue(until(() -> BadgerPreferences.getCurrentLat(main) != null));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(CAPITOL, 15));
        assertTrue(until(() -> main.mapFragment.button_redue_places.getVisibility() == View.VISIBLE));
        main.mapFragment.button_redue_places.performClick();
        Marker[] place = new Marker[1];
        assertTrue(until(() -> (place[0] = markerTitled(map, "Capitol Square Cafe")) != null));

        // clickMarker is used because a place is a marker, unlike account pins, which come as
        // tiles.
        map.clickMarker(place[0]);
        assertTrue(until(() -> "Capitol Square Cafe".equals(main.mapFragment.customer_name.getText().toString())));
        main.mapFragment.getView().findViewById(R.id.layoutName).performClick();
        idle(200);
        // Place details replace the content of the map frame rather than being added by tag.
        PlaceDetailsFragment details = (PlaceDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMaps);
        View card = details.getView();
        assertTrue(until(() -> "(608) 555-0121".equals(((TextView) card.findViewById(R.id.textPlacePhone)).getText().toString())));
        assertEquals("2 E Main St, Madison", ((TextView) card.findViewById(R.id.textPlaceAddress)).getText().toString());
        // The open state is filled in only after the time zone service answers, so it is awaited.
        assertTrue(until(() -> !details.textOpenNow.getText().toString().isEmpty()));

        card.findViewById(R.id.buttonAddToRoute).performClick();
        // Added as the route's first stop.
        WayPoint stop = BadgerPreferences.getBadgerRoute(main).getWaypoints().get(0);
        assertEquals("Capitol Square Cafe", stop.getName());
        // The stop's type is 2 when it comes from a place.
        assertEquals(2, stop.type);

        card.findViewById(R.id.buttonCreateAccount).performClick();
        Intent create = nextStarted(main);
        assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
        // The place's name goes to the account form as the PlaceName extra.
        assertEquals("Capitol Square Cafe", create.getStringExtra("PlaceName"));
    }

    @Test
    public void aPlacesOpenStateFollowsTodaysOwnHours() throws Exception {
        MainActivity main = openMain(TestApp.signUp()).get();
        PlaceDetailsFragment details = new PlaceDetailsFragment();
        // commitNow makes the fragment's views exist before openState uses them.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutMaps, details).commitNow();
        java.util.Calendar day = java.util.Calendar.getInstance();
        // EEEE gives the full weekday name in the default locale, the form the hours list starts
        // each day with.
        SimpleDateFormat name = new SimpleDateFormat("EEEE");
        String today = name.format(day.getTime());
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        String tomorrow = name.format(day.getTime());
        // From tomorrow, -2 days gives yesterday.
        day.add(java.util.Calendar.DAY_OF_MONTH, -2);
        String yesterday = name.format(day.getTime());
        String allDay = ": 12:00 AM \u2013 11:59 PM";

        // Closed today, between days open all day.
        assertEquals(main.getString(R.string.textCloseNow), openState(details, "0", yesterday + allDay, today + ": Closed", tomorrow + allDay));
        // Open now, until past midnight (the longitude 0 is in UTC).
        boolean afterHalfPastMidnight = ZonedDateTime.now(ZoneOffset.UTC).getHour() >= 1;
        assertEquals(main.getString(R.string.textOpenNow), openState(details, "0",
                today + (afterHalfPastMidnight ? ": 12:30 AM \u2013 12:00 AM" : ": 11:00 PM \u2013 1:00 AM")));
        // The time zone service refuses a place without coordinates: the state stays unknown.
        assertEquals("", openState(details, "", today + allDay));
    }

    @Test
    public void locateMeGoesToTheDeviceOrOffersTheLocationSettingsWhenGpsIsOff() throws Exception {
        grantLocation(LAKE);
        MainActivity main = openMain(TestApp.signUp()).get();
        GoogleMap map = mapOf(main);
        // The locate button can only use a fix that has been stored, so the test waits for it.
        assertTrue(until(() -> BadgerPreferences.getCurrentLat(main) != null));
        // The camera is moved away first, so the jump back to LAKE can be seen.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(CAPITOL, 11));
        View locateMe = main.mapFragment.getView().findViewById(R.id.imgMapLocateMe);

        locateMe.performClick();
        assertEquals(LAKE.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        LocationManager manager = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The provider is switched off after the app is running, on the same manager the app
        // reads.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locateMe.performClick();
        assertEquals("It looks like this feature was turned off in your settings, do you want to enable it?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] settings = new Intent[1];
        // The settings screen is started only after the dialog's click is handled, hence until.
        assertTrue(until(() -> (settings[0] = nextStarted(main)) != null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings[0].getAction());
    }

    @Test
    public void locationUpdatesEndWithTheMap() throws Exception {
        grantLocation(LAKE);
        ActivityController<MainActivity> controller = openMain(TestApp.signUp());
        MainActivity main = controller.get();
        mapOf(main);
        // The stored latitude is the string form of the double, so it is compared with
        // String.valueOf.
        assertTrue(until(() -> String.valueOf(LAKE.latitude).equals(BadgerPreferences.getCurrentLat(main))));

        // Everything is torn down before the new fix arrives.
        controller.pause().stop().destroy();
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(CAPITOL.latitude);
        moved.setLongitude(CAPITOL.longitude);
        moved.setTime(System.currentTimeMillis());
        // The fix goes through the shadow manager, as the device's GPS would send it.
        shadowOf((LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(moved);
        idle(100);
        // Still LAKE means nothing received the CAPITOL fix.
        assertEquals(String.valueOf(LAKE.latitude), BadgerPreferences.getCurrentLat(main));
    }

    @Test
    public void theBannersRouteButtonRefusesA24thStop() throws Exception {
        String email = TestApp.signUp();
        account(token(email), "Capitol Books", CAPITOL);
        BadgerRoute full = new BadgerRoute();
        for (int i = 0; i < 23; i++) {
            WayPoint stop = new WayPoint();
            stop.setName("Stop " + i);
            // Each stop 0.001° further north, so no two stops share a spot.
            stop.setLat(String.valueOf(LAKE.latitude + i * 0.001));
            stop.setLng(String.valueOf(LAKE.longitude));
            // The point puts longitude before latitude.
            stop.setLocation("POINT (" + stop.getLng() + " " + stop.getLat() + ")");
            full.waypoints.add(stop);
        }
        // Saved as JSON before the app starts, so it opens with the full route.
        BadgerPreferences.setBadgerRoute(RuntimeEnvironment.getApplication(), new Gson().toJson(full));
        MainActivity main = openMain(email).get();
        GoogleMap map = mapOf(main);
        assertTrue(until(() -> BadgerPreferences.getLocationBound(main) != null));

        map.clickMap(CAPITOL);
        assertTrue(until(() -> "Capitol Books".equals(main.mapFragment.customer_name.getText().toString())));
        main.mapFragment.customerRoute.performClick();
        clickSheetItem(R.id.addToRoute);
        assertEquals(main.getString(R.string.cantAddMoreThan23Route), dialogMessage());
        // The route is left at 23 stops.
        assertEquals(23, BadgerPreferences.getBadgerRoute(main).getWaypoints().size());
    }

    @Test
    public void visualizeNeedsTheNetwork() throws Exception {
        MainActivity main = openMain(TestApp.signUp()).get();
        mapOf(main);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        shadowOf(main).clickMenuItem(R.id.action_visualize);
        assertEquals(main.getString(R.string.NoInterNet), dialogMessage());
        // Nothing is started, so the dialog is the only outcome.
        assertNull(nextStarted(main));
    }

    // ---- helpers ----

    /**
     * TestApp.idleUntil with the main looper's clock moving on as time passes, so that the
     * app's delayed posts (the banner's name comes 50 ms after the answer) run.
     */
    static boolean until(BooleanSupplier done) {
        // Each poll moves the shadow clock 10 ms before testing the condition, so posts delayed by
        // N ms run within about N/10 polls.
        return TestApp.idleUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            return done.getAsBoolean();
        });
    }

    /**
     * Waits for real time to pass while until keeps moving the looper's clock along.
     */
    static void idle(long millis) {
        // The end is fixed once, as a wall-clock deadline.
        long end = System.currentTimeMillis() + millis;
        // The result is ignored: reaching the deadline is all that is wanted.
        until(() -> System.currentTimeMillis() >= end);
    }

    /** Logs in through the launcher screen as TestApp.logIn does, keeping MainActivity's controller. */
    static ActivityController<MainActivity> openMain(String email) {
        // setup runs the whole start-up lifecycle, so the form's views exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(TestApp.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        // Polls until the login screen has started its next screen, capturing that intent through
        // the array.
        assertTrue(until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null));
        // MainActivity is built from the login's intent, so it gets whatever extras login passes
        // on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // Lets start-up requests and posts settle before the test goes on.
        idle(300);
        return controller;
    }

    /** The map of the Map tab, once it is ready and has its tiles. */
    static GoogleMap mapOf(MainActivity main) {
        // Ready means both the GoogleMap exists and at least one tile overlay has been added.
        assertTrue(until(() -> main.mapFragment.googleMaps != null
                && !main.mapFragment.googleMaps.getTileOverlays().isEmpty()));
        // A short extra idle for work queued right after the overlay.
        idle(100);
        return main.mapFragment.googleMaps;
    }

    static void grantLocation(LatLng at) {
        // Granted on the application, so any activity built afterwards has them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        // Stamped with the current time, like a new fix.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both the enabled provider and its last known fix are set before the app reads them.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The URL the map's tile overlay gives for the tile under the point. */
    static String tileUrl(GoogleMap map, LatLng at, int zoom) {
        // The last overlay in the list is read, so when more than one exists the one added last is
        // used.
        TileOverlay overlay = map.getTileOverlays().get(map.getTileOverlays().size() - 1);
        double[] px = worldPixel(at, zoom);
        // Tile indices are world pixels divided by 256 and truncated; LAKE at zoom 15 has x near
        // 2,111,587, giving tile x 8248.
        return ((UrlTileProvider) overlay.getTileProvider()).getTileUrl((int) (px[0] / 256), (int) (px[1] / 256), zoom).toString();
    }

    /** Whether the tile (from the stub server) has a pin drawn at the point. */
    static boolean dotAt(String tileUrl, LatLng at, int zoom) throws Exception {
        // The URL is passed through VolleyUtils.url before fetching the image from the stub
        // server.
        HttpURLConnection connection = (HttpURLConnection) new URL(VolleyUtils.url(tileUrl)).openConnection();
        BufferedImage tile;
        try (InputStream in = connection.getInputStream()) {
            tile = ImageIO.read(in);
        }
        double[] px = worldPixel(at, zoom);
        // The pixel inside the tile is doubled because the tiles are asked for at scale=2, so 512
        // px wide; LAKE's x of 2,111,587 lies 99 px into its tile, giving 198.
        int x = (int) ((px[0] % 256) * 2), y = (int) ((px[1] % 256) * 2);
        // The top byte of the ARGB value is alpha; any non-zero alpha counts as a pin, so the
        // check needs the tile to be transparent where nothing is drawn.
        return (tile.getRGB(x, y) >>> 24) != 0;
    }

    /**
     * Web Mercator: a world of 256·2^zoom pixels; longitude maps linearly and latitude through the
     * log of (1+sin)/(1-sin).
     */
    static double[] worldPixel(LatLng at, int zoom) {
        // At zoom 15 this is 256·32768 = 8,388,608 px across.
        double world = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(at.latitude));
        // At the equator sin is 0 and the log is 0, so y is world/2, the middle of the map.
        return new double[]{(at.longitude + 180) / 360 * world, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world};
    }

    static int[] centre(View view) {
        // A view not laid out yet reports width 0, so the screen size is used instead.
        int width = view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
        return new int[]{width / 2, height / 2};
    }

    /** A finger drawn round a square of half-side r about (cx, cy) on the lasso layer. */
    static void drawSquare(View drawing, int cx, int cy, int r) {
        // Down at the top-left corner, then moves clockwise through the other three corners.
        touch(drawing, MotionEvent.ACTION_DOWN, cx - r, cy - r);
        touch(drawing, MotionEvent.ACTION_MOVE, cx + r, cy - r);
        touch(drawing, MotionEvent.ACTION_MOVE, cx + r, cy + r);
        touch(drawing, MotionEvent.ACTION_MOVE, cx - r, cy + r);
        // Up at the last corner; drawing back to the start is left to the lasso layer.
        touch(drawing, MotionEvent.ACTION_UP, cx - r, cy + r);
    }

    static void touch(View view, int action, int x, int y) {
        // Times of 0 and a meta state of 0; only the action and position matter here.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    /** Opens VisualizeActivity from the Map tab's menu, MainActivity going to the background. */
    static VisualizeActivity openVisualize(ActivityController<MainActivity> controller) {
        shadowOf(controller.get()).clickMenuItem(R.id.action_visualize);
        Intent next = nextStarted(controller.get());
        assertEquals(VisualizeActivity.class.getName(), next.getComponent().getClassName());
        // Paused before the new screen is built, as when one screen covers another; callers resume
        // it themselves.
        controller.pause();
        VisualizeActivity visualize = Robolectric.buildActivity(VisualizeActivity.class, next).setup().get();
        // Lets the screen load its field lists before the test looks for rows.
        idle(200);
        return visualize;
    }

    /** Types a name in the new-place dialog and presses OK. */
    static void submitPlace(String name) {
        // The new-place dialog is the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtDialogPlaces)).setText(name);
        dialog.findViewById(R.id.txtOk).performClick();
    }

    /**
     * Lists the user's leads straight from the stub server, to check what the app has sent.
     */
    static List<JsonElement> leads(String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(TestApp.server() + "/api/2/leads/").openConnection();
            // The server expects the token in the Authorization header after the word Token.
            connection.setRequestProperty("Authorization", "Token " + token);
            // The \A delimiter makes next() return the whole body in one piece.
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                List<JsonElement> list = new ArrayList<>();
                JsonParser.parseString(in.next()).getAsJsonArray().forEach(list::add);
                return list;
            }
        } catch (Exception e) {
            // Wrapped unchecked, so this can be called inside until's BooleanSupplier, which
            // cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The next screen the activity started, past the permission requests. */
    static Intent nextStarted(Activity activity) {
        Intent next;
        // Permission request intents are dropped until another intent comes or the queue is empty,
        // which gives null.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            // the map asks for location when it is not granted; that is not a screen of the app
        }
        // Each intent read here is taken off the activity's queue, so a second call will not see
        // it again.
        return next;
    }

    /** The message of the dialog on top, or null. */
    static String dialogMessage() {
        // Only a dialog still showing counts; a dismissed one gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    /** The LassoActivity started for a result, skipping other started screens (the permission request). */
    static IntentForResult nextLasso(MainActivity main) {
        IntentForResult next;
        // Every other started-for-result intent is taken off the queue and dropped while
        // searching; null when none is the lasso.
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && LassoActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The laid-out row of the list that shows the text. */
    /** Lays the list out tall enough to hold every row. */
    static void layOut(RecyclerView list) {
        // A fixed 480 by 4000 px is tall enough for all the rows these tests make.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    static View rowWithText(RecyclerView list, String text) {
        // Lets pending updates reach the adapter before the rows are read.
        idle(100);
        // Lays out only a list that has no rows yet; a list already laid out keeps its layout.
        if (list.getChildCount() == 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
        }
        // Searched by the text shown, so a row is found whatever its position is.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The open state the place's details show for the week's hours, once the time zone has answered. */
    static String openState(PlaceDetailsFragment details, String latitude, String... week) {
        // Cleared first, so the returned text is the new state, or empty when no answer came.
        details.textOpenNow.setText("");
        details.recyclerViewWeekSchedule.setLayoutManager(new LinearLayoutManager(details.getContext()));
        // Given the week's lines, the latitude, a longitude of "0" and the fragment that receives
        // the open state.
        details.recyclerViewWeekSchedule.setAdapter(new PlaceDetailsScheduleAdapter(details.getContext(), Arrays.asList(week), latitude, "0", details));
        // A fixed half second for the time zone answer, since an empty result is a valid outcome.
        idle(500);
        return details.textOpenNow.getText().toString();
    }

    static boolean showsText(View view, String text) {
        // Matches whole text only, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches child views depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the item with the title in the popup menu on screen. */
    static void clickPopupItem(String title) throws Exception {
        // Reached by reflection to list every window on screen, popups included.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        List<View> windows = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(global, "getInstance"), "getWindowViews");
        // From the last window back, so the most recently added windows are tried first.
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = find(windows.get(w), ListView.class);
            if (list != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // The popup list's items are MenuItems, matched by title.
                    if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                        // Position doubles as the id, as passed to performItemClick.
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Taps the item with the id in the bottom sheet on screen. */
    static void clickSheetItem(int id) {
        // The first AdapterView inside the latest dialog's window is taken as the sheet's list.
        AdapterView<?> sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            // Matched by menu item id, not by title.
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == id) {
                // The adapter's own item id is passed along with the click.
                sheet.performItemClick(sheet.getAdapter().getView(i, null, sheet), i, sheet.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no sheet item " + id);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so the first match in depth-first order
        // is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first marker whose title matches, or null.
     */
    static Marker markerTitled(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Route stops are matched by their letter snippet; the first match or null.
     */
    static Marker markerWithSnippet(GoogleMap map, String snippet) {
        for (Marker marker : map.getMarkers()) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    /** Logs the user in on the stub server directly, for setting up their data. */
    static String token(String email) throws Exception {
        // The email is URL-encoded and the password is sent as it stands; the answer's token field
        // is returned.
        return call("POST", "/api/2/login/", null, "username=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + TestApp.PASSWORD).get("token").getAsString();
    }

    /** Creates an account on the stub server; extra is more form fields ("&custom_text2=..."). */
    static String account(String token, String name, LatLng at, String... extra) throws Exception {
        // The address is made from the name, so each account gets its own address for navigate to
        // show.
        StringBuilder form = new StringBuilder("last_name=" + URLEncoder.encode(name, "UTF-8")
                + "&address=" + URLEncoder.encode(name + " St, Madison", "UTF-8")
                + "&lat=" + at.latitude + "&lng=" + at.longitude);
        for (String field : extra) {
            // Each extra field is joined with its own &, so callers pass only name=value.
            form.append('&').append(field);
        }
        // The new account's id comes from the customer object in the answer.
        return call("POST", "/api/2/customers/", token, form.toString()).getAsJsonObject("customer").get("id").getAsString();
    }

    static JsonObject call(String method, String path, String token, String form) throws Exception {
        // Fails if the answer is not a JSON object.
        return JsonParser.parseString(TestApp.call(method, path, token, form)).getAsJsonObject();
    }
}
