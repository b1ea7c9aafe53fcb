/*
 * Connects a WebView hosted by FileSelectableWebViewActivity to native UI. JavaScript alert,
 * confirm and geolocation prompts become AlertDialogs. Windows the page opens are caught in a
 * hidden child WebView, whose first URL is sent to an external app, the app link scheme or
 * PopUpActivity. HTML5 video fullscreen is shown in a black holder over the decor view. File
 * inputs from onShowFileChooser or the openFileChooser forms all end in startFileChooser, which
 * builds one chooser intent and starts it for result on the activity, where pending upload
 * callbacks and the capture path are also kept. Fullscreen state is set in onShowCustomView and
 * cleared in onHideCustomView.
 */
package com.dorlero.android.lib.template

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.dorlero.android.lib.template.activity.FileSelectableWebViewActivity
import com.dorlero.android.lib.template.activity.PopUpActivity
import com.dorlero.libdoyacutils.DYLog

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Web Chrome Client for supporting file chooser
 *
 * Web file upload implementation based on onShowFileChooser().
 * It supports both API and HTML form based upload.
 * Note: This does not handle "multiple" file uploads.
 * - Added handling for capture (camera) mode
 *
 * The hidden openFileChooser() API is also provided, which allows adding input element from
 * within the WebView. The event is passed to native code and native code
 * triggers the system's chooser Intent.
 *
 * I've also handled two additional cases
 * 1. openFileChooser with support for accept type and capture
 * 2. onCreateWindow handling. This refers to loading new child windows via javascript
 */
