package com.dorvofen.mapping;

import android.content.Context;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.Route;
import com.dorvofen.mapping.model.RouteConfig;
import com.dorvofen.mapping.model.RouteOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The {@link DorvofenMap} is a wrapper for {@link com.google.android.gms.maps.GoogleMap}
 * that also provides configuration objects and access to indoor buildings.</p>
 */
@SuppressWarnings("unused")
public class DorvofenMap {

    private Context context;
    private GoogleMap map;
    private DelegateOnCameraChangedListener listener;

    /**
     * Holds at most one Building per id.
     */
    private final LongSparseArray<Building> buildingsById;
    private RouteConfig routeConfig;

    /**
     * Installs the delegate as the GoogleMap's camera listener so that add and
     * removeOnCameraChangedListener can fan out to many callbacks. Google's built-in indoor
     * display is turned off. Only the application context is kept, so the map does not hold a
     * reference to an Activity.
     */
    DorvofenMap(Context context, GoogleMap map){
        routeConfig  = new RouteConfig();
        buildingsById = new LongSparseArray<>();
        listener = new DelegateOnCameraChangedListener();

        this.map = map;
        this.map.setOnCameraChangeListener(listener);
        this.map.setIndoorEnabled(false);
        this.context = context.getApplicationContext();
    }

    /**
     * @return The {@link GoogleMap} which backs the DorvofenMap.
     */
    public GoogleMap getGoogleMap(){
        return map;
    }

    /**
     * Removes a Building from the Map.
     * @param buildingId The unique Id of the Building to remove from the Map
     */
    public void removeBuilding(long buildingId){
        buildingsById.remove(buildingId);
    }

    /**
     * Unlike addBuilding, this replaces any Building already stored under the same id.
     */
    public void attachBuilding(Building building) {
        buildingsById.put(building.getId(), building);
    }

    /**
     * Add a building to the {@link DorvofenMap}.
     *
     * @param options BuildingOptions that configure the Building to add to the Map.
     * @return A {@link Building} which is already on the Map.
     *
     * @throws PwException If there was an error with a required configuration object.
     */
    public Building addBuilding(BuildingOptions options) throws PwException{
        // Works per id: a second call with an already known id returns the existing Building and
        // ignores the new options.
        Building building = buildingsById.get(options.getId());
        if (building == null){
            building = new Building(this, options);
            buildingsById.put(options.getId(), building);
        }

        return building;
    }

    /**
     * @return A List<Building> which are already on the Map.
     */
    public List<Building> getBuildings(){
        // Returns a fresh list, in ascending id order because LongSparseArray keeps its keys
        // sorted. Editing the list does not change the map.
        List<Building> buildings = new ArrayList<>(buildingsById.size());
        for (int i=0; i < buildingsById.size(); i++){
            buildings.add(buildingsById.valueAt(i));
        }

        return buildings;
    }

    /**
     * Gets a {@link Building} by its unique Id.
     *
     * @param buildingId The unique Id of the Building to retrieve
     *
     * @return A Building based off it's id.
     */
    public Building getBuilding(long buildingId){
        // Returns null when no building has this id.
        return buildingsById.get(buildingId);
    }

    /**
     * Add a Route to the {@link DorvofenMap}.
     *
     * @param options RouteOptions that configure the Route to add to the Map.
     *
     * @return A {@link Route}.
     */
    public Route addRoute(RouteOptions options) {
        // Each call creates a new Route, and this map does not track it.
        return new Route(this, options);
    }

    /**
     * @return The {@link android.content.Context} associated with the Map.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Set a listener for map camera change events.
     * @param listener The callback that will be run.
     */
    public void addOnCameraChangedListener(GoogleMap.OnCameraChangeListener listener){
        this.listener.addOnCameraChangedListener(listener);
    }

    /**
     * Remove the {@link com.google.android.gms.maps.GoogleMap.OnCameraChangeListener}.
     * @param listener The callback to Remove.
     */
    public void removeOnCameraChangedListener(GoogleMap.OnCameraChangeListener listener){
        this.listener.removeOnCameraChangedListener(listener);
    }

    /**
     * Set the RouteConfiguration to customize the route colors etc.
     * @param config The RouteConfig to use
     */
    public void setRouteConfig(RouteConfig config){
        routeConfig = config;
    }

    /**
     * Returns the RouteConfiguration which is applied to new Routes.
     * @return The RouteConfig
     */
    public RouteConfig getRouteConfig(){
        return routeConfig;
    }

    /**
     * Wraps all camera change listeners in a single listener.
     */
    private static class DelegateOnCameraChangedListener implements GoogleMap.OnCameraChangeListener {

        private List<GoogleMap.OnCameraChangeListener> listeners;

        DelegateOnCameraChangedListener(){
            listeners = new ArrayList<>();
        }

        public void addOnCameraChangedListener(GoogleMap.OnCameraChangeListener listener) {
            // Duplicates are allowed. A listener added twice is called twice, and each remove
            // drops only one copy.
            listeners.add(listener);
        }

        public void removeOnCameraChangedListener(GoogleMap.OnCameraChangeListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Listeners run in registration order. Adding or removing a listener from inside a
            // callback takes effect from the next camera change.
            for (GoogleMap.OnCameraChangeListener each: new ArrayList<>(listeners)) {
                each.onCameraChange(cameraPosition);
            }
        }
    }
}
