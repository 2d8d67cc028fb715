/*
 * Shows a dialog with no title bar, whose content comes from a layout id given beforehand through
 * setLayoutResId. onCreateView inflates that layout and wires its btnOK button to dismiss. The
 * layout must contain a Button with that id, and the id must be set before showing, because the
 * field starts at 0.
 */
package ru.brarevel.library.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import ru.eyescream.matthew.R;

public class HintDialog extends DialogFragment {

    private Button okButton;
    private int layoutResId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(layoutResId, null);

        okButton = (Button) view.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }
}
