/*
 * Builds a dialog fragment whose controls show the stored settings when the view is created, and
 * writes each change straight back through the PreferenceStore. The caller must call setActivity
 * and setPreferenceStore before the view is created, because onCreateView uses both at once. The
 * text size listener is optional. The dismiss listener is static, so it is shared by every
 * instance and stays set until it is replaced.
 */
package ru.brarevel.library.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.PrayerPaths;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.eyescream.matthew.R;

/**
 * Settings dialog of the advanced menu: download mode (0 ask, 1 internal, 2 SD, 3 online), playing
 * the next prayer, tracking the prayer text and the text size. Each change is stored at once; a
 * text size change is also reported to the text size listener so the open page applies it.
 */
public class SearchUtils extends DialogFragment {

    /**
     * These bounds are in the units stored under prayerTextSize. The seek bar works in offsets
     * from MIN_TEXT_SIZE.
     */
    private static final int MIN_TEXT_SIZE = 10;
    private static final int MAX_TEXT_SIZE = 60;

    private static DialogInterface.OnDismissListener dismissListener;

    /**
     * Set by the callers before the dialog opens; only stored.
     */
    private static boolean value;

    private Activity activity;
    private PreferenceStore settings;
    private PlayerListener textSizeListener;

    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public static void setValue(boolean flag) {
        value = flag;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPreferenceStore(PreferenceStore settings) {
        this.settings = settings;
    }

    public void setTextSizeListener(PlayerListener listener) {
        textSizeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        // The title bar must be removed before the dialog's content is set, and DialogFragment
        // sets the content after this method returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent, so layout parameters on the XML root are not applied.
        View view = inflater.inflate(R.layout.settings, null);

        // Download mode; the SD card is offered only when it is present.
        RadioGroup modeGroup = (RadioGroup) view.findViewById(R.id.rgDownloadMode);
        RadioButton rbSD = (RadioButton) view.findViewById(R.id.rbSD);
        // Mode 2 is the SD card. When there is no directory for that mode, its button is hidden.
        if (PrayerPaths.getAudioDirectory(activity, 2) == null) {
            rbSD.setVisibility(View.GONE);
        }
        // Any stored value other than 1, 2 or 3 checks the Ask button, for example 0 or an
        // out-of-range 7.
        switch (settings.getDownloadMode()) {
            case 1:
                modeGroup.check(R.id.rbInternal);
                break;
            case 2:
                modeGroup.check(R.id.rbSD);
                break;
            case 3:
                modeGroup.check(R.id.rbOnline);
                break;
            default:
                modeGroup.check(R.id.rbAsk);
                break;
        }
        // The listener is attached after the first check, so restoring the stored mode does not
        // write it back again.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the three mapped buttons, rbAsk included, stores 0.
                int mode = 0;
                if (checkedId == R.id.rbInternal) {
                    mode = 1;
                }
                if (checkedId == R.id.rbSD) {
                    mode = 2;
                }
                if (checkedId == R.id.rbOnline) {
                    mode = 3;
                }
                settings.put("downloadMode", mode);
            }
        });

        // The audio controller reads playAutoNext with the default false.
        CheckBox playAutoNextCheck = (CheckBox) view.findViewById(R.id.cbPlayAutoNext);
        playAutoNextCheck.setChecked(settings.getBoolean("playAutoNext", false));
        playAutoNextCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.put("playAutoNext", isChecked);
            }
        });

        CheckBox trackTextCheck = (CheckBox) view.findViewById(R.id.cbTrackPrayerText);
        // Starts checked when nothing has been stored yet.
        trackTextCheck.setChecked(settings.getBoolean("trackPrayerText", true));
        trackTextCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.put("trackPrayerText", isChecked);
            }
        });

        // The bar runs from MIN_TEXT_SIZE to MAX_TEXT_SIZE; the page reads the size with the
        // default 30.
        SeekBar textSizeBar = (SeekBar) view.findViewById(R.id.sbTextSize);
        // With bounds 10 and 60 the bar runs from 0 to 50. A stored size of 30 gives progress 20,
        // and progress 35 stores the size 45.
        textSizeBar.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
        // SeekBar clamps the progress to its range, so a stored size outside 10 to 60 is shown at
        // the nearest end. The stored value stays as it is until the user moves the bar.
        textSizeBar.setProgress(settings.getInt("prayerTextSize", 30) - MIN_TEXT_SIZE);
        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips changes made in code through setProgress, so only moves by the user store
                // and report a size.
                if (!fromUser)
                    return;
                settings.put("prayerTextSize", progress + MIN_TEXT_SIZE);
                if (textSizeListener != null) {
                    // The listener gets the same size that was just stored, boxed as an Integer.
                    textSizeListener.onEvent(progress + MIN_TEXT_SIZE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Button okButton = (Button) view.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss() also leads to onDismiss below, which passes the event on to the static
                // listener.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass call runs first, so the fragment's own dismissal finishes before the
        // shared listener runs.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
