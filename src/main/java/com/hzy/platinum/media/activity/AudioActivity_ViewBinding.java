/*
 * Connects an AudioActivity's player views to its fields and routes taps on the play/pause button
 * to onAudioPlayPauseClicked. The constructor looks up each view by id under a source view, and
 * fails if a required view is missing or has the wrong type. It keeps the play/pause view so
 * unbind can later detach its listener. unbind clears the target's view fields and that listener,
 * and a second call throws.
 */
package com.hzy.platinum.media.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.hzy.platinum.media.view.MusicDiskView;
import com.cyrivia.castplus.R;

public class AudioActivity_ViewBinding implements Unbinder {
    private AudioActivity target;

    /**
     * Held only so unbind can remove the click listener set on it.
     */
    private View view2131296298;

    @UiThread
    public AudioActivity_ViewBinding(AudioActivity target) {
        // Uses the window's decor view as the lookup root, so the activity's content view must
        // already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AudioActivity_ViewBinding(final AudioActivity target, View source) {
        this.target = target;

        View view;
        target.mAudioPlayerLoading = Utils.findRequiredViewAsType(source, R.id.audio_player_loading, "field 'mAudioPlayerLoading'", ProgressBar.class);
        target.mAudioPlayerPosition = Utils.findRequiredViewAsType(source, R.id.audio_player_position, "field 'mAudioPlayerPosition'", TextView.class);
        target.mAudioPlayerDuration = Utils.findRequiredViewAsType(source, R.id.audio_player_duration, "field 'mAudioPlayerDuration'", TextView.class);
        target.mAudioPlayerSeek = Utils.findRequiredViewAsType(source, R.id.audio_player_seek, "field 'mAudioPlayerSeek'", SeekBar.class);
        // Looked up as a plain view first because it both fills a field and gets a click listener;
        // the description string names both for the error message.
        view = Utils.findRequiredView(source, R.id.audio_player_play_pause, "field 'mAudioPlayerPlayPause' and method 'onAudioPlayPauseClicked'");
        target.mAudioPlayerPlayPause = Utils.castView(view, R.id.audio_player_play_pause, "field 'mAudioPlayerPlayPause'", ImageButton.class);
        view2131296298 = view;
        // Butterknife's debouncing listener filters out repeated rapid clicks, so quick double
        // taps do not toggle playback twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAudioPlayPauseClicked();
            }
        });
        target.mMainContainer = Utils.findRequiredViewAsType(source, R.id.main_container, "field 'mMainContainer'", RelativeLayout.class);
        target.mControlsContainer = Utils.findRequiredViewAsType(source, R.id.audio_player_controls_container, "field 'mControlsContainer'", LinearLayout.class);
        target.mAudioPlayerImage = Utils.findRequiredViewAsType(source, R.id.audio_player_image, "field 'mAudioPlayerImage'", MusicDiskView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AudioActivity target = this.target;
        // Nulling target before clearing the fields makes a second unbind fail here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAudioPlayerLoading = null;
        target.mAudioPlayerPosition = null;
        target.mAudioPlayerDuration = null;
        target.mAudioPlayerSeek = null;
        target.mAudioPlayerPlayPause = null;
        target.mMainContainer = null;
        target.mControlsContainer = null;
        target.mAudioPlayerImage = null;

        // Removing the listener drops the anonymous class's reference to the activity.
        view2131296298.setOnClickListener(null);
        view2131296298 = null;

    }
}
