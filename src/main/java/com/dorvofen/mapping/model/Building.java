package com.dorvofen.mapping.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.R;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Representation of a building that can contain multiple floor levels.
 * This is the building model class to be used alongside a {@link DorvofenMap}.
 *
 * @see DorvofenMap
 */
public class Building implements GoogleMap.OnCameraChangeListener, Recyclable {

    //region Instance variables

    private Context context;

    private DorvofenMap map;

    private BuildingOptions options;

    private String name;

    private long id;

    private String streetAddress;

    private String venueGuid;

    private LatLng location;

    private long initialFloor = 1;

    private final List<FloorOptions> floorOptions;

    /* O(1) random-access of floor options by their level */
    private final LongSparseArray<FloorOptions> floorOptionsByLevel;

    private final TileOverlayOptionsFactory tileOverlayOptionsFactory;

    private Floor selectedFloor;

    private Map<Long, PoiType> poiTypes;

    private boolean visible;

    private boolean isRecycled;

    private Set<OnFloorChangedListener> onFloorChangedListeners;

    private float previousZoom;

    //endregion

    //region Constructors

    /**
     * Creates the model for a building from the provided {@link BuildingOptions}.
     * <p/>
     * <p>This constructor does not add the model to the map. To do that, call
     * {@link #setMap(DorvofenMap)} at a later time.
     *
     * @param context A context from which resources will be accessed.
     * @param options The options describing the building.
     * @throws PwException if there are incomplete required options
     */
    public Building(@NonNull Context context, @NonNull BuildingOptions options) throws PwException {
        // These final fields and defaults are set before the completeness check, so they hold even
        // if the constructor throws.
        floorOptionsByLevel = new LongSparseArray<>();
        isRecycled = false;
        onFloorChangedListeners = new HashSet<>();
        previousZoom = 0.0f;

        // The check runs before any option is copied, so an incomplete building never gets partial
        // state.
        if (!options.areComplete()) {
            throw new PwException("Cannot create building with incomplete BuildingOptions");
        }

        this.context = context;
        this.options = options;
        poiTypes = options.getTypes();
        name = options.getName();
        id = options.getId();
        streetAddress = options.getStreetAddress();
        venueGuid = options.getVenueGuid();
        initialFloor = options.getInitialFloor();
        location = options.getLocation();
        floorOptions = options.getFloors();

        // Add floor options to O(1) random-access map for quickly checking if floor level exists
        for (FloorOptions floorOptions : this.floorOptions) {
            // If two floors share a level, the later one wins here, while floorOptions keeps both.
            floorOptionsByLevel.put(floorOptions.getLevel(), floorOptions);

            // If any POIs don't have a custom icon URL set, generate one based on the built-in POI type number
            List<PointOptions> points = floorOptions.getPoiOptions();
            for (PointOptions pointOptions : points) {
                // This writes into the caller's PointOptions, so the generated URL also shows up
                // through the BuildingOptions passed in.
                if (TextUtils.isEmpty(pointOptions.getCustomIconImageUrl())) {
                    String customIconUrl = generateCustomIconUrl(pointOptions, context);
                    pointOptions.customIconImageUrl(customIconUrl);
                }
            }
        }

        // The factory must exist before selectFloor, which builds the floor's tile overlay options
        // from it.
        tileOverlayOptionsFactory = TileOverlayOptionsFactory.create(context);

        // No map is attached yet, so the floor is built from the context. If the initial level has
        // no floor, selectedFloor stays null.
        selectFloor(this.initialFloor);
    }

    /**
     * Creates the model for a building from the provided {@link BuildingOptions}
     * and attaches it to the given map.
     *
     * @param map     The map to construct Building with
     * @param options The options describing the building.
     * @throws PwException if the map is null or there are incomplete required options
     */
    public Building(@NonNull DorvofenMap map, @NonNull BuildingOptions options) throws PwException {
        floorOptionsByLevel = new LongSparseArray<>();
        isRecycled = false;
        onFloorChangedListeners = new HashSet<>();
        previousZoom = 0.0f;
        if (map == null || !options.areComplete()) {
            throw new PwException("Cannot create building with incomplete BuildingOptions");
        }

        this.map = map;
        this.options = options;
        poiTypes = options.getTypes();

        this.map.addOnCameraChangedListener(this);

        name = options.getName();
        id = options.getId();
        streetAddress = options.getStreetAddress();
        venueGuid = options.getVenueGuid();
        initialFloor = options.getInitialFloor();
        location = options.getLocation();
        floorOptions = options.getFloors();

        // Add floor options to O(1) random-access map for quickly checking if floor level exists
        for (FloorOptions floorOptions : this.floorOptions) {
            floorOptionsByLevel.put(floorOptions.getLevel(), floorOptions);

            // If any POIs don't have a custom icon URL set, generate one based on the built-in POI type number
            List<PointOptions> points = floorOptions.getPoiOptions();
            for (PointOptions pointOptions : points) {
                if (TextUtils.isEmpty(pointOptions.getCustomIconImageUrl())) {
                    String customIconUrl = generateCustomIconUrl(pointOptions, map.getContext());
                    pointOptions.customIconImageUrl(customIconUrl);
                }
            }
        }

        tileOverlayOptionsFactory = TileOverlayOptionsFactory.create(this.map.getContext());

        selectFloor(this.initialFloor);
    }

