package com.huawei.hisight.hisight.media.network;

import com.huawei.hisight.hisight.media.MediaListener;
import com.huawei.hisight.log.Logger;

/**
 * Judges the network from the uplink figures and the state the session reports, and tells the
 * media listener of changes.
 */
public class NetworkDetector {
    private static final String TAG = "HiSight-M-NetworkDetector";

    /** an uplink answer slower than 1 s is a timeout */
    private static final int UPLINK_TIMEOUT_US = 1000000;

    private final MediaListener listener;

    private boolean lastTimeout = false;

    private int lastState = -1;

    public NetworkDetector(MediaListener listener) {
        this.listener = listener;
    }

    /**
     * @param uplinkTimeoutUs uplink answer time in microseconds
     * @param sentCount packets sent
     * @param recvCount packets received
     * @return whether the uplink timed out or fewer than half the packets came back
     */
    public synchronized boolean detectQuality(int uplinkTimeoutUs, int sentCount, int recvCount) {
        boolean isTimeout = uplinkTimeoutUs > UPLINK_TIMEOUT_US || recvCount * 2 < sentCount;
        if (isTimeout != lastTimeout) {
            Logger.debug(TAG, "detectQuality, timeout " + isTimeout + ", uplink " + uplinkTimeoutUs
                    + "us, sent " + sentCount + ", recv " + recvCount);
            lastTimeout = isTimeout;
            if (listener != null) {
                listener.onNetworkTimeout(isTimeout);
            }
        }
        return isTimeout;
    }

    /**
     * @param networkState network state
     * @return whether the state changed; a change is reported to the listener
     */
    public synchronized boolean detectStatus(int networkState) {
        if (networkState == lastState) {
            return false;
        }
        Logger.debug(TAG, "detectStatus, " + lastState + " -> " + networkState);
        lastState = networkState;
        if (listener != null) {
            listener.reportNetworkState(networkState);
        }
        return true;
    }
}
