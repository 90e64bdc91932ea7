package com.cyrivia.castplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.castpluskit.PlayerClient;

/**
 * The Cast+ player screen: the source's screen is decoded onto its NLTextureView, which sends
 * the touch and key events back. The session's end closes it.
 */
public class CastPlayerActivity extends AppCompatActivity {
    public static final String ACTION_SESSION_END = "com.cyrivia.castplus.action.CAST_SESSION_END";

    private final BroadcastReceiver mEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cast_player);
        registerReceiver(mEndReceiver, new IntentFilter(ACTION_SESSION_END));
    }

    /** Back not sent to the source: the user ends the session. */
    @Override
    public void onBackPressed() {
        PlayerClient.getInstance().onSessionEnd();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mEndReceiver);
        super.onDestroy();
    }
}
