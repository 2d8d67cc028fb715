/*
 * Drives a player panel made of a seek bar, elapsed and remaining time labels, and previous,
 * play/pause and next buttons. Times are held as seconds in doubles, while the seek bar works in
 * milliseconds. The owner pushes position and duration through setTrackTime and the track through
 * setTrackId, and button taps are forwarded to listeners the owner sets. A finished drag of the
 * seek bar goes straight to the audio status controller with the stored track id. While a drag is
 * under way, incoming times are stored but not drawn, so the thumb does not jump under the user's
 * finger.
 */
package ru.brarevel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.Utils;
import ru.eyescream.matthew.R;

public class PlayerFragment extends BillingFragment {

    private TextView remainTimeView;
    private TextView currentTimeView;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    /**
     * Track length in seconds; it is 0 until setTrackTime is first called.
     */
    private double duration;
    /**
     * Playback position in seconds.
     */
    private double position;
    /**
     * True from touch start to touch stop; while it is set, updateTimeViews draws nothing.
     */
    private boolean seeking = false;
    /**
     * Track sent to the controller on seek; it stays null until setTrackId is called.
     */
    private Long trackId;
    private PlayerListener prevListener;
    private PlayerListener nextListener;
    private PlayerListener playPauseListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player, container, false);

        seekBar = (SeekBar) view.findViewById(R.id.sbTrack);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the labels here, since updateTimeViews already sets them
                // when it moves the bar. Example: with duration 180 and the thumb dragged to
                // progress 45000, the current label shows 45 seconds and the remaining label shows
                // "-" plus 135 seconds.
                if (fromUser) {
                    remainTimeView.setText("-" + Utils.formatDuration((int) (duration - progress / 1000f)));
                    currentTimeView.setText(Utils.formatDuration((int) (progress / 1000f)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Milliseconds are converted back to seconds, so 45000 becomes 45.0. Clearing
                // seeking only after the seek call means the new position appears with the next
                // setTrackTime.
                getAudioStatusController().seek(trackId, seekBar.getProgress() / 1000f);
                seeking = false;
            }
        });

        playPauseButton = (ImageButton) view.findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playPauseListener != null) {
                    playPauseListener.onEvent(playPauseButton);
                }
            }
        });

        prevButton = (ImageButton) view.findViewById(R.id.btnPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prevListener != null) {
                    prevListener.onEvent(prevButton);
                }
            }
        });

        nextButton = (ImageButton) view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextListener != null) {
                    nextListener.onEvent(nextButton);
                }
            }
        });

        currentTimeView = (TextView) view.findViewById(R.id.tvCurTime);
        remainTimeView = (TextView) view.findViewById(R.id.tvRemainTime);

        // Draws values set before the view existed, or zeros if none were set.
        updateTimeViews();

        return view;
    }

    private void updateTimeViews() {
        if (!seeking) {
            // The max is set before the progress so the new progress is not clamped to the
            // previous track's length. Example: duration 240.5 and position 12.25 give max 240500
            // and progress 12250. The labels truncate to 12 seconds elapsed and "-" plus 228
            // seconds remaining.
            seekBar.setMax((int) (duration * 1000));
            seekBar.setProgress((int) (position * 1000));
            remainTimeView.setText("-" + Utils.formatDuration((int) (duration - position)));
            currentTimeView.setText(Utils.formatDuration((int) position));
        }
    }

    public void setTrackTime(double position, double duration) {
        this.position = position;
        this.duration = duration;

        // Before the fragment is added, the times are only stored, and onCreateView draws them
        // later.
        if (isAdded()) {
            updateTimeViews();
        }
    }

    /**
     * The id is only stored here and is read when a seek finishes.
     */
    public void setTrackId(Long id) {
        this.trackId = id;
    }

    public void setNextListener(PlayerListener listener) {
        this.nextListener = listener;
    }


    public void setPlayPauseListener(PlayerListener listener) {
        this.playPauseListener = listener;
    }

    public void setPrevListener(PlayerListener listener) {
        this.prevListener = listener;
    }

    /**
     * Returns the thumb position in milliseconds; it needs onCreateView to have run, because
     * seekBar is set there.
     */
    public int getProgress() {
        return seekBar.getProgress();
    }

    /**
     * The tag records the shown state for listeners reading the button: DetailsFragment calls
     * showPauseButton while playing (tag false, so a tap pauses) and showPlayButton while paused
     * or stopped (tag true, so a tap plays).
     */
    public void showPlayButton() {
        // With no view yet, the call has no effect and the state is not remembered for later.
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.mipmap.ic_40);
            playPauseButton.setTag(true);
        }
    }

    public void showPauseButton() {
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.mipmap.ic_42);
            playPauseButton.setTag(false);
        }
    }
}
