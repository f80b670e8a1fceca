/*
 * Holds one beacon sighting: three identifier strings and a raw signal strength, with the second
 * and third identifiers also cached as ints.
 */
package com.dorvofen.azul.wrapper;

public class BeaconReading {

    String id1;
    String id2;
    String id3;

    int id2Int;
    int id3Int;

    float rawRssi;

    public BeaconReading() {

    }

    public BeaconReading(final String id1,
                         final String id2,
                         final String id3,
                         final float rawRssi) {

        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;

        // Integer.parseInt throws NumberFormatException for a null or non-decimal id2 or id3, so
        // this constructor only accepts numeric strings, e.g. "17" becomes 17.
        this.id2Int = Integer.parseInt(id2);
        this.id3Int = Integer.parseInt(id3);

        this.rawRssi = rawRssi;
    }

    public String getId1() {
        return this.id1;
    }

    @Override
    public String toString() {

        return "[" +
                this.id1 + " " +
                this.id2 + " " +
                this.id3 + " " +
                this.rawRssi +
                "]";
    }
}
