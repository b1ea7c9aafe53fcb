/*
 * Base for download requests passed through a Parcel; it holds the entity type name, the API base
 * URL and the entity number, and subclasses name the entity class through getEntityTypeClass().
 */
package com.dorlero.android.lib.template.downloader;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public abstract class DownloadRequest implements Parcelable {

    /**
     * 엔터티의 타입명
     */
    protected String entityType;

    /**
     * 서버 API base URL
     */
    protected String baseApiUrl;

    /**
     * 엔터티 식별 번호
     */
    protected long entityNo;

    public abstract Class<?> getEntityTypeClass();

    public DownloadRequest(String entityType, long entityNo) {
        this.entityType = entityType;
        this.entityNo = entityNo;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; a subclass that adds fields
     * must read them after this constructor and write them after super.writeToParcel.
     */
    protected DownloadRequest(Parcel in) {
        entityType = in.readString();
        baseApiUrl = in.readString();
        entityNo = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entityType);
        dest.writeString(baseApiUrl);
        dest.writeLong(entityNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
