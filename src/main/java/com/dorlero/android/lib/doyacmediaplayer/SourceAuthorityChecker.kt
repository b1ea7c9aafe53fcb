/*
 * Declares a check of a media URI and optional extras, reported as a Completable.
 */
package com.dorlero.android.lib.doyacmediaplayer

import android.net.Uri
import android.os.Bundle

import io.reactivex.Completable

interface SourceAuthorityChecker {
    fun check(mediaUri: Uri, extras: Bundle?): Completable
}
