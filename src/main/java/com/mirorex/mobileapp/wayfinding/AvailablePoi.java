/*
 * Mutable holder for one point-of-interest filter entry: a name, a type, an icon URL and a
 * selection flag. FilterMenuGridAdapter reads the URL and the flag when it draws a cell and flips
 * the flag on each tap.
 */
package com.mirorex.mobileapp.wayfinding;

public class AvailablePoi {

    private String poiName;
    private String poiType;
    private String poiUrl;
    /**
     * Starts as false, so a new entry is drawn dimmed until it is tapped.
     */
    private boolean isSelected = false;


    public AvailablePoi() {

    }

    public String getPoiType() {
        return poiType;
    }

    public void setPoiType(String poiType) {
        this.poiType = poiType;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getPoiUrl() {
        return poiUrl;
    }

    public void setPoiUrl(String poiUrl) {
        this.poiUrl = poiUrl;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }
}
