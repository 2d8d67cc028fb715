/*
 * Supplies fragments with the app-wide audio status controller, the analytics tracker of the
 * hosting BillingActivity, and soft-keyboard hiding for a given field.
 */
package ru.brarevel.library.helpers;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import ru.brarevel.library.LibraryApplication;

/**
 * Base of the app's fragments: the audio status controller, the host's analytics tracker and
 * keyboard hiding.
 */
public class BillingFragment extends Fragment {

    public AudioStatusController getAudioStatusController() {
        return LibraryApplication.getAudioStatusController();
    }

    public Tracker getAnalyticsTracker() {
        // The host is cast, so the fragment must be attached to a BillingActivity.
        return ((BillingActivity) getActivity()).getAnalyticsTracker();
    }

    public void hideKeyboard(EditText editText) {
        // Needs an attached activity; flag 0 hides the keyboard however it was shown.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
