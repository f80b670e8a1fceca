/*
 * Estimates a device's next X/Y position by dead reckoning, advancing the last position along a
 * compass-derived heading at a speed chosen from a motion flag. Callers set up state through
 * chained setters (timestamp, compass, linear acceleration, angle, position) and then call
 * estimate, which stores the new point as the current position so the next step continues from it.
 * When snapping is enabled and both a context and a path JSON are set, the step follows the
 * nearest map path and is snapped onto it. executeTest replays a recorded JSON log, dead-reckoning
 * only inside the given index ranges and taking recorded estimates elsewhere.
 */
package com.dranotia.android.deadReckoning;

import android.content.Context;

import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.deadReckoning.filter.BaseFilter;
import com.dranotia.android.deadReckoning.path.MSTPath;
import com.dranotia.android.deadReckoning.path.MSTWayfinder;
import com.dranotia.android.deadReckoning.path.PathHelper;
import com.dranotia.android.deadReckoning.path.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistDeadReckoning {

	protected static String tag = "MistDeadReckoning";

	/**
	 * Optional filters: when null, estimate skips offset smoothing and setCurrentHeading reads
	 * only the newest magnetic value.
	 */
	private BaseFilter offsetFilter = null;
	private BaseFilter speedFilter = null;
	private BaseFilter magneticFilter = null;

	/**
	 * Degrees added to the converted heading in estimate; it stays 0 until the offset filter has
	 * run at least once.
	 */
	private Double deviceOffset = 0.0d;
	private boolean useOffset = true;

	/**
	 * Holds raw compass degrees after setCurrentHeading, but estimate overwrites it in place with
	 * the converted value (180 minus the reading), which stays there until the next
	 * setCurrentHeading.
	 */
	private double currentHeading = 0;

	/**
	 * Last accepted heading, reused when the -370 sentinel arrives.
	 */
	private double lastHeading = 0;

	private double angle = 0;
	private boolean useAngle = false;
	private double currentX = 0d;
	private double currentY = 0d;
	private double lastX = 0;
	private double lastY = 0;

	/**
	 * A value of 0 means no timestamp has been recorded yet, so the delta stays 0 until a second
	 * timestamp arrives.
	 */
	private long calledTimeInMilliSec = 0;
	private long deltaBetweenTwoLastCalledTime = 0;

	private JSONArray linearAcc;

	/**
	 * Units per second. While useDefaultSpeed is true, estimate moves exactly 1 unit per step
	 * whenever motion is detected, whatever value is stored here.
	 */
	private double currentSpeed = 1;
	private boolean useDefaultSpeed = true;
	private boolean canUseSnapToPath = false;

	PathHelper pathHelper;
	private JSONObject availablePath;
	private MSTMap map;
	private Context context;
	/**
	 * Counts in-motion steps whose previous move had zero length, and is reset to 0 whenever no
	 * motion is detected.
	 */
	private int stuckCount = 0;
	private double clientCalculatedOffset = 0;


	/**
	 * From the second call on, stores the milliseconds elapsed since the previous call; for
	 * example, 1000 followed by 3500 gives a delta of 2500.
	 */
	public MistDeadReckoning setCalledTimeInMilliSec(long milliSecond) {

		long nowSec = milliSecond;

		if (calledTimeInMilliSec != 0)
			deltaBetweenTwoLastCalledTime = (nowSec - calledTimeInMilliSec);

		calledTimeInMilliSec = nowSec;

		return this;

	}

	public MistDeadReckoning setAngle(double angle) {
		this.angle = angle;
		return this;
	}

	public MistDeadReckoning setUseAngle(boolean useAngle) {
		this.useAngle = useAngle;
		return this;
	}

	public MistDeadReckoning setLinearAcc(JSONArray linear) {

		this.linearAcc = linear;

		return this;
	}

	/**
	 * The old position is shifted into lastX/lastY before being replaced, so speed and stuck
	 * checks can measure the move between the two.
	 */
	public MistDeadReckoning setCurrentXAndY(double x, double y) {

		lastX = this.currentX;
		this.currentX = x;
		lastY = this.currentY;
		this.currentY = y;
		return this;

	}

	public MistDeadReckoning setUseOffset(boolean useOffset) {

		this.useOffset = useOffset;

		return this;
	}

	public MistDeadReckoning setCanUseSnapToPath(boolean canUseSnapToPath) {

		this.canUseSnapToPath = canUseSnapToPath;

		return this;

	}

	/**
	 * With a magnetic filter, every entry that has "magnetic" is passed to it. Without one, only
	 * the last entry is read. On a JSONException the heading stays 0 and is stored as a valid
	 * reading.
	 */
	public MistDeadReckoning setCurrentHeading(JSONArray compass) {

		Double heading = 0.d;

		try {

			if (magneticFilter != null) {

				heading = magneticFilter.filter(convertToDoubleArray(compass,
						"magnetic"));

			} else {

				if (compass.getJSONObject(compass.length() - 1).has("magnetic")) {

					heading = compass.getJSONObject(compass.length() - 1)
							.getDouble("magnetic");

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// -370 marks a missing compass reading; keep the previous heading
		if (heading == -370) {

			currentHeading = lastHeading;

		} else {

			currentHeading = heading;
			lastHeading = heading;

		}

		return this;
	}

	/**
	 * Collects the key's values in array order and skips entries that lack the key, so the result
	 * can be empty.
	 */
	private Double[] convertToDoubleArray(JSONArray compass, String key)
			throws JSONException {

		List<Double> list = new ArrayList<Double>();

		for (int i = 0; i < compass.length(); i++) {

			if (compass.getJSONObject(i).has(key)) {
				list.add(compass.getJSONObject(i).getDouble(key));

			}
		}

		return list.toArray(new Double[list.size()]);
	}

	public MistDeadReckoning setAvailablePath(JSONObject availablePath) {

		this.availablePath = availablePath;

		return this;

	}

	public MistDeadReckoning setMap(MSTMap map) {

		this.map = map;

		return this;
	}

	/**
	 * Also builds the PathHelper that snapToPath needs; until this is called, snapping returns the
	 * unchanged position.
	 */
	public MistDeadReckoning setContext(Context context) {

		this.context = context;

		pathHelper = new PathHelper(context);

		return this;
	}

	/**
	 * Divides the distance between the last and current positions by the millisecond delta and
	 * multiplies by 1000. For example, a move from (0,0) to (3,4) over 2500 ms gives 5/2500*1000 =
	 * 2.0. Results of 4 or more are ignored and the previous speed is kept.
	 */
	private void estimateSpeed() {

		double dis = 0d;

		if (deltaBetweenTwoLastCalledTime != 0) {

			dis = Math.sqrt(((currentX - lastX) * (currentX - lastX))
					+ ((currentY - lastY) * (currentY - lastY)));

			double speed = (dis / deltaBetweenTwoLastCalledTime) * 1000;

			if (speed < 4.0) // assuming the speed cant exeed 4 ms
			{
				currentSpeed = speed;
			}

			if (speedFilter != null) {

				currentSpeed = speedFilter.filter(new Double[] { currentSpeed });

			}
		}

		System.out.println("Curent speed is : " + deltaBetweenTwoLastCalledTime
				+ ", " + dis + "," + currentSpeed);
	}

	public MistDeadReckoning setOffsetFilter(BaseFilter filter) {
		this.offsetFilter = filter;

		return this;
	}

	public MistDeadReckoning setMagneticFilter(BaseFilter filter) {
		this.magneticFilter = filter;

		return this;
	}

	/**
	 * The trailing Z is matched as literal text, so the string is parsed in the formatter's
	 * default time zone.
	 */
	private Date toDate(String strDate) throws ParseException {

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

		Date date = null;

		date = format.parse(strDate);

		return date;

	}

	/**
	 * stoparr holds [start, end] index pairs that are consumed in order. Inside a range, the
	 * position is seeded from the recorded Estimate at start and then dead-reckoned. Outside a
	 * range, the recorded Estimate becomes the current position. With the pair [2,4], entries 0
	 * and 1 are copied, and entries 2 to 4 are estimated.
	 */
	public JSONArray executeTest(ArrayDeque<int[]> stoparr, JSONArray array)
			throws JSONException {

		JSONObject result;

		// The sentinel pair matches only index -1, so when no ranges are given every entry uses
		// its recorded estimate.
		int[] stopIndex = { -1, -1 };
		JSONArray predectionArry = new JSONArray();

		if (array != null) {

			if (stoparr != null) {
				if (!stoparr.isEmpty()) {
					stopIndex = stoparr.removeFirst();
				}
			}

			for (int i = 0; i < array.length(); i++) {

				result = array.getJSONObject(i);

				JSONObject estimated = result.getJSONObject("Estimate");
				double angle = result.getDouble("Angle");
				boolean useAngle = result.getBoolean("UseAngle");

				JSONObject dropObject = (JSONObject) result
						.get("LeInput");
				JSONObject obj = (JSONObject) dropObject
						.get("EpRequest");
				JSONArray linear = (JSONArray) obj
						.get("LinearAcc");
				JSONArray compass = new JSONArray();

				// A Compass value that is not an array becomes one sentinel entry, so
				// setCurrentHeading keeps the previous heading.
				try {
					compass = (JSONArray) obj.get("Compass");

				} catch (ClassCastException exc) {
					JSONObject comp = new JSONObject(
							"{magnetic :  -370}");
					compass.put(comp);

				}

				// A date that fails to parse leaves the previous timestamp and delta unchanged.
				try {
					Date timeInUtc = toDate(obj.getString("Date"));
					setCalledTimeInMilliSec(timeInUtc.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				setLinearAcc(linear);
				setCurrentHeading(compass);
				setAngle(angle);
				setUseAngle(useAngle);

				if (i >= stopIndex[0] && i <= stopIndex[1]) {

					if (i == stopIndex[0]) {

						setCurrentXAndY(estimated.getDouble("X"),
								estimated.getDouble("Y"));

					}

					estimated = estimate();

					JSONObject marker = obj.getJSONObject("Marker");

					System.out.println("diffrnce : " + i
							+ " = "
							+ (marker.getDouble("StaticX") - estimated
									.getDouble("X")));

					if (i == stopIndex[1]) {
						if (!stoparr.isEmpty()) {

							stopIndex = stoparr.removeFirst();
						}

					}

				} else {

					setCurrentXAndY(estimated.getDouble("X"),
							estimated.getDouble("Y"));
				}

				JSONObject newX_Y = new JSONObject();
				newX_Y.put("X", estimated.getDouble("X"));
				newX_Y.put("Y", estimated.getDouble("Y"));
				obj.put("ModifiedEstimate_Dr", newX_Y);
				predectionArry.put(newX_Y);

			}

		}

		return predectionArry;
	}

	@Deprecated
	public JSONObject execute(JSONArray compass, double x, double y,
			double angle, double travelledDistance) throws JSONException {

		JSONObject result = new JSONObject();
		return result;
	}

	/**
	 * Converts the heading, optionally folds in a filtered device offset, then adds sin and cos of
	 * the angle (rounded to two places) times speed and travel time. For example, an angle of 90
	 * with speed 1 and time 1 moves X by +1, and Y stays put because cos rounds to 0.
	 */
	public JSONObject estimate() throws JSONException {

		JSONObject result;

		boolean motion = LocalCloud.getInstance().detectMotion(linearAcc);

		// Because the conversion is applied to the field itself, a second estimate without a new
		// heading reverses it: 200 becomes 340, then 180-340 = -160 wraps back to 200.
		currentHeading = 180 - currentHeading;

		if (currentHeading < 0) {
			currentHeading = 360 + currentHeading;
		}

		if (offsetFilter != null && useOffset && useAngle) {

			double deviceOffsetB4 = angle - (90 - currentHeading);

			deviceOffset = offsetFilter.filter(new Double[] { (deviceOffsetB4) });

			System.out.println("Device Offset after filter " + deviceOffset);
		}

		// Java's % keeps the sign, so a negative offset can produce a negative angle here.
		double presentAngle = ((currentHeading + deviceOffset) % 360.0);

		// number of seconds the current speed is applied for
		long travelTime;

		// Outside the default-speed branch, travel time is whole seconds by integer division, so a
		// delta of 2500 ms gives 2.
		if (motion) {
			if (currentSpeed == 0.0) {
				currentSpeed = 1D;
			}

			if (!useDefaultSpeed) {

				travelTime = (deltaBetweenTwoLastCalledTime / 1000);

			} else {

				currentSpeed = 1;
				travelTime = 1;

			}

			if (deltaBetweenTwoLastCalledTime == 0) {

				deltaBetweenTwoLastCalledTime = 1;
			}

		} else {

			travelTime = 1;
		}
		double speed = 0.0d;

		if (motion) {
			speed = currentSpeed;
		} else {
			speed = 0.0d;
		}

		System.out.println("using speed " + speed);
		double newX = currentX + round(Math.sin(Math.toRadians(presentAngle)), 2) * speed * travelTime;
		double newY = currentY + round(Math.cos(Math.toRadians(presentAngle)), 2) * speed * travelTime;

		// If snapping throws, the straight-line point computed above is kept.
		if (canUseSnapToPath) {

			try {

				JSONObject snapped = snapToPath(currentX, currentY, speed, travelTime);
				newX = snapped.getDouble("X");
				newY = snapped.getDouble("Y");

			} catch (Exception exc) {
				System.out.println(exc);

			}
		}

		
		
		result = new JSONObject();
		
		// Runs before the positions shift, so it judges the move made by the previous estimate.
		handleStuckSituation(motion);
		
		// Shifting here lets the next estimate, speed estimate and stuck check see this step.
		lastX = currentX;
		lastY = currentY;
		currentX = newX;
		currentY = newY;

		
		result.put("X", newX);
		result.put("Y", newY);
		result.put("presentAngle", presentAngle);
		result.put("presentSpeed", speed);
		result.put("presentMotion", motion);
		result.put("lastLinearAcc", "");
		result.put("currentHeading", currentHeading);
		
		return result;
	}
	
	private void handleStuckSituation(boolean motion){
		
		double diff = Utility.distanceBetweenTwoPoints(lastX, lastY, currentX, currentY);
		
		if(motion){
			
			
			if(diff==0){
				stuckCount++;
			}
			
		}else{
			stuckCount = 0;
		}
		
		
	}

	/**
	 * Returns the input position unchanged unless both a PathHelper and path data are set.
	 * Otherwise it reloads the wayfinding data, moves along the bearing of the nearest path near
	 * the heading, scales to pixels by ppm, snaps within 5 units times ppm, and scales back. The
	 * last parameter receives the travel time in seconds.
	 */
	private JSONObject snapToPath(double currentX, double currentY,
			double speed, long deltaBetweenTwoLastCalledTime)
			throws JSONException {

		JSONObject result = new JSONObject();
		result.put("X", currentX);
		result.put("Y", currentY);

		if (pathHelper != null && availablePath != null) {

			pathHelper.loadWayfindingData(availablePath);

			MSTWayfinder wayFinder = pathHelper.getWayfinder();

			ArrayList<MSTPath> pathTobeUsed = wayFinder.getShowPathList(
					pathHelper.getNodes(), 1.0, 1.0, this.map);

			String nearestPositionName = wayFinder.getNearestPositionName(
					new MSTPoint(currentX, currentY), map);

			MSTPath nearestPathInclinedToAngle = wayFinder
					.getNearestPathInclinedToAngle(this.map,
							(float) currentX, (float) currentY, currentHeading,
							2.0);

			double pathAngle = wayFinder.getAngleFromTwoPoints(
					nearestPathInclinedToAngle.getStartingPoint(),
					nearestPathInclinedToAngle.getEndPoint());

			double newX = currentX
					+ round(Math.sin(Math.toRadians(pathAngle)), 2) * speed * deltaBetweenTwoLastCalledTime;
			double newY = currentY
					+ round(Math.cos(Math.toRadians(pathAngle)), 2) * speed * deltaBetweenTwoLastCalledTime;

			MSTPoint newXYbasedUponAngle = new MSTPoint(newX, newY);

			MSTPoint snappedPoint = wayFinder.getSnapPathPosition(
					(float) (newXYbasedUponAngle.getX() * map.getPpm()),
					(float) (newXYbasedUponAngle.getY() * map.getPpm()),
					pathTobeUsed, nearestPositionName, 5.0 * map.getPpm()).snappedPoint;

			MSTPoint modifiedNewPoint = new MSTPoint(snappedPoint.getX()
					/ map.getPpm(), snappedPoint.getY() / map.getPpm());

			result.put("X", modifiedNewPoint.getX());
			result.put("Y", modifiedNewPoint.getY());

		}

		return result;
	}

	/**
	 * The sign of the X change from the last position, or of the Y change when X is unchanged,
	 * picks the travel direction along each path touching the named position. Paths missing an
	 * endpoint are skipped. Returns the smallest bearing, or 500 when there are none.
	 */
	private double getAngleBasedUponPaths(String nearestPositionName,
			ArrayList<MSTPath> pathTobeUsed, MSTPoint mstPoint) {

		double angleToReturn = 0d;
		double forHeadingVariation = mstPoint.getX() - lastX;

		if (forHeadingVariation == 0) {
			forHeadingVariation = mstPoint.getY() - lastY;
		}

		ArrayList<MSTPath> paths = this.getPathStartingAndEndWith(
				nearestPositionName, pathTobeUsed);

		List<Double> listOfAngle = new ArrayList<Double>();
		for (MSTPath path : paths) {

			if (path == null
					|| (path != null && path.getEndPoint() == null)
					|| path.getStartingPoint() == null) {
				continue;
			}
			double angle = 0.0d;

			if (forHeadingVariation > 0) {

				angle = getAngleFromTwoPoints(path.getStartingPoint(),
						path.getEndPoint());

			} else {

				angle = getAngleFromTwoPoints(path.getEndPoint(),
						path.getStartingPoint());

			}

			listOfAngle.add(angle);

		}

		angleToReturn = 500;

		for (Double d : listOfAngle) {

			if (d < angleToReturn) {
				angleToReturn = d;

			}
		}

		System.out.println("D% " + "pathAngle" + " " + angleToReturn);

		return angleToReturn;
	}

	/**
	 * Keeps the paths whose start or end edge name equals edgeName.
	 */
	private ArrayList<MSTPath> getPathStartingAndEndWith(String edgeName,
			ArrayList<MSTPath> paths) {

		ArrayList<MSTPath> matchingPaths = new ArrayList<MSTPath>();

		for (MSTPath path : paths) {

			if (edgeName.equals(path.getStartingEdgeName())
					|| edgeName.equals(path.getEndEdgeName())) {

				matchingPaths.add(path);
			}

		}

		return matchingPaths;
	}

	/**
	 * Bearing measured clockwise from +Y. For example, (0,0) to (1,0) gives 90-0 = 90, (0,1) gives
	 * 0, and (-1,0) gives 90-180 = -90, which wraps to 270.
	 */
	private double getAngleFromTwoPoints(MSTPoint from, MSTPoint to) {

		double lengthX = to.getX() - from.getX();
		double lengthY = to.getY() - from.getY();

		double angle = 90 - Math.toDegrees(Math.atan2(lengthY, lengthX));

		if (angle < 0) {

			angle += 360;
		}

		return angle;
	}

	/**
	 * Scales by 10^places, rounds half up with Math.round, and scales back; for example, 0.7071
	 * becomes 70.71, rounds to 71, and returns 0.71.
	 */
	private double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

}
