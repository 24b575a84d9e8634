/*
 * Button subclass whose constructors pass straight to AppCompatButton; its only change is in
 * performClick, which discards the superclass result.
 */
package com.drarorex.himolla.gui.homemenu.remote;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button whose performClick always reports the click as handled.
 */
public class TouchableButton extends AppCompatButton {

    public TouchableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableButton(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        // The superclass still runs any click listener; only its return value is replaced.
        super.performClick();
        return true;
    }
}
