package com.dorlero.android.lib.doyacmediaplayer;

/**
 * 동영상을 재생할 수 없을 때의 오류. errorCode는 서버가 돌려준 retCode이며, 없으면 0이다.
 */
public class DorleroVideoException extends Exception {

    private final int errorCode;

    public DorleroVideoException(String message) {
        this(message, null, 0);
    }

    public DorleroVideoException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
