package com.dorlero.android.lib.template.ingang.player;

import com.dorlero.android.lib.template.domain.entity.Payment;

/**
 * Something the player can play, with the ids its playback authority is checked by.
 */
public interface Playable {

    Payment getPayment();

    String getCourseId();

    String getLectureId();
}
