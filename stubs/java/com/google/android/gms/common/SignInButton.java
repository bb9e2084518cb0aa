/*
 * Stand-in for com.google.android.gms.common.SignInButton (Google Play services): a plain Button
 * that reads "Sign in", usable from XML layouts.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
        setColorScheme(COLOR_LIGHT);
    }

    /**
     * Dark: white text on Google blue. Light: dark text on white.
     */
    public void setColorScheme(int colorScheme) {
        if (colorScheme == COLOR_DARK) {
            setBackgroundColor(Color.rgb(0x42, 0x85, 0xF4));
            setTextColor(Color.WHITE);
        } else {
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.DKGRAY);
        }
    }
}
