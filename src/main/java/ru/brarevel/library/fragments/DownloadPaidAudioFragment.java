/*
 * Inflates the paid-audio download screen and passes a tap on its download button to a listener
 * set from outside. The listener is read at tap time, so it can be set before the view is created;
 * while it is null, taps are ignored.
 */
package ru.brarevel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.PlayerListener;
import ru.eyescream.matthew.R;

public class DownloadPaidAudioFragment extends BillingFragment {
    private Button downloadButton;
    private PlayerListener downloadListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_paid_audio, container, false);
        downloadButton = (Button) view.findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadListener != null) {
                    // Passes the tapped button as the event source.
                    downloadListener.onEvent(downloadButton);
                }
            }
        });
        return view;
    }

    public void setDownloadListener(PlayerListener listener) {
        this.downloadListener = listener;
    }
}
