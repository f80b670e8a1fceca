/*
 * Holds the tunable parameters of the positioning logic as public mutable fields, plus one
 * optional config object per location provider. The constructor fills numeric defaults and leaves
 * every provider config null, and other code overwrites fields directly; nothing here validates
 * values. toString dumps the scalar values and several provider configs. getActiveProviders turns
 * the non-null provider configs into an ordered list of display labels, so a provider counts as
 * active purely because its config is non-null.
 */
package com.dorvofen.azul.wrapper;

import java.util.ArrayList;

public class Settings {

    public float ALGORITHM_INTERVAL;

    /**
     * Never assigned in this class, so it stays null until set elsewhere, and toString does not
     * print it.
     */
    public String DEVICE_TYPE;

    /**
     * A non-null config is what toString and getActiveProviders treat as a present provider;
     * CONFIG_VBLE, CONFIG_CMX and CONFIG_SLY have no initializer and so start null like the rest.
     */
    public ConfigVble CONFIG_VBLE;
    public ConfigCMX CONFIG_CMX;
    public ConfigTrey CONFIG_TREY = null;
    public ConfigGPS CONFIG_GPS = null;
    public ConfigPrism CONFIG_PRISM = null;
    private ConfigIndoorAtlas CONFIG_INDOORATLAS = null;
    public ConfigAccuware CONFIG_ACCUWARE = null;
    public ConfigBLE CONFIG_BLE = null;
    public ConfigELM CONFIG_ELM = null;
    public ConfigAudit CONFIG_AUDIT = null;
    public ConfigSly CONFIG_SLY;
    public ConfigGuidePlan CONFIG_GUIDE_PLAN = null;

    public double DEGREE_OF_TOLERANCE_STRAIGHT;
    public double DEGREE_OF_TOLERANCE_TURN;
    public int COMPASS_VALUE_MAX_WEIGHT;
    public float COMPASS_SENSITIVITY;
    public int MARKOV_NUM_READINGS;
    public double MARKOV_READING_INTERVAL;
    public double MARKOV_WALK_THRESHOLD_MIN;
    public double MARKOV_WALK_THRESHOLD_MAX;
    public int MARKOV_MAX_QUEUE_SIZE;
    public double MARKOV_COMPUTED_SPEED_LINEAR_VALUE_1;
    public double MARKOV_COMPUTED_SPEED_LINEAR_VALUE_2;

    public float GYRO_INTERVAL;
    public int GYRO_QUEUE_MAX_SIZE;
    public float GYRO_SIGNIFICANT_EVENT_WINDOW_DURATION;

    public double EDGE_THRESHOLD;
    public int EDGE_MAX_STRIKES;
    public double EDGE_BEFORE_TURN;
    public int EDGE_HITTING_DEADEND_MAX_COUNT;
    public int HIGHLIGHT_ROUTE_BYPASS_THRESHOLD;
    public double NEIGHBORING_EDGE_INCLUSION_THRESHOLD_STRAIGHT;
    public double NEIGHBORING_EDGE_INCLUSION_THRESHOLD_TURN;

    public double BEACON_HISTORY_MAXAGE_STATIONARY;
    public double BEACON_HISTORY_MAXAGE_MOVING;

    public int BEACON_MINSAMPLES_TO_CALCULATE_WALKING;
    public int BEACON_MINSAMPLES_TO_CALCULATE_STATIONARY;
    public double BEACON_BLACKOUT_DURATION_LOST_TOP;
    public int BEACON_MIN_TO_ENTER_FLOOR;
    public int BEACON_MIN_TO_STAY_ON_FLOOR;
    public double BEACON_FLOORCHANGE_DELAY;

    public double BEACON_MINIMAL_STATIONARY_TIME;

    /**
     * The only numeric field the constructor does not set, so it is 0 unless assigned elsewhere,
     * yet toString still prints it.
     */
    public int BEACON_MINSAMPLES_TO_CALCULATE;

    public double BEACON_HISTORY_MAXAGE_PORTAL;

    public double MAX_DISTANCE_WHILE_WALKING;
    public double MAX_DISTANCE_WHILE_STATIONARY;
    public double MAX_DISTANCE_TO_TOP_GUESS;

    public float bluetoothValHigh;
    public float bluetoothValMidHigh;
    public float bluetoothValMidLow;
    public float bluetoothValLow;
    public float bluetoothValBoost;

    public float accelerometerScaleFactorX;
    public float accelerometerScaleFactorY;
    public float accelerometerScaleFactorZ;
    public float normalizedCoefficient;

    /**
     * Starts as an empty list rather than null, and toString does not print it.
     */
    public ArrayList<BeaconFamily> BEACON_FAMILIES;

