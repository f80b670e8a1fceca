/*
 * Opens WayfindingActivity from a BUILDING_LOCATION JSON intent against the building MappingServer
 * serves through MappingProvider. The tests then drive its views as a user would: search,
 * directory, type filter, floor switch, routes, sharing, the outside-the-building dialog and the
 * five-tap path to ConfigurationActivity. Loading completes off the main thread, so openBuilding
 * polls with await until the loading view is gone. Each UI helper idles the main looper after
 * acting, so posted work lands before the assertions. Lists are read by binding rows through their
 * adapters, and map state through the GoogleMap inside the MapFragment. Location tests call
 * placeDevice before openBuilding, so the fix exists when the screen starts.
 */
package com.mirorex.mobileapp.wayfinding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.MapFragment;
import com.dorvofen.mapping.manager.MappingProvider;
import com.dorvofen.standin.MappingServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mirorex.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The wayfinding screen from its intent, on the building the mapping stand-in server serves
 * (MappingServer: Entrance and Cafe on level 1, Gallery and Storage on level 2; types Dining, Art,
 * Services; Storage is on no path).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WayfindingActivityTest {

    /**
     * Kept so a test can pause and resume the same activity around a delivered result.
     */
    private ActivityController<WayfindingActivity> controller;
    private WayfindingActivity activity;

    private void open(long buildingId, String poiIdentifier) {
        // The server is obtained first, then the provider is registered under the authority the
        // app queries for mapping data.
        MappingServer.get();
        Robolectric.setupContentProvider(MappingProvider.class, "com.mirorex.mobileapp.Dorvofen.MappingProvider");
        // The venue position handed to the screen. Elsewhere, MappingServer.latLng(40, 40) counts
        // as inside the building and (0, 5000) as outside it.
        double[] position = MappingServer.latLng(50, 50);
        // position is itself a JSON string nested in the outer JSON, hence the escaped quotes. It
        // arrives as "{\"latitude\":\"…\",\"longitude\":\"…\"}". The ids are strings too.
        String json = "{\"baseUrl\":\"https://resort.example/\",\"poiIdentifier\":\"" + poiIdentifier + "\","
                + "\"siteId\":\"7\",\"buildingId\":\"" + buildingId + "\",\"locationName\":\"Harbor Resort\","
                + "\"position\":\"{\\\"latitude\\\":\\\"" + position[0] + "\\\",\\\"longitude\\\":\\\"" + position[1] + "\\\"}\"}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WayfindingActivity.class)
                .putExtra("BUILDING_LOCATION", json);
        controller = Robolectric.buildActivity(WayfindingActivity.class, intent).setup();
        activity = controller.get();
    }

    private void openBuilding(String poiIdentifier) {
        open(MappingServer.BUILDING_ID, poiIdentifier);
        // A hidden loading view means the building loaded. open alone does not wait, which lets
        // the unknown-building case watch for its dialog instead.
        await(() -> view(R.id.map_loading_view).getVisibility() == View.GONE);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Polls for up to 20 s of wall time. Each round advances the main looper by 50 ms of virtual
     * time, then sleeps 10 ms of real time so background loading can progress. Failure is reported
     * as "timed out", and an interrupt becomes an AssertionError.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        // Idling runs the work the text watchers post, such as filtering suggestions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row {@code position} of a list as its adapter binds it. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a fresh holder of the row's view type, so the row can be read whether
        // or not the list has laid out children.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.row_name)).getText().toString());
        }
        return names;
    }

    private void choose(int listId, String name) {
        RecyclerView list = view(listId);
        // The position is that of the first row bound with the given name.
        int position = names(list).indexOf(name);
        // The click listener is attached during binding, so clicking row_view on the bound row
        // acts like a user's tap.
        row(list, position).findViewById(R.id.row_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private GoogleMap googleMap() {
        AtomicReference<DorvofenMap> map = new AtomicReference<>();
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getDorvofenMapAsync(map::set);
        return map.get().getGoogleMap();
    }

    /** Titles of the markers the map shows. */
    private TreeSet<String> shownMarkers() {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker marker : googleMap().getMarkers()) {
            // Hidden and untitled markers are skipped. The TreeSet sorts and removes duplicates,
            // so comparisons ignore marker order.
            if (marker.isVisible() && marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the newest dialog is a showing AlertDialog, so tests can assert that
        // no dialog is open.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void selectPoi(String name) {
        type(R.id.searchbox, name);
        // Typing the full name lists that POI among the suggestions, and choose then taps it.
        choose(R.id.suggestion_recycleview, name);
    }

    @Test
    public void openLoadsTheBuildingListsItsFloorsAndFocusesTheLaunchPoi() {
        // "6" is the Cafe's identifier, the same one the share link later carries as itemId=6.
        openBuilding("6");

        RecyclerView floors = view(R.id.floor_recyclerview);
        assertEquals(View.VISIBLE, floors.getVisibility());
        // Floors are listed highest first: row 0 is L2 and row 1 is L1.
        assertEquals("L2", ((TextView) row(floors, 0).findViewById(R.id.floor_name)).getText().toString());
        assertEquals("L1", ((TextView) row(floors, 1).findViewById(R.id.floor_name)).getText().toString());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        // The sheet shows the focused POI's name in upper case, while the search box holds it as
        // written.
        assertEquals("CAFE", text(R.id.poi_name));
        assertEquals(View.VISIBLE, view(R.id.bottom_sheet).getVisibility());
        assertEquals("Cafe", text(R.id.searchbox));
        assertTrue(shownMarkers().contains("Cafe"));
    }

    @Test
    public void openWithAnUnknownPoiShowsNoPoiAndAnUnknownBuildingReportsTheError() {
        // An identifier with no matching POI still loads the building but focuses nothing.
        openBuilding("999");
        assertEquals(View.GONE, view(R.id.bottom_sheet).getVisibility());
        assertEquals("", text(R.id.searchbox));

        // A building id other than MappingServer.BUILDING_ID fails to load. The error dialog
        // appears, and the loading view stays visible.
        open(4040, "");
        await(() -> latestDialog() != null);
        assertEquals("There was a problem trying to perform your request. Please try again.", message(latestDialog()));
        assertEquals(View.VISIBLE, view(R.id.map_loading_view).getVisibility());
    }

    @Test
    public void searchListsMatchesShowsTheChosenPoiAndSaysWhenNothingMatches() {
        openBuilding("");

        // Every POI name contains "a", so all four are listed alphabetically. "caf" matching Cafe
        // shows the match ignores case.
        type(R.id.searchbox, "a");
        assertEquals(List.of("Cafe", "Entrance", "Gallery", "Storage"), names(view(R.id.suggestion_recycleview)));
        type(R.id.searchbox, "caf");
        assertEquals(View.VISIBLE, view(R.id.suggestion_recycleview).getVisibility());
        choose(R.id.suggestion_recycleview, "Cafe");
        assertEquals("CAFE", text(R.id.poi_name));
        assertEquals("Coffee and pastries", text(R.id.poi_description));
        assertEquals(View.GONE, view(R.id.suggestion_recycleview).getVisibility());
        selectPoi("Gallery"); // no description: the sheet shows the name only
        assertEquals("GALLERY", text(R.id.poi_name));
        // With no description, both the description text and the locator image are hidden.
        assertEquals(View.GONE, view(R.id.poi_description).getVisibility());
        assertEquals(View.GONE, view(R.id.rectangle_locator_image).getVisibility());

        type(R.id.searchbox, "zzz");
        // A query with no match swaps the suggestion list for the no-matches view.
        assertEquals(View.VISIBLE, view(R.id.no_matches_suggestion).getVisibility());
        assertEquals(View.GONE, view(R.id.suggestion_recycleview).getVisibility());
    }

    @Test
    public void directoryListsAllPoisFromAToZSearchesAndCloses() {
        openBuilding("");

        click(R.id.sort_icon);
        assertEquals(View.VISIBLE, view(R.id.directory_layout).getVisibility());
        RecyclerView directory = view(R.id.directory_recycler_view);
        assertEquals(List.of("Cafe", "Entrance", "Gallery", "Storage"), names(directory));
        SectionIndexer index = (SectionIndexer) directory.getAdapter();
        // Sections are the first letters of the sorted names. Section 2 is "G", whose first row,
        // Gallery, sits at position 2.
        assertArrayEquals(new Object[]{"C", "E", "G", "S"}, index.getSections());
        assertEquals(2, index.getPositionForSection(2));
        type(R.id.directory_searchbox, "ga");
        // Only Gallery contains "ga"; a query with no match leaves the directory empty.
        assertEquals(List.of("Gallery"), names(directory));
        type(R.id.directory_searchbox, "xyz");
        assertEquals(List.of(), names(directory));
        click(R.id.directory_search_clear_button);
        // Clearing the search restores all four rows.
        assertEquals(4, directory.getAdapter().getItemCount());

        click(R.id.directory_close_button);
        assertEquals(View.GONE, view(R.id.directory_layout).getVisibility());
    }

    @Test
    public void filterShowsOnlyTheChosenTypeAndClearRestoresAll() {
        openBuilding("");

        click(R.id.filter_button);
        assertEquals(View.VISIBLE, view(R.id.top_filter).getVisibility());
        GridView grid = view(R.id.gridview);
        // One cell per POI type. Cell 1 is Dining, and tapping it marks that type before apply.
        assertEquals(3, grid.getAdapter().getCount());
        View dining = grid.getAdapter().getView(1, null, grid);
        assertEquals("Dining", ((TextView) dining.findViewById(R.id.filter_poi_type)).getText().toString());
        dining.performClick();
        click(R.id.filter_apply_button);

        // The badge counts the applied types.
        assertEquals("(1)", text(R.id.activefilter));
        // Only the Dining POI, Cafe, keeps a visible marker. Search results are filtered the same
        // way, so "e" lists Cafe alone.
        assertEquals(new TreeSet<>(List.of("Cafe")), shownMarkers());
        type(R.id.searchbox, "e");
        assertEquals(List.of("Cafe"), names(view(R.id.suggestion_recycleview)));

        // A POI outside the filter is not opened: the dialog offers to clear the filter.
        type(R.id.searchbox, "");
        // The directory still lists Entrance even though the filter excludes it.
        click(R.id.sort_icon);
        choose(R.id.directory_recycler_view, "Entrance");
        assertEquals("This place is not among the filtered types. Clear the filter?", message(latestDialog()));
        assertEquals(View.GONE, view(R.id.bottom_sheet).getVisibility());
        // The negative button declines clearing. The filter stays, and the test clears it through
        // the panel instead.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        click(R.id.filter_button);
        click(R.id.filter_clear_button);
        click(R.id.filter_apply_button);
        // Clearing hides the badge as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(R.id.activefilter).getVisibility());
        // All types are back, but only level 1's POIs show, since the map is still on level 1.
        assertEquals(new TreeSet<>(List.of("Cafe", "Entrance")), shownMarkers());
    }

    @Test
    public void choosingAFloorSwitchesTheMapsFloor() {
        openBuilding("");
        // The map starts on level 1.
        assertEquals(new TreeSet<>(List.of("Cafe", "Entrance")), shownMarkers());

        RecyclerView floors = view(R.id.floor_recyclerview);
        // Row 0 is L2, so this switches the map to level 2.
        row(floors, 0).findViewById(R.id.floor_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new TreeSet<>(List.of("Gallery", "Storage")), shownMarkers());
        TextView level2 = row(floors, 0).findViewById(R.id.floor_name);
        // The selected floor's name is drawn in primary_white.
        assertEquals(activity.getColor(R.color.primary_white), level2.getCurrentTextColor());
    }

    /**
     * Each row is rendered as "description | icon resource name". The icon name is recovered from
     * the resource id the drawable was created from.
     */
    private List<String> routeRows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = view(R.id.routes_recyclerview);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            ImageView icon = row.findViewById(R.id.route_direction_icon);
            rows.add(((TextView) row.findViewById(R.id.route_direction_description)).getText() + " | "
                    + activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        return rows;
    }

    /**
     * The destination is chosen first and fills destination_edit_text. The accessibility switch is
     * set before routes are requested. The from field gets the first three letters of the start
     * name, so from must be at least three characters long.
     */
    private void planRoute(String from, String to, boolean accessible) {
        selectPoi(to);
        click(R.id.direction_button);
        assertEquals(View.VISIBLE, view(R.id.route_layout).getVisibility());
        assertEquals(to, text(R.id.destination_edit_text));
        if (accessible) {
            click(R.id.accessibility_switch);
        }
        type(R.id.from_edit_text, from.substring(0, 3));
        choose(R.id.from_suggestion, from);
        click(R.id.routes_button);
    }

    @Test
    public void routeListsItsTurnsDrawsAndCloses() {
        openBuilding("");

        planRoute("Entrance", "Gallery", false);

        // The description combines the destination's floor with the locationName from the intent.
        assertEquals("Floor 2 at Harbor Resort", text(R.id.destination_description));
        assertEquals(View.VISIBLE, view(R.id.routing_layout).getVisibility());
        assertEquals("GALLERY", text(R.id.routing_title));
        // Each turn carries its distance in feet and its direction icon.
        assertEquals(List.of("Take the stairs up to level 2 164 ft | directionicon_stairsup",
                "Turn left 66 ft | directionicon_turnleft",
                "You will arrive at Gallery 98 ft | directionicon_arrived"), routeRows());
        assertFalse(visiblePolylines().isEmpty());

        click(R.id.routing_close_button);
        assertEquals(View.GONE, view(R.id.routing_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.route_direction).getVisibility());
        // Closing the route hides both panels and every drawn polyline.
        assertTrue(visiblePolylines().isEmpty());
    }

    private List<Polyline> visiblePolylines() {
        List<Polyline> lines = new ArrayList<>();
        for (Polyline line : googleMap().getPolylines()) {
            if (line.isVisible()) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void accessibleRouteTakesTheElevatorAndAnUnreachablePoiHasNoRoute() {
        openBuilding("");

        planRoute("Entrance", "Gallery", true);
        List<String> rows = routeRows();
        // The accessible route has five turns, and the level change at index 2 uses the elevator
        // instead of the stairs.
        assertEquals(5, rows.size());
        assertEquals("Take the elevator up to level 2 | directionicon_elevetorup", rows.get(2));

        click(R.id.routing_close_button);
        // Storage lies on no path, so route planning fails with an error dialog and the routing
        // panel never opens.
        planRoute("Entrance", "Storage", false);
        assertEquals("The route couldn't be found. Please make sure bluetooth is enabled.", message(latestDialog()));
        assertEquals(View.GONE, view(R.id.routing_layout).getVisibility());
    }

    @Test
    public void shareSendsThePoisLink() {
        openBuilding("");
        selectPoi("Cafe");

        click(R.id.share_button);

        // Sharing starts a chooser for result, wrapping the ACTION_SEND intent as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Share Cafe", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link is baseUrl plus about-us with module=wayfinding, the POI identifier as itemId
        // and siteId from the intent: Cafe's 6 and site 7.
        assertEquals("Cafe at Harbor Resort\n\nhttps://resort.example/about-us?module=wayfinding&itemId=6&siteId=7",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void placeDevice(double[] latLng) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and GPS enabled, so the screen can read the
        // simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        // The fix is 5 m accurate and stamped with the current time.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void outsideTheBuildingTheDialogOffersTheMapApp() {
        placeDevice(MappingServer.latLng(0, 5000));
        openBuilding("");

        AlertDialog dialog = latestDialog();
        assertEquals("Open the map app for directions to Harbor Resort.", message(dialog));
        // The maps app is installed.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.apps.maps.Maps");
        // A filter for ACTION_VIEW, the DEFAULT category and https data lets the maps package
        // resolve the web maps URL the positive button sends.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", started.getPackage());
        // The query is the locationName, form-encoded, so its space becomes "+".
        assertEquals("https://www.google.com/maps/search/?api=1&query=Harbor+Resort", started.getDataString());
    }

    @Test
    public void insideTheBuildingNoDialogShows() {
        // This point counts as inside the building, so no directions dialog appears.
        placeDevice(MappingServer.latLng(40, 40));
        openBuilding("");
        assertNull(latestDialog());
    }

    private void tap(int times) {
        for (int i = 0; i < times; i++) {
            // Taps are delivered as ACTION_UP events at (10, 10). Each event is recycled after
            // use.
            MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
            activity.onTouchEvent(up);
            up.recycle();
        }
    }

    @Test
    public void fiveTapsOpenConfigurationAndItsResultComesBack() throws InterruptedException {
        placeDevice(MappingServer.latLng(0, 5000));
        openBuilding("");
        latestDialog().dismiss();

        // Four taps open nothing. The fifth starts ConfigurationActivity for result, passing the
        // current setting, false.
        tap(4);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        tap(1);
        Intent configuration = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
        assertFalse(configuration.getBooleanExtra("ISFROMSITESETTING", true));

        // The configuration screen answers "location from site settings": back on the screen, the
        // building's own position counts, so the far device is no longer outside.
        controller.pause();
        // The result is delivered while the activity is paused, and resume then applies it, as
        // after returning from another activity.
        shadowOf(activity).receiveResult(configuration, Activity.RESULT_OK,
                new Intent().putExtra("isFromSiteSettings", true));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());

        Thread.sleep(3100); // the tap count starts again after 3 s
        // Once the count has reset, five fresh taps reopen configuration. This time
        // ISFROMSITESETTING is true, the value just returned.
        tap(5);
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("ISFROMSITESETTING", false));
    }
}
