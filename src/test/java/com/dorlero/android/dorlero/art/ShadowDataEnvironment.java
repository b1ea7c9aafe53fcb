package com.dorlero.android.dorlero.art;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The device's data folder (Environment.getDataDirectory(), "/data" on Android, where apps keep their private
 * files) is the test's own, as on a freshly set up device: Robolectric leaves it at this machine's /data.
 */
@Implements(Environment.class)
public class ShadowDataEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getDataDirectory() {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("data").toFile();
    }
}
