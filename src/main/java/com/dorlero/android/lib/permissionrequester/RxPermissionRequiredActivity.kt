/*
 * Base activity that holds back its own work until runtime permissions are granted. Subclasses
 * fill requiredPermissions and optionalPermissions in the ready hooks during onCreate. On the
 * first onResume, checkPermission either shows the agree dialog or calls onPermissionAllowed
 * directly. The dialog's OK button requests the required set with code 0.
 * onRequestPermissionsResult then either explains a denial, or dismisses the dialog and requests
 * the optional set with code 1. The code-1 result, or any other code, falls through to
 * onPermissionAllowed whatever the user chose.
 */
package com.dorlero.android.lib.permissionrequester

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

abstract class RxPermissionRequiredActivity : AppCompatActivity() {
    companion object {
        const val REQUIRED_PERMISSION_REQUEST_CODE = 0
        const val OPTIONAL_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Limits checkPermission to one run per activity instance, so coming back from a system prompt
     * or the settings screen does not start it again.
     */
    private var checkPermissionFired = false

    /**
     * Must be assigned in readyRequiredPermissions; checkPermission reads it in the first
     * onResume.
     */
    lateinit var requiredPermissions : Array<out String>
    var optionalPermissions : Array<out String>? = null
    private var permissionAgreeDialogFragment : RxPermissionAgreeDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readyRequiredPermissions()
        readyOptionalPermissions()
    }

    override fun onResume() {
        super.onResume()

        if(!checkPermissionFired) {
            checkPermission()
            checkPermissionFired = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any denied entry ends handling here, so onPermissionAllowed is not called for this
        // result. The agree dialog is left open, so its OK button can request the permissions
        // again.
        if(requestCode == REQUIRED_PERMISSION_REQUEST_CODE) {
            // 사용자가 요청한 권한을 거부시킨 경우
            for (index in grantResults.indices) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    // 만일 "다시 묻지 않기"가 체크되어 해당 권한을 허용해 달라는 다이얼로그조차 뜨지 않는 경우
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                        showManualPermissionRequestDialog()
                    } else {
                        showPermissionRequestDialog()
                    }
                    return
                }
            }

            // 모든 권한이 허가된 경우
            permissionAgreeDialogFragment?.dialog?.dismiss()

            // With optional permissions set, onPermissionAllowed waits for the code-1 result; with
            // none, it runs right away.
            optionalPermissions?.let {
                // 필요한 권한이 모두 허용된 경우 than 선택 권한을 물어본다.
                ActivityCompat.requestPermissions(this, it, OPTIONAL_PERMISSION_REQUEST_CODE)
                return
            }
        }

        onPermissionAllowed()
    }

    protected open fun checkPermission() {
        if(!hasPermissions(requiredPermissions)) {
            // 필요한 권한이 허용되지 않은 경우 동의를 요청하는 창을 만들어준다.
            val ft = supportFragmentManager.beginTransaction()
            // Removes any earlier fragment under the same tag in the same transaction that adds
            // the new one.
            supportFragmentManager.findFragmentByTag("permissionAgreeDialog")?.let {
                ft.remove(it)
            }
            // The new fragment is handed to onPermissionAgreeDialogFragmentCreate right after
            // show. show commits asynchronously, so the fragment's view may not exist yet, but a
            // subclass can still set onCreateViewCallback there.
            permissionAgreeDialogFragment = RxPermissionAgreeDialogFragment.Builder().create(requiredPermissions)
            permissionAgreeDialogFragment!!.show(ft, "permissionAgreeDialog")
            onPermissionAgreeDialogFragmentCreate(permissionAgreeDialogFragment!!)
        } else {
            // 필요한 권한이 모두 허용된 경우
            onPermissionAllowed()
        }
    }

    protected fun hasPermission(permission : String) : Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true for an empty array. One missing permission out of three gives false.
     */
    protected fun hasPermissions(permissions : Array<out String>) : Boolean {
        for(permission in permissions) {
            if(!hasPermission(permission))
                return false
        }
        return true
    }

    private fun showManualPermissionRequestDialog() {
        AlertDialog.Builder(this)
            .setMessage("앱 사용을 위해 필요한 권한들이 허용되지 않았습니다. 애플리케이션 설정에서 권한들을 허용해주세요.")
            .setPositiveButton("확인") { dialogInterface, _ ->
                startAppSettingsActivity()
                dialogInterface.dismiss()
            }
            .create().show()
    }

    private fun showPermissionRequestDialog() {
        AlertDialog.Builder(this)
            .setMessage("앱 사용을 위해 꼭 필요한 권한들입니다. 허용 후 이용해주세요.")
            .setPositiveButton("확인") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .create().show()
    }

    private fun startAppSettingsActivity() {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            addCategory(Intent.CATEGORY_DEFAULT)
            // Targets this app's details page in system settings, opened in a new task that is
            // kept out of history and out of recents.
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        startActivity(intent)
    }

    abstract fun readyRequiredPermissions()
    abstract fun readyOptionalPermissions()
    abstract fun onPermissionAllowed()

    open fun onPermissionAgreeDialogFragmentCreate(dialogFragment: RxPermissionAgreeDialogFragment) {}
}
