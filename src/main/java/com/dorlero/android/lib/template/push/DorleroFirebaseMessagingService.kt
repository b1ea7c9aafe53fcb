/*
 * Handles Firebase Cloud Messaging events. A new token is stored and registered with the server. A
 * message is checked for duplicates, refresh signals and age; its user and streaming fields are
 * copied into the "appSettings" preferences; the current user's eligibility is checked; then a
 * big-text or big-picture notification is built. Both notification paths pass through
 * getNotificationPendingIntent, getNotificationBuilder and notify, which creates the Oreo channel,
 * posts the notification and may start a wake-up activity while the screen is off. Cross-call
 * state lives in the companion object, while the instance flags notified and ignoreWakeUp carry
 * results from notify and onMessageReceived to responseToServer and isPopUpOpenable.
 */
package com.dorlero.android.lib.template.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.text.Html
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.SessionNetworker
import com.dorlero.android.lib.template.TemplateUtilityFunctions
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.libdoyacutils.DYLog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso
import java.io.IOException
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Subclasses must supply the activity classes used when the notification is tapped and for the
 * screen-off wake-up popup, and may override the intent, data and channel helpers.
 */
abstract class DorleroFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Base for the channel ids: makeData appends "::NORMAL" or "::AD" to this package name, and
     * createNotificationChannel only recognises those two suffixed forms.
     */
    protected val channelId: String
        get() {
            return packageName
        }

    /**
     * Stores the token under "gcmId" in the private "appSettings" preferences before registering
     * it, so it is kept locally even if the network call fails.
     */
    override fun onNewToken(gcmId: String) {
        super.onNewToken(gcmId)
        DYLog.e(TAG, "onNewToken ===>>> (token received)")
        val sharedPref = getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString("gcmId", gcmId)
        editor.apply()

        // Registration endpoint is the domain resource followed by the path resource; both must
        // form a full URL together.
        val url = resources.getString(R.string.domain) + resources.getString(R.string.url__register_device)


        val requestBody = FormBody.Builder()
                .add("regId", gcmId)
                .add("version", getString(R.string.version))
                .add("uuid", TemplateUtilityFunctions.getDeviceUUID(this))
                .build()

        // The callback ignores the result, so a failed registration is not retried from here.
        SessionNetworker(this).call(url, requestBody) { _, _ -> }

    }

    /**
     * Order matters: duplicates are dropped first, then refresh signals, then stale messages, then
     * settings are written, and only afterwards is a notification considered; every path past the
     * age check ends with responseToServer.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        DYLog.d(TAG, "onMessageReceived called")

        // May be null when the payload has no "msgId"; a null id never matches the stored one, so
        // it is never treated as a duplicate.
        val msgId = message.data["msgId"]

        // 이전에 수신된 메시지 ID와 같다면, 중복 메시지로 간주하고 리턴한다.
        if (DorleroFirebaseMessagingService.msgId != null && DorleroFirebaseMessagingService.msgId == msgId) {
            DYLog.e(TAG, "중복 메시지 수신! 기존 아이디: " + DorleroFirebaseMessagingService.msgId + " / 새로운 아이디: " + msgId)
            return
        }

        // 결제 갱신 이벤트 처리
        if (message.data.containsKey("REQ::REFRESH_DOWNLOADED_PRODUCT")) {
            DYLog.e(TAG, "결제 갱신 이벤트 감지!!!")
            // Only raises a flag for other code to read; returning here skips the notification and
            // the server response, and leaves the stored msgId unchanged.
            AppSettings.getSettings(this).set("REFRESH_DOWNLOADED_PRODUCT", true)
            return
        } else if (message.data.containsKey("REQ::REFRESH_COURSE")) {
            DYLog.e(TAG, "강좌 변경 이벤트 감지!!!")
            // The value becomes part of the key: a value of "42" sets "REFRESH_COURSE::42" and
            // "REFRESH_COURSE::42.frame". Unlike the product refresh, this case falls through to
            // normal handling.
            AppSettings.getSettings(this).set("REFRESH_COURSE::${message.data["REQ::REFRESH_COURSE"]}", true)
            AppSettings.getSettings(this).set("REFRESH_COURSE::${message.data["REQ::REFRESH_COURSE"]}.frame", true)
        }

        // Recorded before the age check, so a stale message still counts as seen and a redelivery
        // of it is dropped as a duplicate.
        DorleroFirebaseMessagingService.msgId = msgId

        // 7일이 지난 메시지라면 무시한다.
        val timestampString = message.data["timestamp"]
        if (timestampString != null) {
            // The timestamp is in seconds; toInt throws on a non-integer string, and the
            // multiplication is done in Long so it cannot overflow, e.g. "100" becomes 100000 ms.
            val timestamp = timestampString.toInt() * 1000L
            val date = Date(timestamp)
            val current = Date()

            // Seven days is 604,800,000 ms, which still fits in an Int.
            if (current.time - date.time > 1000 * 60 * 60 * 24 * 7) {
                DYLog.e(TAG, "7일이 지난 메시지이므로 무시됩니다.")
                return
            }
        }

        // 푸시 설정을 불러와 다시 저장한다.
        val pushSettings = PushSettings.getSettings(this)
        // Reads the push settings once and writes them back unchanged; the same object is later
        // used for the msgId and permission checks.
        pushSettings.saveSettings(this, pushSettings)


        val msg = message.data["msg"]
        val userId = message.data["userId"]
        val userName = message.data["userName"]
        val userFlag = message.data["userFlag"]

        DYLog.e(TAG, "userFlag======" + (userFlag ?: "NULL"))

        val streamingQuality = message.data["streaming_quality"]
        val streamingProtocol = message.data["streaming_protocol"]

        val response_required = message.data["response_required"]
        // Only the exact string "true" enables the reply; any other value or absence means no
        // response is posted.
        val responseRequired = response_required != null && response_required == "true"

        val ignoreIdCheck = message.data["ignoreIdCheck"]
        val shouldIgnoreIdCheck = ignoreIdCheck != null && ignoreIdCheck == "true"


        val url = message.data["url"]
        val imageUrl = message.data["image_url"]


        val sAllowOfflinePlay = message.data["allowOfflinePlay"]
        DYLog.e(TAG, "sAllowOfflinePlay=" + (sAllowOfflinePlay ?: "NULL"))
        val allowOfflinePlay = sAllowOfflinePlay != null && sAllowOfflinePlay == "true"

        DYLog.d(TAG, "msg : $msg")
        DYLog.d(TAG, "url : $url")
        val dialogTheme = message.data["dialogTheme"]
        DYLog.d(TAG, "dialogTheme : $dialogTheme")
        DYLog.d(TAG, "imageUrl : $imageUrl")

        DYLog.e(TAG, "adFlag ==>> " + message.data["adFlag"])

        val sharedPref = getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        // A message carrying a userId logs the device in as that user: id, optional name and flag
        // are stored, and needRegisterInstallHistory is cleared. A non-numeric userFlag makes
        // parseInt throw.
        if (userId != null) {
            DYLog.d(TAG, "서버가 회원 ID를 보내옴: " + userId)
            editor.putString("userId", userId)
            if (userName != null) editor.putString("userName", userName)
            if (userFlag != null) editor.putInt("userFlag", Integer.parseInt(userFlag))
            editor.putBoolean("needRegisterInstallHistory", false)
            editor.apply()

            val userProfileImageUrl = message.data["userProfileImageUrl"]
            if (userProfileImageUrl != null) {
                DYLog.e(TAG, "userProfileImageUrl=" + userProfileImageUrl)
                // Needs its own apply because the editor was already applied once above.
                editor.putString("userProfileImageUrl", userProfileImageUrl)
                editor.apply()
            }


            // The action is set only for a non-empty id, so an empty userId still sends a
            // broadcast, but one with no action.
            val loginIntent = Intent().apply {
                if (userId.isNotEmpty()) {
                    action = ACTION_LOGIN
                }
            }
            sendBroadcast(loginIntent)
        }

        if (streamingQuality != null && streamingProtocol != null) {
            DYLog.d(TAG, "서버가 스트리밍 셋팅을 보내옴: 화질=" + streamingQuality + ", 프로토콜=" + streamingProtocol)
            editor.putString("streaming:quality", streamingQuality)
            editor.putString("streaming:protocol", streamingProtocol)
            // Both streaming values are written only as a pair; commit writes synchronously,
            // unlike the apply calls above.
            editor.commit()
        }

        DYLog.e(TAG, "sAllowOfflinePlay=" + (sAllowOfflinePlay ?: "NULL"))
        // Written on every message that gets this far, so a missing or non-"true" field resets
        // offline play to false.
        editor.putBoolean("allowOfflinePlay", allowOfflinePlay)
        editor.commit()

        // Messages with neither text nor a link only update settings and reply to the server.
        if (msg != null || url != null) {

            // 이전에 받은 메시지와 ID가 다르면 새로운 메시지로 판단한다.
            var notificatable = true
            // Compares against the id saved in PushSettings, so a message already notified is not
            // shown again even after the in-memory id has been lost; a new id is saved
            // immediately.
            if (DorleroFirebaseMessagingService.msgId != null) {
                DYLog.d(TAG, "msgId: " + DorleroFirebaseMessagingService.msgId)
                if (DorleroFirebaseMessagingService.msgId == pushSettings.msgId) notificatable = false
                else {
                    pushSettings.msgId = DorleroFirebaseMessagingService.msgId
                    pushSettings.saveSettings(this, pushSettings)
                }
            }

            // The receiver filter applies only when the sender did not ask to skip it and the
            // message is still notifiable.
            if (!shouldIgnoreIdCheck && notificatable) {
                val receiverIds = message.data["receiver_ids"]
                if (receiverIds != null) {
                    // receiver_ids is pipe-separated, e.g. "12|34" becomes ["12", "34"]. Matching
                    // uses the stored userId property, which a userId in this message has already
                    // updated above.
                    val receiverIdList = receiverIds.split("\\|".toRegex()).toTypedArray()
                    // 받을 수 없는 회원인 경우 푸시메시지 띄우지 않음.
                    notificatable = false
                    for (receiverId in receiverIdList) {
                        DYLog.d(TAG, "getUserId(): " + this.userId)
                        if (receiverId == this.userId) {
                            notificatable = true
                            break
                        }
                    }
                }
            }
            if (notificatable) {
                // The user-level switch in PushSettings; when it is off, nothing is shown but the
                // server still gets a response with rejected set.
                if (pushSettings.isAllowNotification) {

                    DYLog.d(TAG, "notificatable!!!")
                    DYLog.d(TAG, "settings.isUseDisallowedTerm(): " + pushSettings.isUseDisallowedTerm)
                    DYLog.d(TAG, "settings.isDisallowedTime(): " + pushSettings.isDisallowedTime)
                    // Inside the user's quiet period: no notification is posted and ignoreWakeUp
                    // is set so isPopUpOpenable returns false for this instance.
                    if (pushSettings.isUseDisallowedTerm && pushSettings.isDisallowedTime) {
                        ignoreWakeUp = true
                        responseToServer(responseRequired)
                        return
                    }

                    val data = makeData(message)
                    // A non-empty image_url selects the big-picture builder; an absent or empty
                    // one uses the big-text builder.
                    if (imageUrl != null && imageUrl != "") {
                        generateCustomIconNotification(data)
                    } else {
                        generateNotification(data)
                    }

                    if (pushSettings.isUseDisallowedTerm && pushSettings.isDisallowedTime) {
                        DYLog.d(TAG, "알림 허용 시간이 아님!!!")
                        responseToServer(responseRequired)
                        return
                    }
                    notified = true

                    // Oreo 미만의 경우
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                        // Before Oreo there are no channels carrying sound or vibration, so the
                        // device is alerted manually.
                        alarmDevice()
                    }
                }
            }
        }
        // Also reached when nothing was shown; rejected is derived from notified at this point.
        responseToServer(responseRequired)
    }

    private fun googleSignOut() {
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_oauth_client_id))
                .requestIdToken(getString(R.string.google_oauth_client_id))
                .requestEmail()
                .build()

        GoogleSignIn.getClient(this, gso).signOut()
    }

    /**
     * Fire-and-forget report to the server: sends the last message id, whether it was rejected
     * (not notified), the flag itself and the stored token, with null values sent as "". Both
     * callbacks are empty, so failures are not handled.
     */
    private fun responseToServer(responseRequired: Boolean) {
        if (responseRequired) {
            val rejected = !notified
            val countResponseUrl = getString(R.string.domain) + getString(R.string.url__fcm_respond)
            val client = OkHttpClient()
            client.newCall(Request.Builder().url(countResponseUrl)
                    .post(FormBody.Builder()
                            .add("msgId", msgId ?: "")
                            .add("rejected", if (rejected) "true" else "false")
                            .add("responseRequired", if (responseRequired) "true" else "false")
                            .add("gcmId", AppSettings.getSettings(this).gcmId ?: "")
                            .build()
                    ).build())
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                        }

                        override fun onResponse(call: Call, response: Response) {
                        }
                    })
        }
    }

    /**
     * Builds the string map that every later step reads: the notification builders, the tap intent
     * and the wake-up intent all receive these same keys.
     */
    protected open fun makeData(message: RemoteMessage): Map<String, String?> {
        var title = message.data["title"]
        if (title != null)
            // The regex removes every single backslash, e.g. a title It\'s becomes It's.
            title = title.replace("\\\\".toRegex(), "")

        val msgString = message.data["msg"]
        // A message with a url but no "msg" field shows an empty text.
        var msgTemp = (msgString ?: "").replace("\\\\".toRegex(), "")

        // Strips HTML tags and decodes entities, so the notification shows plain text, e.g.
        // "&amp;" becomes "&".
        msgTemp = Html.fromHtml(msgTemp).toString()
        val allowMultipleNotificationString = message.data["allowMultipleNotification"]
        // Only the exact string "true" enables one notification per message; otherwise each new
        // notification replaces the previous one.
        val allowMultipleNotification = allowMultipleNotificationString != null && allowMultipleNotificationString == "true"


        val data = HashMap<String, String?>()
        data["title"] = title
        data["message"] = msgTemp
        data["buttonName"] = message.data["buttonName"]
        data["url"] = message.data["url"]
        data["imageUrl"] = message.data["image_url"]
        data["dialogTheme"] = message.data["dialogTheme"]
        data["allowMultipleNotification"] = if (allowMultipleNotification) "true" else "false"
        // Defaults to the normal channel; only adFlag equal to "true" selects the AD channel, e.g.
        // package p gives "p::AD" instead of "p::NORMAL".
        data["channelId"] = channelId + "::" + "NORMAL"

        if (message.data.containsKey("adFlag")) {
            if (message.data["adFlag"] == "true") {
                data["channelId"] = channelId + "::" + "AD"
            }
        }

        return data
    }

    /**
     * Not used by the shown code; the other two providers supply the tap target and the wake-up
     * popup.
     */
    protected abstract fun _mainActivityClass(): Class<*>
    protected abstract fun _notificationIntentActivityClass(): Class<*>
    protected abstract fun _wakeUpActivityClass(): Class<*>

    /**
     * Copies every data entry as a String extra, then forces hideOkButton to true and replaces an
     * absent or empty url with the default notification page built from resources.
     */
    protected open fun createNotificationIntent(data: Map<String, String?>): Intent {
        DYLog.d(TAG, "createNotificationIntent() called!")
        val intent = Intent(this, _notificationIntentActivityClass())

        for ((key, value) in data) {
            intent.putExtra(key, value)
        }

        intent.putExtra("hideOkButton", true)

        val url = data["url"]
        intent.putExtra("url", if (url == null || url == "") resources.getString(R.string.domain) + resources.getString(R.string.url__default_notification) else url)

        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance of the target activity instead of stacking a new
        // one.
        intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        return intent
    }

    /**
     * The title falls back to the app name when null or empty. The channel here is the bare
     * package name, and both generate methods then replace it with the channel from data.
     */
    protected fun getNotificationBuilder(title: String?, intent: PendingIntent): NotificationCompat.Builder {
        val notificationTimeStamp = System.currentTimeMillis()

        val titleTemp = if (title == null || title == "") getString(R.string.app_name) else title

        return NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(titleTemp)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setWhen(notificationTimeStamp)


    }

    /**
     * With multiple notifications allowed, the shared counter is pre-incremented so each
     * notification gets its own pending intent, e.g. 0 becomes 1. Otherwise code 0 is reused and
     * FLAG_UPDATE_CURRENT overwrites the extras of the earlier pending intent.
     */
    protected fun getNotificationPendingIntent(data: Map<String, String?>): PendingIntent {
        val intent = createNotificationIntent(data)


        val allowMultipleNotification = "true" == data["allowMultipleNotification"]
        val requestCode: Int
        if (allowMultipleNotification) {
            requestCode = ++pendingIntentRequestCode
        } else requestCode = 0

        DYLog.d(TAG, "requestCode in getNotificationPendingIntent: $requestCode")

        // FLAG_ONE_SHOT lets the intent be used only once; FLAG_IMMUTABLE keeps the extras from
        // being changed by whoever fires it.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // 이미지를 포함한 Notification 생성
    protected fun generateCustomIconNotification(data: Map<String, String?>) {

        // Created before notify, so the counter it bumps is the one notify then reads as the
        // notification id.
        val intent = getNotificationPendingIntent(data)

        val builder = getNotificationBuilder(data["title"], intent)
            .setContentText(data["message"])

        data["channelId"]?.let {
            builder.setChannelId(it)
        }


        val imageUrl = data["imageUrl"]
        imageUrl?.let {
            if(imageUrl != "") {
                val bigPictureStyle = NotificationCompat.BigPictureStyle()
                bigPictureStyle.setBigContentTitle(data["title"])
                bigPictureStyle.setSummaryText(data["message"])
                try {
                    // Picasso's get() downloads synchronously and blocks the calling thread. On an
                    // IOException the style is still applied, just without a picture.
                    bigPictureStyle.bigPicture(Picasso.with(this).load(imageUrl).get())
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                builder.setStyle(bigPictureStyle)
            }
        }

        val notification = builder.build()

        // true이면 알림마다 다른 ID를 사용해 여러 개의 알림을 띄운다.
        val allowMultipleNotification = "true" == data["allowMultipleNotification"]



        // The wake-up intent carries the same data map as the tap intent, so the popup can show
        // the same title, message and url.
        val wakeUpActivityIntent = createWakeUpActivityIntent(data)
        notify(notification, wakeUpActivityIntent, allowMultipleNotification)
    }

    /**
     * CLEAR_TASK with NEW_TASK starts the popup in a fresh task, and NO_HISTORY keeps it out of
     * the back stack once the user leaves it.
     */
    protected open fun createWakeUpActivityIntent(data: Map<String, String?>): Intent {
        val wakeUpActivityIntent = Intent(this, _wakeUpActivityClass()).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_HISTORY
        )

        for ((key, value) in data) {
            wakeUpActivityIntent.putExtra(key, value)
        }

        return wakeUpActivityIntent
    }


    /**
     * Points the channel at the raw alarm resource through an android.resource URI built from the
     * package name and resource id. The system fixes a channel's sound once the channel is
     * created.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    protected fun NotificationChannel.applyCustomSound(){
        val attributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        val soundUri: Uri = Uri.Builder().scheme("android.resource")
            .authority(packageName)
            .appendPath("${R.raw.alarm}")
            .build()

        setSound(soundUri, attributes)
        enableVibration(true)
    }

    /**
     * An existing channel named like the app is deleted and rebuilt, because channel settings
     * cannot be changed in place. Any id other than the two suffixed forms creates nothing.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    protected open fun createNotificationChannel(channelId: String) {
        var notificationChannel = mNotificationManager?.getNotificationChannel(channelId)

        if (notificationChannel?.name == getString(R.string.app_name)) {
            mNotificationManager?.deleteNotificationChannel(channelId)
            notificationChannel = null
        }

        if (notificationChannel == null) {
            when {
                channelId == "${this.channelId}::NORMAL" -> createNormalChannel()
                channelId == "${this.channelId}::AD" -> createAdChannel()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNormalChannel() {
        val messageChannel = NotificationChannel("$channelId::NORMAL",
                getChannelName("$channelId::NORMAL"),
                NotificationManager.IMPORTANCE_DEFAULT)

        messageChannel.applyCustomSound()
        messageChannel.description = "일반 알림"

        // Does nothing if notify has not yet set mNotificationManager; notify always assigns it
        // before calling into here.
        mNotificationManager?.createNotificationChannel(messageChannel)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createAdChannel() {
        val adChannel = NotificationChannel("$channelId::AD",
                getChannelName("$channelId::AD"),
                NotificationManager.IMPORTANCE_LOW)

        // Low importance gives ad notifications no sound; unlike the normal channel, no custom
        // sound is applied.
        adChannel.enableVibration(true)
        adChannel.description = "광고 수신 채널"

        mNotificationManager?.createNotificationChannel(adChannel)
    }

    // 알림 채널 ID에 맞는 채널 이름을 반환한다.
    protected open fun getChannelName(channelId: String): String {
        return when {
            channelId == "${this.channelId}::NORMAL" -> {
                "일반"
            }
            channelId == "${this.channelId}::AD" -> {
                "광고"
            }
            else -> {
                "기타"
            }
        }
    }

    protected fun notify(notification: Notification, wakeUpActivityIntent: Intent, allowMultipleNotification: Boolean) {

        // Must be assigned before createNotificationChannel, which reads this field.
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mNotificationManager ?: return

        val requestCode: Int

        if (allowMultipleNotification) {
            // Reads the counter without incrementing, so the notification id matches its pending
            // intent's code, e.g. the third such message uses 3 for both. Id 0 makes each new
            // notification replace the last.
            requestCode = pendingIntentRequestCode
        } else {
            requestCode = 0
        }

        // Oreo 이상이면 notification channel이 반드시 있어야하므로 여기서 생성한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the channel set from data["channelId"], so the channel exists before the
            // notification is posted to it.
            createNotificationChannel(notification.channelId)
        }
        mNotificationManager!!.notify(requestCode, notification)

        // Read by responseToServer: once a notification is posted, the server is told it was not
        // rejected.
        notified = true


        // isPopUpOpenable already requires the screen to be off, so in practice the extras below
        // are added whenever the popup starts.
        if (isPopUpOpenable) {
            if (!isScreenOn(applicationContext)) {   // 화면이 켜져 있지 않다면
                wakeUpActivityIntent.putExtra("forceScreenOff", true)
                wakeUpActivityIntent.putExtra("hideOkButton", false)
            }
            startActivity(wakeUpActivityIntent)
        }
    }

    /**
     * True only when the screen is off, the quiet-period branch has not set ignoreWakeUp, and the
     * user allows popups while the screen is off.
     */
    protected val isPopUpOpenable: Boolean
        get() {
            val screenOn = isScreenOn(applicationContext)

            // 화면이 켜져 있으면 팝업을 열지 않는다.
            if (screenOn) return false

            // 화면꺼짐 상태시 호출하지 않기로 세팅된 경우에도 팝업을 열지 않는다.
            val pushSettings = PushSettings.getSettings(this)
            if (ignoreWakeUp) return false
            if (!pushSettings.isAllowWhenScreenOff) return false

            return true
        }

    /**
     * Same flow as the image version, with a big-text style so long messages expand.
     */
    protected fun generateNotification(data: Map<String, String?>) {
        val notificationIntent = getNotificationPendingIntent(data)

        val builder = getNotificationBuilder(data["title"], notificationIntent)
                .setContentText(data["message"])

        data["channelId"]?.let {
            builder.setChannelId(it)
        }
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(data["title"])
        bigTextStyle.setSummaryText(data["message"])

        builder.setStyle(bigTextStyle)

        val notification = builder.build()

        // true이면 알림마다 다른 ID를 사용해 여러 개의 알림을 띄운다.
        val allowMultipleNotification = "true" == data["allowMultipleNotification"]

        val wakeUpActivityIntent = createWakeUpActivityIntent(data)
        notify(notification, wakeUpActivityIntent, allowMultipleNotification)
    }

    /**
     * Rechecks the notification switch, then alerts according to the ringer mode: vibrate only,
     * sound plus vibration, or nothing when silent.
     */
    protected fun alarmDevice() {
        val pushSettings = PushSettings.getSettings(this)
        if (pushSettings.isAllowNotification) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mode = audioManager.ringerMode

            when (mode) {
                AudioManager.RINGER_MODE_VIBRATE // 진동
                -> vibrateDevice()
                AudioManager.RINGER_MODE_NORMAL // 진동+소리
                -> {
                    soundDevice()
                    vibrateDevice()
                }
                AudioManager.RINGER_MODE_SILENT // 무음
                -> {
                }
            }
        }
    }

    protected fun soundDevice() {
        // A new pool is created on each call and stored in the companion so the runnable and load
        // listener can reach it; it allows up to 5 streams on the alarm stream.
        pool = SoundPool(5, AudioManager.STREAM_ALARM, 0)
        // Loading and playback are posted to the main thread's looper; the sound plays only after
        // the asynchronous load completes.
        Handler(mainLooper).post(SoundDevice(this))
    }

    protected inner class SoundDevice(private val context: Context) : Runnable {
        override fun run() {
            soundId = pool!!.load(context, R.raw.alarm, 1)
            val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Volume is the ring stream's level as a fraction of its maximum, e.g. 5 of 15 gives
            // about 0.33 for both channels.
            val soundVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING).toFloat() / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING)

            pool!!.setOnLoadCompleteListener { soundPool: SoundPool, sampleId: Int, status: Int ->
                DYLog.d(TAG, "soundPool loaded with volume: $soundVolume")
                // Plays the id stored in the companion, once (loop 0) at normal rate; the
                // listener's sampleId and status are not checked.
                pool!!.play(soundId, soundVolume, soundVolume, 0, 0, 1f)
            }
        }
    }

    // AppSettings에 저장된 사용자 ID를 반환한다.
    protected val userId: String?
        get() {
            // Read when matching receiver_ids; a userId from the current message has already been
            // written before this is read.
            return AppSettings.getSettings(this).userId
        }

    protected fun vibrateDevice() {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 1000 ms using the single-duration call.
        v.vibrate(1000)
    }

    fun isScreenOn(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive exists from API 20; older devices use the earlier isScreenOn call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive
        } else {
            powerManager.isScreenOn
        }
    }

    /**
     * Set only by the quiet-period branch of onMessageReceived; makes isPopUpOpenable return
     * false.
     */
    protected var ignoreWakeUp: Boolean = false
    /**
     * Set by notify and onMessageReceived; read by responseToServer to derive the rejected flag.
     */
    protected var notified: Boolean = false

    protected var mNotificationManager: NotificationManager? = null

    companion object {
        protected const val TAG: String = "DFMessagingService"
        /**
         * Companion members are shared by every instance of the service and by SoundDevice.
         */
        protected var pool: SoundPool? = null
        protected var soundId: Int = 0     // SoundPool에서 사용되는 Id

        /**
         * Only ever increases; it supplies both the pending intent code and the notification id
         * when multiple notifications are allowed.
         */
        protected var pendingIntentRequestCode: Int = 0
        /**
         * Id of the last message accepted past the refresh checks, compared against each new
         * message to drop duplicates.
         */
        protected var msgId: String? = ""

        const val ACTION_RESPOND = "com.dorlero.android.push.ACTION_RESPOND"
        /**
         * Broadcast after a message stores a non-empty userId.
         */
        const val ACTION_LOGIN = "com.dorlero.android.push.ACTION_LOGIN"
        const val ACTION_LOGOUT = "com.dorlero.android.push.ACTION_LOGOUT"
    }
}
