/*
 * Checks the prompt that asks for a rating on the tenth start. The stored start count is seeded to
 * 10 before MainActivity is built, and the rating dialog is found by its formatted text. Its
 * negative answer must lead to a support dialog, and accepting that one starts a chooser whose
 * wrapped mail intent names the support address.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.brarevel.library.helpers.PreferenceStore;
import ru.eyescream.matthew.R;

@RunWith(ProbeTestRunner.class)
public class RatingPromptTest {

    @Test
    public void tenthStartOffersRatingAndOnNoTheSupportMail() throws Exception {
        // Seeded before the activity exists because the count is read during startup; the key
        // string has to match the app's own.
        new PreferenceStore(RuntimeEnvironment.getApplication()).put("AppStartCount", 10);
        MainActivity activity = AppTestSupport.startMainActivity();

        // The expected text is built the same way as the app's message, with the app name
        // formatted into the rating text.
        AlertDialog prompt = dialogWithMessage(String.format(activity.getString(R.string.estimate_dialog_text), activity.getString(R.string.app_name)));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog support = dialogWithMessage(activity.getString(R.string.estimate_support_text));
        support.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The started activity is a chooser whose EXTRA_INTENT holds the mail intent. That
        // intent's data has the bare address as its scheme-specific part.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
    }

    /**
     * Looks through every dialog shown so far and returns the first one still showing whose
     * message matches exactly, so dismissed dialogs are skipped.
     */
    private static AlertDialog dialogWithMessage(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) return (AlertDialog) dialog;
        }
        throw new AssertionError("no dialog showing: " + message);
    }
}
