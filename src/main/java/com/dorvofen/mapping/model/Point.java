/*
 * Wraps one map point of interest built from a PointOptions, copying its fields and, when bound to
 * a DorvofenMap, managing two Google Maps markers for it: an icon marker and a labelled text
 * marker. setVisible must run first on a map-bound point; it builds the marker options and bounds
 * from the default icon, starts an optional Picasso download of a custom icon, and then calls
 * maybeShowMarker. setShowText and setCameraZoomLevel also lead into maybeShowMarker, which uses
 * visibility, camera zoom and the text flag to decide which marker appears. When the custom icon
 * arrives, MarkerTarget swaps it into both the options and any live markers.
 */
package com.dorvofen.mapping.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Map;

/**
 * Represents a point to be added to a map.
 */
public class Point {
    /**
     * Side length in dp of a downloaded custom icon; pxFromDp converts it to pixels before
     * resizing.
     */
    private static final int ICON_DIMENSIONS_DP = 24;

    private Context context;
    private PointOptions options;
    private DorvofenMap map;

    /**
     * Icon marker and the options and pixel bounds it is built from; mapMarkerBounds stays null
     * until setVisible first runs on a map-bound point, and setVisible uses that null to build
     * everything only once.
     */
    private Marker mapMarker;
    private MarkerOptions mapMarkerOptions;
    private Rect mapMarkerBounds;
    /**
     * Kept in a field because Picasso holds targets only weakly; without it the target could be
     * collected before the download finishes.
     */
    private MarkerTarget mCustomTarget;

    /**
     * Label marker shown instead of the icon marker when showText is set and the point has a name;
     * its options exist only when name is non-null.
     */
    private Marker textMarker;
    private MarkerOptions textMarkerOptions;
    private Rect textMarkerBounds;
    private boolean showText = true;

    private boolean isVisible = true;
    /**
     * Starts at 0, so a point with a positive zoomLevel stays hidden until setCameraZoomLevel
     * reports a zoom past its threshold.
     */
    private float currentZoomLevel;

	private long id;
    private String description;
    private String name;
    private float zoomLevel;
    private float maxZoomLevel;
    private long poiType;
    private String category;
    private boolean isActive;
    private String imageUrl;
    private boolean isExit;
    private boolean isAccessible;
    private String portalId;
    private long level;
    private String annotation;
    private String iconUrl;
    private String customIconImageUrl;
    private Map<String,String> metaData;
    private float iconScale;
    private LatLng location;

    /**
     * Resolved type object set separately through setPoiType; the poiType field holds only the
     * numeric id copied from the options.
     */
    private PoiType typeObject;

    /**
     * Builds a Point instance that is not attached to a map.
     *
     * @param context
     *            The context of the application
     * @param options
     *            The PointOptions to be used for this POI
     */
    Point(Context context, PointOptions options) {
        // With no map, setVisible and maybeShowMarker return at once, so this point never creates
        // markers.
        this.context = context;
        this.options = options;
        
        id = options.getId();
        description = options.getDescription();
        name = options.getName();
        zoomLevel = options.getZoomLevel();
        maxZoomLevel = options.getMaxZoomLevel();
        poiType = options.getPoiType();
        category = options.getCategory();
        imageUrl = options.getImageUrl();
        isExit = options.isExit();
        isAccessible = options.isAccessible();
        isActive = options.isActive();
        portalId = options.getPortalId();
        level = options.getLevel();
        annotation = options.getAnnotation();
        iconUrl = options.getIconUrl();
        customIconImageUrl = options.getCustomIconImageUrl();
        metaData = options.getMetaData();
        iconScale = options.getIconScale();
        location = options.getLocation();
    }

    /**
     * Builds a Point instance based on PointOptions that is rendered on the
     * given {@link DorvofenMap}.
     * 
     * @param map
     *            A Dorvofen map to render point on.
     * @param options
     *            The PointOptions to be used for this Point
     */
    Point(DorvofenMap map, PointOptions options) {
        this.map = map;
        // The context comes from the map and is used later for drawables, the Picasso cache and
        // label rendering.
        this.context = map.getContext();
        this.options = options;

        id = options.getId();
        description = options.getDescription();
        name = options.getName();
        zoomLevel = options.getZoomLevel();
        maxZoomLevel = options.getMaxZoomLevel();
        poiType = options.getPoiType();
        category = options.getCategory();
        imageUrl = options.getImageUrl();
        isExit = options.isExit();
        isAccessible = options.isAccessible();
        isActive = options.isActive();
        portalId = options.getPortalId();
        level = options.getLevel();
        annotation = options.getAnnotation();
        iconUrl = options.getIconUrl();
        customIconImageUrl = options.getCustomIconImageUrl();
        metaData = options.getMetaData();
        iconScale = options.getIconScale();
        location = options.getLocation();
    }
    
    public void setPoiType(PoiType poiType) {
       this.typeObject = poiType; 
    }
    
    public PoiType getPoiTypeObject() {
        return typeObject;
    }

    /**
     * Gets the PointOptions object associated with this POI.
     *
     * @return A PointOptions object representing this POI.
     * */
    public PointOptions getPointOptions() {
        return options;
    }

