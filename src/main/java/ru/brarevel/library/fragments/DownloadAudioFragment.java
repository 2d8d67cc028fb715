/*
 * Inflates the download screen and passes a tap on its download button to a listener set from
 * outside. The click handler reads the listener field when the tap happens, so setDownloadListener
 * works before or after the view exists. Until a listener is set, taps do nothing.
 */
package ru.brarevel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.PlayerListener;
import ru.eyescream.matthew.R;

public class DownloadAudioFragment extends BillingFragment {
    private Button downloadButton;
    private PlayerListener downloadListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_audio, container, false);
        downloadButton = (Button) view.findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadListener != null) {
                    // The button itself is passed as the event source.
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
