/*
 * Builds the app settings screen: it reads the settings-sync and log-upload URLs from string
 * resources, inflates the layout, and wires rows for a login deep link, cache clearing, database
 * structure sync, log upload and push notification preferences. Each push preference handler loads
 * the stored PushSettings fresh, changes one field, and sends the whole object to the sync URL
 * together with the app's GCM id. Tapping a preference row only flips its checkbox, so the
 * checkbox listeners are where those settings are saved. The quiet-period start and end times
 * share one picker helper and one flag-driven handler that stores the chosen time and refreshes
 * its label.
 */
package com.dorlero.android.lib.template.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.TextRadioItem;
import com.dorlero.android.lib.template.domain.DatabaseBuilder;
import com.dorlero.android.lib.template.push.PushSettings;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.dorlero.libdoyacutils.DYLog;
import com.dorlero.libdoyacutils.DorleroLogger;
import com.dorlero.libdoyacutils.NetworkUtility;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Declared abstract but has no abstract methods of its own; subclasses change behaviour by
 * overriding ready(), the ready* wiring methods or makeSettingQueryMap.
 */
public abstract class AppSettingBaseActivity extends Activity {
    protected static final String TAG = "AppSettingBaseActivity";

    /**
     * Absolute path of dorlero.txt at the root of external storage, worked out once when the class
     * loads.
     */
    protected static final String LOG_FILE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/dorlero.txt";

    /**
     * Passed to disallowedTermTimeSetListenerTemplate to choose which end of the quiet period to
     * update; any other value updates neither field but the settings are still saved.
     */
    protected final static int DISALLOWED_TERM_START_FLAG = 0;
    protected final static int DISALLOWED_TERM_END_FLAG = 1;

    protected TextView textViewSyncDbStructure;
    protected TextView textViewSendLog;
    protected TextView textViewRemoveCache;
    protected TextView txUserId;
    /**
     * Holds the cache-clear confirmation dialog and is replaced on every tap of that row.
     */
    protected AlertDialog alertDialogStores;

    /**
     * Base for dialog choice listeners that keep the list of TextRadioItem; a subclass maps the
     * clicked index `which` to an entry of items.
     */
    public abstract static class ModeSelectListener implements DialogInterface.OnClickListener {
        protected List<TextRadioItem> items;

        protected ModeSelectListener(List<TextRadioItem> items) {
            this.items = items;
        }

        @Override
        public abstract void onClick(DialogInterface dialog, int which);
    }

    /**
     * Set to this at the start of onCreate; the anonymous listeners use it as the Context for
     * dialogs, toasts and the logger.
     */
    protected Context mContext;

    /**
     * Deletes the whole cache directory tree, including the directory itself, and then shows a
     * toast; an exception from either step is caught, and then no toast is shown.
     */
    private static void removeAppData(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
            Toast.makeText(context, "캐시가 삭제되었습니다.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    /**
     * Deletes depth first because File.delete removes only empty directories, for example
     * cache/a/b.txt, then cache/a, then cache. It stops at the first failed child and returns
     * false, leaving that entry and any later siblings in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));

