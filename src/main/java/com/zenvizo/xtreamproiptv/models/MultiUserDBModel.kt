/*
 * A saved profile of the multi_users table, handed between screens as a Parcelable.
 */
package com.zenvizo.xtreamproiptv.models

import android.os.Parcel
import android.os.Parcelable

class MultiUserDBModel() : Parcelable {
    var userId: Int = 0
    var name: String? = null
    var username: String? = null
    var password: String? = null
    var url: String? = null
    var type: String? = null

    /**
     * Reads the fields in the exact order writeToParcel writes them: userId as an int, then the
     * five strings. Adding or reordering a field on only one side shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        userId = parcel.readInt()
        name = parcel.readString()
        username = parcel.readString()
        password = parcel.readString()
        url = parcel.readString()
        type = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(userId)
        parcel.writeString(name)
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeString(url)
        parcel.writeString(type)
    }

    /**
     * 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MultiUserDBModel> {
            override fun createFromParcel(parcel: Parcel) = MultiUserDBModel(parcel)
            override fun newArray(size: Int) = arrayOfNulls<MultiUserDBModel>(size)
        }
    }
}
