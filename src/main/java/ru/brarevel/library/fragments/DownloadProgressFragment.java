/*
 * Shows a progress bar and a text label for a running download; updateProgress pushes new values
 * into both once the view has been created.
 */
package ru.brarevel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.brarevel.library.helpers.BillingFragment;
import ru.eyescream.matthew.R;

public class DownloadProgressFragment extends BillingFragment {
    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_audio_progress, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.pbProgress);
        progressText = (TextView) view.findViewById(R.id.tvProgressValue);
        return view;
    }

    public void updateProgress(int currentProgress, int maxProgress) {
        // Calls made before onCreateView has found the bar are dropped, not kept for later.
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
            progressBar.setProgress(currentProgress);
            // The label shows currentProgress with a percent sign, so it reads as a percentage
            // only when maxProgress is 100; 40 of 200 shows "40%".
            progressText.setText(Integer.toString(currentProgress)+"%");
        }
    }

}
