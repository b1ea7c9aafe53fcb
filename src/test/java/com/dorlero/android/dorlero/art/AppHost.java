package com.dorlero.android.dorlero.art;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import com.dorlero.android.lib.template.R;
import com.dorlero.stub.backend.BackendStub;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The host's part of Android that Robolectric leaves out, for a test or the start command: the device has an
 * id, the manifest's content providers are created as at process start, the app's singletons that keep the first
 * Context start empty as in a new process, and the backend stand-in runs on R.string.domain.
 */
public class AppHost extends ExternalResource {
    public BackendStub backend;

    @Override
    @SuppressWarnings("unchecked")
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        for (String singleton : new String[] {"com.dorlero.android.lib.template.utils.OAuthHandler#mInstance",
                "com.dorlero.android.lib.template.SessionNetworker#mInstance", "com.dorlero.libdoyacutils.DorleroLogger#sLogger"}) {
            Field field = Class.forName(singleton.split("#")[0]).getDeclaredField(singleton.split("#")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        backend = BackendStub.start(app.getString(R.string.domain));
    }

    @Override
    protected void after() {
        backend.stop();
    }
}
