/*
 * Describes what to download as an entity type string plus an entity number, with an optional
 * video quality, and maps that type string to the matching course or lecture entity class. It is
 * parcelable through CREATOR, which rebuilds instances with the protected parcel constructor.
 */
package com.dorlero.android.lib.template.ingang.downloader

import android.os.Parcel
import android.os.Parcelable
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.android.lib.template.downloader.DownloadRequest
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse

open class DownloadRequestIngang : DownloadRequest {
    var videoQuality: VideoQuality? = null

    /**
     * A two-argument call resolves to this constructor, so the quality stays null.
     */
    constructor(entityType: String?, entityNo: Long) : super(entityType, entityNo)

    /**
     * Example: "Lecture" gives Lecture::class.java, while a null or unrecognised type gives null.
     */
    open override fun getEntityTypeClass(): Class<*>? =
        when (entityType) {
            ENTITY_TYPE_REGULAR_COURSE -> RegularCourse::class.java
            ENTITY_TYPE_SPECIAL_COURSE -> SpecialCourse::class.java
            ENTITY_TYPE_MINI_COURSE -> MiniCourse::class.java
            ENTITY_TYPE_LECTURE -> Lecture::class.java
            else -> null
        }

    constructor(entityType: String?, entityNo: Long, videoQuality: VideoQuality? = null): super(entityType, entityNo)  {
        this.videoQuality = videoQuality
    }

    protected constructor(parcel: Parcel?) : super(parcel)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadRequestIngang?> = object : Parcelable.Creator<DownloadRequestIngang?> {
            override fun createFromParcel(`in`: Parcel): DownloadRequestIngang? {
                return DownloadRequestIngang(`in`)
            }

            override fun newArray(size: Int): Array<DownloadRequestIngang?> {
                return arrayOfNulls(size)
            }
        }

        // These strings are the values entityType is matched against in getEntityTypeClass.
        const val ENTITY_TYPE_REGULAR_COURSE = "RegularCourse"
        const val ENTITY_TYPE_SPECIAL_COURSE = "SpecialCourse"
        const val ENTITY_TYPE_MINI_COURSE = "MiniCourse"
        const val ENTITY_TYPE_LECTURE = "Lecture"
    }
}
