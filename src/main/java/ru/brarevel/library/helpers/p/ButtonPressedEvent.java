package ru.brarevel.library.helpers.p;

import com.google.android.gms.analytics.b_2;

/**
 * Analytics event sent for a button press, with category "USER_INTERACTION" and action
 * "BUTTON_PRESSED".
 */
public class ButtonPressedEvent extends b_2 {

    public ButtonPressedEvent() {
        super("USER_INTERACTION", "BUTTON_PRESSED");
    }
}