open class DorleroWebChromeClient(private val mWebViewActivity: FileSelectableWebViewActivity) :
        WebChromeClient() {

    /**
     * Hidden WebView that receives a window opened by the page. Only one is tracked, so a second
     * onCreateWindow replaces the reference. onCloseWindow or the PopUpActivity branch removes it
     * from the layout and nulls it.
     */
    private var mChildWebView: WebView? = null
    // A callback for HTML5 Video. This is typically passed from within the webview.
    private var mCustomViewCallback: CustomViewCallback? = null
    /**
     * Non-null exactly while a fullscreen video view is attached. onShowCustomView uses it to
     * reject a second view, and onHideCustomView returns early when it is null.
     */
    private var mCustomView: View? = null
    /**
     * Black holder added to the window decor view to wrap the custom view; onHideCustomView
     * removes and nulls it.
     */
    private var mFullscreenContainer: FrameLayout? = null
    /**
     * Activity orientation saved on entering fullscreen and restored on exit.
     */
    private var mOriginalOrientation: Int = 0

    /**
     * Opens the page's new window in a fresh, invisible WebView added to nonVideoLayout. The
     * child's WebViewClient then decides where its first URL really goes. Returning true tells
     * WebView that the window was created.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        DYLog.e(TAG, "onCreateWindow() called! isDialog=$isDialog")
        DYLog.e(TAG, "onCreateWindow() called! view.getUrl()=" + view.url)
        DYLog.e(TAG, "onCreateWindow() called! view.getOriginalUrl()=" + view.originalUrl)
        val parentNonVideoView = mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout)
        mChildWebView = WebView(mWebViewActivity)
        mChildWebView!!.visibility = View.GONE
        parentNonVideoView.addView(mChildWebView)

        mChildWebView!!.settings.defaultTextEncodingName = "utf-8"
        mChildWebView!!.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val domainHost = Uri.parse(mWebViewActivity.getString(R.string.domain)).host
                DYLog.e(TAG, "onCreateWindow() called! url()=$url")
                if (domainHost != null && Uri.parse(url).host != domainHost) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.data = Uri.parse(url)
                    try {
                        // A missing handler is ignored, but true is still returned, so the child
                        // WebView does not load the link itself.
                        mWebViewActivity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // no app on the device opens this link
                    }
                    return true
                }
                // Non-dialog windows on the own domain are handed to the system instead of being
                // shown here.
                if (isDialog.not()) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    try {
                        if (url.contains("market://")) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            mWebViewActivity.startActivity(intent)
                            return true
                        } else {
                            val uri =
                                    Uri.parse(mWebViewActivity.getString(R.string.applink_scheme) + "://webview?url=" + URLEncoder.encode(url, "UTF-8"))
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing the component and selector leaves resolution to the data
                            // URI and the BROWSABLE category. The selector setter exists only from
                            // API 15.
                            intent.component = null
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.selector = null
                            }
                            intent.data = uri
                            mWebViewActivity.startActivity(intent)
                            return true
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
                // Dialog windows on the own domain open in PopUpActivity with the url as the "url"
                // extra. The hidden child is then detached, since it shows nothing.
                val intent = Intent(mWebViewActivity, PopUpActivity::class.java)
                intent.putExtra("url", url)
                mWebViewActivity.startActivity(intent)
                val parentNonVideoView = mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout)
                parentNonVideoView.removeView(mChildWebView)
                mChildWebView = null
                return true
            }
        }
        // Giving the child to the WebViewTransport and sending the message is how WebView attaches
        // the new window; without sendToTarget it is not attached.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = mChildWebView
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Removes the tracked child WebView from nonVideoLayout, whichever window is passed in.
     */
    override fun onCloseWindow(window: WebView) {
        DYLog.d(TAG, "onCloseWindow() called!")
        val parentNonVideoView = mWebViewActivity.findViewById<RelativeLayout>(R.id.nonVideoLayout)
        parentNonVideoView.removeView(mChildWebView)
        mChildWebView = null
        super.onCloseWindow(window)
    }


    /**
     * Asks the user through a non-cancellable dialog. The third invoke argument, false, means the
     * answer is not retained, so the prompt comes back on the next request.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String,
                                                    callback: GeolocationPermissions.Callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // Activity가 종료되는 경우에는 위치 정보 제공 불가
        if (mWebViewActivity.isFinishing ||
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && mWebViewActivity.isDestroyed)) {
            // A finishing or destroyed activity cannot host a dialog, so location is denied at
            // once. isDestroyed exists only from API 17.
            callback.invoke(origin, false, false)
            return
        }
        val dialog = AlertDialog.Builder(mWebViewActivity)
        dialog.setTitle("")
                .setMessage("$origin 에서 위치 정보 사용을 요청합니다.")
                .setPositiveButton(android.R.string.ok
                ) { _, _ -> callback.invoke(origin, true, false) }
                .setNegativeButton(android.R.string.cancel
                ) { _, _ -> callback.invoke(origin, false, false) }
                .setCancelable(false)
                .create()
                .show()
    }


    /**
     * 자바스크립트의 alert 를 처리해주기 위한 부분입니다.
     */
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Activity가 종료되는 경우에는 사용 불가능
        if (!mWebViewActivity.isFinishing) {
            // A destroyed activity gets no dialog, but true is still returned, so WebView shows no
            // alert of its own.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && mWebViewActivity.isDestroyed) {
                return true
            }
            // The dialog can only be closed with OK, which confirms the result and lets the page's
            // script continue.
            val dialog = AlertDialog.Builder(mWebViewActivity)
            dialog.setTitle("")
            dialog.setMessage(message)
            dialog.setPositiveButton(android.R.string.ok
            ) { dialog, which -> result.confirm() }
            dialog
                    .setCancelable(false)
                    .create()
                    .show()
        }

        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String,
                             result: JsResult): Boolean {
        // OK maps to confirm(), which JavaScript sees as true, and Cancel maps to cancel(), seen
        // as false. Because the dialog is not cancellable, it cannot be dismissed without choosing
        // one.
        val dialog = AlertDialog.Builder(mWebViewActivity)
        dialog.setPositiveButton(
                android.R.string.ok
        ) { dialog, which -> result.confirm() }.setNegativeButton(android.R.string.cancel
        ) { dialog, which -> result.cancel() }

        dialog.setTitle("")
                .setMessage(message)
                .setCancelable(false)
                .create()
                .show()
        // Returning true means this dialog handles the result instead of WebView's default.
        return true
    }

    override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
    ): Boolean {
        // Double check that we don't have any existing callbacks
        mWebViewActivity.filePathCallback?.onReceiveValue(null)
        // The new callback is kept on the activity, which starts the chooser for result. Returning
        // true claims responsibility for calling it.
        mWebViewActivity.filePathCallback = filePathCallback
        startFileChooser(fileChooserParams)
        return true
    }

    /**
     * 설정Webview 전체 화면 모드로 구현
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Below API 14, nothing is set up here and only the default is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden()
                return
            }
            // Saved before any change, so onHideCustomView can restore it.
            mOriginalOrientation = mWebViewActivity.requestedOrientation
            val decor = mWebViewActivity.window.decorView as FrameLayout
            // The holder goes on the decor view, so the video covers the whole window. The holder
            // and the video share the same MATCH_PARENT params.
            mFullscreenContainer = FullscreenHolder(mWebViewActivity)
            val layoutParams = COVER_SCREEN_PARAMS
            mFullscreenContainer!!.addView(view, layoutParams)
            decor.addView(mFullscreenContainer, layoutParams)
            mCustomView = view
            // Called after mCustomView is set. FLAG_FULLSCREEN hides the status bar at the window
            // level.
            setFullscreen(true)
            mCustomViewCallback = callback
            val decorView = mWebViewActivity.window.decorView
            // If the user brings the bars back, the FULLSCREEN bit is cleared and the bars are
            // hidden again after 3000 ms. onHideCustomView removes this listener.
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    Handler(Looper.getMainLooper()).postDelayed({ hideSystemUI() }, 3000)
                }
            }
            hideSystemUI()
        }
        super.onShowCustomView(view, callback)
    }

    /**
     * Sets immersive sticky mode, hiding the status and navigation bars. The layout flags keep
     * content in place when the bars reappear briefly after a swipe. Applies only from API 19.
     */
    fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = mWebViewActivity.window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Keeps the layout flags so content does not jump, but drops the hide flags so the bars show
     * again.
     */
    private fun showSystemUI() {
        val decorView = mWebViewActivity.window.decorView
        decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }


    @Deprecated("Deprecated in Java", ReplaceWith("onShowCustomView(view, callback)"))
    override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {
        // The requested orientation argument is ignored; the two-argument form does all the work.
        onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        if (mCustomView == null) {
            return
        }
        // Runs before mCustomView is nulled, because setFullscreen resets the video view's system
        // UI flags only while mCustomView is set.
        setFullscreen(false)
        val decor = mWebViewActivity.window.decorView as FrameLayout
        decor.removeView(mFullscreenContainer)
        mFullscreenContainer = null
        mCustomView = null
        // Tells WebView the custom view has been hidden.
        if (mCustomViewCallback != null) mCustomViewCallback!!.onCustomViewHidden()
        // Restores the saved orientation and removes the re-hide listener, so the bars are not
        // hidden again after leaving fullscreen.
        mWebViewActivity.requestedOrientation = mOriginalOrientation
        mWebViewActivity.window.decorView.setOnSystemUiVisibilityChangeListener(null)
        showSystemUI()
        DYLog.e(TAG, "여기는 탈까?")
    }


    /**
     * Black background behind letterboxed video. Consuming every touch keeps taps from reaching
     * the page underneath.
     */
    private class FullscreenHolder(ctx: Context) : FrameLayout(ctx) {
        init {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black))
        }

        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN without touching other flags. With flags 0x100 and the flag
     * value 0x400, enabling gives 0x500 and disabling gives 0x100 again. Reassigning the
     * attributes makes the window apply the change.
     */
    private fun setFullscreen(enabled: Boolean) {
        val win = mWebViewActivity.window
        val winParams = win.attributes
        val bits = WindowManager.LayoutParams.FLAG_FULLSCREEN
        if (enabled) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
            if (mCustomView != null) {
                mCustomView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
        win.attributes = winParams
    }

    /*
	 * Used for HTML forms.
     */
    fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String) {
        // Delegates with an empty capture string.
        this.openFileChooser(uploadMsg, acceptType, "")
    }

    /*
     * Used also for HTML forms.
     */
    override fun openFileChooser(uploadFile: ValueCallback<Uri>?, acceptType: String,
                        capture: String) {
        DYLog.d(javaClass.name, "openFileChooser : $acceptType/$capture")
        // Stores the single-Uri callback on the activity. Null params mean no accept types are
        // read, so no camera entries are offered and any type can be picked. acceptType and
        // capture are only logged.
        mWebViewActivity.uploadMessage = uploadFile
        startFileChooser(null)
    }

    /**
     * Reserves an empty .jpg in the shared Pictures directory, named with a yyyyMMdd_HHmmss
     * timestamp. createTempFile adds a random part before the suffix, so names do not collide, and
     * throws IOException if the file cannot be made.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Same as createImageFile, but creates an .mp4 in the shared Movies directory.
     */
    private fun createVideoFile(): File {
        // Create a video file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val videoFileName = "MP4_${timeStamp}_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        return File.createTempFile(videoFileName, ".mp4", storageDir)
    }

    /**
     * Starts the file chooser
     */
    @Suppress("DEPRECATION")
    private fun startFileChooser(fileChooserParams: FileChooserParams?) {
        // Collects MIME types from the page's accept list and turns on camera or camcorder entries
        // when any type is image or video. This happens only when params are given on API 21 and
        // later.
        val acceptType = HashSet<String>()
        var captureImage = false // Capture mode for Images
        var captureVideo = false // Capture mode for Videos
        if (fileChooserParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DYLog.e(TAG, "fileChooserParams.getFilenameHint()=" + fileChooserParams.filenameHint)
            for (acceptTypeStr in fileChooserParams.acceptTypes) {
                // Accept entries are read as extensions with dots removed. For example, .jpg
                // becomes jpg, maps to image/jpeg and enables image capture. An entry that
                // MimeTypeMap does not know yields null and is skipped.
                val fileExtension = acceptTypeStr.replace(".", "")
                val fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                DYLog.d(TAG, "extension=$fileExtension / mimeType=${fileType ?: "NULL"}")
                if (fileType != null) {
                    acceptType.add(fileType)
                    // 허용된 타입 중에 image 타입이 있는지 검사
                    if (!captureImage && fileType.startsWith("image")) {
                        captureImage = true
                    }
                    // 허용된 타입 중에 video 타입이 있는지 검사
                    if (!captureVideo && fileType.startsWith("video")) {
                        captureVideo = true
                    }
                }
            }
        }
        /**
         * 지정파일에 대한 캡처시 카메라/캠코더 인텐트 추가 부분
         */
        val allIntents: MutableList<Intent> = ArrayList()

        /*
        * Common for Image Capture
         */
        if (captureImage) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera entry is offered only when some app resolves the capture intent.
            if (takePictureIntent.resolveActivity(mWebViewActivity.packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()

                    takePictureIntent.putExtra(
                            "PhotoPath",
                            mWebViewActivity.mediaFilePath
                    )
                } catch (e: IOException) {
                    // Error occurred while creating the File
                    DYLog.e(this.javaClass.name, "Unable to create Image File", e)
                }
                // Continue only if the photoFile was successfully created
                if (photoFile != null) {
                    // The file: path is kept on the activity. EXTRA_OUTPUT makes the camera write
                    // the photo into this file.
                    mWebViewActivity.mediaFilePath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                    )
                    allIntents.add(takePictureIntent)
                }
            }
        }

        /*
        * Common for Video Capture
        */if (captureVideo) {
            // The camcorder entry follows the same steps as the photo entry, using a video file.
            val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (takeVideoIntent.resolveActivity(mWebViewActivity.packageManager) != null) {
                var videoFile: File? = null
                try {
                    videoFile = createVideoFile()
                    takeVideoIntent.putExtra("VideoPath", mWebViewActivity.mediaFilePath)
                } catch (e: IOException) {
                    // Error occurred while creating the File
                    DYLog.e(TAG, e.message ?: "", e)
                }
                // Continue only if the videoFile was successfully created
                // The photo's path stays when its intent was added above: a captured photo comes back
                // without data, a captured video with its own.
                if (videoFile != null) {
                    if (allIntents.isEmpty()) mWebViewActivity.mediaFilePath = "file:" + videoFile.absolutePath
                    takeVideoIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(videoFile)
                    )
                    allIntents.add(takeVideoIntent)
                }
            }
        }

        /**
         * 사용자가 파일을 선택할 수 있게 콘텐츠 인텐트 추가 정의
         */
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "*/*"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && acceptType.isNotEmpty()) {
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptType.toTypedArray())
        }
        // Capture intents, if any, are listed as extra choices beside the content picker.
        val intentArray: Array<Intent> = if (allIntents.isNotEmpty()) {
            // 인텐트 부풀리기
            allIntents.toTypedArray()
        } else {
            arrayOf()
        }

        /**
         * Chooser 인텐트 생성
         */
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        // The chooser shows the content picker plus the initial intents. The result comes back to
        // the activity under INPUT_FILE_REQUEST_CODE.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "파일 선택")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        // Run the Chooser Intent
        mWebViewActivity.startActivityForResult(chooserIntent, FileSelectableWebViewActivity.INPUT_FILE_REQUEST_CODE)
    }

    companion object {
        private const val TAG = "FSWebChromeClient"
        /**
         * One shared MATCH_PARENT params instance, used for both the holder and the video view.
         */
        private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
