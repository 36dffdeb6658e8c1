/*
 * Activity with a transparent window that streams one video into a MyVideoView. The address comes
 * from the VIDEO_URL extra when it is non-empty, else from the field default. StreamVideo shows
 * the progress bar, then on the UI thread attaches a MediaController, sets the URI and installs
 * error and prepared listeners. Playback starts and the bar hides only when the player reports it
 * is prepared. A player error shows a toast instead, and the close button finishes the activity.
 */
package com.daltezo.org.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.daltezo.org.R;
import com.daltezo.org.utils.ToastUtils;
import com.daltezo.org.views.MyVideoView;

public class TvViewActivity extends Activity {

    private MyVideoView videoView;
    private ProgressBar progressBar;
    /**
     * Default stream address, replaced in onCreate only by a non-empty extra.
     */
    private String videoUrl = "http://stream.example/index.m3u8";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A missing extras bundle, or a null or empty VIDEO_URL, keeps the default address.
        if (getIntent ().getExtras () != null) {
            String url = getIntent ().getExtras ().getString("VIDEO_URL");
            if (!TextUtils.isEmpty(url))
                videoUrl = url;
        }

        Button bt_close = (Button) findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        videoView = (MyVideoView) findViewById(R.id.videoView);
        videoView.setZOrderOnTop(false);
        videoView.setZOrderOnTop(true);

        videoView.setBackgroundColor(getResources().getColor(R.color.black));
        videoView.setBackgroundColor(Color.TRANSPARENT);

        new StreamVideo().execute();
    }

    /**
     * Sets up playback after a background step; onPreExecute and onPostExecute both run on the UI
     * thread, so they may touch the views directly.
     */
    private class StreamVideo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            try {

                MediaController mediacontroller = new MediaController(TvViewActivity.this);
                // Anchoring to the video view places the playback controls over it.
                mediacontroller.setAnchorView(videoView);

                Uri video = Uri.parse(videoUrl);
                videoView.setMediaController(mediacontroller);
                // Setting the URI starts asynchronous preparation; the outcome arrives through the
                // listeners set below.
                videoView.setVideoURI(video);

                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ToastUtils.show(TvViewActivity.this, "Cannot play video");
                        // Returning true tells the player the error is handled, so the toast is
                        // the only error shown.
                        return true;
                    }
                });

                videoView.requestFocus();
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        // The spinner stays visible until the stream is prepared, covering network
                        // buffering time.
                        progressBar.setVisibility(View.GONE);
                        videoView.start();
                    }
                });

            } catch (Exception e) {

                // On any setup exception the spinner is hidden so the screen does not look stuck
                // loading.
                progressBar.setVisibility(View.GONE);
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
