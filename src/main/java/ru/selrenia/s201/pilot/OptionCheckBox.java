/*
 * A checkbox that carries the CarOption it shows, so one shared change listener can tell which
 * option a row toggled.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class OptionCheckBox extends AppCompatCheckBox {

    CarOption car_option;

    public OptionCheckBox(Context context) {
        super(context);
    }

    public OptionCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
