/*
 * Adds streaming options to a base settings screen: it inflates an extra layout into the base
 * wrapper, then wires a quality-picker row and a streaming-allowed checkbox. Every change follows
 * the same path: read getSettings(), change it, then pass it to saveSettings. saveSettings writes
 * quality, player app and the streaming flag to the "appSettings" preferences, then hands off to
 * the base save. The quality dialog lists every value from getStreamingQualityValues() with the
 * current one marked, and its listener turns the tapped row back into an enum by name.
 */
package com.dorlero.android.lib.template.ingang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlero.android.lib.template.TextRadioItem;
import com.dorlero.android.lib.template.TextRadioListAdapter;
import com.dorlero.android.lib.template.activity.AppSettingBaseActivity;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.settings.StreamingQuality;
import com.dorlero.libdoyacutils.DYLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppSettingActivityIngang extends AppSettingBaseActivity {
    protected TextView txStreamSettingHeader;
    protected TextView txStreamQualitySetter;
    protected RelativeLayout rlStreamQualitySetter;
    protected CheckBox cbAllowStreaming;
    protected TextView txStreamProtocolSetter;
    protected RelativeLayout rlStreamProtocolSetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        if (inflater != null) {
            // Passing the wrapper as root makes inflate attach the new layout as the wrapper's
            // children, so later findViewById calls on the activity can find its views.
            ViewGroup layoutWrapper = findViewById(R.id.additional_content_wrapper);
            inflater.inflate(R.layout.content_player_setting, layoutWrapper);
        }
        txStreamSettingHeader = findViewById(R.id.stream_setting_header_text);
        // These run after inflation and the base onCreate, so the view lookups run against the
        // full hierarchy.
        readyRlStreamQualitySetter();
        readyCbAllowStreaming();

        // 폰트어썸
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        TextView txStreamQualitySetterIcon = findViewById(R.id.stream_quality_setter_icon);
        txStreamQualitySetterIcon.setTypeface(font);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The streaming header and quality row start hidden and show only when the stored user id
        // is not the empty string. Doing this in onResume re-checks the user id each time the
        // screen returns to the foreground.
        int visibility = View.GONE;
        if (!getSettings().getUserId().equals("") ) {
            visibility = View.VISIBLE;
        }
        txStreamSettingHeader.setVisibility(visibility);
        rlStreamQualitySetter.setVisibility(visibility);
    }

    protected void readyRlStreamQualitySetter() {
        txStreamQualitySetter = findViewById(R.id.stream_quality_text);
        txStreamQualitySetter.setText(getSettings().getStreamingQuality().getText());
        rlStreamQualitySetter = findViewById(R.id.stream_quality_setter);
        rlStreamQualitySetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, so its checked row reflects the quality
                // saved at that moment. It is kept in the inherited alertDialogStores field.
                alertDialogStores = createStreamQualitySelectDialog();
                alertDialogStores.show();
            }
        });
    }

    /**
     * Each toggle saves straight away, with no confirm step.
     */
    protected CompoundButton.OnCheckedChangeListener cbAllowStreamingCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppSettings settings = getSettings();
            settings.setStreamingAllowed(isChecked);
            saveSettings(settings);
        }
    };
    protected void readyCbAllowStreaming() {
        cbAllowStreaming = findViewById(R.id.cb_allow_streaming);
        // The stored state is set before the listener is attached, so filling in the initial value
        // does not trigger a save.
        cbAllowStreaming.setChecked(getSettings().isStreamingAllowed());
        cbAllowStreaming.setOnCheckedChangeListener(cbAllowStreamingCheckedChangeListener);
    }


    @Override
    protected Map<String, String> makeSettingQueryMap(final AppSettings settings) {
        Map<String, String> params = super.makeSettingQueryMap(settings);
        // The enum constant name is sent, not its display text.
        params.put("streamingQuality", settings.getStreamingQuality().name());
        params.put("playerApp", settings.getPlayerApp().name());
        return params;
    }

    @Override
    protected void saveSettings(AppSettings settings) {
        SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        DYLog.Companion.e("AppSettingBaseActivity", "settings.getStreamingQuality().name() ==>> " + settings.getStreamingQuality().name());
        // commit() writes synchronously, so these keys are stored before the base class does its
        // own saving.
        editor.putString("streaming:quality", settings.getStreamingQuality().name());
        editor.putString("playerApp", settings.getPlayerApp().name());
        editor.putBoolean("allowStreaming", settings.isStreamingAllowed());
        editor.commit();
        super.saveSettings(settings);
    }

    /**
     * Subclasses can override this hook to offer a smaller set of qualities in the dialog.
     */
    protected StreamingQuality[] getStreamingQualityValues() {
        return StreamingQuality.values();
    }

    protected AlertDialog createStreamQualitySelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle("화질 선택");

        List<TextRadioItem> items = new ArrayList<TextRadioItem>();
        for (StreamingQuality sq: getStreamingQualityValues()) {
            // The item value is sq.name(), which is what the listener later passes to valueOf.
            // Only the quality equal to the current setting is created checked.
            items.add( new TextRadioItem(sq.getText(), sq.name(), sq.equals(getSettings().getStreamingQuality())) );
        }
        ListAdapter adapter = new TextRadioListAdapter(
            this,                               // Context for the activity.
            R.layout.text_radio,                // Layout to use (create)
            items,                              // 표시할 글자
            R.id.text_radio_text);              // The ID within the layout where the clickable part of the radio should be

        // The adapter and listener share one list, so a row index in onClick points to the same
        // item the adapter showed.
        builder.setAdapter( adapter, new StreamingQualitySelectListener(items));
        AlertDialog dialog = builder.create();
        return dialog;
    }

    protected class StreamingQualitySelectListener extends ModeSelectListener {
        StreamingQualitySelectListener(final List<TextRadioItem> items) {
            super(items);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row's position; with three qualities, tapping the second row
            // gives which = 1 and items.get(1).
            TextRadioItem item = items.get(which);
            AppSettings settings = getSettings();
            // This reverses the name() stored in the item, so it only works while values come from
            // StreamingQuality names.
            StreamingQuality streamingQuality = StreamingQuality.valueOf(item.getValue());
            settings.setStreamingQuality(streamingQuality);
            saveSettings(settings);
            // The row label changes only after the setting has been saved.
            txStreamQualitySetter.setText(streamingQuality.getText());
        }

    }
}
