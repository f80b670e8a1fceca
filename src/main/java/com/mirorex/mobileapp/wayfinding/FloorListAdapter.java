/*
 * RecyclerView adapter that lists floors as labelled buttons and tracks one selected level. A row
 * is styled white on raspberry when its level equals selectedFloor, and black on white otherwise.
 * A tap stores the new level, calls the OnSelectFloorListener and redraws every row so the
 * highlight moves. The listener must be set before rows are bound, because click handlers are
 * attached only when a listener is present.
 */
package com.mirorex.mobileapp.wayfinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvofen.mapping.model.FloorOptions;
import com.mirorex.mobileapp.R;

import java.util.List;

public class FloorListAdapter extends RecyclerView.Adapter<FloorListAdapter.ViewHolder> {

    private Context mContext;
    private List<FloorOptions> floorLevelList;

    private OnSelectFloorListener listener;

    /**
     * Holds a level compared against FloorOptions.getLevel; the constructor always replaces this
     * -1 with its own argument.
     */
    private long selectedFloor = -1;

    public interface OnSelectFloorListener {
        void onSelectFloor(long level);
    }

    public FloorListAdapter(Context mContext, List<FloorOptions> floorNameList, long selectedFloor) {
        this.floorLevelList = floorNameList;

        this.selectedFloor = selectedFloor;

        this.mContext = mContext;
    }

    public void setOnSelectFloorCallback(OnSelectFloorListener listener) {
        this.listener = listener;
    }

    /**
     * Does not redraw; the caller must notify the adapter before the new highlight appears.
     */
    public void setSelectedFloor(long selectedFloor) {
        this.selectedFloor = selectedFloor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.floor_row, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemLayoutView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        Long floorLevel = floorLevelList.get(position).getLevel();

        // Level 0 is labelled "B1"; every other level gets an "L" prefix, so 2 becomes "L2" and -1
        // becomes "L-1".
        if (floorLevel == 0)
            holder.floorName.setText("B1");
        else
            holder.floorName.setText("L" + floorLevel);

        // Both branches set the text color and background on every bind, which also clears styling
        // left on a recycled row.
        if (selectedFloor == floorLevelList.get(position).getLevel()) {

            holder.floorName.setTextColor(mContext.getResources().getColor(R.color.primary_white));
            holder.floorName.setBackground(mContext.getResources().getDrawable(R.drawable.raspberry_and_raspberry_border));

        } else {
            holder.floorName.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.floorName.setBackground(mContext.getResources().getDrawable(R.drawable.white_and_rapsberry_border));
        }

        if (listener != null) {
            holder.floorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // position is captured when the row is bound; the notifyDataSetChanged call
                    // below rebinds every row and refreshes these captured positions.
                    selectedFloor = floorLevelList.get(position).getLevel();

                    listener.onSelectFloor(floorLevelList.get(position).getLevel());

                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return floorLevelList.size();
    }

    /**
     * Holds the row's clickable container and its label, each looked up once per created view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout floorView;
        public TextView floorName;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            floorName = (TextView) itemLayoutView.findViewById(R.id.floor_name);
            floorView = (LinearLayout) itemLayoutView.findViewById(R.id.floor_view);
        }
    }
}
