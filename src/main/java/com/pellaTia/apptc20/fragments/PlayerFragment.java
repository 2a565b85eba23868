/*
 * Shows a VideoView filling a black frame with a centred spinner over it; the spinner is removed
 * once the video is prepared or fails. The playback position is kept in a field across pauses, so
 * the prepared listener and onResume both continue from where onPause left off.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.pellaTia.apptc20.commons.R;

/**
 * Plays the video at the "indirizzo" argument full screen, with the standard media controls; a
 * spinner shows until the video is ready.
 */
public class PlayerFragment extends Fragment {

    private VideoView video;
    /**
     * Last playback position in milliseconds. It is 0 until the first pause, so the first start
     * plays from the beginning.
     */
    private int posizione = 0;

    public PlayerFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout vista = new FrameLayout(getActivity());
        vista.setBackgroundColor(Color.BLACK);
        video = new VideoView(getActivity());
        // The frame width is matched and the height wrapped, so the video keeps its aspect ratio
        // and sits centred on the black background.
        vista.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        final ProgressBar attesa = new ProgressBar(getActivity());
        vista.addView(attesa, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        MediaController controlli = new MediaController(getActivity());
        // Anchoring to the video places the play, pause and seek bar over it when the view is
        // touched.
        controlli.setAnchorView(video);
        video.setMediaController(controlli);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                attesa.setVisibility(View.GONE);
                // After a pause that led to the video being prepared again, this continues from
                // the saved position instead of restarting.
                video.seekTo(posizione);
                video.start();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                attesa.setVisibility(View.GONE);
                // The error can arrive after the fragment is detached, when there is no context to
                // show the toast.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.errore_caricamento, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        // Preparation runs asynchronously and ends in one of the two listeners above.
        video.setVideoURI(Uri.parse(getArguments().getString("indirizzo")));
        return vista;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is read before pausing so the next start can return to it.
        posizione = video.getCurrentPosition();
        video.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the video is still preparing, so playback is left to onPrepared.
        if (posizione > 0) {
            video.seekTo(posizione);
            video.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the media player together with the view.
        video.stopPlayback();
    }
}
