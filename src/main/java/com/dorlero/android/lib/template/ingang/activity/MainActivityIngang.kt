/*
 * Adapts the generic main activity for this app variant: it fixes the required permissions,
 * installs its own database manager, and supplies the Rx Completables the base class runs at
 * startup. When the connection check fails, _onConnectionCheckFail picks a blocking dialog from
 * stored settings or defers to the superclass. Every dialog it shows finishes the activity and
 * errors the Completable. processAutoLogin writes the OAuth token into the WebView cookie store,
 * but only when auto-login is possible and the device is online.
 */
package com.dorlero.android.lib.template.ingang.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.webkit.CookieManager
import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.activity.GenericMainActivity
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.android.lib.template.utils.OAuthHandler
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import io.reactivex.Completable

abstract class MainActivityIngang : GenericMainActivity() {

	override fun readyRequiredPermissions() {
		requiredPermissions = (
				arrayOf(
						Manifest.permission.CALL_PHONE,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				))
	}

	override fun readyOptionalPermissions() {
		optionalPermissions = null
	}

	override fun getOnConnectionCheckFailTask(): Completable {
		// Passes true, so the offline download-box branch can be reached from the normal failure
		// path.
		return _onConnectionCheckFail(true)
	}

	/**
	 * @param checkAllowOfflinePlay 오프라인 플레이 허용 여부를 검사한다.
	 */
	protected open fun _onConnectionCheckFail(checkAllowOfflinePlay: Boolean): Completable {
		val appSettings = AppSettings.getSettings(this)
		// A last executed revision below 11 always blocks startup, whatever lastOnline or
		// offlinePlayAllowed say.
		if (appSettings.lastExecutedRevision < 11) {
			return Completable.create { emitter ->
				val alertDialogBuilder = AlertDialog.Builder(this@MainActivityIngang)
				// The dialog cannot be cancelled, so the positive button is the only way this
				// Completable ends.
				alertDialogBuilder.setCancelable(false)
				alertDialogBuilder.setTitle("연결 오류")
						.setMessage("앱 데이터를 갱신하기 위하여 네트워크 연결이 필요합니다. 네트워크 연결을 확인 후 다시 실행해주세요.")
				alertDialogBuilder.setPositiveButton("확인") { dialog, which ->
					this@MainActivityIngang.finish()
					// The activity is finished before the error is emitted, so subscribers see the
					// error after the finish request.
					emitter.onError(MainActivityException("네트워크에 연결되어 있지 않습니다."))
				}

				alertDialogBuilder.create().show()
			}
		} else {
			val lastOnline = appSettings.lastOnline
			DYLog.e(TAG, "lastOnline=$lastOnline")

			//180일
			if (lastOnline!!.time + 24L * 3_600_000 * 180 < System.currentTimeMillis()) {
				return Completable.create { emitter ->
					val alertDialogBuilder = AlertDialog.Builder(this@MainActivityIngang)
					alertDialogBuilder.setCancelable(false)
					alertDialogBuilder.setTitle("연결 오류")
							.setMessage("장시간 네트워크에 연결되지 않았습니다. 네트워크 연결을 확인 후 다시 실행해주세요.")
					alertDialogBuilder.setPositiveButton("확인") { dialog, which ->
						this@MainActivityIngang.finish()
						emitter.onError(MainActivityException("네트워크에 연결되어 있지 않습니다."))
					}

					alertDialogBuilder.create().show()
				}
			} else {
				// Offline use needs both the caller's flag and the stored setting; any other
				// combination falls back to the base behaviour.
				if (checkAllowOfflinePlay) {
					if (appSettings.offlinePlayAllowed) {
						return Completable.create { emitter ->
							val alertDialogBuilder = AlertDialog.Builder(this@MainActivityIngang)
							alertDialogBuilder.setCancelable(false)
							alertDialogBuilder.setTitle("연결 오류")
									.setMessage("네트워크에 연결되어 있지 않습니다. 오프라인 상태에서는 다운로드함만 이용가능합니다.")
							alertDialogBuilder.setPositiveButton("확인") { dialog, which ->
								this@MainActivityIngang.startActivity(Intent(this@MainActivityIngang,
										DownloadManagerIngangActivity::class.java))
								this@MainActivityIngang.finish()
								emitter.onError(MainActivityException("네트워크에 연결되어 있지 않습니다."))
							}

							alertDialogBuilder.create().show()
						}
					} else {
						// Calling super bypasses this class's override; an unqualified call would
						// route back into _onConnectionCheckFail(true).
						return super.getOnConnectionCheckFailTask()
					}
				} else {
					return super.getOnConnectionCheckFailTask()
				}
			}
		}
	}

	override fun prepareDatabase() {
		databaseManager = DatabaseManagerIngang(this)
	}

	override fun processAutoLogin(): Completable {
		// If auto-login is not prepared, the result is an error. If it is prepared but auto-login
		// is unavailable or offline, the result completes at once without logging in.
		if (isAutoLoginPrepared()) {
			//자동 로그인 여부 및 현재 연결 여부 확인
			if (AccountManager(this).canAutoLogin() && ConnectionChecker(this).isConnected()) {
				return Completable.create { emitter ->
					DYLog.e(TAG, "자동 로그인 시도 시작::쿠키에 토큰 저장")

					OAuthHandler.getInstance(this).tokenUtils().setTokenOnCookie(false)

					DYLog.e(TAG, "자동 로그인 시도 종료::쿠키에 토큰 저장")
					// 쿠키에는 토큰이 담기므로 존재 여부만 기록한다
					val cookie = CookieManager.getInstance().getCookie(getString(R.string.domain))
					// Only the presence of the cookie is logged, never its value.
					DYLog.e(TAG, "자동 로그인 시도 cookie::" + (if (cookie.isNullOrEmpty()) "없음" else "있음"))

					// Completes whether or not a cookie was found.
					emitter.onComplete()
				}
			} else {
				//자동 로그인 가능만 아니면 처리 완료
				return Completable.complete()
			}
		} else {
			return Completable.error(MainActivityException("로그인 가능한 상태가 아닙니다."))
		}
	}

	companion object {
		private const val TAG = "MainActivityIngang"
	}
}
