/*
 * Keeps a media-style foreground notification in step with a media session and turns its button
 * taps back into transport commands. The constructor gets a controller from the service's session
 * token and prepares one broadcast PendingIntent per action. startNotification snapshots metadata
 * and playback state, builds the notification, registers this receiver and the controller
 * callback, and moves the service to the foreground. After that, the callback rebuilds and reposts
 * the notification under one id when state or metadata change, and an asynchronous art load
 * reposts it when the bitmap arrives. stopNotification undoes the registrations and removes the
 * notification, and subclasses supply only the activity to open.
 */
package com.dorlero.android.lib.doyacmediaplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorlero.libdoyacutils.DYLegacyLog;

/**
 * 미디어 재생 알림을 관리한다.
 */
@SuppressWarnings("RestrictedApi")
public abstract class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = "DMNotificationManager";
    public static final String ACTION_PAUSE = "com.dorlero.android.dorlero.ACTION_PAUSE";
    public static final String ACTION_PLAY = "com.dorlero.android.dorlero.ACTION_PLAY";
    public static final String ACTION_PREV = "com.dorlero.android.dorlero.ACTION_PREV";
    public static final String ACTION_NEXT = "com.dorlero.android.dorlero.ACTION_NEXT";
    public static final String ACTION_STOP = "com.dorlero.android.dorlero.ACTION_STOP";
    public static final String ACTION_OPEN_ACTIVITY = "com.dorlero.android.dorlero.ACTION_OPEN_ACTIVITY";
    private static final String CHANNEL_ID = "com.dorlero.android.dorlero.TGR_CHANNEL_ID";
    /**
     * startForeground, notify and cancel all use this one id, so every rebuild replaces the same
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 412;
    /**
     * All six broadcast PendingIntents share this request code, and they stay distinct because
     * their intents carry different actions, which PendingIntent matching compares.
     */
    private static final int REQUEST_CODE = 100;

    private final MediaService       mService;
    private       Bundle             extras;
    private final NotificationManager mNotificationManager;
    private final int     mNotificationColor;

    /**
     * The token the controller was built from; updateSessionToken compares the service's current
     * token against it to decide whether to rebuild the controller.
     */
    private       MediaSessionCompat.Token   mSessionToken;
    private       MediaControllerCompat      mController;
    private       MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Snapshots first read in startNotification and then replaced by the controller callback;
     * createNotification refuses to build while either is null.
     */
    private       PlaybackStateCompat   mPlaybackState;
    private       MediaMetadataCompat   mMetadata;
    /**
     * The art URI of the last load started, so a rebuild with the same URI does not fetch the
     * image again.
     */
    private       String                mArtUri;
    /**
     * createNotification sets this to true once it has enough data to build, and stopNotification
     * sets it to false. It keeps startNotification from registering twice, decides whether
     * updateSessionToken re-registers the callback, and stops the art callback from posting after
     * a stop.
     */
    private       boolean               mStarted = false;
    /**
     * The last bitmap Glide delivered, kept across stop and start until a new art URI loads.
     */
    private       Bitmap                mArtResource;

    /**
     * The activity opened by the content intent, by the warning action and by ACTION_OPEN_ACTIVITY.
     * It receives the playback state, the media Uri and the bundle from setExtras.
     */
    protected abstract Class<? extends Activity>  _openActivityClass();

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mOpenActivityIntent;


    /**
     * RemoteException can come only from updateSessionToken. If the service has no session token
     * yet, no controller is built, and startNotification, which dereferences mController, must not
     * run until one exists.
     */
    public MediaNotificationManager(MediaService service) throws RemoteException {
        mService = service;
        updateSessionToken();

        // Resolved once here; createNotification uses this color only when the metadata carries a
        // media URI.
        mNotificationColor = getThemeColor(service, R.attr.colorAccent, Color.LTGRAY);

        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        String pkg = mService.getPackageName();
        // Each broadcast is limited to this app's package, FLAG_IMMUTABLE stops extra data being
        // filled in when it is sent, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent
        // with the same action and request code.
        mPauseIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
            new Intent(ACTION_PAUSE).setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mPlayIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
            new Intent(ACTION_PLAY).setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mPreviousIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
            new Intent(ACTION_PREV).setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNextIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
            new Intent(ACTION_NEXT).setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mStopIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
            new Intent(ACTION_STOP).setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mOpenActivityIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE,
            new Intent(ACTION_OPEN_ACTIVITY).setPackage(pkg),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 서비스가 시작될 때 모든 알림을 중지합니다.
        if (mNotificationManager != null) mNotificationManager.cancelAll();
    }


    /**
     * Merged into every activity intent built for the notification, so set it before
     * startNotification when the activity should receive it. Until then none is merged.
     */
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }


    /**
     * 알림을 만들어 포그라운드 서비스를 시작하고, 알림 버튼의 브로드캐스트를 수신하도록 등록합니다.
     * 알림을 만들 수 없으면 빈 알림으로 포그라운드 서비스를 시작합니다.
     */
    public void startNotification() {
        // Without this guard, a second call while started would register the receiver and the
        // callback a second time.
        if (!mStarted) {
            // These are read straight from the controller because the callback is not registered
            // yet and has delivered nothing.
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            // MediaStyle Notification 
            Notification notification = createNotification();
            // A null result means metadata or playback state is still missing. Nothing is
            // registered and mStarted stays false, so a later call tries again.
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_OPEN_ACTIVITY);

                // RECEIVER_NOT_EXPORTED matches the package-limited broadcasts built in the
                // constructor, so only this app's own intents reach onReceive.
                ContextCompat.registerReceiver(mService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                mService.startForeground(NOTIFICATION_ID, notification);
            } else {
                // On Android O and later a notification needs an existing channel, so the channel
                // is created here too before the blank one is built.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // 미디어 채널
                    createNotificationChannel();
                }

                // 임시로 빈 알림을 하나 만든다.
                // startForeground() 를 호출하지 않으면 서비스는 바로 종료된다.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService, CHANNEL_ID);
                Notification blankNotification = notificationBuilder.build();
                mService.startForeground(NOTIFICATION_ID, blankNotification);
            }
        }
    }


    /**
     * 백그라운드에서 바인딩 된 서비스를 중단하고 알림을 닫습니다.
     */
    public void stopNotification() {
        // Does nothing when not started, so repeated calls and a stop after a failed start have no
        // effect.
        if (mStarted) {
            // Cleared first so that an art load finishing afterwards does not repost the
            // notification.
            mStarted = false;
            mController.unregisterCallback(mCb);
            try {
                Log.e(TAG, "알림 중지!! ==>> " + NOTIFICATION_ID);
                mNotificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException if this receiver was never
                // registered, and the catch absorbs it; cancel runs before it, so the notification
                // is removed either way.
                mService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            // Passing true also removes the foreground notification.
            mService.stopForeground(true);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        // Returning here matters because a switch on a null String throws NullPointerException.
        if (action == null) return;
        
        DYLegacyLog.i(TAG, "onReceive() called with action: " + action);

        // Each action forwards to exactly one controller command, and the media session decides
        // what play, pause or skip do.
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                mTransportControls.play();
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                mTransportControls.stop();
                break;
            case ACTION_OPEN_ACTIVITY:
                // This starts an activity from the service context, which is why
                // getOpenActivityIntent sets FLAG_ACTIVITY_NEW_TASK.
                mService.startActivity(getOpenActivityIntent());
                break;
            default:
                DYLegacyLog.i(TAG, "Unknown intent ignored. Action=" + action);
        }
    }


    /**
     * Rebuilds the controller only when the token changed: from null to a token, or from one token
     * to a different one or to null. The callback is removed from the old controller first so it
     * does not get events twice. It is re-registered on the new controller only when already
     * started, because otherwise startNotification registers it later.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mService.getSessionToken();
        if ((mSessionToken == null && freshToken != null) ||
            (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mStarted) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }


    /**
     * Dereferences mMetadata, so call it only after metadata has been read. The playback state is
     * stored under the PlaybackStateCompat class name, and the setExtras bundle is merged last, so
     * any key it shares with those extras overwrites them.
     */
    private Intent getOpenActivityIntent() {
        Intent intent = new Intent(mService, _openActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PlaybackStateCompat.class.getName(), mPlaybackState);

        String uri = mMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        if (uri != null) {
            intent.putExtra(MediaPlayerConstants.EXTRA_MEDIA_URI, Uri.parse(uri));
        }
        if (this.extras != null) intent.putExtras(this.extras);

        return intent;
    }

    /**
     * Rebuilt on every createNotification, so the activity receives the state and metadata current
     * at that build; FLAG_CANCEL_CURRENT drops the PendingIntent from the previous build.
     */
    @NonNull
    private PendingIntent createContentIntent() {
        return PendingIntent.getActivity(mService, REQUEST_CODE,
            getOpenActivityIntent(),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * createNotification, addActions and the color choice all branch on this, treating metadata
     * without a media URI as content that cannot be played yet.
     */
    private boolean hasMediaUri() {
        String sUri = mMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        return sUri != null;
    }


    /**
     * Returns null without touching mStarted when metadata or playback state is missing. Otherwise
     * it marks the manager started before building, which setNotificationPlaybackState checks.
     */
    @SuppressWarnings("deprecation")
    private Notification createNotification() {

        DYLegacyLog.i(TAG, "createNotification::mPlaybackState=" + mPlaybackState);
        DYLegacyLog.i(TAG, "createNotification::mMetadata=" + mMetadata);
        
        if (mMetadata == null || mPlaybackState == null) {
            DYLegacyLog.e(TAG, "mMetadata or mPlaybackState is NULL");
            return null;
        }

        mStarted = true;

        /**
         * Notification channels are only supported on Android O+.
         * the NotificationChannel class is new and not in the support library.
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 미디어 채널 생성
            createNotificationChannel();
        }

        // Notification builder
        androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(mService, CHANNEL_ID);

        // The returned index tells MediaStyle which action is play/pause.
        final int playPauseActionIndex = addActions(notificationBuilder);

        // The compact-view indices follow the order of addActions (0 previous, 1 play/pause, 2
        // next, 3 stop), so (1, 3) picks play/pause and stop.
        MediaStyle mediaStyle = new MediaStyle()
            .setShowActionsInCompactView(playPauseActionIndex, 3) // show play/pause and stop in compact view.
            .setShowCancelButton(true)
            .setCancelButtonIntent(mStopIntent)
            .setMediaSession(mSessionToken);

        // Swiping the notification away sends the same stop broadcast as the stop button.
        notificationBuilder
            .setStyle(mediaStyle)
            .setDeleteIntent(mStopIntent)
            .setColor((hasMediaUri()) ? mNotificationColor : getThemeColor(mService, 0, Color.LTGRAY))
            .setSmallIcon(R.drawable.icon)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true) /* Disable re-alert */
            .setContentIntent(createContentIntent())
            .setContentTitle(mMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)) // Text
            .setContentText(mMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)); // Text

        DYLegacyLog.d(TAG, "mMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)=" + mMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));

        if (mArtResource != null) {
            notificationBuilder.setLargeIcon(mArtResource);
        }

        // This overrides the subtitle set a few lines above.
        if (!hasMediaUri()) {
            notificationBuilder.setContentText("아직 다운로드되지 않아 재생할 수 없습니다.");
        }

        setNotificationPlaybackState(notificationBuilder);

        String fetchArtUrl = mMetadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
        if (fetchArtUrl != null) {

            // 새로운 아트 URI 인 경우 이미지를 다시 불러온다.
            if (!fetchArtUrl.equals(mArtUri)) {

                // mArtUri is updated before the load starts. The rebuild inside onResourceReady
                // then sees an unchanged URI and takes the else branch, using the new bitmap
                // instead of starting another load.
                mArtUri = fetchArtUrl;

                // The load is asynchronous. This build goes out without the new art or with the
                // previous bitmap, and onResourceReady later posts a rebuilt notification under
                // the same id, if the notification is still started.
                Glide.with(mService)
                    .asBitmap()
                    .load(mArtUri)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            mArtResource  = resource;
                            // After stopNotification the art is kept for the next start, and
                            // nothing is posted.
                            if (!mStarted) return;

                            // Building from the current fields picks up any state or metadata that
                            // changed while the image was loading.
                            Notification notification = createNotification();

                            if (notification != null) {
                                // 알림이 재생성 될 시
                                Log.e(TAG, "알림 감지 # ==>> " + NOTIFICATION_ID);
                                mNotificationManager.notify(NOTIFICATION_ID, notification);
                            }
                        }
                    });

            } else if (mArtResource != null) {
                notificationBuilder.setLargeIcon(mArtResource);
            }
        }

        return notificationBuilder.build();

    }


    /**
     * Adds four actions in a fixed order and returns the index of the play/pause one.
     */
    private int addActions(final NotificationCompat.Builder notificationBuilder) {
        DYLegacyLog.i(TAG, "addActions::mPlaybackState=" + mPlaybackState);
        int res;
        String label;
        PendingIntent intent;
        // Without a media URI the button opens the activity itself, since from Android 12 an
        // activity started by a receiver after a notification tap is blocked. Its own request code
        // keeps the content intent built after it from cancelling it.
        PendingIntent openActivityIntent = (hasMediaUri()) ? null : PendingIntent.getActivity(mService,
            REQUEST_CODE + 1, getOpenActivityIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 이전 재생하기
        notificationBuilder.addAction(R.drawable.ic_fast_rewind, "이전", mPreviousIntent);

        // Any state other than PLAYING, such as buffering, falls into the first branch and shows
        // the play button.
        switch (mPlaybackState.getState()) {
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
            default:
                // Play or pause
                res = (hasMediaUri()) ? R.drawable.ic_play_arrow : R.drawable.ic_warning;
                intent = (hasMediaUri()) ? mPlayIntent: openActivityIntent;
                label = "재생";
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                // 이미 재생 중
                res = (hasMediaUri()) ? R.drawable.ic_pause: R.drawable.ic_warning;
                intent = (hasMediaUri()) ? mPauseIntent : openActivityIntent;
                label = "일시정지";
                break;
        }

        notificationBuilder.addAction(new androidx.core.app.NotificationCompat.Action(res, label, intent));

        // 다음 재생하기
        notificationBuilder.addAction(R.drawable.ic_fast_forward, "다음", mNextIntent);

        // 정지하기
        notificationBuilder.addAction(R.drawable.ic_close, "정지", mStopIntent);

        // Always 1, because the previous action is added before play/pause.
        return 1;
    }

    /**
     * Update the state based on a change on the {@link PlaybackStateCompat}.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder notificationBuilder) {
        DYLegacyLog.d(TAG, "updateNotificationPlaybackState. mPlaybackState=" + mPlaybackState);

        if (mPlaybackState == null || !mStarted) {
            DYLegacyLog.d(TAG, "updateNotificationPlaybackState. cancelling notification!");
            mService.stopForeground(true);
            return;
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        notificationBuilder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);

    }

    // 알림 채널 추가
    private void createNotificationChannel() {
        // The channel is created only once; later calls find it by id and skip creation.
        // IMPORTANCE_LOW posts without sound.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            CharSequence name = "플레이어";
            String description = "플레이어 관련 알림";
            int importance = android.app.NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * 테마 색상 구함
     */
    public static int getThemeColor(Context context, int id, int defaultColor) {
        // Applies the app's manifest theme to a new context for this package and reads the given
        // attribute as a color, falling back to defaultColor when the theme lacks it. If the
        // package lookup fails, it returns 0.
        int themeColor = 0;
        String packageName = context.getPackageName();
        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo =
                packageManager.getApplicationInfo(packageName, 0);
            packageContext.setTheme(applicationInfo.theme);
            Resources.Theme theme = packageContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[] {id});
            themeColor = ta.getColor(0, defaultColor);
            // After recycle the TypedArray returns to the framework pool and must not be read
            // again.
            ta.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return themeColor;
    }


    /**
     * Registered on the controller only while started; each change updates the cached snapshot and
     * reposts the notification under NOTIFICATION_ID.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            DYLegacyLog.i(TAG, "Received new playback state: " + state);
            boolean stop = false;
            boolean changed = false;
            // STOPPED or NONE tears the notification down. The stop flag then keeps the change
            // check below from rebuilding it, since createNotification would set mStarted again.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED
                || state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
                stop = true;
            }

            // Compares against the previous cached state, so repeated reports of the same state do
            // not rebuild. For example, going from PLAYING to PAUSED sets changed and leaves stop
            // false, so a notification with a play button that is no longer ongoing is posted.
            if (mPlaybackState.getState() != state.getState()) {
                changed = true;
            }
            mPlaybackState = state;

            if (changed) {
                if (!stop) {
                    Notification notification = createNotification();
                    if (notification != null) {
                        Log.e(TAG, "알림 감지 ! ==>> " + NOTIFICATION_ID);
                        mNotificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }

        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Stored even when it is null or lacks a URI, so later builds see the newest metadata.
            mMetadata = metadata;
            DYLegacyLog.i(TAG, "Received new metadata: " + metadata);

           String sUri = metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
            // With no metadata or no media URI, every notification of this app is cancelled instead
            // of being rebuilt.
            if (sUri == null) {
                if (mNotificationManager != null) mNotificationManager.cancelAll();
            } else {
                DYLegacyLog.e(TAG, "sUri =====>>>>> " + sUri);

                Notification notification = createNotification();
                if (notification != null) {
                    Log.e(TAG, "알림 감지 @ ==>> " + NOTIFICATION_ID);
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            DYLegacyLog.d(TAG, "Session was destroyed, resetting to the new session token");
            try {
                // A destroyed session's controller no longer delivers anything, so the token is
                // read again, and a new controller is built if the service already holds a
                // different token.
                updateSessionToken();
            } catch (RemoteException e) {
                DYLegacyLog.e(TAG, "could not connect media controller", e);
            }
        }
    };

}
