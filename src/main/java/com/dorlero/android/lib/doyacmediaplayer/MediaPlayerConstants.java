/*
 * Holds string keys shared across the media player library: intent extras for media URI,
 * navigation index, entity id and quality, plus actions for navigation, prepare and error events.
 */
package com.dorlero.android.lib.doyacmediaplayer;

public class MediaPlayerConstants {

    /**
     * The key under which the notification manager passes the parsed media Uri to its activity.
     */
    public static final String EXTRA_MEDIA_URI = "MediaService.EXTRA_MEDIA_URI";
    public static final String ACTION_NAVIGATE = "MediaService.ACTION_NAVIGATE";
    public static final String EXTRA_NAVIGATE_INDEX = "navigate_index";
    public static final String EXTRA_NAVIGATE_ENTITY_ID = "navigate_entity_id";
    public static final String EXTRA_MEDIA_QUALITY = "MediaService.EXTRA_MEDIA_QUALITY";
    public static final String ACTION_PREPARE = "MediaService.ACTION_PREPARE";
    public static final String ACTION_PREPARE_ERROR = "MediaService.ACTION_PREPARE_ERROR";
    public static final String ACTION_CAPTURABLE_APP_ERROR = "MediaService.ACTION_CAPTURABLE_APP_ERROR";

}
