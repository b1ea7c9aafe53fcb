package com.dorlero.android.lib.doyacmediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 네트워크 변경 알림을 받는 수신기. 현재는 아무 동작도 하지 않는다. */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * The body is empty, so network change broadcasts delivered here have no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
