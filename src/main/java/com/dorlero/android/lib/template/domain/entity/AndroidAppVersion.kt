/*
 * Carries one app version record and lets Android pass it between components as a Parcelable. The
 * protected Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 * CREATOR, which the platform looks up by that name, rebuilds instances through that constructor.
 */
package com.dorlero.android.lib.template.domain.entity

import android.os.Parcel
import android.os.Parcelable

open class AndroidAppVersion : Parcelable {
    val no: Long

    val version: String?

    val versionCode: Int

    val isForceUpdate: Boolean

    val releaseNote: String?

    val updateInformation: String?

    val insertedTime: Long

    protected constructor(`in`: Parcel) {
        no = `in`.readLong()
        version = `in`.readString()
        versionCode = `in`.readInt()
        // The flag travels as a single byte, and any nonzero byte reads back as true.
        isForceUpdate = `in`.readByte().toInt() != 0
        releaseNote = `in`.readString()
        updateInformation = `in`.readString()
        insertedTime = `in`.readLong()
    }

    /**
     * The write order must match the constructor's read order. Adding or moving a field in only
     * one of the two places shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(no)
        dest.writeString(version)
        dest.writeInt(versionCode)
        // Written as 1 for true and 0 for false, to pair with the byte read in the constructor.
        dest.writeByte((if (isForceUpdate) 1 else 0).toByte())
        dest.writeString(releaseNote)
        dest.writeString(updateInformation)
        dest.writeLong(insertedTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val VERSION_TYPE_PRODUCTION = "production"
        const val VERSION_TYPE_ALPHA = "alpha"
        const val VERSION_TYPE_BETA = "beta"
        const val VERSION_TYPE_INNER_TEST = "inner_test"

        @JvmField
        val CREATOR: Parcelable.Creator<AndroidAppVersion> = object : Parcelable.Creator<AndroidAppVersion> {
            override fun createFromParcel(`in`: Parcel): AndroidAppVersion {
                return AndroidAppVersion(`in`)
            }

            override fun newArray(size: Int): Array<AndroidAppVersion?> {
                return arrayOfNulls(size)
            }
        }
    }
}
