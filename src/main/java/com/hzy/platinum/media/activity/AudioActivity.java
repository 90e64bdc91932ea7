/*
 * Plays an audio URI handed in through EXTRA_URI with a MediaPlayer and mirrors the player's state
 * in the views. onCreate binds the views, hooks the seek bar, registers for
 * ServerInstance.ACTION_CONTROL broadcasts and starts preparing the player in the background. When
 * preparation completes, the duration is shown, playback starts through the same toggle the button
 * uses, and a Handler loop refreshes the position every 500 ms. Control broadcasts either close
 * the activity or reuse that toggle. onDestroy undoes these steps in turn.
 */
package com.hzy.platinum.media.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrivia.castplus.R;
import com.hzy.platinum.media.instance.ServerInstance;
import com.hzy.platinum.media.view.MusicDiskView;
import com.plutinosoft.platinum.MediaRenderer;

import java.io.IOException;
import java.util.Locale;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

/**
 * Plays the audio URI a DLNA controller pushed, with its position, a seek bar and a turning disk.
 * The controller's Pause and Play toggle it, its Stop closes it.
 */
public class AudioActivity extends AppCompatActivity {

    public static final String EXTRA_URI = "EXTRA_URI";

    @BindView(R.id.audio_player_loading)
    ProgressBar mAudioPlayerLoading;
    @BindView(R.id.audio_player_position)
    TextView mAudioPlayerPosition;
    @BindView(R.id.audio_player_duration)
    TextView mAudioPlayerDuration;
    @BindView(R.id.audio_player_seek)
    SeekBar mAudioPlayerSeek;
    @BindView(R.id.audio_player_play_pause)
    ImageButton mAudioPlayerPlayPause;
    @BindView(R.id.main_container)
    RelativeLayout mMainContainer;
    @BindView(R.id.audio_player_controls_container)
    LinearLayout mControlsContainer;
    @BindView(R.id.audio_player_image)
    MusicDiskView mAudioPlayerImage;

    private Unbinder mUnbinder;
    private MediaPlayer mMediaPlayer;
    /**
     * Created with the activity on the main thread, so the runnables posted to it touch the views
     * there.
     */
    private final Handler mHandler = new Handler();

    /** Moves the position text and the seek bar along every half second. */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            // Keeps re-posting itself until onDestroy removes it, including while playback is
            // paused.
            int position = mMediaPlayer.getCurrentPosition();
            mAudioPlayerPosition.setText(formatTime(position));
            mAudioPlayerSeek.setProgress(position);
            mHandler.postDelayed(this, 500);
        }
    };

    private final BroadcastReceiver mControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(ServerInstance.EXTRA_ACTION);
            // Stop is tested first. Any other action that is not Pause counts as Play in the test
            // below, so it starts a paused player; Pause while paused does nothing.
            if (MediaRenderer.STOP.equals(action)) {
                finish();
            } else if (MediaRenderer.PAUSE.equals(action) == mMediaPlayer.isPlaying()) {
                // Pause while playing, or Play while paused.
                onAudioPlayPauseClicked();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        mUnbinder = ButterKnife.bind(this);
        mAudioPlayerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves seek; the updater's setProgress calls arrive with fromUser false
                // and would otherwise seek to where playback already is.
                if (fromUser) {
                    mMediaPlayer.seekTo(progress);
                    mAudioPlayerPosition.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        registerReceiver(mControlReceiver, new IntentFilter(ServerInstance.ACTION_CONTROL));
        startPlay(getIntent().getStringExtra(EXTRA_URI));
    }

    private void startPlay(String uri) {
        mAudioPlayerLoading.setVisibility(View.VISIBLE);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mAudioPlayerLoading.setVisibility(View.GONE);
                mAudioPlayerDuration.setText(formatTime(mp.getDuration()));
                // The maximum is the duration in ms, so progress and seekTo share that unit.
                mAudioPlayerSeek.setMax(mp.getDuration());
                // A freshly prepared player is not playing, so the toggle starts it and sets the
                // pause icon and the disk rotation.
                onAudioPlayPauseClicked();
                mHandler.post(mProgressUpdater);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the views are reset; the updater keeps running.
                mAudioPlayerPlayPause.setImageResource(android.R.drawable.ic_media_play);
                mAudioPlayerImage.pauseRotate();
            }
        });
        try {
            mMediaPlayer.setDataSource(uri);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            // The IOException is only printed: the spinner stays and onPrepared does not come.
            e.printStackTrace();
        }
    }

    @OnClick(R.id.audio_player_play_pause)
    void onAudioPlayPauseClicked() {
        // isPlaying picks the direction, so this one method serves the button, onPrepared and the
        // control broadcast.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mAudioPlayerPlayPause.setImageResource(android.R.drawable.ic_media_play);
            mAudioPlayerImage.pauseRotate();
        } else {
            mMediaPlayer.start();
            mAudioPlayerPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            mAudioPlayerImage.startRotate();
        }
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        // Example: 125,400 ms gives 125 s, shown as 02:05; minutes are not wrapped into hours, so
        // 3,725,000 ms shows 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDestroy() {
        // Removed before release so the updater cannot read a released player.
        mHandler.removeCallbacks(mProgressUpdater);
        unregisterReceiver(mControlReceiver);
        mMediaPlayer.release();
        mUnbinder.unbind();
        super.onDestroy();
    }
}