    /**
     * Sets a default for each numeric field except BEACON_MINSAMPLES_TO_CALCULATE. It also gives
     * BEACON_FAMILIES an empty list, so callers can add to it without a null check.
     */
    public Settings() {

        this.ALGORITHM_INTERVAL = 0.5f;

        this.DEGREE_OF_TOLERANCE_STRAIGHT = 85.0;
        this.DEGREE_OF_TOLERANCE_TURN = 50.0;

        this.COMPASS_VALUE_MAX_WEIGHT = 7;

        // The int literal 30 is widened to 30.0f for this float field, which toString leaves out.
        this.COMPASS_SENSITIVITY = 30;

        this.MARKOV_NUM_READINGS = 50;
        this.MARKOV_READING_INTERVAL = 0.1;

        this.MARKOV_WALK_THRESHOLD_MIN = 0.0002;
        this.MARKOV_WALK_THRESHOLD_MAX = 0.01;

        this.MARKOV_MAX_QUEUE_SIZE = 50;

        this.MARKOV_COMPUTED_SPEED_LINEAR_VALUE_1 = 148.4;
        this.MARKOV_COMPUTED_SPEED_LINEAR_VALUE_2 = 0.65;

        this.GYRO_INTERVAL = 0.1f;
        this.GYRO_QUEUE_MAX_SIZE = 20;

        this.GYRO_SIGNIFICANT_EVENT_WINDOW_DURATION = 1.5f;

        this.EDGE_THRESHOLD = 5.0;
        this.EDGE_MAX_STRIKES = 3;
        this.EDGE_BEFORE_TURN = 5.0;
        this.EDGE_HITTING_DEADEND_MAX_COUNT = 3;
        this.HIGHLIGHT_ROUTE_BYPASS_THRESHOLD = 5;

        this.NEIGHBORING_EDGE_INCLUSION_THRESHOLD_STRAIGHT = 2.0;
        this.NEIGHBORING_EDGE_INCLUSION_THRESHOLD_TURN = 4.5;

        this.BEACON_HISTORY_MAXAGE_STATIONARY = 15;
        this.BEACON_HISTORY_MAXAGE_MOVING = 4.0;

        this.BEACON_MINSAMPLES_TO_CALCULATE_WALKING = 2;
        this.BEACON_MINSAMPLES_TO_CALCULATE_STATIONARY = 3;
        this.BEACON_BLACKOUT_DURATION_LOST_TOP = 7.0;
        this.BEACON_MIN_TO_ENTER_FLOOR = 2;
        this.BEACON_MIN_TO_STAY_ON_FLOOR = 2;
        this.BEACON_FLOORCHANGE_DELAY = 10;
        this.BEACON_HISTORY_MAXAGE_PORTAL = 3.0;

        this.BEACON_MINIMAL_STATIONARY_TIME = 3.0;

        this.MAX_DISTANCE_WHILE_WALKING = 15.0;
        this.MAX_DISTANCE_WHILE_STATIONARY = 1.0;
        this.MAX_DISTANCE_TO_TOP_GUESS = 13.0;

        // The bluetooth levels and the accelerometer scale factors all start at 0, so any product
        // with them is 0 until real values are assigned.
        this.bluetoothValHigh = 0;
        this.bluetoothValMidHigh = 0;
        this.bluetoothValMidLow = 0;
        this.bluetoothValLow = 0;
        this.bluetoothValBoost = 0;

        this.accelerometerScaleFactorX = 0;
        this.accelerometerScaleFactorY = 0;
        this.accelerometerScaleFactorZ = 0;

        this.normalizedCoefficient = 9.8f;

        this.BEACON_FAMILIES = new ArrayList<>();

        // These six already have null initializers, and BLE, ELM and AUDIT are nulled by theirs,
        // so after construction all twelve provider configs are null.
        this.CONFIG_TREY = null;
        this.CONFIG_GPS = null;
        this.CONFIG_PRISM = null;
        this.CONFIG_INDOORATLAS = null;
        this.CONFIG_ACCUWARE = null;
        this.CONFIG_GUIDE_PLAN = null;
    }

    /**
     * Builds one bracketed multi-line block: each printed scalar field as a "NAME = value" line,
     * then eight provider configs, each after a blank line. Not every field is included:
     * DEVICE_TYPE, COMPASS_SENSITIVITY, EDGE_HITTING_DEADEND_MAX_COUNT, both MARKOV_COMPUTED_SPEED
     * values, BEACON_FAMILIES and the TREY, GPS, ACCUWARE and INDOORATLAS configs are absent, so a
     * new field appears here only if it is added by hand.
     */
    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();

