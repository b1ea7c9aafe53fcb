/*
 * Lists video quality levels, each with a short label and a Korean display name.
 */
package com.dorlero.android.lib.doyacmediaplayer;

/**
 * 동영상 품질
 */
public enum VideoQuality {
    SD("SD", "일반화질"),       // Standard Definition
    HD("HD", "고화질"),        // High Definition
    HD_PLUS("HD+", "초고화질"),
    EPS("EPS", "EPS");

    private String shortName;
    private String fullName;

    VideoQuality(String shortName, String fullName) {
        this.shortName = shortName;
        this.fullName = fullName;
    }
    public String getShortName() {
        return this.shortName;
    }
    public String getFullName() {
        return this.fullName;
    }

    /**
     * Maps a declaration index (SD 0, HD 1, HD_PLUS 2, EPS 3) back to a constant; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public static VideoQuality getByOrdinal(int num) {
        return VideoQuality.values()[num];
    }
}
