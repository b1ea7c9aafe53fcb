package com.dorlero.android.lib.doyacmediaplayer

import java.lang.ref.WeakReference

/**
 * Keeps the MediaManagers made by MediaManager.newInstance, so that a manager about to connect can
 * disconnect the ones still connected to the media service.
 */
object MediaManagerStorage {

    private val managers = mutableListOf<WeakReference<MediaManager>>()

    @Synchronized
    fun store(manager: MediaManager) {
        managers.removeAll { it.get() == null || it.get() === manager }
        managers.add(WeakReference(manager))
    }

    @Synchronized
    fun disconnectAll() {
        managers.mapNotNull { it.get() }.forEach {
            if (it.isConnected) it.disconnect()
        }
    }
}
