/*
 * Holds a label, a value and a checked flag set at construction; only the label and value can be
 * read back.
 */
package com.dorlero.android.lib.template;

public class TextRadioItem {

    private String text;
    private String value;
    private boolean checked;

    public TextRadioItem(String text, String value, boolean checked) {
        this.text = text;
        this.value = value;
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
