package com.dorlero.android.lib.template.domain.entity;

import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.Date;

/**
 * A user's purchase of a product, valid until its end date.
 */
public abstract class Payment {

    public abstract long getNo();

    public abstract Date getEndDate();

    public boolean isExpired() {
        return UtilityFunctions.isExpired(getEndDate(), true);
    }
}
