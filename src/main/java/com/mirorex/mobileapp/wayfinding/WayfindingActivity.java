/*
 * Shows an indoor building map in which the user can search, filter and browse points of interest,
 * pick one, and get turn-by-turn routes to it. onCreate binds the views, adapters and listeners,
 * and onResume parses the JSON properties from the launching intent. When the map is ready,
 * addBuilding loads the building and fills the shared pointOptions list, which every search,
 * directory, suggestion and marker lookup reads. Routing keeps its state in startPoi,
 * destinationPoi, route and navigator. A repeating 15-second timer reroutes from the device
 * location. backNavigation tears the map and location services down in a fixed order before the
 * activity finishes.
 */
package com.mirorex.mobileapp.wayfinding;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.location.provider_managed.ManagedProviderFactory;
import com.dorvofen.location.provider_managed.PwManagedLocationProvider;
import com.dorvofen.mapping.MapFragment;
import com.dorvofen.mapping.OnDorvofenMapReadyCallback;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.bluedot.LocationManager;
import com.dorvofen.mapping.manager.Callback;
import com.dorvofen.mapping.manager.Navigator;
import com.dorvofen.mapping.manager.DorvofenMapManager;
import com.dorvofen.mapping.manager.Router;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PoiType;
import com.dorvofen.mapping.model.PoiTypeOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.mirorex.mobileapp.R;

import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the single listener for the map, the filter grid, the suggestion lists, the floor
 * picker, the navigator, floor changes, location updates and the Play services client, so all of
 * those callbacks share this activity's fields.
 */
