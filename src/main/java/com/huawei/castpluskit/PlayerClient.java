package com.huawei.castpluskit;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.control.param.ParamInfo;
import com.huawei.hisight.hisight.media.MediaListener;
import com.huawei.hisight.hisight.media.MediaManager;
import com.huawei.hisight.hisight.media.receiver.VtpHiSightReceiver;

/**
 * The Cast+ sink's client. The connection layer (the phone maker's system service: discovery,
 * authentication and negotiation with the source) hands it a source's session; it tells its
 * listener, runs MediaManager for the session onto the player view's surface, and sends the
 * player's area and, while the source supports remote control, touch and key events back to the
 * source.
 */
public class PlayerClient implements MediaListener, CallbackManager {
    private static final String TAG = "Cast-PlayerClient";

    /**
     * Message to the source: the sink player's area, obj a Rect.
     */
    public static final int MSG_SINK_PLAYER_PARAMETERS = 1;

    /**
     * Message to the source: obj a MotionEvent.
     */
    public static final int MSG_MOTION_EVENT = 2;

    /**
     * Message to the source: obj a KeyEvent.
     */
    public static final int MSG_KEY_EVENT = 3;

    /**
     * Told of the sessions of the sink.
     */
    public interface SessionListener {
        void onSessionStart(ProjectionDevice device);

        void onSessionEnd(ProjectionDevice device);
    }

    private static PlayerClient sInstance;

    private Context mContext;

    private SessionListener mListener;

    private int mChannelId = 0;

    private MediaManager mMediaManager;

    private ProjectionDevice mDevice;

    private Messenger mSource;

    private boolean mIsSupportRemoteCtrl;

    public static synchronized PlayerClient getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerClient();
        }
        return sInstance;
    }

    /**
     * Starts the sink: the sessions handed in from now on are told to the listener.
     */
    public synchronized void startSink(Context context, SessionListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * The connection layer hands in a source's session.
     *
     * @param deviceParcel the source's ProjectionDevice as the system service parcelled it
     * @param paramInfo the parameters negotiated for the session
     * @param isSupportRemoteCtrl the source takes touch and key events
     * @param source the source's messenger for the messages the sink sends back
     * @return the port the sink receives on (its answer to the source), or -1 when refused; over
     *         VTP with device type 7 and protocol 2, video port << 16 | audio port
     */
    public synchronized int onSessionStart(Parcel deviceParcel, ParamInfo paramInfo,
            boolean isSupportRemoteCtrl, Messenger source) {
        ProjectionDevice device = ProjectionDevice.CREATOR.createFromParcel(deviceParcel);
        if (mListener == null || mMediaManager != null || !device.isValidDevice()) {
            Log.e(TAG, "session refused: " + device);
            return -1;
        }
        MediaManager mediaManager = new MediaManager(mContext, ++mChannelId, this, this);
        // as start2 picks its receivers; with protocol 2 its audio takes VTP's second port too
        int port = (paramInfo.isVtpEnabled() && VtpHiSightReceiver.isSupported())
                ? mediaManager.allocateRecvPorts(device, paramInfo.getProtocol())
                : mediaManager.bindRecvSockets(device.getLocalIpAddress());
        // the decoder exists before start2, which gives it the A/V sync of device type 7
        mediaManager.startVideoDecoder(true);
        if (!mediaManager.start2(device, device.getSocketPort(), paramInfo,
                new Handler(Looper.getMainLooper()))) {
            mediaManager.release();
            return -1;
        }
        mMediaManager = mediaManager;
        mDevice = device;
        mSource = source;
        mIsSupportRemoteCtrl = isSupportRemoteCtrl;
        mListener.onSessionStart(device);
        return port;
    }

    /**
     * The connection layer ends the session, or the user closed the player (the source sees the
     * connections close).
     */
    public synchronized void onSessionEnd() {
        if (mMediaManager == null) {
            return;
        }
        // release stops first
        mMediaManager.release();
        ProjectionDevice device = mDevice;
        mMediaManager = null;
        mDevice = null;
        mSource = null;
        mIsSupportRemoteCtrl = false;
        mListener.onSessionEnd(device);
    }

    /**
     * The player view's surface: the session's stream is decoded onto it.
     */
    public synchronized boolean setSurface(Surface surface) {
        if (mMediaManager == null) {
            return false;
        }
        // play first: for device type 7 it gives the frame renderer its audio clock before the
        // first frame renders
        boolean played = mMediaManager.play();
        return mMediaManager.setSurface(surface) && played;
    }

    public synchronized boolean getIsSupportRemoteCtrl() {
        return mIsSupportRemoteCtrl;
    }

    /**
     * Tells the source the area of the sink's player.
     *
     * @return false without a session
     */
    public synchronized boolean setSinkPlayerParameters(int width, int height, int left, int top) {
        return send(MSG_SINK_PLAYER_PARAMETERS, new Rect(left, top, left + width, top + height));
    }

    public synchronized boolean sendMotionEvent(MotionEvent event) {
        return send(MSG_MOTION_EVENT, event);
    }

    public synchronized boolean sendKeyEvent(KeyEvent event) {
        return send(MSG_KEY_EVENT, event);
    }

    private boolean send(int what, Object obj) {
        if (mSource == null) {
            return false;
        }
        try {
            mSource.send(Message.obtain(null, what, obj));
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "send to source failed: " + e);
            return false;
        }
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "media error: " + error);
    }

    @Override
    public void onRtpPacketLoss(int payloadType, int oldSeqNum, int currSeqNum) {
        Log.w(TAG, "rtp packet loss, type " + payloadType + ": " + oldSeqNum + " to " + currSeqNum);
    }

    @Override
    public void onRecvErrorSsrc(int newSsrc, int oldSsrc) {
        Log.w(TAG, "ssrc " + newSsrc + ", stream's " + oldSsrc);
    }

    @Override
    public void onRecvCsrc(int[] csrcArray) {
        Log.d(TAG, "csrc count " + csrcArray.length);
    }

    @Override
    public void onRecvPesExpand(byte[] payload) {
        Log.d(TAG, "pes expand length " + payload.length);
    }

    @Override
    public void onDisplayInfoChanged(int displayMode, int videoWidth, int videoHeight,
            int rotation, boolean isNavigationBarShowing) {
        Log.d(TAG, "display mode " + displayMode + ", " + videoWidth + "x" + videoHeight
                + ", rotation " + rotation);
    }

    @Override
    public void reportNetworkState(int state) {
        Log.d(TAG, "network state " + state);
    }

    @Override
    public void onNetworkTimeout(boolean isTimeout) {
        Log.w(TAG, "network timeout " + isTimeout);
    }

    @Override
    public void onDecodeTimeout(int channelId) {
        Log.w(TAG, "decode timeout, channel " + channelId);
    }
}
