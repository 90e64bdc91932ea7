package com.cyrivia.castplus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.cyrivia.util.SharePreferenceUtils;
import com.huawei.castpluskit.PlayerClient;
import com.huawei.castpluskit.ProjectionDevice;

/**
 * The Cast+ sink: a source's session opens the cast player screen and counts as a Cast+ screen
 * share; the session's end closes the screen.
 */
public class SinkTesterService extends Service implements PlayerClient.SessionListener {

    @Override
    public void onCreate() {
        super.onCreate();
        PlayerClient.getInstance().startSink(this, this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSessionStart(ProjectionDevice device) {
        SharePreferenceUtils.putInt(this, "castplusscreennum", ++Utils.mCastPlusScreenNum);
        startActivity(new Intent(this, CastPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onSessionEnd(ProjectionDevice device) {
        sendBroadcast(new Intent(CastPlayerActivity.ACTION_SESSION_END).setPackage(getPackageName()));
    }
}