public class WayfindingActivity extends AppCompatActivity implements OnDorvofenMapReadyCallback,
        FilterMenuGridAdapter.OnSelectPoiFilterListener,
        SuggestionListAdapter.OnSelectSuggestionPoi,
        SuggestionListAdapter.OnSelectSuggestionRoute,
        Navigator.OnManeuverChangedListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        Building.OnFloorChangedListener,
        FloorListAdapter.OnSelectFloorListener,
        LocationManager.LocationListener {

    private static final String TAG = "WayfindingActivity";
    /**
     * Request code for ConfigurationActivity; onActivityResult reads its "isFromSiteSettings"
     * result only when it comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE = 8;
    /**
     * Request code for the share chooser; onActivityResult uses it to skip the outside-building
     * check on the next onResume.
     */
    private static final int SHARE_TO_SOCIAL_MEDIA_REQUEST_CODE = 12;
    /**
     * Used by getDistanceinFeet: 10 m × 3.28084 = 32.8084, which rounds to 33 ft.
     */
    private static final double NUM_FEET_PER_METER = 3.28084;

    private CoordinatorLayout bottomSheet, routeDirections;
    private ImageView backButton, expandableBottomSheetButton, filterBtn, shareButton,
            searchClearButton, expandableRouteBottomSheetButton, closefilterbtn, directoryClearButton,
            sortIcon, directoryCloseButton, routeBackButton, routingCloseButton;
    private LinearLayout searchLayout, filterPopup, progressBarMask, directoryLayout, routeLayout,
            filterApplyButton, filterClearButton;
    private GridView filterMnuGridView;
    private RecyclerView suggestionRecyclerView, routeRecyclerView,
            fromSuggestionRecyclerView, destinationSuggestionRecyclerView;
    private TextView poiName, poiDescription, totalActiveFilter, noMatechesText,
            destinationName, destinationDescription, routesButton, routingTitle, directionButton;
    private RelativeLayout headerLayout, routingLayout;
    private FrameLayout mainFrameLayout;
    private SuggestionListAdapter mAdapter, mDirectoryAdapter, mFromSuggestionAdapter,
            mDestinationSuggestionAdapter;
    private AlphabetIndexFastScrollRecyclerView directoryRecyclerView;
    private EditText searchField, directorySearchField, routeFromEditText, routeDestinationEditText;
    /**
     * Every point of interest in the building, sorted by name in addBuilding; search, directory,
     * route suggestions, marker taps and focusToPOI all read from this one list.
     */
    private final List<PointOptions> pointOptions = new ArrayList<>();
    /**
     * Backing list of mAdapter; getSuggestions refills it in place, so the adapter keeps the same
     * list instance.
     */
    private List<PointOptions> suggestionList = new ArrayList<>();
    private List<PointOptions> directoryList = new ArrayList<>();
    private List<PointOptions> fromSuggestionList = new ArrayList<>();
    private List<PointOptions> destinationSuggestionList = new ArrayList<>();
    /**
     * Keyed by the POI type description, so types that share a description show as one tile in the
     * filter grid.
     */
    private Map<String, AvailablePoi> availablePoiTypes = new HashMap<>();
    private List<PoiType> tempSelectedPoiTypes = new ArrayList<>(); //To maintain temp list then add in to applied state when user use apply button.
    /**
     * Filter types in force on the map and in suggestions; it changes only on Apply, on the
     * outside-filter dialog's positive button, or by reverting the temporary list when the filter
     * popup opens.
     */
    private List<PoiType> appliedSelectedPoiTypes = new ArrayList<>();
    private LinearLayout mapLoadingView;
    private FilterMenuGridAdapter mGridAdapter;
    private ImageView switchButton;
    private DorvofenMap dorvofenMap;
    private DorvofenMapManager mapManager;
    private Building currentBuilding;
    private Marker marker;
    private MapFragment mapFragment;
    /**
     * destinationPoi is set whenever a POI is selected or tapped; startPoi stays null to mean
     * "route from the device location", and resetMapView sets it back to null.
     */
    private PointOptions destinationPoi = null, startPoi = null;
    private Navigator navigator;
    private RouteOptions route;
    private List<ManeuverPair> maneuverList = new ArrayList<>();
    private RouterListAdapter mRouteList;
    private String baseUrl, siteId;
    private String locationName, buildingId, poiIdentifier, extra;
    private LockBottomSheetBehaviour bottomSheetBehavior;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Gson gson;
    private WayFindingProperties wayFindingProperties = new WayFindingProperties();
    private SwitchCompat accessibilitySwitch;
    private boolean isAccessibility = false;
    /**
     * count and startMillis track the hidden five-tap gesture in onTouchEvent.
     */
    private int count = 0;
    private long startMillis = 0;
    private BuildingLocation buildingLocation = new BuildingLocation();
    private boolean isGetLocationFromSiteSettings = false;
    /**
     * Result of the last checkOutsideBuilding call; it starts true, so no outside modal is shown
     * before a check has run.
     */
    private boolean isInsideBuilding = true;
    private RecyclerView floorRecyclerView;
    private List<FloorOptions> floorList = new ArrayList<>();
    private FloorListAdapter mFloorAdapter;
    private FloorOptions initialFloor;
    /**
     * Holds a floor level rather than a floor id; -1 means no floor is selected yet, which is what
     * the floor adapter gets before the building loads.
     */
    private long selectedFloor = -1;
    /**
     * isFloorLevelShow records whether the building has more than one floor, so the floor picker
     * can be shown again after routing. isStartRoute blocks marker taps while a route is on
     * screen.
     */
    private boolean isFloorLevelShow, isStartRoute = false, isBluetootheEnable = false;
    /**
     * Cleared after the share chooser returns, so onResume does not show the outside-building
     * modal again.
     */
    private boolean isShouldCheckCurrentLocation = true;
    /**
     * Zero means the main frame has not been measured yet; setDirectoryHeight measures it once and
     * keeps the value.
     */
    private int mainFrameLayoutHeight = 0;
    /**
     * Maps a building id to the id of the floor that should open first instead of the building's
     * own initial floor.
     */
    private Map<Long, Long> defaultFloor = new HashMap<>();
    /**
     * Controls the blue dot and whether "current location" appears as the first route suggestion.
     */
    private boolean isBluedotCurrentLocationEnabled = false;

    //Handle 15 sec code for auto navigate
    Handler timerHandler = new Handler();

    /**
     * Each run reroutes from the current location as a reroute. startRoute posts this runnable
     * again, so it keeps repeating every 15 s until removeCallbacks is called.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            startRoute(true, true, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry must be in place before addBuilding's success callback, which checks it to
        // override the building's initial floor.
        defaultFloor.put(42544l, 201219l);
        setContentView(R.layout.activity_wayfinding);

        // The map manager has to exist before the map callback arrives, because onDorvofenMapReady
        // only wires the map when mapManager is non-null.
        mapManager = DorvofenMapManager.create(WayfindingActivity.this);
        PwCoreSession.getInstance().registerKeys(this);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously and onDorvofenMapReady receives it; without the fragment,
        // no building is ever added.
        if (mapFragment != null)
            mapFragment.getDorvofenMapAsync(this);

        ImageView loadingImage = findViewById(R.id.loading_image);
        mainFrameLayout = findViewById(R.id.main_frame);
        headerLayout = findViewById(R.id.header);
        mapLoadingView = findViewById(R.id.map_loading_view);
        filterBtn = findViewById(R.id.filter_button);
        sortIcon = findViewById(R.id.sort_icon);
        totalActiveFilter = findViewById(R.id.activefilter);
        searchClearButton = findViewById(R.id.search_clear_button);
        searchField = findViewById(R.id.searchbox);
        suggestionRecyclerView = findViewById(R.id.suggestion_recycleview);
        noMatechesText = findViewById(R.id.no_matches_suggestion);
        bottomSheet = findViewById(R.id.bottom_sheet);
        shareButton = findViewById(R.id.share_button);
        shareButton.setVisibility(View.GONE);
        directionButton = findViewById(R.id.direction_button);
        directionButton.setVisibility(View.GONE);
        poiName = findViewById(R.id.poi_name);
        poiDescription = findViewById(R.id.poi_description);
        backButton = findViewById(R.id.back_button);
        expandableBottomSheetButton = findViewById(R.id.rectangle_locator_image);
        expandableRouteBottomSheetButton = findViewById(R.id.rectangle_route_locator_image);
        searchLayout = findViewById(R.id.search);
        floorRecyclerView = findViewById(R.id.floor_recyclerview);
        filterPopup = findViewById(R.id.top_filter);
        closefilterbtn = findViewById(R.id.filter_close_button);
        filterClearButton = findViewById(R.id.filter_clear_button);
        filterApplyButton = findViewById(R.id.filter_apply_button);
        filterMnuGridView = findViewById(R.id.gridview);
        progressBarMask = findViewById(R.id.progressBar);
        //Directory Layout
        directoryLayout = findViewById(R.id.directory_layout);
        directoryCloseButton = findViewById(R.id.directory_close_button);
        directoryRecyclerView = findViewById(R.id.directory_recycler_view);
        directorySearchField = findViewById(R.id.directory_searchbox);
        directoryClearButton = findViewById(R.id.directory_search_clear_button);

        //Routing
        routeLayout = findViewById(R.id.route_layout);
        routeBackButton = findViewById(R.id.route_back_button);
        routesButton = findViewById(R.id.routes_button);
        routeFromEditText = findViewById(R.id.from_edit_text);
        routeDestinationEditText = findViewById(R.id.destination_edit_text);
        fromSuggestionRecyclerView = findViewById(R.id.from_suggestion);
        destinationSuggestionRecyclerView = findViewById(R.id.destination_suggestion);
        switchButton = findViewById(R.id.route_switch_icon);
        accessibilitySwitch = findViewById(R.id.accessibility_switch);
        // The thumb is tinted white once here; only the track color follows the checked state,
        // through changeSwitchTrackColor.
        accessibilitySwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        changeSwitchTrackColor(accessibilitySwitch.isChecked());
        destinationName = findViewById(R.id.destination_name);
        destinationDescription = findViewById(R.id.destination_description);
        routeDirections = findViewById(R.id.route_direction);
        routeRecyclerView = findViewById(R.id.routes_recyclerview);
        routingLayout = findViewById(R.id.routing_layout);
        routingTitle = findViewById(R.id.routing_title);
        routingCloseButton = findViewById(R.id.routing_close_button);
        Glide.with(getBaseContext()).load(R.drawable.map_loading).into(loadingImage);

        // Raw JSON text; onResume parses it into WayFindingProperties each time the activity
        // resumes.
        extra = getIntent().getStringExtra("BUILDING_LOCATION");

        //Prepare a Bluetooth modal if Bluetooth is turned off; the dialog is built but not shown.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When the device has no adapter, or Bluetooth is on, isBluetootheEnable is set true; only
        // the Bluetooth-off branch leaves it false.
        if (mBluetoothAdapter != null) { // this device has Bluetooth
            if (!mBluetoothAdapter.isEnabled()) { // Bluetooth are currently off

                //on below line we are creating a variable for our alert dialog builder
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //  we are setting title for our alert dialog box..
                builder.setTitle(getResources().getString(R.string.bluetooth_title_modal));
                //below line is setting message for our alert dialog box.
                builder.setMessage(getResources().getString(R.string.bluetooth_message_modal));
                //adding a click listener for our negative button with cancel option.
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // on below line we are dismissing our dialog box.
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the general system settings screen with request code 0, so
                        // onActivityResult only turns the current-location check back on.
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    }
                });
            } else isBluetootheEnable = true;
        }else isBluetootheEnable = true;

        gson = new Gson();
        setAdapters();
        setListeners();
        // The bottom sheet in the layout must declare LockBottomSheetBehaviour as its behavior;
        // any other behavior class makes this cast fail. setBottomView relies on it to lock
        // dragging.
        bottomSheetBehavior = (LockBottomSheetBehaviour) BottomSheetBehavior.from(bottomSheet);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Get properties
        wayFindingProperties = gson.fromJson(extra, WayFindingProperties.class);
        poiIdentifier = wayFindingProperties.poiIdentifier;
        baseUrl = wayFindingProperties.baseUrl;
        siteId = wayFindingProperties.siteId;
        locationName = wayFindingProperties.locationName;
        buildingId = wayFindingProperties.buildingId;
        buildingLocation = gson.fromJson(wayFindingProperties.position, BuildingLocation.class);
        // The outside-building check runs only when some last-known location exists and the
        // previous screen was not the share chooser.
        if (getCurrentLocation() != null)
            if (isShouldCheckCurrentLocation) {
                checkOutsideBuilding();
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this result before onResume, so the flag set here decides whether that
        // onResume checks the location again.
        if (requestCode == SHARE_TO_SOCIAL_MEDIA_REQUEST_CODE) {
            isShouldCheckCurrentLocation = false;
        } else {
            isShouldCheckCurrentLocation = true;
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                isGetLocationFromSiteSettings = data.getBooleanExtra("isFromSiteSettings", false);
            }
        }
    }

    /**
     * Five taps on the activity's own surface, all within 3000 ms of the first tap in the series,
     * open ConfigurationActivity. For example, taps at 0, 500, 900, 1500 and 2000 ms reach count 5
     * and open it, while a tap at 3500 ms restarts the count at 1. A sixth quick tap makes count 6
     * and does not reopen it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            long tempStartMillis = System.currentTimeMillis();
            //Reset the Count, when Time is more than 3000 milliseconds.
            if (startMillis == 0 || (tempStartMillis - startMillis) > 3000) {
                startMillis = tempStartMillis;
                count = 1;
            } else {
                count = count + 1;
            }
            if (count == 5) {
                Intent intent = new Intent(this, ConfigurationActivity.class);
                intent.putExtra("ISFROMSITESETTING", isGetLocationFromSiteSettings);
                startActivityForResult(intent, REQUEST_CODE);
            }
            return true;
        }
        return false;
    }

    //Set Recycler View Adapters
    private void setAdapters() {

        //Poi Suggestion
        mAdapter = new SuggestionListAdapter(suggestionList);
        mAdapter.setOnSuggestionSelectedListener(this);
        suggestionRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        suggestionRecyclerView.setAdapter(mAdapter);

        //Map Filter
        mGridAdapter = new FilterMenuGridAdapter(getApplicationContext(), availablePoiTypes);
        mGridAdapter.setOnPoiTypeSelectedListener(this);
        filterMnuGridView.setNumColumns(4);
        filterMnuGridView.setAdapter(mGridAdapter);

        // The directory reuses the suggestion adapter and listener, so a tap there arrives in
        // onSelectPoi like a search suggestion does.
        mDirectoryAdapter = new SuggestionListAdapter(directoryList);
        mDirectoryAdapter.setOnSuggestionSelectedListener(this);
        directoryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        directoryRecyclerView.setAdapter(mDirectoryAdapter);
        //Setting Alphabet Color, bar color and bar text size
        directoryRecyclerView.setIndexTextSize(14);
        directoryRecyclerView.setIndexBarTextColor("#727272");
        directoryRecyclerView.setIndexBarColor("#9b9b9b");
        directoryRecyclerView.setIndexbarHighLateTextColor("#000000");
        directoryRecyclerView.setIndexBarHighLateTextVisibility(true);
        directoryRecyclerView.setIndexBarTransparentValue((float) 0.1);

        // destinationPoi is still null here; startRoute passes the real destination later through
        // updateDataList.
        mRouteList = new RouterListAdapter(this, maneuverList, destinationPoi);
        routeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        routeRecyclerView.setAdapter(mRouteList);

        mFromSuggestionAdapter = new SuggestionListAdapter(fromSuggestionList);
        // The boolean tells the shared adapter which route callback to fire: true for
        // onSelectStartRouteSuggestion, false for onSelectDestinationRouteSuggestion.
        mFromSuggestionAdapter.setOnRouteSuggestionSelectedListener(this, true);
        fromSuggestionRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        fromSuggestionRecyclerView.setAdapter(mFromSuggestionAdapter);

        mDestinationSuggestionAdapter = new SuggestionListAdapter(destinationSuggestionList);
        mDestinationSuggestionAdapter.setOnRouteSuggestionSelectedListener(this, false);
        destinationSuggestionRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        destinationSuggestionRecyclerView.setAdapter(mDestinationSuggestionAdapter);

        //Map Floor Adapter List
        mFloorAdapter = new FloorListAdapter(this, floorList, selectedFloor);
        mFloorAdapter.setOnSelectFloorCallback(this);
        floorRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        floorRecyclerView.setAdapter(mFloorAdapter);
    }

    /**
     * Pins the directory to the full height of the main frame. It measures only once; if the frame
     * still reported 0, the next call tries again.
     */
    private void setDirectoryHeight() {
        if (mainFrameLayoutHeight == 0) {
            mainFrameLayoutHeight = mainFrameLayout.getHeight();
            directoryLayout.getLayoutParams().height = mainFrameLayoutHeight;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {

        //filter Button listener
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the popup throws away unapplied choices: each tile's selection is reset
                // to whether its type is in the applied list, and the temporary list becomes a
                // copy of the applied one.
                if (availablePoiTypes.size() > 0) {
                    //Revert to saved state
                    for (Map.Entry<String, AvailablePoi> entry : availablePoiTypes.entrySet()) {

                        AvailablePoi availablePoi = availablePoiTypes.get(entry.getKey());
                        // getPoiType builds a new PoiType each time, so contains depends on
                        // PoiType's own equals to match the applied entries.
                        PoiType poiType = getPoiType(availablePoi);

                        if (appliedSelectedPoiTypes.contains(poiType)) {
                            availablePoi.setSelected(true);
                        } else {
                            availablePoi.setSelected(false);
                        }
                    }

                    tempSelectedPoiTypes.clear();
                    tempSelectedPoiTypes.addAll(appliedSelectedPoiTypes);

                    mGridAdapter.convertMapToList(availablePoiTypes);
                    mGridAdapter.notifyDataSetChanged();

                    filterPopup.setVisibility(View.VISIBLE);
                    filterBtn.setVisibility(View.GONE);
                    sortIcon.setVisibility(View.GONE);
                } else {
                    filterPopup.setVisibility(View.GONE);
                }
            }
        });

        //filter close button listener
        closefilterbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPopup.setVisibility(View.GONE);
                filterBtn.setVisibility(View.VISIBLE);
                sortIcon.setVisibility(View.VISIBLE);
            }
        });

        //Clear input
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Clearing the search goes back to the initial floor's view. resetMapView also
                // empties the field, which makes the text watcher hide the clear button and
                // suggestions.
                resetMapView(initialFloor.getBounds(), initialFloor.getLevel());
            }
        });

        //Check focus on searchField Box and check if have any text in searchfield  show the cancel button
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (searchField.getText().toString().length() > 0)
                        searchClearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        //Detect search string change.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // getSuggestions has already refilled suggestionList before the branch below tests
                // whether it is empty, so the list or "no matches" text follows the new search
                // text.
                if (s.length() > 0) {
                    searchClearButton.setVisibility(View.VISIBLE);
                    getSuggestions(s.toString());
                    if (suggestionList.size() > 0) {
                        suggestionRecyclerView.setVisibility(View.VISIBLE);
                        noMatechesText.setVisibility(View.GONE);
                        searchClearButton.setVisibility(View.VISIBLE);
                    } else {
                        suggestionRecyclerView.setVisibility(View.GONE);
                        noMatechesText.setVisibility(View.VISIBLE);
                        searchClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    searchClearButton.setVisibility(View.GONE);
                    suggestionRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done on the keyboard picks the first suggestion, the first name-sorted match
                // that passes the applied filters. It does nothing when there are no matches.
                if (actionId == EditorInfo.IME_ACTION_DONE && suggestionList.size() > 0) {
                    hideKeyboard();
                    setSearchFieldText(suggestionList.get(0).getName());
                    setViewSelectedPOI(suggestionList.get(0));
                    return true;
                }
                return false;
            }
        });

        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (pointOptions.size() > 0) {
                    // Waits half a second after the directory is shown, so the main frame has a
                    // height when setDirectoryHeight reads it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setDirectoryHeight();
                        }
                    }, 500);
                    directoryLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        directoryCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                directoryLayout.setVisibility(View.GONE);
            }
        });

        bottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet collapses when it is already expanded or when the POI has no
                // description, so a POI without a description never expands.
                if (BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_EXPANDED
                        || poiDescription.getText().toString().equalsIgnoreCase("")) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        expandableBottomSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_EXPANDED
                        || poiDescription.getText().toString().equalsIgnoreCase("")) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        expandableRouteBottomSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BottomSheetBehavior.from(routeDirections).getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    BottomSheetBehavior.from(routeDirections).setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    BottomSheetBehavior.from(routeDirections).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        routingCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFloorLevelShow)
                    floorRecyclerView.setVisibility(View.VISIBLE);

                // Closing the route stops the 15 s reroute loop first, so a pending run cannot
                // reopen routing after the views are reset.
                timerHandler.removeCallbacks(timerRunnable);
                isStartRoute = false;
                routingLayout.setVisibility(View.GONE);
                routeDirections.setVisibility(View.GONE);
                headerLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
                navigator.stop();
                routeRecyclerView.scrollToPosition(0);
                ((LinearLayoutManager) routeRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                BottomSheetBehavior.from(routeDirections).setState(BottomSheetBehavior.STATE_COLLAPSED);
                resetMapView(initialFloor.getBounds(), initialFloor.getLevel());
            }
        });

        //directorySearchField clear button
        directoryClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directorySearchField.getText().clear();
            }
        });

        //filter clear button listener
        filterClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilter();
            }
        });

        //Apply button listener
        filterApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Apply moves the temporary choices into the applied list and pushes them to
                // the map through updateTotalSelectedFilter.
                appliedSelectedPoiTypes.clear();
                appliedSelectedPoiTypes.addAll(tempSelectedPoiTypes);
                filterPopup.setVisibility(View.GONE);
                filterBtn.setVisibility(View.VISIBLE);
                sortIcon.setVisibility(View.VISIBLE);
                updateTotalSelectedFilter();
            }
        });

        directorySearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE && directoryList.size() > 0) {
                    hideKeyboard();
                    // Setting the main search text re-triggers its watcher, and setSearchFieldText
                    // hides the suggestions again after that.
                    setSearchFieldText(directoryList.get(0).getName());
                    setViewSelectedPOI(directoryList.get(0));
                    directorySearchField.getText().clear();
                    directoryLayout.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });

        //Check text change
        directorySearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty directory search shows every POI; otherwise every case-insensitive name
                // match is listed, since the limit is the full list size.
                directoryList.clear();
                if (s.length() > 0) {
                    directoryList.addAll(searchPoiBySearchKey(s.toString(), pointOptions.size(), false));
                } else {
                    directoryList.addAll(pointOptions);
                }
                mDirectoryAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                routeLayout.setVisibility(View.VISIBLE);
                bottomSheet.setVisibility(View.GONE);
                if(isBluedotCurrentLocationEnabled)
                    routeFromEditText.setText(getString(R.string.current_location));

                // Depends on a POI having been selected first; the button only becomes reachable
                // through the bottom sheet that setBottomView fills.
                routeDestinationEditText.setText(destinationPoi.getName());
                getDestinationDescription(destinationPoi);
                hideRouteSuggestion();
            }
        });

        routeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                routeLayout.setVisibility(View.GONE);
                routeDirections.setVisibility(View.GONE);
                if (navigator != null) {
                    navigator.stop();
                }
                resetMapView(initialFloor.getBounds(), initialFloor.getLevel());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backNavigation();
            }
        });

        routesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floorRecyclerView.setVisibility(View.GONE);
                hideKeyboard();
                // Turning isStartRoute on before routing keeps marker taps from replacing the
                // destination while directions are on screen.
                isStartRoute = true;
                // Routed as a route-button request: the reroute timer may be armed, the directions
                // view opens, and the outside modal may follow.
                startRoute(true, false, true);
                updateRouteView();
            }
        });

        routeFromEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The "current location" entry is a bare PointOptions that holds only a name; the
                // selection callbacks recognize it by that name and do not store it as an
                // endpoint.
                if (charSequence.length() > 0) {
                    fromSuggestionList.clear();
                    if(isBluedotCurrentLocationEnabled){
                        PointOptions currentLocation = new PointOptions();
                        currentLocation.name(getResources().getString(R.string.current_location));
                        fromSuggestionList.add(currentLocation);
                    }
                    // At most four name matches follow the optional "current location" entry.
                    // Filters are not applied to route suggestions.
                    fromSuggestionList.addAll(searchPoiBySearchKey(charSequence.toString(), 4, false));
                    mFromSuggestionAdapter.notifyDataSetChanged();
                    fromSuggestionRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        routeDestinationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    destinationSuggestionList.clear();
                    if(isBluedotCurrentLocationEnabled){
                        PointOptions currentLocation = new PointOptions();
                        currentLocation.name(getResources().getString(R.string.current_location));
                        destinationSuggestionList.add(currentLocation);
                    }
                    destinationSuggestionList.addAll(searchPoiBySearchKey(charSequence.toString(), 4, false));
                    mDestinationSuggestionAdapter.notifyDataSetChanged();
                    destinationSuggestionRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        accessibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The new value applies from the next findRoutes call; a route already on screen
                // is not recomputed.
                isAccessibility = b;
                changeSwitchTrackColor(isAccessibility);
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the endpoints. When no start POI was set, the old start was the device
                // location, so the destination becomes null and the old destination becomes the
                // start.
                PointOptions tempDestination = destinationPoi;
                String tempFromString = routeFromEditText.getText().toString();
                String tempDestinationString = routeDestinationEditText.getText().toString();
                if (startPoi != null) {
                    destinationPoi = startPoi;
                    getDestinationDescription(destinationPoi);
                } else {
                    destinationPoi = null;
                }
                startPoi = tempDestination;
                // The swapped texts trigger both route watchers; hideRouteSuggestion below closes
                // the lists they open.
                routeFromEditText.setText(tempDestinationString);
                routeDestinationEditText.setText(tempFromString);
                hideRouteSuggestion();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToSocialMedia();
            }
        });
    }

    /**
     * Releases everything in a fixed order: the reroute timer, the navigator listener, the Play
     * services client, map manager listeners and sharing, the building on the map, the marker, and
     * the mapping session. Any exception is rethrown as a RuntimeException, so super.onBackPressed
     * is not reached and the activity does not finish.
     */
    private void backNavigation() {
        try {
            timerHandler.removeCallbacks(timerRunnable);
            if (navigator != null) {
                navigator.removeOnManeuverChangedListener(this);
                navigator = null;
            }
            if (mFloorAdapter != null)
                mFloorAdapter = null;
            if (mGoogleApiClient != null) {
                mGoogleApiClient.unregisterConnectionCallbacks(this);
                mGoogleApiClient.unregisterConnectionFailedListener(this);
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
            if (mapManager != null) {
                mapManager.setMyLocationMode(0);
                mapManager.removeLocationUpdateListener(WayfindingActivity.this);
                mapManager.setMyLocationEnabled(false);
                mapManager.stopRetrievingSharedLocations();
                mapManager.stopSharingUserLocation();
                mapManager.removeFloorChangedListener(this);
                // buildingId must parse as an integer; a non-numeric value throws here and goes
                // through the rethrow above.
                mapManager.detachBuildingFromMap(Integer.valueOf(buildingId), dorvofenMap);
                mapManager = null;
            }

            if (dorvofenMap != null) {
                int buildingID = Integer.valueOf(buildingId);
                dorvofenMap.removeBuilding(buildingID);
                dorvofenMap = null;
            }

            removeMarker();
            // Ending the core session comes last, after the map manager and map no longer use the
            // building.
            PwCoreSession.killSession();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        backNavigation();
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    /**
     * Gson fills these fields by name from the launching intent's JSON; position holds a second
     * JSON document for BuildingLocation.
     */
    public class WayFindingProperties {
        String baseUrl, poiIdentifier, siteId, buildingId, locationName, position;

        public void setPosition(String position) {
            this.position = position;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public void setPoiIdentifier(String poiIdentifier) {
            this.poiIdentifier = poiIdentifier;
        }

        public void setSiteId(String siteId) {
            this.siteId = siteId;
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        public void setBuildingId(String buildingId) {
            this.buildingId = buildingId;
        }
    }

    private void changeSwitchTrackColor(boolean isChecked) {

        // The track is raspberry when accessibility routing is on and light grey when it is off.
        int colorInt = isChecked ? R.color.raspberry : R.color.light_gery;
        accessibilitySwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, colorInt), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Frames the whole route on screen: the bounds of every route point go to
     * updateCameraAndMarker, which also puts a marker on the destination.
     */
    private void updateRouteView() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (route != null) {
            for (PointOptions point : route.getPoints()) {
                builder.include(point.getLocation());
            }
            LatLngBounds bounds = builder.build();
            updateCameraAndMarker(bounds.southwest, bounds.northeast, destinationPoi);
        }
    }

    /**
     * Builds a route, starts navigation and fills the directions list. isFromRouteCTA allows the
     * reroute timer and the switch to the directions view, isFromReroute keeps a reroute from
     * changing views, and isShowOutsideModal asks for the outside-building modal.
     */
    private void startRoute(boolean isFromRouteCTA, boolean isFromReroute, boolean isShowOutsideModal) {

        //Set from point
        Router router = null;
        // With a start POI, the route runs from that POI's location on its floor. Without one, it
        // runs from the map manager's current location on the destination's floor. With no
        // destination, or no device location and no start POI, router stays null and the not-found
        // dialog appears.
        if (startPoi != null && destinationPoi != null) {
            router = mapManager.findRoutes(startPoi.getLocation(), destinationPoi.getId(), startPoi.getFloorId(), isAccessibility);
        } else if (startPoi == null && destinationPoi != null && mapManager.getCurrentLocation() != null) {
            LatLng currentLocation = new LatLng(mapManager.getCurrentLocation().getLatitude(), mapManager.getCurrentLocation().getLongitude());
            router = mapManager.findRoutes(currentLocation, destinationPoi.getId(), destinationPoi.getFloorId(), isAccessibility);
        }

        if (router != null) {
            route = router.shortestRoute();
            // If the router has no shortest route, nothing changes on screen and no dialog is
            // shown.
            if (route != null) {
                startNavigating(route);
                List<RouteManeuverOptions> routeManeuvers = navigator.getManeuvers();
                List<ManeuverPair> resultManeuverPairList = new ArrayList<>();

                ManeuverPair maneuverPair;
                // Groups steps into rows made of a main step plus the following turn or portal
                // step. When the next step is neither, i-- makes it the main step of the next row.
                // For example, with A, B(turn), C, D, E(turn), i visits 0, 2, 3 and gives the rows
                // (A,B), (C), (D,E).
                for (int i = 0; i < routeManeuvers.size(); i += 2) {
                    maneuverPair = new ManeuverPair();
                    maneuverPair.mainManeuver = routeManeuvers.get(i);
                    // Distance is converted to whole feet; a step under about 0.15 m rounds to 0
                    // ft, and its row is left out of the list.
                    double distance = getDistanceinFeet(routeManeuvers.get(i).getDistance());

                    if (i + 1 < routeManeuvers.size()) {
                        RouteManeuverOptions routeManeuverOptions = routeManeuvers.get(i + 1);
                        if (routeManeuverOptions.isTurnManeuver() || routeManeuverOptions.isPortalManeuver()) {
                            maneuverPair.turnManeuver = routeManeuverOptions;
                        } else {
                            i--;
                        }
                    }

                    if (distance > 0.0) {
                        maneuverPair.mainManeuver.distance(distance);
                        resultManeuverPairList.add(maneuverPair);
                    }
                    // The adapter receives the partial list on each pass and is complete after the
                    // last one. With no maneuvers, the list and views are left as they were.
                    mRouteList.updateDataList(resultManeuverPairList, destinationPoi);
                    bottomSheet.setVisibility(View.GONE);
                    // The 15 s reroute timer is only armed when routing from the current location
                    // (no start POI). Because the timer calls startRoute(true, true, true), each
                    // run re-arms it. It keeps repeating until removeCallbacks is called from the
                    // close or back handlers or onDestroy.
                    if (isFromRouteCTA) {
                        if (startPoi == null) {
                            //Start Handlers
                            timerHandler.removeCallbacks(timerRunnable);
                            timerHandler.postDelayed(timerRunnable, 15000);
                        }
                        if (!isFromReroute) {
                            routeDirections.setVisibility(View.VISIBLE);
                            routeLayout.setVisibility(View.GONE);
                            routingLayout.setVisibility(View.VISIBLE);
                            routingTitle.setText(destinationPoi.getName().toUpperCase());
                            searchLayout.setVisibility(View.GONE);
                            headerLayout.setVisibility(View.GONE);
                        }
                    }
                    hideKeyboard();
                }
            }
        } else {
            showRouteNotFoundDialog();
        }
        // The outside-building modal can follow any routing attempt other than a timed reroute,
        // successful or not, whenever the last check placed the user outside and the caller asks for it.
        if (!isInsideBuilding && isShowOutsideModal && !isFromReroute)
            outsideBuildingDialog();
    }

    /**
     * Shown only when no router could be built; the user must press OK, because the dialog cannot
     * be cancelled.
     */
    private void showRouteNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The route couldn't be found. Please make sure bluetooth is enabled.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sends the destination's name and share link as plain text through the system chooser. The
     * SHARE_TO_SOCIAL_MEDIA_REQUEST_CODE result stops the next onResume from showing the
     * outside-building modal.
     */
    private void shareToSocialMedia() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String link = getPOIShareLink(String.valueOf(destinationPoi.getId()), destinationPoi.getName(), locationName);
        String shareTitle = "Share " + destinationPoi.getName();
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
        startActivityForResult(shareIntent, SHARE_TO_SOCIAL_MEDIA_REQUEST_CODE);
    }

    /**
     * Clears only the popup's temporary choices and tile states; the applied filters stay in force
     * until Apply is pressed, so the counter refreshed here still shows them.
     */
    private void clearFilter() {
        for (PoiType _poiType : tempSelectedPoiTypes) {
            AvailablePoi availablePoi = availablePoiTypes.get(_poiType.getDescription());
            if (availablePoi != null)
                availablePoi.setSelected(false);
        }
        tempSelectedPoiTypes.clear();
        mGridAdapter.notifyDataSetChanged();
        updateTotalSelectedFilter();
    }

    private void getDestinationDescription(PointOptions mPoi) {
        destinationName.setText(mPoi.getName());
        // Shows "Floor <level> at <locationName>", using the POI's level and the site location
        // name.
        String description = "Floor " + String.valueOf(mPoi.getLevel()) + " at " + locationName;
        destinationDescription.setText(description);
    }

    private void getSuggestions(String searchKey) {
        suggestionList.clear();
        // The search box shows up to five matches and, unlike the other searches, drops matches
        // whose type is outside the applied filters.
        suggestionList.addAll(searchPoiBySearchKey(searchKey, 5, true));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Walks pointOptions in its name-sorted order and keeps the first listSize entries whose names
     * contain searchKey, ignoring case. For example, "caf" with a limit of 5 returns the first
     * five names containing "caf", "Caf" or "CAF". The size check runs before the type loop, so
     * the limit counts only entries already added.
     */
    private List<PointOptions> searchPoiBySearchKey(String searchKey, int listSize, boolean isFromSuggest) {
        List<PointOptions> suggestionList = new ArrayList<>();
        for (PointOptions poiOption : pointOptions) {
            if (poiOption.getName().toLowerCase().contains(searchKey.toLowerCase())
                    && suggestionList.size() < listSize) {
                if (isFromSuggest && appliedSelectedPoiTypes.size() > 0) {
                    for (PoiType type : appliedSelectedPoiTypes) {
                        if (type.getId() == poiOption.getPoiType()) {
                            suggestionList.add(poiOption);
                        }
                    }
                } else {
                    suggestionList.add(poiOption);
                }
            }
        }
        return suggestionList;
    }

    /**
     * Builds the filter grid from the POIs actually present: one AvailablePoi per type
     * description, with the icon URL of the first POI of that type. For example, ten restroom POIs
     * that share one type description give one tile.
     */
    private void getFilterType(Building building) {
        Map<Long, PoiType> mapPoiTypes = building.getBuildingOptions().getTypes();

        for (PointOptions poiOptions : pointOptions) {
            PoiType poiType = mapPoiTypes.get(poiOptions.getPoiType());

            if (!availablePoiTypes.containsKey(poiType.getDescription())) {
                AvailablePoi _poi = new AvailablePoi();
                _poi.setPoiType(String.valueOf(poiOptions.getPoiType()));
                _poi.setPoiName(poiType.getDescription());
                _poi.setPoiUrl(poiOptions.getCustomIconImageUrl());
                availablePoiTypes.put(poiType.getDescription(), _poi);
            }
        }

        mGridAdapter.convertMapToList(availablePoiTypes);
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * The map arrives only once; the map style, map binding, Play services client and location
     * listener are set up before the building loads, so addBuilding's callback finds them ready.
     * With no map or manager, only the loading overlay is removed.
     */
    @Override
    public void onDorvofenMapReady(DorvofenMap dorvofenMap) {
        this.dorvofenMap = dorvofenMap;
        if (mapManager != null && dorvofenMap != null) {
            this.dorvofenMap.getGoogleMap().setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
            mapManager.setDorvofenMap(this.dorvofenMap);
            buildGoogleApiClient();
            mapManager.addLocationUpdateListener(this);
            addBuilding();
        } else {
            mapLoadingView.setVisibility(View.GONE);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Loads the building asynchronously. On success it picks the starting floor, sets up the
     * location provider, fills floor and POI lists, builds filters, frames the floor, wires marker
     * taps and focuses a POI. On failure it shows an error whose OK button leaves the screen.
     */
    private void addBuilding() {
        int id = Integer.valueOf(buildingId);
        mapManager.addBuilding(id, new Callback<Building>() {
            @Override
            public void onSuccess(Building building) {
                currentBuilding = building;
                // A null building only shows a toast; the map stays behind the loading overlay,
                // because the steps that hide it are skipped.
                if (building == null) {
                    Toast.makeText(WayfindingActivity.this, "Building is not available.", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    initialFloor = currentBuilding.initialFloor();
                    //Customize default floor
                    if (defaultFloor.containsKey(currentBuilding.getId())) {
                        long defaultFloorId = defaultFloor.get(currentBuilding.getId());
                        currentBuilding.getFloorOptions().forEach(floor -> {
                            if (floor.getId() == defaultFloorId)
                                initialFloor = floor;
                        });
                    }

                    selectedFloor = initialFloor.getLevel();
                    if (mapManager != null) {
                        //Listen for changing Floors from Floor picker Layout
                        mapManager.addFloorChangedListener(WayfindingActivity.this);

                        // Creates a managed location provider for this building; the map manager
                        // uses it only when creation succeeds. The blue dot is turned on or off
                        // according to isBluedotCurrentLocationEnabled.
                        ManagedProviderFactory.ManagedProviderFactoryBuilder builder = new ManagedProviderFactory.ManagedProviderFactoryBuilder();
                        ManagedProviderFactory factory = builder.application(getApplication())
                                .context(new WeakReference<Context>(getApplication()))
                                .buildingId(buildingId)
                                .build();

                        PwManagedLocationProvider provider = (PwManagedLocationProvider) factory.createLocationProvider();
                        if (provider != null) {
                            mapManager.setLocationProvider(provider, building);
                        }
                        mapManager.setMyLocationMode(1);
                        mapManager.setMyLocationEnabled(isBluedotCurrentLocationEnabled);
                    }

                    List<PointOptions> poiOptions = new ArrayList<>();
                    if (building.getFloorOptions().size() > 0) {
                        // Floors are added to the picker in reverse order of the building's list,
                        // and the POIs of every floor are gathered into one list.
                        for (int i = building.getFloorOptions().size() - 1; i >= 0; i--) {
                            FloorOptions fOptions = building.getFloorOptions().get(i);
                            Log.i(TAG, String.valueOf(fOptions.getLevel()));
                            floorList.add(fOptions);
                            poiOptions.addAll(fOptions.getPoiOptions());
                        }
                    }

                    if (poiOptions.size() > 0) {
                        Collections.sort(poiOptions, new Comparator<PointOptions>() {
                            @Override
                            public int compare(PointOptions u1, PointOptions u2) {
                                // Case-sensitive name order, so names starting with a capital
                                // letter sort before those starting with a lowercase letter.
                                return u1.getName().compareTo(u2.getName());
                            }
                        });
                    }

                    // The shared list is cleared before it is refilled, so every lookup sees just
                    // this building's POIs.
                    pointOptions.clear();
                    directoryList.clear();

                    pointOptions.addAll(poiOptions);
                    directoryList.addAll(poiOptions);

                    if (mFloorAdapter != null) {
                        mFloorAdapter.setSelectedFloor(selectedFloor);
                        // The floor picker appears only for buildings with two or more floors;
                        // isFloorLevelShow lets it come back after routing.
                        if (building.getFloorOptions().size() > 1) {
                            isFloorLevelShow = true;
                            mFloorAdapter.notifyDataSetChanged();
                            floorRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            isFloorLevelShow = false;
                            floorRecyclerView.setVisibility(View.GONE);
                        }
                    }
                    if (mDirectoryAdapter != null) {
                        mDirectoryAdapter.notifyDataSetChanged();
                    }
                }

                getFilterType(building);
                currentBuilding.selectFloor(initialFloor.getLevel());
                resetMapView(initialFloor.getBounds(), initialFloor.getLevel());
                hideKeyboard();

                if (dorvofenMap != null) {

                    dorvofenMap.getGoogleMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker _marker) {
                            // Marker taps are ignored while a route is shown. Otherwise every POI
                            // whose name equals the marker title is selected, so with duplicate
                            // names the last one wins. Returning false keeps the map's default
                            // marker behavior.
                            if (!isStartRoute) {
                                for (PointOptions pointOptions : pointOptions) {
                                    if (pointOptions.getName().equals(_marker.getTitle())) {
                                        setBottomView(pointOptions);
                                        poiName.setText(pointOptions.getName().toUpperCase());
                                        setSearchFieldText(pointOptions.getName());
                                        poiDescription.setText(pointOptions.getDescription());
                                        routeDirections.setVisibility(View.GONE);
                                        destinationPoi = pointOptions;
                                        updateCameraAndMarker(pointOptions.getLocation(), pointOptions.getLocation(), null);
                                        if (pointOptions.getDescription().isEmpty()) {
                                            poiDescription.setVisibility(View.GONE);
                                            expandableBottomSheetButton.setVisibility(View.GONE);
                                        } else {
                                            poiDescription.setVisibility(View.VISIBLE);
                                            expandableBottomSheetButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                bottomSheet.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    });
                }

                // A POI id from the intent takes priority; otherwise the last POI saved in the
                // "default" preferences is focused again. Either one must parse as a long number.
                String poiID = getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE).getString("previousPOI", "");
                if (!poiIdentifier.isEmpty()) {
                    focusToPOI(poiIdentifier);
                } else if (!poiID.isEmpty()) {
                    focusToPOI(poiID);
                }
                // The overlays are hidden only after the POI lists, filters and camera are ready.
                mapLoadingView.setVisibility(View.GONE);
                progressBarMask.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
                try {
                    // Failure may be reported off the main thread, so the dialog is built through
                    // runOnUiThread; OK leaves the screen through backNavigation.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(WayfindingActivity.this);
                            builder.setTitle("Error");
                            builder.setMessage("There was a problem trying to perform your request. Please try again.");
                            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backNavigation();
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the POI sheet and makes the POI the route destination. A POI without a description
     * gets a sheet that cannot be dragged and has no expand arrow.
     */
    private void setBottomView(PointOptions pointOptions) {
        poiName.setText(pointOptions.getName().toUpperCase());
        if (pointOptions.getDescription().isEmpty()) {
            bottomSheetBehavior.setAllowUserDragging(false);
            expandableBottomSheetButton.setVisibility(View.GONE);
            poiDescription.setVisibility(View.GONE);
        } else {
            bottomSheetBehavior.setAllowUserDragging(true);
            poiDescription.setText(pointOptions.getDescription());
            poiDescription.setVisibility(View.VISIBLE);
            expandableBottomSheetButton.setVisibility(View.VISIBLE);
        }
        routeDirections.setVisibility(View.GONE);
        bottomSheet.setVisibility(View.VISIBLE);
        destinationPoi = pointOptions;
    }

    /**
     * Clears the single marker that this activity tracks; markers drawn by the mapping library
     * itself are not affected.
     */
    public void removeMarker() {
        if (marker != null) {
            marker.hideInfoWindow();
            marker.remove();
            marker = null;
        }
    }

    /**
     * Selects each POI whose id matches the given text and stores the id again as the last POI.
     * parseLong throws on text that is not a number.
     */
    private void focusToPOI(String poiId) {
        Long poiIdentifier = Long.parseLong(poiId);
        for (PointOptions poiOption : pointOptions) {
            if (poiOption.getId() == poiIdentifier.longValue()) {
                setSearchFieldText(poiOption.getName());
                setViewSelectedPOI(poiOption);
                getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("previousPOI", poiId).commit();
            }
        }
    }

    /**
     * Moves the camera to the POI, fills its sheet, switches the building and floor picker to its
     * level, and saves its id with a synchronous commit, so addBuilding can focus it again on a
     * later visit.
     */
    private void setViewSelectedPOI(PointOptions poi) {
        selectedFloor = poi.getLevel();
        updateCameraAndMarker(poi.getLocation(), poi.getLocation(), poi);
        setBottomView(poi);
        if (currentBuilding != null)
            currentBuilding.selectFloor(poi.getLevel());

        if (mFloorAdapter != null) {
            mFloorAdapter.setSelectedFloor(selectedFloor);
            mFloorAdapter.notifyDataSetChanged();
        }
        //Store Previous Marker Values
        getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("previousPOI", String.valueOf(poi.getId())).commit();
    }

    /**
     * Returns to browsing on the given floor: it clears the route start, unlocks marker taps,
     * switches floors, empties the search and hides the sheet and marker. currentBuilding must
     * already be loaded.
     */
    private void resetMapView(LatLngBounds boundingBox, long floorId) {
        // A floor without reference points has no bounds: the camera stays. The padding is 1 px.
        if (dorvofenMap != null && boundingBox != null) {
            dorvofenMap.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(boundingBox, 1));
        }
        startPoi = null;
        isStartRoute = false;
        currentBuilding.selectFloor(floorId);
        // Emptying the text fires the search watcher, which hides the clear button and the
        // suggestion list.
        searchField.getText().clear();
        suggestionRecyclerView.setVisibility(View.GONE);
        bottomSheet.setVisibility(View.GONE);
        searchField.requestFocus();
        removeMarker();
    }

    /**
     * Builds "<name> at <location>", a blank line, then the site URL with the wayfinding item and
     * site query parameters. baseUrl is joined without a separator, so it needs its trailing slash
     * for the path to form.
     */
    private String getPOIShareLink(String poiId, String poiName, String locationName) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(poiName);
        stringBuilder.append(" at ");
        stringBuilder.append(locationName);
        stringBuilder.append("\n\n");
        stringBuilder.append(baseUrl);
        stringBuilder.append("about-us?module=wayfinding&itemId=");
        stringBuilder.append(poiId);
        stringBuilder.append("&siteId=");
        stringBuilder.append(siteId);
        return stringBuilder.toString();
    }

    /**
     * The building filter is always cleared and then set again from the applied list, so an empty
     * list shows every POI again. The counter reads, for example, "(3)" for three types; INVISIBLE
     * keeps its space in the layout.
     */
    private void updateTotalSelectedFilter() {
        currentBuilding.clearPoiTypeFilter();
        if (appliedSelectedPoiTypes.size() > 0) {
            totalActiveFilter.setVisibility(View.VISIBLE);
            String filterType = "(" + String.valueOf(appliedSelectedPoiTypes.size()) + ")";
            totalActiveFilter.setText(filterType);
            currentBuilding.filterPoisByType(this.appliedSelectedPoiTypes);
        } else {
            totalActiveFilter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds a PoiType from the grid entry's stored description and numeric type id; the stored
     * type id must parse as a long.
     */
    private PoiType getPoiType(AvailablePoi availablePoi) {
        PoiTypeOptions poiTypeOptions = new PoiTypeOptions();
        poiTypeOptions.description(availablePoi.getPoiName());
        poiTypeOptions.id(Long.valueOf(availablePoi.getPoiType()));
        return new PoiType(poiTypeOptions);
    }

    /**
     * Reads the selection state already set on availablePoi and mirrors it into the temporary
     * list, without duplicates. Nothing reaches the map until Apply.
     */
    @Override
    public void onPoiFilterSelected(AvailablePoi availablePoi) {
        PoiType _poiType = getPoiType(availablePoi);
        if (availablePoi.isSelected()) {
            if (!tempSelectedPoiTypes.contains(_poiType)) {
                tempSelectedPoiTypes.add(_poiType);
            }
        } else {
            tempSelectedPoiTypes.remove(_poiType);
        }
        mGridAdapter.notifyDataSetChanged();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(getBaseContext().INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Fits the camera to the box between the two corners with 100 px padding. The first point is
     * the southwest corner and the second the northeast one. The fragment's view size is passed
     * explicitly, and a marker with an info window is added only when a POI is given.
     */
    private void updateCameraAndMarker(LatLng point1, LatLng point2, final PointOptions _poi) {
        if (mapFragment != null && dorvofenMap != null) {
            final LatLngBounds boundingBox = new LatLngBounds(point1, point2);
            dorvofenMap.getGoogleMap().moveCamera(
                    CameraUpdateFactory.newLatLngBounds(boundingBox, mapFragment.getView().getWidth(), mapFragment.getView().getHeight(), 100));
            removeMarker();
            try {
                if (_poi != null) {
                    marker = dorvofenMap.getGoogleMap().addMarker(new MarkerOptions()
                            .position(new LatLng(_poi.getLocation().latitude, _poi.getLocation().longitude))
                            .title(_poi.getName()));
                    marker.showInfoWindow();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void setSearchFieldText(String text) {
        hideKeyboard();
        // Setting the text runs the search watcher, which can show suggestions; the lines below
        // hide them again, so this order must stay.
        searchField.setText(text);
        searchField.clearFocus();
        suggestionRecyclerView.setVisibility(View.GONE);
        searchClearButton.setVisibility(View.GONE);
        noMatechesText.setVisibility(View.GONE);
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * A POI whose type is outside active filters is not selected; a dialog offers to clear the
     * filters instead. With no applied filters, every POI passes.
     */
    @Override
    public void onSelectPoi(PointOptions pointOptions, boolean isFromSuggestion) {

        //Show modal if the POI type is not among the selected filter types
        boolean isOutsideFilter = true;

        for (PoiType appliedType : appliedSelectedPoiTypes) {

            if (appliedType.getId() == pointOptions.getPoiType()) {
                isOutsideFilter = false;
                break;
            }
        }

        if (appliedSelectedPoiTypes.size() > 0 && isOutsideFilter)

            showOutsideFilterDialog(getResources().getString(R.string.outside_filter_title),
                    getResources().getString(R.string.outside_filter_message),
                    getResources().getString(R.string.ok),
                    getResources().getString(R.string.cancel), true);
        else {
            if (isFromSuggestion)
                setSearchFieldText(pointOptions.getName());
            setViewSelectedPOI(pointOptions);
            directoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(getClass().toString(), String.valueOf(connectionResult.getErrorMessage()));
    }

    @Override
    public void onLocationUpdate(Location location) {

        Log.e(getClass().toString(), "Wayfinding : Location Updated");
    }

    private Location getCurrentLocation() {
        Location currentLocation = null;
        //Get Current Location
        int fineLocationPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocationPermissionCheck == PackageManager.PERMISSION_GRANTED && coarseLocationPermissionCheck == PackageManager.PERMISSION_GRANTED) {
            android.location.LocationManager mLocationManager = (android.location.LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (currentLocation == null || l.getAccuracy() < currentLocation.getAccuracy()) {
                    // Keep the most accurate last known location
                    currentLocation = l;
                }
            }
        }
        return currentLocation;
    }

    /**
     * Puts the location name in place of "%s" in both strings. An empty name leaves both title and
     * message blank. The positive button opens the map search.
     */
    private void outsideBuildingDialog() {
        String title = "", message = "";
        if (!locationName.isEmpty()) {
            title = getResources().getString(R.string.outside_building_title).replace("%s", locationName);
            message = getResources().getString(R.string.outside_building_message).replace("%s", locationName);
        }
        showOutsideFilterDialog(title, message, getResources().getString(R.string.open_map), getResources().getString(R.string.dismiss), false);
    }

    // Show popup when POI not available or outside building dialog
    private void showOutsideFilterDialog(String title, String message, String positiveButtonTitle, String negativeButtonTitle, boolean isFromSuggestion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFromSuggestion) {
                    appliedSelectedPoiTypes.clear();
                    mGridAdapter.notifyDataSetChanged();
                    updateTotalSelectedFilter();
                } else {
                    //Go to Google Map
                    openNavigationMap();
                }
            }
        });

        builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void openNavigationMap() {

        if (!locationName.isEmpty()) {
            // The location name is percent-encoded for the query, with spaces as "+". The intent is
            // limited to the Google Maps app package, and nothing happens if that app is not
            // installed.
            String query = Uri.encode(locationName).replace("%20", "+");
            Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + query);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        }
    }

    private void hideRouteSuggestion() {
        fromSuggestionRecyclerView.setVisibility(View.GONE);
        destinationSuggestionRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onSelectStartRouteSuggestion(PointOptions startPoint) {

        // Choosing "current location" leaves startPoi as it was; routing starts from the device
        // only while startPoi is null.
        if (!startPoint.getName().isEmpty() && !startPoint.getName().equalsIgnoreCase(getResources().getString(R.string.current_location))) {
            startPoi = startPoint;
        }
        routeFromEditText.setText(startPoint.getName());
        fromSuggestionRecyclerView.setVisibility(View.GONE);
        isStartRoute = false;
        // Route picks recompute the route without the timer, view switch or outside modal, and
        // isStartRoute stays false, so marker taps still work.
        startRoute(false, false, false);
        updateRouteView();
    }

    @Override
    public void onSelectDestinationRouteSuggestion(PointOptions destination) {

        // As for the start, a "current location" pick keeps the previous destination, although the
        // name and description fields below show the picked entry.
        if (!destination.getName().isEmpty() && !destination.getName().equalsIgnoreCase(getResources().getString(R.string.current_location))) {
            destinationPoi = destination;
        }
        getDestinationDescription(destination);
        routeDestinationEditText.setText(destination.getName());
        destinationSuggestionRecyclerView.setVisibility(View.GONE);
        isStartRoute = false;
        startRoute(false, false, false);
        updateRouteView();
    }

    @Override
    public void onManeuverChanged(Navigator navigator, int i) {

    }

    @Override
    public void onRouteSnapFailed() {

    }

    /**
     * Negative distances count as 0, which startRoute treats as a row to drop; the result is
     * rounded to whole feet.
     */
    private double getDistanceinFeet(double distanceInMeter) {

        if (distanceInMeter < 0.0)
            return 0.0;
        return Math.round(distanceInMeter * NUM_FEET_PER_METER);
    }

    /**
     * Stops any running navigator first, so only one navigation session updates the listener at a
     * time.
     */
    private void startNavigating(@NonNull RouteOptions routeOptions) {
        if (this.navigator != null) {
            this.navigator.stop();
        }

        this.navigator = mapManager.navigate(routeOptions);
        this.navigator.addOnManeuverChangedListener(this);
        this.navigator.start();
    }

    /**
     * Gson fills the building's coordinates as strings; checkOutsideBuilding parses them, and text
     * that is not a number makes Double.valueOf throw.
     */
    public class BuildingLocation {
        String latitude, longitude;

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }
    }

    /**
     * Marks the user outside when they are more than 1000 m from the building's stored position,
     * and then shows the outside modal. The circle is never drawn; it only holds the center and
     * the radius in meters.
     */
    private void checkOutsideBuilding() {
        LatLng origin = new LatLng(Double.valueOf(buildingLocation.latitude), Double.valueOf(buildingLocation.longitude));

        float[] distance = new float[2];
        final CircleOptions mapCircle = new CircleOptions()
                .center(origin)
                .radius(1000);

        LatLng currentLocationInside;
        //Set Current location If User enable current location from app and if location permission disable set it to Default.
        if (isGetLocationFromSiteSettings) {
            currentLocationInside = new LatLng(Double.valueOf(buildingLocation.latitude), Double.valueOf(buildingLocation.longitude));
        } else {
            Location location = getCurrentLocation();
            if (location != null) {
                currentLocationInside = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                // With no last-known fix, the 0,0 coordinate is used, which counts as outside
                // unless the building lies within 1000 m of it.
                currentLocationInside = new LatLng(0.0, 0.0);
            }
        }

        // distanceBetween writes the distance in meters to distance[0]; the second slot receives
        // the initial bearing, which is not used.
        Location.distanceBetween(currentLocationInside.latitude, currentLocationInside.longitude,
                mapCircle.getCenter().latitude, mapCircle.getCenter().longitude, distance);
        if (distance[0] > mapCircle.getRadius()) {
            isInsideBuilding = false;
            outsideBuildingDialog();
        } else {
            isInsideBuilding = true;
        }
    }

    /**
     * Fires on a floor-picker tap. The value is matched against floor levels, and the map resets
     * to the matching floor's bounds. Tapping the floor already selected does nothing.
     */
    @Override
    public void onSelectFloor(long floorId) {
        if (selectedFloor != floorId) {
            selectedFloor = floorId;
            removeMarker();
            if (currentBuilding != null) {
                currentBuilding.selectFloor(floorId);
                for (int i = 0; i < currentBuilding.getFloorOptions().size(); i++) {
                    if (currentBuilding.getFloorOptions().get(i).getLevel() == floorId) {
                        resetMapView(currentBuilding.getFloorOptions().get(i).getBounds(), floorId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the picker in step with floor changes made on the map: the matching floor is found by
     * id, and its level becomes the highlighted selection.
     */
    @Override
    public void onFloorChanged(@NonNull Building building, long floorId) {
        FloorOptions floorOptions;
        for (int index = 0; index < floorList.size(); index++) {
            floorOptions = floorList.get(index);
            if (floorOptions != null) {
                if (floorOptions.getId() == floorId) {
                    mFloorAdapter.setSelectedFloor(floorOptions.getLevel());
                    mFloorAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
