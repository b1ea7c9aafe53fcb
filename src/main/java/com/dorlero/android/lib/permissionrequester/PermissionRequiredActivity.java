/*
 * Base activity that gets the required permissions declared by a subclass granted before calling
 * onPermissionAllowed, then asks for the optional ones. onCreate has the subclass fill
 * requiredPermissions and optionalPermissions, and the first onResume checks them and either shows
 * PermissionAgreeDialogFragment or goes straight to onPermissionAllowed. For the
 * required-permission result, a denial shows an explanation or a dialog that opens app settings,
 * while full approval dismisses the agree dialog and requests the optional set.
 */
package com.dorlero.android.lib.permissionrequester;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 퍼미션 요청을 수행하는 액티비티
 */

@SuppressWarnings("unused")
public abstract class PermissionRequiredActivity extends AppCompatActivity {
  public static final int REQUIRED_PERMISSION_REQUEST_CODE = 0;
  public static final int OPTIONAL_PERMISSION_REQUEST_CODE = 1;

  private PermissionAgreeDialogFragment permissionAgreeDialogFragment;
  /**
   * Makes the check run only on the first onResume; later resumes, such as returning from app
   * settings, do not check again.
   */
  private boolean checkPermissionFired = false;

  protected String[] optionalPermissions;
  protected String[] requiredPermissions;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requiredPermissions must be set here, since checkPermission iterates it on the first resume.
    readyRequiredPermissions();
    readyOptionalPermissions();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (!checkPermissionFired) {
      checkPermission();
      checkPermissionFired = true;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUIRED_PERMISSION_REQUEST_CODE) {
      // Only the first denied permission is handled before returning;
      // shouldShowRequestPermissionRationale is false after a denial the system will not prompt
      // for again, so the user is sent to settings instead of being shown the explanation dialog.
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
            showManualPermissionRequestDialog();
            return;
          } else {
            showPermissionRequestDialog();
            return;
          }
        }
      }

      // All required permissions are granted, so the agree dialog is closed if it is showing.
      if (permissionAgreeDialogFragment.getDialog() != null) {
        permissionAgreeDialogFragment.getDialog().dismiss();
      }

      // 옵셔널 퍼미션 처리
      if (optionalPermissions != null) {
        ActivityCompat.requestPermissions(this, optionalPermissions, OPTIONAL_PERMISSION_REQUEST_CODE);
        return;
      }
    }
    // Reached for the optional request code and any other code, whatever was granted, and for
    // required results when optionalPermissions is null.
    onPermissionAllowed();
  }

  protected void checkPermission() {
    if (!hasPermissions(requiredPermissions)) {
      FragmentManager fm = getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      // Removing any fragment left under the same tag, in the same transaction, keeps a single
      // agree dialog.
      Fragment prev = fm.findFragmentByTag("permissionAgreeDialog");
      if (prev != null) {
        ft.remove(prev);
      }

      permissionAgreeDialogFragment = new PermissionAgreeDialogFragment.Builder(requiredPermissions).create();
      // The subclass hook runs before show, so it can configure the fragment.
      onPermissionAgreeDialogFragmentCreate(permissionAgreeDialogFragment);
      permissionAgreeDialogFragment.show(ft, "permissionAgreeDialog");
    } else {
      onPermissionAllowed();
    }
  }

  protected boolean hasPermission(String permission) {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * An empty array counts as all granted.
   */
  protected boolean hasPermissions(String[] permissions) {
    for (String permission : permissions) {
      if (!hasPermission(permission)) {
        return false;
      }
    }
    return true;
  }

  private void showManualPermissionRequestDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("앱 사용을 위해 필요한 권한들이 허용되지 않았습니다. 애플리케이션 설정에서 권한들을 허용해주세요.")
      .setPositiveButton("확인", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        startAppSettingsActivity();
        dialog.dismiss();
      }
    })
      .create().show();
  }

  private void showPermissionRequestDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("앱 사용을 위해 꼭 필요한 권한들입니다. 허용 후 이용해주세요.")
      .setPositiveButton("확인", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    })
      .create().show();
  }

  /**
   * Opens this app's detail page in system settings through a package: URI, in a new task that
   * leaves no history or recents entry.
   */
  private void startAppSettingsActivity() {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setData(Uri.parse("package:" + getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    startActivity(intent);
  }

  public abstract void onPermissionAllowed();
  public abstract void readyRequiredPermissions();
  public abstract void readyOptionalPermissions();
  public void onPermissionAgreeDialogFragmentCreate(PermissionAgreeDialogFragment fragment) {}
}
