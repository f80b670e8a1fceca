/*
 * Grid adapter that shows one cell per POI type, each with a type label and an icon that Picasso
 * loads. The constructor copies the map's keys into a sorted list. Each position indexes that
 * list, and the resulting key looks up the AvailablePoi in the same map. Tapping a cell toggles
 * that entry's selection flag and passes the entry to the registered OnSelectPoiFilterListener.
 * The cell's opacity changes only on the next getView.
 */
package com.mirorex.mobileapp.wayfinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mirorex.mobileapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class FilterMenuGridAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * This map is shared with the caller, so selection changes made on a tap also show up in the
     * caller's map.
     */
    private Map<String, AvailablePoi> mData;
    private ArrayList<String> poiTypeList;
    private OnSelectPoiFilterListener callback;

    public void setOnPoiTypeSelectedListener(OnSelectPoiFilterListener onPoiSelected) {
        callback = onPoiSelected;
    }

    public FilterMenuGridAdapter(Context c, Map<String, AvailablePoi> availablePois) {
        this.mContext = c;
        this.mData = availablePois;
        // The key list is built only here; keys added to the map later are not shown unless
        // convertMapToList runs again.
        convertMapToList(availablePois);
    }

    public void convertMapToList(Map<String, AvailablePoi> availablePoisMap) {

        //Converting Map to ArrayList
        Set<String> poiTypeSet = availablePoisMap.keySet();
        poiTypeList = new ArrayList<String>(poiTypeSet);

        //Sorting ArrayList
        Collections.sort(poiTypeList, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
    }


    @Override
    public int getCount() {
        return poiTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view skips inflation and keeps the tag set for the position it was first
        // created for; everything below is rebound for the current position in both cases.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.filter_cell, null);

            view.setTag(("filter_cell_" + position));

        }
        final AvailablePoi poi = mData.get(poiTypeList.get(position));

        TextView poiTypeText = (TextView) view.findViewById(R.id.filter_poi_type);
        ImageView poiIcon = (ImageView) view.findViewById(R.id.filter_poi_icon);

        String url = mData.get(poiTypeList.get(position)).getPoiUrl();
        Picasso.with(mContext).load(url).fit().centerCrop().into(poiIcon);

        poiTypeText.setText(poiTypeList.get(position));
        // Unselected types are drawn at 40% opacity and selected ones at full opacity.
        if (!poi.isSelected()) {

            view.setAlpha(0.4f);

        } else {

            view.setAlpha(1.0f);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cell is not redrawn here; the listener receives the entry with its flag
                // already toggled.
                poi.setSelected(!poi.isSelected());

                if (callback != null)
                    callback.onPoiFilterSelected(poi);

            }
        });
        return view;
    }


    /**
     * Receives the AvailablePoi whose selection flag was just toggled.
     */
    public interface OnSelectPoiFilterListener {
        public void onPoiFilterSelected(AvailablePoi poi);
    }


}
