/*
 * Shows the layout for audio waiting in the download queue; it keeps no state and handles no
 * input.
 */
package ru.brarevel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ru.brarevel.library.helpers.BillingFragment;
import ru.eyescream.matthew.R;

public class DownloadAudioInQueueFragment extends BillingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // Passing false leaves adding the view to the container to the fragment manager.
        View view = inflater.inflate(R.layout.download_audio_in_queue, container, false);
        return view;
    }

}
