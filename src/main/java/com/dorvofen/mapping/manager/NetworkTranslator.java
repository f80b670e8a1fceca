/*
 * Converts the network-layer venue, building, floor, floor resource, reference point, location,
 * point and POI type objects into the model option builders used by the mapping layer, copying
 * fields one for one. The methods are static and hold no state. toBuildingOptions calls
 * toFloorOptions, which in turn calls the resource, reference point, location and point
 * converters, so one building call translates its whole floor tree. toPointOptions is also called
 * on its own by RouteCalculator to turn route nodes into points. Floor conversion writes back into
 * its input: a POI with a null name is given an empty name before it is filtered.
 */
package com.dorvofen.mapping.manager;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.mapping.model.BuildingInfo;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.FloorResourceOptions;
import com.dorvofen.mapping.model.LocationOptions;
import com.dorvofen.mapping.model.PoiTypeOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.PortalReferencePointOptions;
import com.dorvofen.mapping.model.ReferencePointOptions;
import com.dorvofen.mapping.model.VenueOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class NetworkTranslator {

    /**
     * These are the POI names that isSpecialPoint matches exactly and case-sensitively; a floor
     * POI whose name equals any of these eight constants is left out of the floor's POI options.
     */
    private static final String AZUL_GPS_1 = "GPS_MARKER_1";
    private static final String AZUL_GPS_2 = "GPS_MARKER_2";
    private static final String AZUL_GPS_3 = "GPS_MARKER_3";
    private static final String AZUL_GPS_4 = "GPS_MARKER_4";

    private static final String AZUL_XY_1 = "XY_MARKER_1";
    private static final String AZUL_XY_2 = "XY_MARKER_2";
    private static final String AZUL_XY_3 = "XY_MARKER_3";

    private static final String AZUL_CENTER = "CENTER";

    /**
     * Private, so the class is used only through its static converters.
     */
    private NetworkTranslator() {

    }

    public static VenueOptions toVenueOptions(NetworkVenue networkVenue) {
        VenueOptions venueOptions = new VenueOptions();

        // Each building is reduced to a BuildingInfo summary of id, external id, name and venue
        // guid; its floors and location are not carried into the venue.
        List<BuildingInfo> buildings = new ArrayList<>(networkVenue.buildings.size());
        for (NetworkBuilding building : networkVenue.buildings) {
            buildings.add(new BuildingInfo(building.id, building.externalId,
                                           building.name, building.venueGuid));
        }

        venueOptions.id(networkVenue.venueId)
                    .name(networkVenue.name)
                    .address(networkVenue.address)
                    .venueGUID(networkVenue.venueGUID)
                    .organization(networkVenue.organization)
                    .buildings(buildings);

        return venueOptions;
    }

    public static BuildingOptions toBuildingOptions(NetworkBuilding networkBuilding) {
        BuildingOptions buildingOptions = new BuildingOptions();

        List<FloorOptions> floorOptions = new ArrayList<>(networkBuilding.floors.size());
        for (NetworkFloor floor : networkBuilding.floors) {
            floorOptions.add(toFloorOptions(floor));
        }
        // Orders floors by ascending level so that the first entry is the lowest; for levels 2, -1
        // and 0 the sorted order is -1, 0, 2.
        Collections.sort(floorOptions, new Comparator<FloorOptions>() {
            @Override
            public int compare(final FloorOptions lhs,
                               final FloorOptions rhs) {
                return (int) (lhs.getLevel() - rhs.getLevel());
            }
        });

        // the initial floor is the floor with the lowest level
        long initialFloor = 1;
        // When floors exist, the initial floor is the lowest level, which is -1 in the example
        // above; a building with no floors keeps the default of 1.
        if (!floorOptions.isEmpty()) {
            initialFloor = floorOptions.get(0).getLevel();
        }

        buildingOptions.name(networkBuilding.name)
                       .id(networkBuilding.id)
                       .initialFloor(initialFloor)
                       .location(new LatLng(networkBuilding.latitude, networkBuilding.longitude))
                       .floors(floorOptions)
                       .streetAddress(networkBuilding.streetAddress)
                       .venueGuid(networkBuilding.venueGuid);
        return buildingOptions;
    }

    public static FloorOptions toFloorOptions(NetworkFloor networkFloor) {
        FloorOptions options = new FloorOptions();

        // Each floor resource becomes a FloorResourceOptions through toFloorResourceOptions, in
        // the same order as the network list.
        List<FloorResourceOptions> resourceOptions = new ArrayList<>(networkFloor.resources.size());
        for (NetworkFloorResource resource : networkFloor.resources) {
            resourceOptions.add(toFloorResourceOptions(resource));
        }

        List<PointOptions> poiOptions;
        // A floor without a POI list gets an empty list instead of null, so poiOptions always
        // receives a list.
        if (networkFloor.pois != null) {
            poiOptions = new ArrayList<>(networkFloor.pois.size());
            for (NetworkPoint poi : networkFloor.pois) {
                // pois should all have a NULL name field set to empty string
                if (poi.name == null) poi.name = "";
                // Runs after the empty-name fill above, because isSpecialPoint calls equals on the
                // name; matched marker points are dropped and never reach toPointOptions.
                if (isSpecialPoint(poi)) continue;
                poiOptions.add(toPointOptions(poi));
            }
        } else {
            poiOptions = new ArrayList<>();
        }

        // Reference points go through toReferencePointOptions, which converts each of its four
        // corners through toLocationOptions.
        options.id(networkFloor.id)
               .name(networkFloor.name)
               .originalMapUrl(networkFloor.originalMapUrl)
               .level(networkFloor.level)
               .buildingId(networkFloor.buildingId)
               .isOutdoor(networkFloor.isOutdoor)
               .height(networkFloor.height)
               .width(networkFloor.width)
               .offsetX(networkFloor.offsetX)
               .offsetY(networkFloor.offsetY)
               .locationMapHierarchy(networkFloor.locationMapHierarchy)
               .resources(resourceOptions)
               .maxZoomLevel(networkFloor.maxZoomLevel)
               .referencePoints(toReferencePointOptions(networkFloor.referencePoints))
               .externalId(networkFloor.externalId)
               .poiOptions(poiOptions);

        return options;
    }

    /**
     * Rotation is copied as is, and each corner becomes a separate LocationOptions holding only
     * latitude and longitude.
     */
    public static ReferencePointOptions toReferencePointOptions(NetworkReferencePoint networkReferencePoint) {
        ReferencePointOptions options = new ReferencePointOptions();

        options.rotation(networkReferencePoint.rotation)
               .topLeft(toLocationOptions(networkReferencePoint.topLeft))
               .topRight(toLocationOptions(networkReferencePoint.topRight))
               .bottomLeft(toLocationOptions(networkReferencePoint.bottomLeft))
               .bottomRight(toLocationOptions(networkReferencePoint.bottomRight));

        return options;
    }

    public static LocationOptions toLocationOptions(NetworkLocation networkLocation) {
        final LocationOptions locationOptions = new LocationOptions();
        locationOptions.latitude(networkLocation.latitude)
                       .longitude(networkLocation.longitude);

        return locationOptions;
    }

    public static FloorResourceOptions toFloorResourceOptions(NetworkFloorResource networkFloorResource) {
        FloorResourceOptions options = new FloorResourceOptions();

        options.id(networkFloorResource.id)
               .floorId(networkFloorResource.floorId)
               .svgUrl(networkFloorResource.svgUrl)
               .svgResolved(networkFloorResource.svgResolved)
               .zoomLevel(networkFloorResource.zoomLevel)
               .externalId(networkFloorResource.externalId);

        return options;
    }

    /**
     * Unlike toReferencePointOptions, this converts only two opposite corners, top right and
     * bottom left.
     */
    public static PortalReferencePointOptions toPortalReferencePointOptions(NetworkPortalReferencePoint networkPortalReferencePoint) {
        PortalReferencePointOptions options = new PortalReferencePointOptions();

        options.topRight(toLocationOptions(networkPortalReferencePoint.topRight))
               .bottomLeft(toLocationOptions(networkPortalReferencePoint.bottomLeft));

        return options;
    }

    public static PointOptions toPointOptions(NetworkPoint networkPoint) {
        PointOptions options = new PointOptions();

        options.id(networkPoint.id)
               .floorId(networkPoint.floorId)
               .description(networkPoint.description)
               .name(networkPoint.name)
               .zoomLevel(networkPoint.zoomLevel)
               .maxZoomLevel(networkPoint.maxZoomLevel)
               .poiType(networkPoint.poiType)
               .category(networkPoint.category)
               .imageUrl(networkPoint.imageUrl)
               .buildingId(networkPoint.buildingId)
               .isExit(networkPoint.isExit)
               .isAccessible(networkPoint.isAccessible)
               .isActive(networkPoint.isActive)
               .portalId(networkPoint.portalId)
               .level(networkPoint.level)
               .annotation(networkPoint.annotation)
               .iconUrl(networkPoint.imageUrl)
               .customIconImageUrl(networkPoint.customIconImageUrl);

        // Without a location, the option's location setter is never called, so it keeps whatever
        // default PointOptions has.
        if (networkPoint.location != null) {
            options.location(new LatLng(networkPoint.location.latitude, networkPoint.location.longitude));
        }

        if (networkPoint.metaData != null) {
            // Metadata is copied into a case-insensitive TreeMap, so lookups ignore key case and
            // entries are kept in that order. Keys such as "Floor" and "floor" collapse into one
            // entry, and the one put last in the source map's iteration order wins.
            Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            map.putAll(networkPoint.metaData);
            options.metaData(map);
        }

        return options;
    }

    /**
     * Requires a non-null name. toFloorOptions guarantees this by replacing null with an empty
     * string, which matches none of the constants.
     */
    private static boolean isSpecialPoint(NetworkPoint networkPoint) {
        return (networkPoint.name.equals(AZUL_GPS_1) ||
                networkPoint.name.equals(AZUL_GPS_2) ||
                networkPoint.name.equals(AZUL_GPS_3) ||
                networkPoint.name.equals(AZUL_GPS_4) ||
                networkPoint.name.equals(AZUL_XY_1)  ||
                networkPoint.name.equals(AZUL_XY_2)  ||
                networkPoint.name.equals(AZUL_XY_3)  ||
                networkPoint.name.equals(AZUL_CENTER) );
    }

    /**
     * Copies only the id and the description of a POI type.
     */
    public static PoiTypeOptions toPoiTypeOptions(NetworkPoiType networkPoiType) {
        final PoiTypeOptions option = new PoiTypeOptions();
        option.id(networkPoiType.id)
              .description(networkPoiType.description);

        return option;
    }

}
