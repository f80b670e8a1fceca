/*
 * Groups a main route maneuver with a turn maneuver.
 */
package com.mirorex.mobileapp.wayfinding;

import com.dorvofen.mapping.model.RouteManeuverOptions;

public class ManeuverPair {

    RouteManeuverOptions mainManeuver;

    RouteManeuverOptions turnManeuver;

}
