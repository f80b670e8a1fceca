/*
 * Turns a list of route maneuver pairs into RecyclerView rows, each with a bold direction
 * sentence, an optional distance in feet and an icon. onBindViewHolder takes a row's text and icon
 * from the pair's turn maneuver. When that is null, it builds an arrival row from the destination
 * point instead, and the distance comes from the pair's main maneuver. Floor changes are described
 * by floorChangeDescriptionForManeuver, which both getManeuverDirection and getImageResId call,
 * and their icon is chosen by searching that generated text. updateDataList replaces the rows and
 * the destination together and redraws the list.
 */
package com.mirorex.mobileapp.wayfinding;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.mirorex.mobileapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouterListAdapter extends RecyclerView.Adapter<RouterListAdapter.ViewHolder> {
    /**
     * Holds the list object passed to the constructor, not a copy, so updateDataList clears and
     * refills the caller's own list.
     */
    private List<ManeuverPair> maneuvers = new ArrayList<>();
    /**
     * Destination used only by the arrival row, whose name replaces %s in the arrival string.
     */
    private PointOptions destinationPoi;
    private Context mContext;

    public RouterListAdapter(Context context, List<ManeuverPair> maneuverList, PointOptions destinationPoi) {
        this.maneuvers = maneuverList;
        this.destinationPoi = destinationPoi;
        this.mContext = context;
    }

    /**
     * The destination is set before the rows are rebound so arrival rows read the new name, and
     * notifyDataSetChanged redraws every row because no finer change set is computed.
     */
    public void updateDataList(List<ManeuverPair> maneuverList, PointOptions destinationPointOptionsitem) {
        this.destinationPoi = destinationPointOptionsitem;
        this.maneuvers.clear();
        this.maneuvers.addAll(maneuverList);
        notifyDataSetChanged();
    }


    @Override
    public RouterListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.router_row, parent, false);
        RouterListAdapter.ViewHolder vh = new RouterListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RouterListAdapter.ViewHolder holder, int position) {

        // The pair's turnManeuver picks the text and icon, while its mainManeuver supplies the
        // distance.
        ManeuverPair element = maneuvers.get(position);
        RouteManeuverOptions turnManeuver = element.turnManeuver;
        int imageResId = 0;
        String directionDescription = "";
        String distanceText = "";

        //Set maneuver name and icon
        if (turnManeuver != null) {
            directionDescription = getManeuverDirection(maneuvers.get(position).turnManeuver);
            imageResId = getImageResId(maneuvers.get(position).turnManeuver);
        } else {
            if (mContext != null) {
                directionDescription = mContext.getString(R.string.you_will_arrive).replace("%s", destinationPoi.getName());
            }
            imageResId = R.drawable.directionicon_arrived;
        }

        //Set distance label
        if(!directionDescription.contains(mContext.getString(R.string.elevator)))
        {
            if(element.mainManeuver != null && maneuvers.get(position).mainManeuver.getDistance() != 0) {
                // Rounds to whole feet: 12.6 becomes 13, and the label is the distance_feet string
                // with %d replaced by 13, led by a space so it stands apart from the bold text.
                int distance = (int) Math.round(maneuvers.get(position).mainManeuver.getDistance());
                //set label
                if (mContext != null && distance != 0 && distance != 60) {
                    String distance_feet = mContext.getString(R.string.distance_feet);
                    String feet = String.valueOf(distance);
                    distance_feet = distance_feet.replace("%d", feet);
                    distanceText = " " + distance_feet;
                }
            }

        }

        // The direction goes in bold and the distance follows in a separate tag, so only the
        // direction renders bold.
        holder.routeDirection.setText(Html.fromHtml("<b>" + directionDescription + "</b><normal>" + distanceText + "</normal>"));

        // When no icon matches, the image view is cleared, so a recycled holder shows no icon.
        if (imageResId != 0) {
            holder.routeIcon.setImageResource(imageResId);
        } else {
            holder.routeIcon.setImageDrawable(null);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView routeDirection;
        public ImageView routeIcon;


        public ViewHolder(View itemView) {
            super(itemView);
            routeDirection = itemView.findViewById(R.id.route_direction_description);
            routeIcon = itemView.findViewById(R.id.route_direction_icon);

        }
    }

    @Override
    public int getItemCount() {
        return maneuvers.size();
    }


    /**
     * Builds English text from the enum name: LEFT gives Turn left, and BEAR_RIGHT gives Bear
     * right once the BEAR_ prefix is removed. Floor changes get the generated floor text, and any
     * other direction yields an empty string.
     */
    private String getManeuverDirection(RouteManeuverOptions maneuver) {
        String direction = "";
        switch (maneuver.getDirection()) {
            case LEFT:
            case RIGHT:

                direction = "Turn ";
                direction += maneuver.getDirection().name().toLowerCase(Locale.ROOT);
                break;

            case BEAR_LEFT:
            case BEAR_RIGHT:

                direction = "Bear ";
                direction += maneuver.getDirection().name().replace("BEAR_", "").toLowerCase(Locale.ROOT);
                break;

            case FLOOR_CHANGE:
                direction = floorChangeDescriptionForManeuver(mContext, maneuver);
                break;

            default:
                break;
        }

        return direction;

    }

    /**
     * Picks the method by searching the last point's lowercased name for the elevator string, then
     * the stairs string, leaving it empty when neither matches or the name is null. It then fills
     * floor_change_message_format with that method, an up, down or plain to phrase, and the last
     * point's level. The points list must not be empty.
     */
    private String floorChangeDescriptionForManeuver(Context context, RouteManeuverOptions maneuver) {
        PointOptions endPoint = maneuver.getPoints().get(maneuver.getPoints().size() - 1);
        String floorName = endPoint.getName();
        String floorChangeMethod;
        if (floorName != null
                && floorName.toLowerCase(Locale.ROOT).contains(context.getString(R.string.elevator))) {
            floorChangeMethod = context.getString(R.string.elevator);
        } else if (floorName != null
                && floorName.toLowerCase(Locale.ROOT).contains(context.getString(R.string.stairs))) {
            floorChangeMethod = context.getString(R.string.stairs);
        } else {
            floorChangeMethod = "";
        }

        String floorChangeDirection;
        FloorChangeDirection direction = directionForManeuver(maneuver);
        if (direction == FloorChangeDirection.PWManeuverDisplayHelperFloorChangeDirectionUp) {
            floorChangeDirection = context.getString(R.string.up_to_level);
        } else if (direction == FloorChangeDirection.PWManeuverDisplayHelperFloorChangeDirectionDown) {
            floorChangeDirection = context.getString(R.string.down_to_level);
        } else {
            floorChangeDirection = context.getString(R.string.to);
        }
        return String.format(Locale.US, context.getString(R.string.floor_change_message_format), floorChangeMethod, floorChangeDirection, endPoint.getLevel());
    }

    /**
     * SameFloor is the fallback when start and end share a level, and it maps to the plain to
     * phrase.
     */
    private enum FloorChangeDirection {
        PWManeuverDisplayHelperFloorChangeDirectionSameFloor,
        PWManeuverDisplayHelperFloorChangeDirectionUp,
        PWManeuverDisplayHelperFloorChangeDirectionDown
    }

    /**
     * Returns the direction of the floor change for a manuever.
     */
    private FloorChangeDirection directionForManeuver(RouteManeuverOptions maneuver) {
        PointOptions startPoint = maneuver.getPoints().get(0);
        PointOptions endPoint = maneuver.getPoints().get(maneuver.getPoints().size() - 1);
        // Only the first and last points are compared, so level 1 to level 3 gives Up; a
        // single-point list compares a point with itself and gives SameFloor.
        if (startPoint.getLevel() < endPoint.getLevel()) {
            return FloorChangeDirection.PWManeuverDisplayHelperFloorChangeDirectionUp;
        } else if (startPoint.getLevel() > endPoint.getLevel()) {
            return FloorChangeDirection.PWManeuverDisplayHelperFloorChangeDirectionDown;
        } else {
            return FloorChangeDirection.PWManeuverDisplayHelperFloorChangeDirectionSameFloor;
        }
    }

    /**
     * Returns 0 for directions without an icon, and onBindViewHolder treats 0 as clearing the
     * image.
     */
    private int getImageResId(RouteManeuverOptions maneuver) {
        int imageResId = 0;
        switch (maneuver.getDirection()) {
            case LEFT:
                imageResId = R.drawable.directionicon_turnleft;
                break;

            case RIGHT:
                imageResId = R.drawable.directionicon_turnright;
                break;

            case BEAR_LEFT:
                imageResId = R.drawable.directionicon_bearleft;
                break;

            case BEAR_RIGHT:
                imageResId = R.drawable.directionicon_bearright;
                break;

            case FLOOR_CHANGE:
                // The floor icon comes from searching the generated text: the elevator string
                // selects elevator icons, and anything else, including an empty method, selects
                // stairs icons. Within each, the down string selects the down variant over up.
                String floorChangeDescription = floorChangeDescriptionForManeuver(mContext, maneuver);
                if (floorChangeDescription.toLowerCase().contains(mContext.getString(R.string.elevator))) {
                    if (floorChangeDescription.toLowerCase().contains(mContext.getString(R.string.down))) {
                        imageResId = R.drawable.directionicon_elevetordown;
                    } else {
                        imageResId = R.drawable.directionicon_elevetorup;
                    }
                } else { // stairs
                    if (floorChangeDescription.toLowerCase().contains(mContext.getString(R.string.down))) {
                        imageResId = R.drawable.directionicon_stairsdown;
                    } else {
                        imageResId = R.drawable.directionicon_stairsup;
                    }
                }
                break;

            default:
                break;
        }
        return imageResId;
    }
}
