/*
 * Asks where a download should go (internal storage, SD card or online) and reports the choice as
 * a mode number through a PlayerListener. onCreateView builds the view, shows the free space on SD
 * and internal storage, and disables the SD option when it reports zero bytes. The OK button maps
 * the checked radio button to mode 1, 2 or 3 and stores it under "downloadMode" when the remember
 * box is checked, or stores 0 otherwise. It then calls the listener and closes. A static dismiss
 * listener is called from onDismiss.
 */
package ru.brarevel.library.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.brarevel.library.helpers.Utils;
import ru.eyescream.matthew.R;

public class DestinationDialog extends DialogFragment {

    private PlayerListener destinationListener;
    private RadioGroup storageGroup;
    private CheckBox rememberCheck;
    private Button okButton;

    private long sdAvailableSpace;
    private long internalAvailableSpace;

    private PreferenceStore settings;

    /**
     * Static, so one listener is shared by every instance and stays set until replaced; it can be
     * set before any dialog exists.
     */
    private static DialogInterface.OnDismissListener dismissListener;

    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setDestinationListener(PlayerListener listener) {
        destinationListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        settings = new PreferenceStore(getActivity());

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.select_destination, null);

        storageGroup = (RadioGroup)view.findViewById(R.id.rgDownloadMode);

        rememberCheck = (CheckBox)view.findViewById(R.id.cbRemember);

        okButton = (Button)view.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no destination listener, nothing is stored and the button only closes the
                // dialog.
                if (destinationListener != null) {
                    int id = storageGroup.getCheckedRadioButtonId();
                    // Stays null when no radio button is checked, because getCheckedRadioButtonId
                    // returns -1 and matches none of the ids; the listener is then skipped.
                    Integer mode = null;

                    if (id == R.id.rbInternal) {
                        mode = 1;
                    }

                    if (id == R.id.rbSD) {
                        mode = 2;
                    }

                    if (id == R.id.rbOnline){
                        mode = 3;
                    }

                    Boolean everyTime = !rememberCheck.isChecked();

                    // The chosen mode is stored only when the user asked to remember it
                    if (!everyTime) {
                        settings.put("downloadMode", mode);
                    } else {
                        // When the box is unchecked, storing 0 replaces any mode remembered
                        // earlier.
                        settings.put("downloadMode", 0);
                    }

                    if (mode != null) {
                        destinationListener.onEvent(mode);
                    }
                }
                // Runs whether or not a listener was set.
                dismiss();
            }
        });

        TextView tvSDStatus = (TextView)view.findViewById(R.id.tvSDAvailabled);
        TextView tvInternalStatus = (TextView)view.findViewById(R.id.tvInternalAvailabled);

        sdAvailableSpace = Utils.getAvailableStorageSize(
                getActivity(), Utils.StorageType.stSD
        );

        internalAvailableSpace = Utils.getAvailableStorageSize(
                getActivity(), Utils.StorageType.stInternal
        );

        // Produces the available label, a space, then the size text from Utils.formatFileSize.
        tvSDStatus.setText(String.format("%1$s %2$s", getString(R.string.dest_available), Utils.formatFileSize(sdAvailableSpace)));
        tvInternalStatus.setText(String.format("%1$s %2$s", getString(R.string.dest_available), Utils.formatFileSize(internalAvailableSpace)));

        RadioButton rbSD = (RadioButton)view.findViewById(R.id.rbSD);
        RadioButton rbInternal = (RadioButton)view.findViewById(R.id.rbInternal);

        // Zero free SD space disables that option and checks internal, so OK yields mode 1 unless
        // the user picks online.
        if (sdAvailableSpace == 0) {
            rbSD.setEnabled(false);
            rbInternal.setChecked(true);
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The framework's dismissal runs first, then the shared static listener, if any, is
        // called.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