	/**
	 * Get the id associated with this POI.
	 * @return
	 * 			Id representing this POI
	 */
	public long getId() {
		return id;
	}

    /**
     * Gets the description for this POI.
     *
     * @return Description for this POI.
     */
    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
    
    public float getZoomLevel() {
       return zoomLevel; 
    }
    
    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }
    
    public long getPoiTypeId() {
        return poiType;
    }
    
    public String getCategory() {
        return category;
    }
    
    public boolean isActive() {
        return isActive;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public boolean isExit() {
        return isExit;
    }
    
    public boolean isAccessible() {
        return isAccessible;
    }
    
    public String getPortalId() {
        return portalId;
    }
    
    public long getLevel() {
        return level;
    }
    
    public String getAnnotation() {
        return annotation;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }
    
    public String getCustomIconImageUrl() {
        return customIconImageUrl;
    }
    
    public Map<String,String> getMetaData() {
        return metaData;
    }
    
    public float getIconScale() {
        return iconScale;
    }
    
    public LatLng getLocation() {
        return location;
    }

    /**
     * Pixel size of the icon bitmap, null until setVisible builds it on a map-bound point.
     */
    Rect getMapMarkerBounds() {
        return mapMarkerBounds;
    }

    /**
     * One Picasso instance shared by all points; volatile so the double-checked locking in
     * getPoiPicasso publishes it fully built.
     */
    private static volatile Picasso poiPicasso;

    private static Picasso getPoiPicasso(Context context){
        // Checks once without the lock, then again inside it, so two threads racing on the first
        // call build only one instance.
        if(poiPicasso == null){
            synchronized (Point.class){
                if (poiPicasso == null) {
                    // Downloads are cached on disk in a "pw-pois" folder under the app cache
                    // directory.
                    File cacheDirectory = new File(context.getCacheDir(), "pw-pois");
                    poiPicasso = new Picasso.Builder(context)
                            .downloader(new OkHttp3Downloader(cacheDirectory))
                            .loggingEnabled(false)
                            .build();
                }
            }
        }

        return poiPicasso;
    }

    /**
     * Receives the custom icon bitmap from Picasso and replaces the default icon for both markers.
     */
    private class MarkerTarget implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Generate a BitmapDescriptor from the loaded image for the
            // google map API
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            // Updating the options matters as well as the live marker: a marker created later by
            // createMarker, or a text marker re-added by maybeShowMarker, is built from these
            // options.
            mapMarkerOptions.icon(bitmapDescriptor);
            mapMarkerOptions.anchor(0.5f, 0.5f);
            // Bounds follow the downloaded bitmap, which was resized to ICON_DIMENSIONS_DP on each
            // side, e.g. 48 by 48 pixels at density 2.
            mapMarkerBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (mapMarker != null) {
                mapMarker.setIcon(bitmapDescriptor);
            }

            // If we have a name, then create what the title bitmap should look
            // like
            if (name != null) {
                // The label is rebuilt around the new bitmap, so its size and anchor may change;
                // both are copied to the options, the bounds and any live text marker.
                IconGenerator.Icon dummyIcon = IconGenerator.makeIcon(context, name, bitmap);
                BitmapDescriptor textMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(dummyIcon.bitmap);
                textMarkerOptions.icon(textMarkerDescriptor);
                textMarkerOptions.anchor(dummyIcon.anchor.x, dummyIcon.anchor.y);
                textMarkerBounds = new Rect(0, 0, dummyIcon.bitmap.getWidth(), dummyIcon.bitmap.getHeight());
                if (textMarker != null) {
                    textMarker.setAnchor(dummyIcon.anchor.x, dummyIcon.anchor.y);
                    textMarker.setIcon(textMarkerDescriptor);
                }
            }
        }

        /**
         * A failed download leaves the default icon and label in place.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    /**
     * Valid only after setVisible has built the options; before that mapMarkerOptions is null.
     */
    PointF getMapMarkerAnchor() {
        return new PointF(mapMarkerOptions.getAnchorU(), mapMarkerOptions.getAnchorV());
    }

    Rect getTextMarkerBounds() {
        return textMarkerBounds;
    }

    PointF getTextMarkerAnchor() {
        return new PointF(textMarkerOptions.getAnchorU(), textMarkerOptions.getAnchorV());
    }

    /**
     * The bounds returned match the marker drawn in the current mode: the label when showText is
     * set and the point has a name, otherwise the icon.
     */
    public Rect getMarkerBounds() {
       if (showText && name != null) {
           return textMarkerBounds;
       }

       return mapMarkerBounds;
    }

    /**
     * Records the flag even when there is no map; with a map, the first call also builds marker
     * options from the default icon before the markers are shown or hidden.
     */
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;

        if (map == null) {
            return;
        }

        // Acts as a first-call check: the bounds are set right inside this block, so it runs once
        // per point.
        if (mapMarkerBounds == null) {
            // Start with the default POI icon and generate a BitmapDescriptor
            // for the google map API
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.pw__mapping__default_poi_ic);
            // Assumes the default icon resource is a bitmap drawable, since the cast accepts
            // nothing else.
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            mapMarkerBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            mapMarkerOptions = new MarkerOptions().position(location)
                    .anchor(0.5f, 0.5f).title(name)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap));

            // If we have a name, then create what the title bitmap should look
            // like
            if (name != null) {
                // The label image is generated from the name and the icon bitmap; its bounds drive
                // getMarkerBounds when text is shown.
                IconGenerator.Icon dummyIcon = IconGenerator.makeIcon(context, name, bitmap);
                textMarkerBounds = new Rect(0, 0, dummyIcon.bitmap.getWidth(), dummyIcon.bitmap.getHeight());
                textMarkerOptions = new MarkerOptions().position(location)
                        .anchor(0.5f, 0.5f).title(name)
                        .icon(BitmapDescriptorFactory.fromBitmap(dummyIcon.bitmap));
            }

            // If a custom icon URL is set, download that image and use it as
            // the marker icon once loaded
            if (customIconImageUrl != null && customIconImageUrl.length() > 0) {
                mCustomTarget = new MarkerTarget();
                // Converts 24 dp using the system display density, e.g. 24 at density 1.5 gives 36
                // pixels.
                int width = pxFromDp(ICON_DIMENSIONS_DP);
                int height = pxFromDp(ICON_DIMENSIONS_DP);
                getPoiPicasso(context)
                        .load(customIconImageUrl)
                        .resize(width, height)
                        .placeholder(R.drawable.pw__mapping__default_poi_ic)
                        .into(mCustomTarget);
            }
        }

        maybeShowMarker();
    }

    /**
     * The cast truncates toward zero, so 24 dp at density 1.33 gives 31 pixels rather than 32.
     */
    private int pxFromDp(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Switching mode swaps between the icon marker and the text marker through maybeShowMarker.
     */
    void setShowText(boolean showText) {
        this.showText = showText;
        maybeShowMarker();
    }

    boolean isShowText() {
        return this.showText;
    }

    /**
     * Each new camera zoom is rechecked against this point's threshold, so zoom-gated points
     * appear or hide as the zoom changes.
     */
    void setCameraZoomLevel(float currentZoomLevel) {
        this.currentZoomLevel = currentZoomLevel;
        maybeShowMarker();
    }

    /**
     * Requires mapMarkerOptions, which setVisible builds; the marker is tagged with this point's
     * options and handed back to them.
     */
    void createMarker() {
        mapMarker = map.getGoogleMap().addMarker(mapMarkerOptions);
        mapMarker.setTag(options);
        options.marker(mapMarker);
    }

    /**
     * Adds the icon marker on the first call even if the point ends up hidden, then shows exactly
     * one of the two markers or hides both.
     */
    private void maybeShowMarker() {
        if (map == null) {
            return;
        }

        // If our map mapMarker has not been created yet, lets create it now
        if (mapMarker == null) {
            createMarker();
        }

        // A positive zoomLevel sets a minimum camera zoom of zoomLevel times 0.75 plus 17; for
        // zoomLevel 4 that is 20, so the point hides at camera zoom 19.5 and shows at 20. A
        // zoomLevel of 0 or less never hides by zoom.
        if (!isVisible || (this.zoomLevel > 0 && currentZoomLevel < this.zoomLevel * 0.75 + 17.0)) {
            hide();
            return;
        }

        // If we're still here, we need to maybe render the titles and markers
        if (showText && name != null) {
            // If the icon marker had its info window open, it is reopened on the text marker, so
            // switching modes keeps it showing.
            boolean infoWindowShown = false;
            if (mapMarker != null) {
                infoWindowShown = mapMarker.isInfoWindowShown();
                mapMarker.setVisible(false);
            }

            // Added only when missing; hide and the other branch remove it, so each re-show builds
            // it fresh from textMarkerOptions.
            if (textMarker == null) {
                textMarker = map.getGoogleMap().addMarker(textMarkerOptions);
                textMarker.setTag(options);

                if (infoWindowShown) {
                    textMarker.showInfoWindow();
                }
            }
        } else {
            // The text marker is removed rather than hidden, and its open info window carries over
            // to the icon marker.
            boolean infoWindowShown = false;
            if (textMarker != null) {
                infoWindowShown = textMarker.isInfoWindowShown();
               textMarker.remove();
               textMarker = null;
            }

            if (mapMarker != null) {
                mapMarker.setVisible(true);

                if (infoWindowShown) {
                    mapMarker.showInfoWindow();
                }
            }
        }
    }

    /**
     * The icon marker is kept and only hidden, while the text marker is removed and later rebuilt
     * from its options.
     */
    private void hide() {
        if (mapMarker != null) {
            mapMarker.setVisible(false);
        }

        if (textMarker != null) {
            textMarker.remove();
            textMarker = null;
        }
    }

    /**
     * Unlike hide, this removes both markers from the map; a later maybeShowMarker would add the
     * icon marker again through createMarker.
     */
    public void removeMarker() {
        if (mapMarker != null) {
            mapMarker.remove();
            mapMarker = null;
        }

        if (textMarker != null) {
            textMarker.remove();
            textMarker = null;
        }
    }

}
