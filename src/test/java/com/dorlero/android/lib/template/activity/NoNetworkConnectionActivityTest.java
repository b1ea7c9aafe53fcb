/*
 * Drives NoNetworkConnectionActivity through two connectivity broadcasts using Robolectric's
 * ConnectivityManager shadow. The first has no active network and the second has a connected Wi-Fi
 * network, and the test checks after each whether the activity has started finishing.
 */
package com.dorlero.android.lib.template.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J07 offline screen: it stays while there is no network and closes when one comes back. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkConnectionActivityTest {
    @Test
    public void closesOnlyWhenANetworkComesBack() {
        NoNetworkConnectionActivity activity = Robolectric.setupActivity(NoNetworkConnectionActivity.class);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network is how the shadow reports that no network is available.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the activity before the assertion runs.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        // The arguments describe a Wi-Fi network with subtype 0 that is available and connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // isFinishing turns true once the activity has called finish.
        assertTrue(activity.isFinishing());
    }
}