        builder.append("[");
        builder.append("\nALGORITHM_INTERVAL = ").append(this.ALGORITHM_INTERVAL);
        builder.append("\nDEGREE_OF_TOLERANCE_STRAIGHT = ").append(this.DEGREE_OF_TOLERANCE_STRAIGHT);
        builder.append("\nDEGREE_OF_TOLERANCE_TURN = ").append(this.DEGREE_OF_TOLERANCE_TURN);
        builder.append("\nCOMPASS_VALUE_MAX_WEIGHT = ").append(this.COMPASS_VALUE_MAX_WEIGHT);
        builder.append("\nMARKOV_NUM_READINGS = ").append(this.MARKOV_NUM_READINGS);
        builder.append("\nMARKOV_READING_INTERVAL = ").append(this.MARKOV_READING_INTERVAL);
        builder.append("\nMARKOV_WALK_THRESHOLD_MIN = ").append(this.MARKOV_WALK_THRESHOLD_MIN);
        builder.append("\nMARKOV_WALK_THRESHOLD_MAX = ").append(this.MARKOV_WALK_THRESHOLD_MAX);
        builder.append("\nMARKOV_MAX_QUEUE_SIZE = ").append(this.MARKOV_MAX_QUEUE_SIZE);
        builder.append("\nGYRO_INTERVAL = ").append(this.GYRO_INTERVAL);
        builder.append("\nGYRO_QUEUE_MAX_SIZE = ").append(this.GYRO_QUEUE_MAX_SIZE);
        builder.append("\nGYRO_SIGNIFICANT_EVENT_WINDOW_DURATION = ").append(this.GYRO_SIGNIFICANT_EVENT_WINDOW_DURATION);
        builder.append("\nEDGE_THRESHOLD = ").append(this.EDGE_THRESHOLD);
        builder.append("\nEDGE_MAX_STRIKES = ").append(this.EDGE_MAX_STRIKES);
        builder.append("\nEDGE_BEFORE_TURN = ").append(this.EDGE_BEFORE_TURN);
        builder.append("\nHIGHLIGHT_ROUTE_BYPASS_THRESHOLD = ").append(this.HIGHLIGHT_ROUTE_BYPASS_THRESHOLD);
        builder.append("\nNEIGHBORING_EDGE_INCLUSION_THRESHOLD_STRAIGHT = ").append(this.NEIGHBORING_EDGE_INCLUSION_THRESHOLD_STRAIGHT);
        builder.append("\nNEIGHBORING_EDGE_INCLUSION_THRESHOLD_TURN = ").append(this.NEIGHBORING_EDGE_INCLUSION_THRESHOLD_TURN);
        builder.append("\nBEACON_HISTORY_MAXAGE_STATIONARY = ").append(this.BEACON_HISTORY_MAXAGE_STATIONARY);
        builder.append("\nBEACON_HISTORY_MAXAGE_MOVING = ").append(this.BEACON_HISTORY_MAXAGE_MOVING);
        builder.append("\nBEACON_MINSAMPLES_TO_CALCULATE_WALKING = ").append(this.BEACON_MINSAMPLES_TO_CALCULATE_WALKING);
        builder.append("\nBEACON_MINSAMPLES_TO_CALCULATE_STATIONARY = ").append(this.BEACON_MINSAMPLES_TO_CALCULATE_STATIONARY);
        builder.append("\nBEACON_BLACKOUT_DURATION_LOST_TOP = ").append(this.BEACON_BLACKOUT_DURATION_LOST_TOP);
        builder.append("\nBEACON_MIN_TO_ENTER_FLOOR = ").append(this.BEACON_MIN_TO_ENTER_FLOOR);
        builder.append("\nBEACON_MIN_TO_STAY_ON_FLOOR = ").append(this.BEACON_MIN_TO_STAY_ON_FLOOR);
        builder.append("\nBEACON_FLOORCHANGE_DELAY = ").append(this.BEACON_FLOORCHANGE_DELAY);
        builder.append("\nBEACON_HISTORY_MAXAGE_PORTAL = ").append(this.BEACON_HISTORY_MAXAGE_PORTAL);
        builder.append("\nBEACON_MINIMAL_STATIONARY_TIME = ").append(this.BEACON_MINIMAL_STATIONARY_TIME);
        builder.append("\nMAX_DISTANCE_WHILE_WALKING = ").append(this.MAX_DISTANCE_WHILE_WALKING);
        builder.append("\nMAX_DISTANCE_WHILE_STATIONARY = ").append(this.MAX_DISTANCE_WHILE_STATIONARY);
        builder.append("\nMAX_DISTANCE_TO_TOP_GUESS = ").append(this.MAX_DISTANCE_TO_TOP_GUESS);
        builder.append("\nBEACON_MINSAMPLES_TO_CALCULATE = ").append(this.BEACON_MINSAMPLES_TO_CALCULATE);
        builder.append("\nbluetoothValHigh = ").append(this.bluetoothValHigh);
        builder.append("\nbluetoothValMidHigh = ").append(this.bluetoothValMidHigh);
        builder.append("\nbluetoothValMidLow = ").append(this.bluetoothValMidLow);
        builder.append("\nbluetoothValLow = ").append(this.bluetoothValLow);
        builder.append("\nbluetoothValBoost = ").append(this.bluetoothValBoost);
        builder.append("\naccelerometerScaleFactorX = ").append(this.accelerometerScaleFactorX);
        builder.append("\naccelerometerScaleFactorY = ").append(this.accelerometerScaleFactorY);
        builder.append("\naccelerometerScaleFactorZ = ").append(this.accelerometerScaleFactorZ);
        builder.append("\nnormalizedCoefficient = ").append(this.normalizedCoefficient);

