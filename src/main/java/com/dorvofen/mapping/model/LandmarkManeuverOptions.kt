/*
 * Holds a landmark's name and type, plus a mutable distance and position, for a maneuver, and
 * passes them between Android components as a Parcelable. Because distance and position sit
 * outside the primary constructor, data-class equality and copy only cover name and type.
 */
package com.dorvofen.mapping.model

import android.os.Parcel
import android.os.Parcelable

data class LandmarkManeuverOptions(val name: String, val type: TYPE) : Parcelable {

    var distance: Double = 0.0
    lateinit var position: POSITION

    /**
     * Reads fields in the same order that writeToParcel writes them, with enums stored as
     * ordinals, so reordering either enum breaks restoring.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        TYPE.values()[parcel.readInt()]) {
        distance = parcel.readDouble()
        position = POSITION.values()[parcel.readInt()]
    }

    /**
     * position must be set before writing, or reading the lateinit property throws.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(type.ordinal)
        parcel.writeDouble(distance)
        parcel.writeInt(position.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class TYPE { LANDMARK, ASSOCIATED_LANDMARK }

    enum class POSITION { BEFORE, AFTER, AT }

    companion object CREATOR : Parcelable.Creator<LandmarkManeuverOptions> {
        override fun createFromParcel(parcel: Parcel): LandmarkManeuverOptions {
            return LandmarkManeuverOptions(parcel)
        }

        override fun newArray(size: Int): Array<LandmarkManeuverOptions?> {
            return arrayOfNulls(size)
        }
    }

}
