package com.dorlero.android.dorlero.art;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.ingang.player.MovieServer;
import com.dorlero.stub.backend.BackendStub;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * The host's part of Android that Robolectric leaves out, for a test or the start command: the device has an
 * id, the manifest's content providers are created as at process start, the app's singletons that keep the first
 * Context start empty as in a new process, and the backend stand-in runs on R.string.domain. The VM says it is
 * Android's. The stand-in also serves the movie servers' files: the network takes their names (MovieServer) to it,
 * as the device's network takes them to the movie servers.
 */
public class AppHost extends ExternalResource {
    public BackendStub backend;
    private ProxySelector systemProxySelector;

    @Override
    @SuppressWarnings("unchecked")
    protected void before() throws Throwable {
        // Android's VM names itself Dalvik; libraries such as Retrofit read it to deliver their callbacks on the main thread
        System.setProperty("java.vm.name", "Dalvik");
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
        URI domain = URI.create(app.getString(R.string.domain));
        Proxy toBackend = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(domain.getHost(), domain.getPort()));
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                for (MovieServer server : MovieServer.values())
                    if (server.getHost().equals(uri.getHost())) return List.of(toBackend);
                return systemProxySelector.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    protected void after() {
        ProxySelector.setDefault(systemProxySelector);
        backend.stop();
    }
}
