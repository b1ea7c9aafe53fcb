package com.dorlero.android.lib.doyacmediaplayer;

import java.util.Date;

/**
 * 다운로드한 동영상 파일 앞부분의 메타데이터 블록에 기록되는 정보. VideoCrypto가 Gson으로 직렬화하여
 * 암호화한다.
 */
public class DorleroVideoMetadata {

    private long videoId;
    private String typedPk;
    private long payId;
    private String userId;
    private Date expiry;

    public DorleroVideoMetadata(long videoId, String typedPk, long payId, String userId, Date expiry) {
        this.videoId = videoId;
        this.typedPk = typedPk;
        this.payId = payId;
        this.userId = userId;
        this.expiry = expiry;
    }

    public long getVideoId() {
        return videoId;
    }

    public String getTypedPk() {
        return typedPk;
    }

    public long getPayId() {
        return payId;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    /**
     * 지금 시각으로 만료 여부를 판단한다.
     */
    public boolean isExpired() {
        return isExpired(new Date());
    }

    /**
     * 만료시각이 기록되지 않은 메타데이터는 만료된 것으로 본다. now가 null이면 지금 시각을 쓴다.
     */
    public boolean isExpired(Date now) {
        if (expiry == null) {
            return true;
        }
        return (now == null ? new Date() : now).after(expiry);
    }
}
