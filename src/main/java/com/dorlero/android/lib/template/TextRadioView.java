/*
 * A `RelativeLayout` row that inflates the given layout into itself, shows a `TextRadioItem`'s
 * text and keeps its value for `getValue`. The constructor looks up only the text view. The radio
 * button stays null until `setCheckBox` supplies one, so `setChecked` needs that call first.
 */
package com.dorlero.android.lib.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TextRadioView extends RelativeLayout {

    private RadioButton radioButton;
    private TextView textView;
    private String value;

    public TextRadioView(Context context, TextRadioItem item, int layoutResourceId, int textViewResourceId) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With `attachToRoot` true, the inflated layout becomes this view's child, so
        // `findViewById` below can find the text view in it.
        inflater.inflate(layoutResourceId, this, true);
        textView = findViewById(textViewResourceId);
        textView.setText(item.getText());
        setValue(item.getValue());
    }

    /**
     * Replacing the text view does not copy the current text into the new one.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setCheckBox(RadioButton checkBox) {
        this.radioButton = checkBox;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setChecked(boolean b) {
        radioButton.setChecked(b);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
