package ru.brarevel.library.helpers.p;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Analytics event sent for a button press, with category "USER_INTERACTION" and action
 * "BUTTON_PRESSED".
 */
public class ButtonPressedEvent extends HitBuilders.EventBuilder {

    public ButtonPressedEvent() {
        super("USER_INTERACTION", "BUTTON_PRESSED");
    }

    /**
     * The prayer id goes into the event value; a null id leaves the value unset.
     */
    public void setPrayerId(Long prayerId) {
        if (prayerId != null) {
            setValue(prayerId);
        }
    }

    public void setButtonName(String buttonName) {
        setLabel(buttonName);
    }
}
