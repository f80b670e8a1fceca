/*
 * Carries a possibly null list of beacons through a Parcel, so that one ranging result can travel
 * as an intent extra. writeToParcel writes a 1/0 presence flag, then the list size, then each
 * beacon as a parcelable. createFromParcel reads the values back in that same order, so the two
 * methods must always change together.
 */
package com.dorvofen.location.provider_managed.internal.service

import android.os.Parcel
import android.os.Parcelable
import org.altbeacon.beacon.Beacon

data class BeaconReceived(val collection: List<Beacon>?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (collection != null) {
            parcel.writeInt(1)
            parcel.writeInt(collection.size)
            for (beacon in collection) {
                parcel.writeParcelable(beacon, flags)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BeaconReceived> {
        override fun createFromParcel(parcel: Parcel): BeaconReceived {
            // A flag of 0 gives back a null collection, which is kept apart from an empty list
            // because an empty list writes 1 and then a size of 0.
            val collection = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                // Entries are kept exactly as read from the parcel
                val arr = ArrayList<Beacon?>(size).apply {
                    for (i in 0 until size) {
                        val beacon = parcel.readParcelable<Beacon>(BeaconReceived::class.java.classLoader)
                        add(beacon)
                    }
                }
                @Suppress("UNCHECKED_CAST")
                arr as List<Beacon>
            } else null
            return BeaconReceived(collection)
        }

        override fun newArray(size: Int): Array<BeaconReceived?> {
            return arrayOfNulls(size)
        }
    }
}
