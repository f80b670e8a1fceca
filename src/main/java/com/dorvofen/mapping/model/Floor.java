/*
 * Models one building level built from a FloorOptions: the constructors copy its values, turn each
 * POI option into a Point, attach the matching PoiType and keep the tile overlay options. Display
 * runs through setVisible and handleZoomLevelChanged, which both call setOverlayVisible; that
 * method adds the tile overlay to the Google map on first use and shows it only while the floor is
 * visible and the stored zoom level reaches the first resource's zoom level. The POI type filter
 * is stored by filterPoisByType and applied only on the next setVisible call. detach takes the
 * overlay off the map, and remove takes off both the overlay and the POI markers.
 */
package com.dorvofen.mapping.model;

import android.content.Context;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.DorvofenMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A floor represents a single floor (level) in a building.
 */
public class Floor implements Recyclable {

    private static final String TAG = "Floor";

    long id;
    long buildingId;
    long level;
    long externalId;
    long offsetX;
    long offsetY;
    long maxZoomLevel;
    double width;
    double height;
    /**
     * Starts false and is read by setOverlayVisible, so the overlay stays hidden until
     * setVisible(true) is called.
     */
    boolean visible;
    String name;
    boolean isOutdoor;
    String originalMapUrl;
    String locationMapHierarchy;
    ReferencePointOptions referencePoints;
    private TileOverlay tileOverlay;
    private TileOverlayOptions tileOverlayOptions;
    /**
     * Null means no filter; a non-null list, even an empty one, lets only POIs whose type id
     * appears in it become visible.
     */
    private List<PoiType> filteredTypes;
    /**
     * Starts at 0 and is compared against the first resource's zoom level in setOverlayVisible.
     */
    private float zoomLevel;

    List<FloorResourceOptions> resources;
    private final List<Point> pois;
    private List<Point> specialMarkerPois;
    private boolean isRecycled = false;

    public DorvofenMap getMap() {
        return map;
    }

    DorvofenMap map;

    /**
     * Creates new {@code Floor}.
     * @param map     {@link DorvofenMap} instance used for the overlay and zoom based visibility management
     * @param options properties to create the floor
     * @param poitypes optional map of {@link PoiType}s keyed by id, assigned to the matching POIs
     * @param tileOverlayOptions tiles on top of the floor
     */
    public Floor(DorvofenMap map, FloorOptions options, Map<Long, PoiType> poitypes,
                 TileOverlayOptions tileOverlayOptions) {
        // The map is kept so setOverlayVisible and handleZoomLevelChanged can reach the Google
        // map; with a null map both leave the overlay alone.
        this.map = map;
        this.id = options.getId();
        this.name = options.getName();
        this.originalMapUrl = options.getOriginalMapUrl();
        this.level = options.getLevel();
        this.isOutdoor = options.isOutdoor();
        this.width = options.getWidth();
        this.height = options.getHeight();
        this.offsetX = options.getOffsetX();
        this.offsetY = options.getOffsetY();
        this.locationMapHierarchy = options.getLocationMapHierarchy();
        this.resources = options.getResources();
        this.buildingId = options.getBuildingId();
        this.maxZoomLevel = options.getMaxZoomLevel();
        this.referencePoints = options.getReferencePoints();
        this.externalId = options.getExternalId();
        if (options.getPoiOptions() != null) {
            pois = new ArrayList<>(options.getPoiOptions().size());
            specialMarkerPois = new ArrayList<>();
            for (PointOptions poiOption : options.getPoiOptions()) {
                Point point = new Point(map, poiOption);
                // When poitypes is null or has no entry for the POI's type id, no type is assigned
                // here.
                if (poitypes != null && poitypes.containsKey(point.getPoiTypeId())) {
                    point.setPoiType(poitypes.get(point.getPoiTypeId()));
                }
                pois.add(point);
            }
        } else {
            // Null POI options give immutable empty lists, so nothing can be added to pois
            // afterwards.
            pois = Collections.emptyList();
            specialMarkerPois = Collections.emptyList();
        }
        // A null argument leaves tileOverlayOptions null, and setOverlayVisible then never creates
        // an overlay.
        if (tileOverlayOptions != null) {
            this.tileOverlayOptions = tileOverlayOptions;
        }
    }

