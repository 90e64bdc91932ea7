package com.hzy.platinum.media.instance;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cyrivia.castplus.Utils;
import com.cyrivia.util.SharePreferenceUtils;
import com.hzy.platinum.media.activity.AudioActivity;
import com.plutinosoft.platinum.MediaRenderer;
import com.plutinosoft.platinum.ServerParams;

import java.io.IOException;

/**
 * The one DLNA renderer of the process. A pushed URI followed by Play closes the open player and
 * opens AudioActivity on it; the controller's other actions go to the open player as a broadcast.
 */
public enum ServerInstance {
    INSTANCE;

    public static final String ACTION_CONTROL = "com.hzy.platinum.media.action.CONTROL";
    public static final String EXTRA_ACTION = "EXTRA_ACTION";

    public enum State {
        IDLE, RUNNING
    }

    private State mState = State.IDLE;
    private MediaRenderer mRenderer;
    private Context mContext;
    private String mUri;

    public State getState() {
        return mState;
    }

    public void start(Context context, ServerParams params) {
        mContext = context.getApplicationContext();
        MediaRenderer renderer = new MediaRenderer(params, this::onAction);
        try {
            renderer.start();
            mRenderer = renderer;
            mState = State.RUNNING;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mRenderer != null) {
            mRenderer.stop();
            mRenderer = null;
        }
        mState = State.IDLE;
    }

    private void onAction(String action, String uri, String title) {
        Log.d("DLNA", action + " " + uri + " " + title);
        switch (action) {
            case MediaRenderer.SET_AV_TRANSPORT_URI:
                if (TextUtils.isEmpty(uri)) {
                    break;
                }
                // Each push is one wireless screen-share session for the usage upload.
                mUri = uri;
                SharePreferenceUtils.putInt(mContext, "wirelessscreennum", ++Utils.mWireLessScreenNum);
                break;
            case MediaRenderer.PLAY:
                if (mUri != null) {
                    // One player: the open one closes (and releases its player) before the new one opens.
                    mContext.sendBroadcast(new Intent(ACTION_CONTROL).setPackage(mContext.getPackageName())
                            .putExtra(EXTRA_ACTION, MediaRenderer.STOP));
                    mContext.startActivity(new Intent(mContext, AudioActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(AudioActivity.EXTRA_URI, mUri));
                    mUri = null;
                    break;
                }
                // A Play without a new URI resumes the open player.
            default:
                mContext.sendBroadcast(new Intent(ACTION_CONTROL).setPackage(mContext.getPackageName())
                        .putExtra(EXTRA_ACTION, action));
        }
    }
}