        // A null config gets a fixed placeholder line instead of a toString call, which would
        // otherwise throw NullPointerException.
        if (this.CONFIG_BLE != null) {

            builder.append("\n\n").append(this.CONFIG_BLE.toString());
        } else {

            builder.append("\n\n").append("CONFIG_BLE = null");
        }

        if (this.CONFIG_VBLE != null) {

            builder.append("\n\n").append(this.CONFIG_VBLE.toString());
        } else {

            builder.append("\n\n").append("CONFIG_VBLE = null");
        }

        if (this.CONFIG_CMX != null) {

            builder.append("\n\n").append(this.CONFIG_CMX.toString());
        } else {

            builder.append("\n\n").append("CONFIG_CMX = null");
        }

        if (this.CONFIG_PRISM != null) {

            builder.append("\n\n").append(this.CONFIG_PRISM.toString());
        } else {

            builder.append("\n\n").append("CONFIG_PRISM = null");
        }

        if (this.CONFIG_AUDIT != null) {

            builder.append("\n\n").append(this.CONFIG_AUDIT.toString());
        } else {

            builder.append("\n\n").append("CONFIG_AUDIT = null");
        }

        if (this.CONFIG_ELM != null) {

            builder.append("\n\n").append(this.CONFIG_ELM.toString());
        } else {

            builder.append("\n\n").append("CONFIG_ELM = null");
        }

        if (this.CONFIG_SLY != null) {

            builder.append("\n\n").append(this.CONFIG_SLY.toString());
        } else {

            builder.append("\n\n").append("CONFIG_SENION = null");
        }

        if (this.CONFIG_GUIDE_PLAN != null) {

            builder.append("\n\n").append(this.CONFIG_GUIDE_PLAN.toString());
        } else {

            builder.append("\n\n").append("CONFIG_GUIDE_PLAN = null");
        }

        // Closes the bracket opened at the start; a default-constructed Settings therefore ends
        // with eight placeholder lines, since every config is null.
        builder.append("\n]");

        return builder.toString();
    }

    /**
     * Returns only the three scale factors and normalizedCoefficient, in the same "NAME = value"
     * form as toString; on a fresh Settings that is three zeros and 9.8.
     */
    public String printAccelerometerScaleFactors() {

        return "accelerometerScaleFactorX = " + this.accelerometerScaleFactorX +
                "\naccelerometerScaleFactorY = " + this.accelerometerScaleFactorY +
                "\naccelerometerScaleFactorZ = " + this.accelerometerScaleFactorZ +
                "\nnormalizedCoefficient = " + this.normalizedCoefficient;
    }

    /**
     * Builds a new list of display labels, one per non-null config among five providers, in fixed
     * order: CONFIG_SLY, CONFIG_VBLE, CONFIG_CMX, CONFIG_PRISM, CONFIG_GPS. Other configs such as
     * BLE, ELM or AUDIT never add a label. If all five are null it returns an empty list, not
     * null.
     */
    public ArrayList<String> getActiveProviders() {

        final ArrayList<String> result = new ArrayList<>();

        if (this.CONFIG_SLY != null) {
            result.add("Senion");
        }

        if (this.CONFIG_VBLE != null) {

            // The label for this config depends on its type field: 0 and 1 each map to their own
            // label, and any other value falls to the default one; e.g. type 1 with CONFIG_CMX
            // also set yields two labels, the type-1 label first and then the CMX one.
            switch (this.CONFIG_VBLE.type) {

                case 0:
                {
                    result.add("Beacon Point");
                    break;
                }

                case 1:
                {
                    result.add("Mist");
                    break;
                }

                default:
                {
                    result.add("Vble");
                    break;
                }
            }
        }

        if (this.CONFIG_CMX != null) {
            result.add("CMX");
        }

        if (this.CONFIG_PRISM != null) {
            result.add("Prism");
        }


        if (this.CONFIG_GPS != null) {
            result.add("GPS");
        }

        return result;
    }
}