    /**
     * Builds the same state from a Context instead of a map; the map field stays null, so
     * setOverlayVisible does nothing and handleZoomLevelChanged only logs a warning.
     */
    public Floor(Context context, FloorOptions options, Map<Long, PoiType> poitypes, TileOverlayOptions
            tileOverlayOptions) {
        this.id = options.getId();
        this.name = options.getName();
        this.originalMapUrl = options.getOriginalMapUrl();
        this.level = options.getLevel();
        this.isOutdoor = options.isOutdoor();
        this.width = options.getWidth();
        this.height = options.getHeight();
        this.offsetX = options.getOffsetX();
        this.offsetY = options.getOffsetY();
        this.locationMapHierarchy = options.getLocationMapHierarchy();
        this.resources = options.getResources();
        this.buildingId = options.getBuildingId();
        this.maxZoomLevel = options.getMaxZoomLevel();
        this.referencePoints = options.getReferencePoints();
        this.externalId = options.getExternalId();
        if (options.getPoiOptions() != null) {
            pois = new ArrayList<>(options.getPoiOptions().size());
            specialMarkerPois = new ArrayList<>();
            for (PointOptions poiOption : options.getPoiOptions()) {
                Point point = new Point(context, poiOption);
                if (poitypes != null && poitypes.containsKey(point.getPoiTypeId())) {
                    point.setPoiType(poitypes.get(point.getPoiTypeId()));
                }
                pois.add(point);
            }
        } else {
            pois = Collections.emptyList();
            specialMarkerPois = Collections.emptyList();
        }
        if (tileOverlayOptions != null) {
            this.tileOverlayOptions = tileOverlayOptions;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginalMapUrl() {
        return originalMapUrl;
    }

    public long getLevel() {
        return level;
    }

    public boolean isOutdoor() {
        return isOutdoor;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public long getOffsetX() {
        return offsetX;
    }

    public long getOffsetY() {
        return offsetY;
    }

    public String getLocationMapHierarchy() {
        return locationMapHierarchy;
    }

    public long getBuildingId() {
        return buildingId;
    }

    public List<Point> getPois() {
        return pois;
    }

    public List<FloorResourceOptions> getResources() {
        return resources;
    }

    public long getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public ReferencePointOptions getReferencePoints() {
        return referencePoints;
    }

    public long getExternalId() {
        return externalId;
    }

    /**
     * Sets visibility of the floor.
     * @param visible {@code true} to set the floor visible
     */
    public void setVisible(boolean visible) {
        // The flag must be set before setOverlayVisible, which reads it.
        this.visible = visible;
        setOverlayVisible();
        for (Point point : pois) {
            boolean canBeVisible = true;
            // With filteredTypes holding only type 3, a POI of type 5 stays hidden even on
            // setVisible(true); with no filter, every POI follows the visible flag.
            if (filteredTypes != null) {
                canBeVisible = false;
                for (PoiType poiType : filteredTypes) {
                    if (point.getPoiTypeId() == poiType.getId()) {
                        canBeVisible = true;
                        break;
                    }
                }
            }
            point.setVisible(visible && canBeVisible);
        }
    }

    /**
     * Only stores the list; POI visibility changes on the next setVisible call.
     */
    void filterPoisByType(List<PoiType> poiTypes) {
        filteredTypes = poiTypes;
    }

    void clearPoiTypeFilter() {
        filteredTypes = null;
    }

    public List<PoiType> getPoiFilters() {
        return filteredTypes;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Stores the zoom without touching the overlay or the POIs, unlike handleZoomLevelChanged.
     */
    void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Nulling tileOverlayOptions makes later setOverlayVisible calls skip the overlay entirely;
     * the tileOverlay reference itself is kept.
     */
    void detach() {
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay.clearTileCache();
        }
        tileOverlayOptions = null;
    }

    /**
     * Stores the new zoom level, updates the overlay visibility and recalculates
     * the occlusion of the POIs on this floor.
     * @param zoomLevel The zoom level
     */
    void handleZoomLevelChanged(float zoomLevel) {
        if (map == null) {
            PwLog.w(TAG, "Cannot change zoom level. Map is null");
            return;
        }

        // Stored before setOverlayVisible, which compares this value.
        this.zoomLevel = zoomLevel;

        setOverlayVisible();
        // Occlusion is computed over all POIs before each one receives the new zoom level.
        OcclusionCalculator.calculate(map, pois);
        for (Point poi : pois) {
            poi.setCameraZoomLevel(zoomLevel);
        }
    }

    private void setOverlayVisible() {
        if (map != null && tileOverlayOptions != null) {
            if (tileOverlay == null) {
                // Created once on first use and reused on later calls.
                tileOverlay = map.getGoogleMap().addTileOverlay(tileOverlayOptions);
            }
            // resources must hold at least one entry, since get(0) throws on an empty list.
            // Example: with a first resource zoom of 17, a stored zoom of 16.5 hides the overlay
            // even while the floor is visible, and at 17 it shows.
            tileOverlay.setVisible(this.visible && zoomLevel >= getResources().get(0).getZoomLevel());
        }
    }

    /**
     * Removes the floor.
     */
    public void remove() {
        // Unlike detach, keeps tileOverlayOptions and does not clear the tile cache; it also
        // removes every POI marker.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }
        for (Point point : pois) {
            point.removeMarker();
        }
    }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }

    @Override
    public void onRecycle() {

    }
}
