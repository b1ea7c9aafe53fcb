/*
 * Playback notification for the lecture player service; its only change from
 * MediaNotificationManager is the activity class it supplies.
 */
package com.dorlero.android.lib.template.ingang.player;

import android.app.Activity;
import android.os.RemoteException;

import com.dorlero.android.lib.doyacmediaplayer.MediaNotificationManager;
import com.dorlero.android.lib.template.ingang.activity.FullscreenPlayerIngangActivity;

/**
 * 강의 재생 알림. 알림을 누르면 전체화면 플레이어로 돌아간다.
 */
public class MediaNotificationManagerIngang extends MediaNotificationManager {

    /**
     * Any RemoteException from the base constructor is passed on to the caller.
     */
    public MediaNotificationManagerIngang(MediaServiceIngang service) throws RemoteException {
        super(service);
    }

    @Override
    protected Class<? extends Activity> _openActivityClass() {
        return FullscreenPlayerIngangActivity.class;
    }
}