    /**
     * This re-selects the initial floor so the floor is rebuilt against the map, and any earlier
     * floor is removed.
     */
    public void setMap(@NonNull DorvofenMap map) throws PwException {
        if (map == null) {
            throw new PwException("Cannot attach map to building :  map is null");
        }
        this.map = map;
        this.map.addOnCameraChangedListener(this);
        selectFloor(this.initialFloor);
    }

    /**
     * Generates a custom icon URL for a point using its built-in icon ({@link PointOptions#getPoiType()}.
     *
     * @param point A PointOptions object.
     * @return A string representing the custom icon URL.
     */
    private String generateCustomIconUrl(PointOptions point, Context context) {

        String customIconUrl = point.getCustomIconImageUrl();

        // A URL is generated only for a positive POI type. Otherwise the existing, possibly null
        // or empty, value is returned. Locale.US keeps the number formatting independent of the
        // device locale.
        if ((point.getCustomIconImageUrl() == null || point.getCustomIconImageUrl().length() == 0) && point.getPoiType() > 0) {
            customIconUrl = String.format(Locale.US, context.getString(R.string.maas_poi_type_icon_url_format),
                    context.getString(R.string.icon_s3_endpoint_type),
                    point.getPoiType(),
                    context.getString(R.string.icon_s3_endpoint_resolution));
        }

        return customIconUrl;
    }

    /**
     * The first floor with a matching id wins. The method returns -1 when none matches.
     */
    public long getFloorLevelFromId(long floorId) {
        for (FloorOptions floorOptions : this.floorOptions) {
            if (floorOptions.getId() == floorId) {
                return floorOptions.getLevel();
            }
        }

        return -1;
    }
    //endregion

    //region Accessors

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getVenueGuid() {
        return venueGuid;
    }

    public long getInitialFloor() {
        return initialFloor;
    }

    public List<FloorOptions> getFloorOptions() {
        return floorOptions;
    }

    public LatLng getLocation() {
        return location;
    }

    public BuildingOptions getBuildingOptions() {
        return options;
    }

    public FloorOptions initialFloor() {
        if (floorOptions != null && !floorOptions.isEmpty()) {
            // This returns null when no floor has the initial level.
            return floorOptionsByLevel.get(this.initialFloor);
        }

        return null;
    }

    public Floor getSelectedFloor() {
        return selectedFloor;
    }

    //endregion

    //region Public methods

    /**
     * Selects a floor level to display on the map.
     *
     * @param id Id of the floor.
     */
    public void selectFloorById(long id) {
        for (FloorOptions options : floorOptions) {
            if (options.getId() == id) {
                selectFloor(options.getLevel());
                break;
            }
        }
    }

    /**
     * Selects a floor level to display on the map.
     *
     * @param level Numeric level of the floor.
     */
    public void selectFloor(long level) {
        // An unknown level is a no-op: the floor is not changed and listeners are not notified.
        FloorOptions fOptions = floorOptionsByLevel.get(level);

        if (fOptions == null) {
            return;
        }

        if (tileOverlayOptionsFactory != null) {
            tileOverlayOptionsFactory.onRecycle();
        }

        // Hide previous floor (if there is one)
        setVisible(false);

        // The previous floor's POI filters carry over to the new floor.
        List<PoiType> filterTypes = null;
        if (selectedFloor != null) {
            filterTypes = selectedFloor.getPoiFilters();
            selectedFloor.remove();
        }

        if (map != null) {
            if (tileOverlayOptionsFactory != null) {
                selectedFloor = new Floor(map, fOptions, poiTypes, tileOverlayOptionsFactory.getTileOverlayOptions(fOptions));
            }
        } else {
            selectedFloor = new Floor(context, fOptions, poiTypes, tileOverlayOptionsFactory.getTileOverlayOptions(fOptions));
        }

        if (filterTypes != null) {
            selectedFloor.filterPoisByType(filterTypes);
        }

        // Show the newly selected floor
        setVisible(true);
        // Listeners are notified only after the new floor is visible.
        notifyOnFloorChangedListeners();
    }

