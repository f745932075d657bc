/*
 * A RadioButton whose checked state is set only through doChecked.
 */
package com.raldator.sdk.app.widget.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * The check mark of a pay option row; the adapter sets its state with doChecked.
 */
public class MyRadioButton extends RadioButton {

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void doChecked(boolean checked) {
        setChecked(checked);
    }
}
