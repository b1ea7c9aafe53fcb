/*
 * Shows a dialog explaining the required permissions, which touch and back cannot dismiss. Its OK
 * button asks the system for those permissions on behalf of the host activity, with the
 * required-permission request code. The Builder fills requiredPermissions and an optional view
 * callback on one fragment. create must run before OK is tapped, because requiredPermissions is
 * lateinit and is first read then. Cancelling the dialog ends the whole process.
 */
package com.dorlero.android.lib.permissionrequester

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment

import kotlin.system.exitProcess

class RxPermissionAgreeDialogFragment : DialogFragment() {
    companion object {
        private const val TAG = "PermissionAgreeDialogFragment"
    }

    private lateinit var requiredPermissions : Array<out String>
    var onCreateViewCallback : ((View) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.e(this::class.java.simpleName, "onCreateView() called!")
        // Returns no view when activity is null.
        val activity = activity ?: return null

        val view = inflater.inflate(R.layout.dialog_fragment_permission_agree, container, false)

        // The two icon TextViews draw their glyphs with the Font Awesome font loaded from the
        // app's assets.
        val fontAwesome = Typeface.createFromAsset(activity.assets, "fontawesome-webfont.ttf")
        view.findViewById<TextView>(R.id.textview_permission_agree_phone_icon).typeface = fontAwesome
        view.findViewById<TextView>(R.id.textview_permission_agree_storage_icon).typeface = fontAwesome
        view.findViewById<Button>(R.id.button_permission_agree_ok).setOnClickListener {
            // RxPermissionRequiredActivity handles the result as required permissions.
            ActivityCompat.requestPermissions(activity, requiredPermissions, RxPermissionRequiredActivity.REQUIRED_PERMISSION_REQUEST_CODE)
        }

        // Runs after the OK button is bound, so the callback can adjust the inflated view before
        // it is returned.
        onCreateViewCallback?.invoke(view)

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Neither an outside touch nor back cancels the dialog. The fragment's own flag is set,
        // since the fragment applies it to the dialog after this.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false

        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        // 프로세스를 완전종료 하는 방법
        Process.killProcess(Process.myPid())
        // exitProcess is reached only if killProcess has not already ended the process.
        exitProcess(1)
    }

    class Builder {
        private val fragment = RxPermissionAgreeDialogFragment()

        /**
         * Returns the single fragment built with this Builder, so any onCreateViewCallback has to
         * be chained before create.
         */
        fun create(requiredPermissions: Array<out String>) : RxPermissionAgreeDialogFragment {
            fragment.requiredPermissions = requiredPermissions
            return fragment
        }

        fun onCreateViewCallback(callback: ((View) -> Unit)?) : Builder {
            fragment.onCreateViewCallback = callback
            return this
        }
    }
}