    /**
     * Remove building and all underlying map objects from its map.
     */
    public void detach() {
        // The floor is detached first, then hidden, then the tile factory is recycled.
        if (selectedFloor != null) {
            selectedFloor.detach();
        }
        setVisible(false);
        onRecycle();
    }

    /**
     * Sets the visibility for the currently displayed floor.
     *
     * @param visibility Whether the floor should be visible.
     */
    public void setVisible(boolean visibility) {
        this.visible = visibility;

        // The flag is kept even without a floor, so filter calls can reapply it later.
        if (selectedFloor != null) {
            selectedFloor.setVisible(visibility);

            if (map != null) {
                // Reapplying the current zoom keeps zoom-dependent content in step with the
                // camera.
                selectedFloor.handleZoomLevelChanged(map.getGoogleMap().getCameraPosition().zoom);
            }
        } else {
            // Only true triggers selection. The setVisible(false) at the start of selectFloor
            // therefore cannot re-enter it.
            if (visibility) {
                selectFloor(initialFloor);
            }
        }
    }

    public void filterPoisByType(List<PoiType> types) {
        // This requires a selected floor. The setVisible call reapplies the stored visibility to
        // the filtered floor.
        selectedFloor.filterPoisByType(types);
        setVisible(this.visible);
    }

    public void clearPoiTypeFilter() {
        // This requires a selected floor. The setVisible call reapplies the stored visibility to
        // the floor.
        selectedFloor.clearPoiTypeFilter();
        setVisible(this.visible);
    }

    //endregion

    //region OnCameraChangeListener methods

    @Override
    public void onCameraChange(CameraPosition position) {

        // previousZoom starts at 0, so the first camera change at any nonzero zoom is handled.
        float currentZoom = position.zoom;

        // Only react when the zoom level actually changed
        if (currentZoom != previousZoom && selectedFloor != null) {
            selectedFloor.handleZoomLevelChanged(currentZoom);
            previousZoom = currentZoom;
        }
    }

    /**
     * Registers an OnFloorChangedListener object with this Building. The OnFloorChangedListener is notified of
     * the floor changing for this Building.
     *
     * @param onFloorChangedListener An OnFloorChangedListener object to register with the building.
     */
    public void addOnFloorChangedListener(@NonNull OnFloorChangedListener onFloorChangedListener) {
        // A HashSet keeps a listener only once, yet every add still triggers an immediate callback
        // with the current floor id, when a floor is selected.
        onFloorChangedListeners.add(onFloorChangedListener);
        if (selectedFloor != null) {
            onFloorChangedListener.onFloorChanged(this, selectedFloor.getId());
        }
    }

    /**
     * Removes a previously registered OnFloorChangedListener from this Building.
     *
     * @param onFloorChangedListener An OnFloorChangedListener object to remove from the building.
     */
    public void removeOnFloorChangedListener(@NonNull OnFloorChangedListener onFloorChangedListener) {
        onFloorChangedListeners.remove(onFloorChangedListener);
    }

    /**
     * Notifies the OnFloorChangedListeners that the selected floor has changed.
     */
    private void notifyOnFloorChangedListeners() {
        // HashSet order is unspecified, so listeners must not depend on notification order.
        for (OnFloorChangedListener onFloorChangedListener : new HashSet<>(onFloorChangedListeners)) {
            onFloorChangedListener.onFloorChanged(this, selectedFloor.getId());
        }
    }

    //endregion

    //region Helper classes

    /**
     * The listener interface to receive when a floor is selected
     */
    public interface OnFloorChangedListener {
        /**
         * Called when a new floor is selected.
         *
         * @param building An object of type Building
         * @param floorId  The id of the floor that was selected.
         */
        void onFloorChanged(@NonNull Building building, long floorId);
    }

    //endregion

    @Override
    public void onRecycle() {
        if (tileOverlayOptionsFactory != null) {
            tileOverlayOptionsFactory.onRecycle();
            // The building counts as recycled only when a factory exists to recycle.
            isRecycled = true;
        }
    }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }
}
