/*
 * Implements press-back-twice-to-exit. One shared handler remembers the time of the last accepted
 * press. When another press follows within 500 ms, it shows a dialog that cannot be cancelled; its
 * confirm button opens the home screen and finishes the activity.
 */
package com.dorlero.libdoyacutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

public class BackPressCloseHandler {

	public static final String TAG = "BackPressCloseHandler";

	public interface OnBackPressed {
		void onBackPressed();
	}

	private long backKeyPressedTime = 0;
	private Activity activity;

	private static BackPressCloseHandler sInstance;
	public static BackPressCloseHandler getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new BackPressCloseHandler(activity);
		}
		// The activity is replaced on every call, so the dialog and the finish act on the activity
		// that asked most recently.
		sInstance.activity = activity;
		return sInstance;
	}
	
	private BackPressCloseHandler(Activity context) {
		this.activity = context;
	}

	public void onBackPressed() {
		onBackPressed(null);
	}
	
	public void onBackPressed(BackPressCloseHandler.OnBackPressed onBackPressed) {
		// backKeyPressedTime starts at 0, so the first press always lands here. Example: a press
		// at 1000 is recorded and runs the callback; a press at 1300 is within 1000 + 500, so it
		// shows the dialog; a press at 1600 is recorded anew. A press inside the window does not
		// move the timestamp.
		if (System.currentTimeMillis() > backKeyPressedTime + 500) {
			backKeyPressedTime = System.currentTimeMillis();
			if(onBackPressed!=null) {
				onBackPressed.onBackPressed();
			}
			return;
		}
		if (System.currentTimeMillis() <= backKeyPressedTime + 500) {
			showDialog();
		}
	}

	private Dialog dialog;
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage("앱을 종료하시겠습니까?")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						activity.finishAffinity();
					} else {
						activity.finish();
					}
				}
			})

			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss();
				}
			});

		dialog = builder.create();

		dialog.setCanceledOnTouchOutside(false);
		// The back key and outside touches cannot close it; only its two buttons do.
		dialog.setCancelable(false);
		dialog.show();
	}
	
}