                if (!success) {
                    return false;
                }
            }
        }
        // Reached for plain files, which skip the loop, and for directories whose children were
        // all deleted.
        return dir.delete();
    }

    protected CheckBox cbUseNotification;
    protected CheckBox cbPushWhenScreenOff;
    protected CheckBox cbDisallowedTermSetter;
    protected RelativeLayout rlUseNotification;
    protected RelativeLayout rlPushWhenScreenOff;
    protected RelativeLayout rlDisallowedTermSetter;
    protected RelativeLayout rlDisallowedTermStartSetter;
    protected RelativeLayout rlDisallowedTermEndSetter;
    protected TextView tvDisallowedTermStart;
    protected TextView tvDisallowedTermEnd;
    /**
     * "a h:mm" with the Korean locale gives 12-hour time with the AM/PM marker first, so 22:05 is
     * shown as the PM marker followed by 10:05.
     */
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("a h:mm", Locale.KOREA);
    /**
     * The checkbox listeners reload PushSettings on each change, so every other stored field keeps
     * its latest value when the object is saved again.
     */
    protected CompoundButton.OnCheckedChangeListener cbUseNotificationCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cbUseNotification, boolean isChecked) {
                    PushSettings pushSettings = PushSettings.Companion.getSettings(AppSettingBaseActivity.this);
                    pushSettings.setAllowNotification(cbUseNotification.isChecked());
                    savePushSettings(pushSettings);
                }
            };
    protected CompoundButton.OnCheckedChangeListener cbWhenScreenOffCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cbPushWhenScreenOff, boolean isChecked) {
                    PushSettings pushSettings = PushSettings.Companion.getSettings(AppSettingBaseActivity.this);
                    pushSettings.setAllowWhenScreenOff(cbPushWhenScreenOff.isChecked());
                    savePushSettings(pushSettings);
                }
            };
    protected CompoundButton.OnCheckedChangeListener cbDisallowedTermSetterCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cbDisallowedTerm, boolean isChecked) {
                    PushSettings pushSettings = PushSettings.Companion.getSettings(AppSettingBaseActivity.this);
                    pushSettings.setUseDisallowedTerm(cbDisallowedTerm.isChecked());
                    savePushSettings(pushSettings);
                }
            };
    /**
     * Opens the time picker preset to the stored start time and sends the result to the start
     * time-set listener; the end listener below does the same for the end time.
     */
    protected View.OnClickListener disallowedTermStartSetterListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disallowedTermSetterListenerOnClickTemplate(
                            PushSettings.Companion.getSettings(AppSettingBaseActivity.this).getDisallowedTermStart(),
                            disallowedTermStartTimeSetListener);
                }
            };
    protected View.OnClickListener disallowedTermEndSetterListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disallowedTermSetterListenerOnClickTemplate(
                            PushSettings.Companion.getSettings(AppSettingBaseActivity.this).getDisallowedTermEnd(),
                            disallowedTermEndTimeSetListener);
                }
            };
    /**
     * The two time-set listeners differ only in the flag they pass to the shared handler.
     */
    protected TimePickerDialog.OnTimeSetListener disallowedTermStartTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    disallowedTermTimeSetListenerTemplate(DISALLOWED_TERM_START_FLAG, timePicker, hour, minute);
                }
            };
    protected TimePickerDialog.OnTimeSetListener disallowedTermEndTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    disallowedTermTimeSetListenerTemplate(DISALLOWED_TERM_END_FLAG, timePicker, hour, minute);
                }
            };
    /**
     * Left null until ready() runs in onCreate; savePushSettings and saveSettings post to this
     * URL.
     */
    protected String mSaveSettingsUrl;
    protected String mLogFileReceiverUrl;

    /**
     * Each URL is the domain resource followed by a path resource; subclasses can override this to
     * point at other endpoints.
     */
    protected void ready() {
        mSaveSettingsUrl = getString(R.string.domain) + getString(R.string.url__fcm_sync_setting);
        mLogFileReceiverUrl = getString(R.string.domain) + getString(R.string.url__log_file_receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext and the URLs are set before super.onCreate and before any listener is attached,
        // so no handler can run without them.
        mContext = this;
        ready();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);

        txUserId = findViewById(R.id.user_id);
        txUserId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty user id means a guest. A tap then opens the login page through the
                // app's own link scheme as a webview URL; for a signed-in user the tap does
                // nothing.
                String userId = getSettings().getUserId();
                if (userId.equals("")) {
                    // The login URL is percent-encoded so it stays a single url query value inside
                    // the deep link; the one-argument encode uses the platform default charset.
                    String encodedLoginUrl = URLEncoder.encode(getString(R.string.url__login));
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(getString(R.string.applink_scheme)
                            + "://webview?url=" + encodedLoginUrl));
                    startActivity(intent);
                }
            }
        });


        textViewRemoveCache = findViewById(R.id.textViewRemoveCache);
        textViewRemoveCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog cannot be dismissed by back or an outside touch, so only its two
                // buttons close it; confirming clears the cache.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setMessage("캐시를 삭제하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeAppData(mContext);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                alertDialogStores = alertDialogBuilder.create();
                alertDialogStores.setCancelable(false);
                alertDialogStores.setCanceledOnTouchOutside(false);
                alertDialogStores.show();
            }
        });

        textViewSyncDbStructure = findViewById(R.id.textViewSyncDbStructure);
        textViewSyncDbStructure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("데이터베이스 준비 중...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The structure sync runs between show and dismiss on the click's thread, so the
                // completion toast follows only after syncStructure returns.
                final DatabaseBuilder databaseBuilder = new DatabaseBuilder(mContext);
                databaseBuilder.syncStructure();

                progressDialog.dismiss();
                Toast.makeText(mContext, "데이터베이스 갱신이 완료되었습니다.", Toast.LENGTH_SHORT).show();
            }
        });


        textViewSendLog = findViewById(R.id.textViewSendLog);
        textViewSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The log upload is keyed by the signed-in user id, or by the device UUID when
                // there is none.
                String userId = getSettings().getUserId();
                if (userId == null || userId.isEmpty()) {
                    userId = TemplateUtilityFunctions.getDeviceUUID(mContext);
                }

                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("파일 업로드 중...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The toast is posted to the main looper so it is shown on the UI thread whichever
                // thread calls this callback.
                DorleroLogger.report(mContext, userId, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure the spinner is closed and no message is shown.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        progressDialog.dismiss();
                        // OkHttp calls onResponse for any status; only an accepted upload is
                        // reported as done.
                        if (!response.isSuccessful()) {
                            return;
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "업로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });


        // Each preference is set up by loading its checkbox from PushSettings and attaching the
        // row that toggles it.
        readyCbUseNotification();
        readyRlUseNotification();
        readyCbPushWhenScreenOff();
        readyRlPushWhenScreenOff();
        readyRlDisallowedTermSetter();
        readyRlDisallowedTermStartSetter();
        readyRlDisallowedTermEndSetter();

        // This local shadows the field and finds the same view; a guest sees a fixed label instead
        // of an empty id.
        TextView txUserId = findViewById(R.id.user_id);
        String userId = getSettings().getUserId();
        if (userId.equals("")) {
            txUserId.setText("비회원");
        } else {
            txUserId.setText(userId);
        }

        // Writes at error level the user id, the AccountManager's user id, whether tokens exist,
        // the profile image URL and the user flag.
        DYLog.Companion.e(TAG, "userId ==>> " + userId);
        AccountManager accountManager = new AccountManager(this);
        DYLog.Companion.e(TAG, "accountManager.userId ==>> " + accountManager.userId());

        // Token values are not written to the log, only whether they are present
        OAuthHandler.TokenUtils tokenUtils = OAuthHandler.getInstance(this).tokenUtils();
        DYLog.Companion.e(TAG, "tokenUtils.accessToken ==>> " + (tokenUtils.accessToken() == null ? "null" : "<hidden>"));
        DYLog.Companion.e(TAG, "tokenUtils.refreshToken ==>> " + (tokenUtils.refreshToken() == null ? "null" : "<hidden>"));

        DYLog.Companion.e(TAG, "getSettings().getUserProfileImageUrl() ==>> " + getSettings().getUserProfileImageUrl());
        DYLog.Companion.e(TAG, "getSettings().getUserFlag() ==>> " + getSettings().getUserFlag());

        // The icon font is loaded from the app's assets and applied to the two quiet-period icon
        // views.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((TextView) findViewById(R.id.disallowed_term_start_icon)).setTypeface(font);
        ((TextView) findViewById(R.id.disallowed_term_end_icon)).setTypeface(font);
    }

    /**
     * The settings object is passed both as the receiver and as the argument, together with the
     * sync URL and the GCM id stored in AppSettings.
     */
    protected void savePushSettings(PushSettings pushSettings) {
        pushSettings.saveSettings(
                this,
                mSaveSettingsUrl,
                pushSettings,
                AppSettings.Companion.getSettings(this).getGcmId());
    }

    /**
     * Fetched from AppSettings on every call rather than cached, so callers see the current stored
     * values.
     */
    protected AppSettings getSettings() {
        return AppSettings.Companion.getSettings(this);
    }

    /**
     * A row tap inverts the checkbox, and that fires cbUseNotificationCheckedChangeListener, which
     * saves the change.
     */
    protected void readyRlUseNotification() {
        rlUseNotification = findViewById(R.id.use_notification);
        rlUseNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbUseNotification.setChecked(!cbUseNotification.isChecked());
            }
        });
    }

    protected void readyCbUseNotification() {
        cbUseNotification = findViewById(R.id.use_notification_check_box);
        PushSettings pushSettings = PushSettings.Companion.getSettings(this);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not cause a save.
        cbUseNotification.setChecked(pushSettings.isAllowNotification());
        cbUseNotification.setOnCheckedChangeListener(cbUseNotificationCheckedChangeListener);
    }

    protected void readyRlPushWhenScreenOff() {
        rlPushWhenScreenOff = findViewById(R.id.push_when_screen_off_setter);
        rlPushWhenScreenOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbPushWhenScreenOff.setChecked(!cbPushWhenScreenOff.isChecked());
            }
        });
    }

    protected void readyCbPushWhenScreenOff() {
        cbPushWhenScreenOff = findViewById(R.id.push_when_screen_off_setter_check_box);
        PushSettings pushSettings = PushSettings.Companion.getSettings(this);
        cbPushWhenScreenOff.setChecked(pushSettings.isAllowWhenScreenOff());
        cbPushWhenScreenOff.setOnCheckedChangeListener(cbWhenScreenOffCheckedChangeListener);
    }

    /**
     * Sets up both the quiet-period checkbox and its row in one step, loading the checkbox before
     * the listener for the same reason as the other preferences.
     */
    protected void readyRlDisallowedTermSetter() {
        cbDisallowedTermSetter = findViewById(R.id.disallowed_term_setter_check_box);
        PushSettings pushSettings = PushSettings.Companion.getSettings(this);
        cbDisallowedTermSetter.setChecked(pushSettings.isUseDisallowedTerm());
        cbDisallowedTermSetter.setOnCheckedChangeListener(cbDisallowedTermSetterCheckedChangeListener);

        rlDisallowedTermSetter = findViewById(R.id.disallowed_term_setter);
        rlDisallowedTermSetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbDisallowedTermSetter.setChecked(!cbDisallowedTermSetter.isChecked());
            }
        });
    }

    protected void readyRlDisallowedTermStartSetter() {
        tvDisallowedTermStart = findViewById(R.id.disallowed_term_start_text);
        // The label starts with the stored start time formatted by timeFormat.
        tvDisallowedTermStart.setText(timeFormat.format(PushSettings.Companion.getSettings(this).getDisallowedTermStart()));
        rlDisallowedTermStartSetter = findViewById(R.id.disallowed_term_start_setter);
        rlDisallowedTermStartSetter.setOnClickListener(disallowedTermStartSetterListener);
    }

    protected void readyRlDisallowedTermEndSetter() {
        tvDisallowedTermEnd = findViewById(R.id.disallowed_term_end_text);
        tvDisallowedTermEnd.setText(timeFormat.format(PushSettings.Companion.getSettings(this).getDisallowedTermEnd()));
        rlDisallowedTermEndSetter = findViewById(R.id.disallowed_term_end_setter);
        rlDisallowedTermEndSetter.setOnClickListener(disallowedTermEndSetterListener);
    }

    /**
     * Presets the dialog from the hour and minute of the stored Date and shows it in 12-hour mode;
     * a stored 22:30 opens at 10:30 PM.
     */
    protected void disallowedTermSetterListenerOnClickTemplate(Date time, TimePickerDialog.OnTimeSetListener listener) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(time);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, listener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * The Calendar starts at the current moment and only its hour and minute are replaced, so
     * picking 23:15 stores today's date at 23:15 with the current seconds and milliseconds.
     */
    protected void disallowedTermTimeSetListenerTemplate(int flag, TimePicker timePicker, int hour, int min) {
        TextView tvForSync = null;
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        PushSettings pushSettings = PushSettings.Companion.getSettings(this);
        if (flag == DISALLOWED_TERM_START_FLAG) {
            tvForSync = tvDisallowedTermStart;
            pushSettings.setDisallowedTermStart(calendar.getTime());
        } else if (flag == DISALLOWED_TERM_END_FLAG) {
            tvForSync = tvDisallowedTermEnd;
            pushSettings.setDisallowedTermEnd(calendar.getTime());
        }
        // Saves the same way as savePushSettings, after the chosen field has been set.
        pushSettings.saveSettings(
                this,
                mSaveSettingsUrl,
                pushSettings,
                AppSettings.Companion.getSettings(this).getGcmId());

        // Stays null for an unknown flag, and then no label is changed.
        if (tvForSync != null) {
            tvForSync.setText(timeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Posts the form from makeSettingQueryMap to the sync URL with a new OkHttpClient and null as
     * the third argument.
     */
    protected void saveSettings(AppSettings setting) {
        NetworkUtility.Companion.post(mSaveSettingsUrl, makeSettingQueryMap(setting), null, new OkHttpClient());
    }

    /**
     * Sends two keys: userId comes from AccountManager, not from the setting argument, and gcmId
     * comes from the setting.
     */
    protected Map<String, String> makeSettingQueryMap(AppSettings setting) {
        Map<String, String> query = new HashMap<>();
        query.put("userId", new AccountManager(this).userId());
        query.put("gcmId", setting.getGcmId());

        return query;
    }
}
