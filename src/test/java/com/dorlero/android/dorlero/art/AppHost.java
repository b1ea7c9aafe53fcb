package com.dorlero.android.dorlero.art;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.AudioTrack;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Process;
import android.provider.Settings;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.ingang.player.MovieServer;
import com.dorlero.stub.backend.BackendStub;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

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
 * Context and the media service's last playback state start empty as in a new process, media sessions and their controllers are joined as Android's media
 * session service joins them, audio tracks play at their sample rate, and the backend stand-in runs on R.string.domain. The VM says it is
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
                "com.dorlero.android.lib.template.SessionNetworker#mInstance", "com.dorlero.libdoyacutils.DorleroLogger#sLogger",
                "com.dorlero.android.lib.doyacmediaplayer.MediaService#playbackState"}) {
            Field field = Class.forName(singleton.split("#")[0]).getDeclaredField(singleton.split("#")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        Class<?> media = Class.forName("android.media.MediaFrameworkPlatformInitializer"), manager = Class.forName("android.media.MediaServiceManager");
        if (media.getMethod("getMediaServiceManager").invoke(null) == null)
            media.getMethod("setMediaServiceManager", manager).invoke(null, manager.getConstructor().newInstance());
        ShadowServiceManager.addBinderService(Context.MEDIA_SESSION_SERVICE,
                (Class<IInterface>) Class.forName("android.media.session.ISessionManager"), (IInterface) sessionService());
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

    /**
     * Android's media session service, in this process: a session's controller hands the controller's commands
     * to the session's callback, and the session's metadata and playback state to the controllers' callbacks.
     */
    private static Object sessionService() throws Exception {
        Class<?> callbackType = Class.forName("android.media.session.ISessionCallback");
        return binder("android.media.session.ISessionManager", (m, a) -> {
            if (!m.getName().equals("createSession")) return null;
            Object callback = a[1];
            Object[] state = new Object[4]; // metadata, playback state, extras, flags
            List<Object> controllerCallbacks = new ArrayList<>();
            Object controller = binder("android.media.session.ISessionController", (cm, ca) -> {
                switch (cm.getName()) {
                    case "registerCallback": controllerCallbacks.add(ca[1]); return null;
                    case "unregisterCallback": controllerCallbacks.removeIf(c -> ((IInterface) c).asBinder() == ((IInterface) ca[0]).asBinder()); return null;
                    case "getPackageName": return a[0];
                    case "getTag": return a[2];
                    case "getMetadata": return state[0];
                    case "getPlaybackState": return state[1];
                    case "getExtras": return state[2];
                    case "getFlags": return state[3] == null ? 0L : ((Integer) state[3]).longValue();
                    case "sendMediaButton": return false;
                }
                String name = "on" + Character.toUpperCase(cm.getName().charAt(0)) + cm.getName().substring(1);
                if (cm.getName().equals("sendCommand")) name = "onCommand";
                if (cm.getName().equals("sendCustomAction")) name = "onCustomAction";
                for (Method on : callbackType.getMethods())
                    if (on.getName().equals(name) && on.getParameterCount() == ca.length + 2) {
                        Object[] args = new Object[ca.length + 2];
                        args[0] = ca[0];
                        args[1] = Process.myPid();
                        args[2] = Process.myUid();
                        System.arraycopy(ca, 1, args, 3, ca.length - 1);
                        on.invoke(callback, args);
                    }
                return null;
            });
            return binder("android.media.session.ISession", (sm, sa) -> {
                String event = null;
                switch (sm.getName()) {
                    case "getController": return controller;
                    case "setMetadata": state[0] = sa[0]; event = "onMetadataChanged"; break;
                    case "setPlaybackState": state[1] = sa[0]; event = "onPlaybackStateChanged"; break;
                    case "setExtras": state[2] = sa[0]; event = "onExtrasChanged"; break;
                    case "setFlags": state[3] = sa[0]; break;
                    case "destroySession": event = "onSessionDestroyed"; break;
                }
                if (event != null)
                    for (Object c : new ArrayList<>(controllerCallbacks))
                        for (Method on : c.getClass().getMethods())
                            if (on.getName().equals(event)) on.invoke(c, event.equals("onSessionDestroyed") ? new Object[0] : new Object[]{sa[0]});
                return null;
            });
        });
    }

    private interface Call { Object answer(Method method, Object[] args) throws Exception; }

    /** An in-process binder of the given AIDL interface: its calls are answered by the given code. */
    private static Object binder(String type, Call call) throws Exception {
        Class<?> iface = Class.forName(type);
        Binder binder = new Binder();
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) return binder;
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type;
            Object result = call.answer(m, a == null ? new Object[0] : a);
            if (result != null || !m.getReturnType().isPrimitive()) return result;
            return m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 0L : m.getReturnType() == float.class ? 0f : 0;
        });
        binder.attachInterface((IInterface) proxy, type);
        return proxy;
    }

    /** MediaController and MediaSessionManager run as on Android, through the media session service's binders (Robolectric's own shadows keep states of their own). */
    @Implements(MediaController.class)
    public static class AndroidMediaController {}

    @Implements(MediaSessionManager.class)
    public static class AndroidMediaSessionManager {}

    /**
     * An AudioTrack plays the frames written to it at its sample rate, in real time, while it plays, as Android's does
     * (Robolectric's counts a frame played as soon as it is written, so a player runs through its media at once).
     */
    @Implements(AudioTrack.class)
    public static class AndroidAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long played, since = -1; // frames played; when they were last counted while playing

        @Override
        @Implementation
        protected synchronized int getPlaybackHeadPosition() {
            if (since >= 0) {
                long now = System.nanoTime() / 1_000_000;
                played = Math.min(super.getPlaybackHeadPosition(), played + (now - since) * track.getSampleRate() / 1000);
                since = now;
            }
            return (int) played;
        }

        @Override
        @Implementation
        protected synchronized void flush() {
            super.flush();
            played = 0;
        }

        @Implementation
        protected synchronized void native_start() {
            since = System.nanoTime() / 1_000_000;
        }

        @Implementation
        protected void native_pause() {
            getPlaybackHeadPosition();
            synchronized (this) { since = -1; }
        }

        @Implementation
        protected void native_stop() {
            native_pause();
        }
    }
}
