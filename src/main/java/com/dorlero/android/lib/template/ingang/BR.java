package com.dorlero.android.lib.template.ingang;

/**
 * Data binding ids of the ingang layouts. The layouts declare no variables, so only _all exists.
 */
public class BR {
    public static final int _all = 0;
}
