/*
 * Polls reachability once a second on a daemon Timer. detect tries, in order, whether the device
 * has a connected network, whether the session's local address sits on an interface, and whether
 * the source answers within 500 ms. It returns the first failure found, or a good or bad grade
 * from the answer time. check passes on only a change of grade to the listener. Checking starts
 * inside the constructor; pause and release cancel the timer, and release also drops the listener.
 */
package com.huawei.hisight.hisight.media.network;

import android.content.Context;

import com.huawei.hisight.log.Logger;
import com.huawei.hisight.util.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks each second whether the network, the session's local address and the source can be
 * reached, and tells the listener when that changes.
 */
public class NetworkMonitor {
    private static final String TAG = "HiSight-M-NetworkMonitor";

    private static final long CHECK_PERIOD_MS = 1000;

    private static final int REACH_TIMEOUT_MS = 500;

    /** the source answering slower than this is a bad network */
    private static final long BAD_ANSWER_MS = 100;

    private static final int UNREACHABLE = 0;

    private static final int LOCAL_UNREACHABLE = 1;

    private static final int HOST_UNREACHABLE = 2;

    private static final int GOOD = 3;

    private static final int BAD = 4;

    private final Context context;

    private final String localIp;

    private final String hostIp;

    private NetworkStateListener listener;

    private Timer timer;

    /**
     * -1 matches no state, so the first check reports whatever grade it finds.
     */
    private int lastState = -1;

    /**
     * start checking at once.
     */
    public NetworkMonitor(Context context, String localIp, String hostIp, NetworkStateListener listener) {
        this.context = context;
        this.localIp = localIp;
        this.hostIp = hostIp;
        this.listener = listener;
        // A daemon thread, so it does not hold the process open; delay 0 runs the first check at
        // once.
        timer = new Timer("NetworkMonitor", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, 0, CHECK_PERIOD_MS);
    }

    private int detect() {
        if (!NetworkUtil.isConnected(context)) {
            return UNREACHABLE;
        }
        try {
            if (NetworkInterface.getByInetAddress(InetAddress.getByName(localIp)) == null) {
                return LOCAL_UNREACHABLE;
            }
            // Timed with nanoTime converted to milliseconds; the span covers resolving hostIp as
            // well as the reach test.
            long startMs = System.nanoTime() / 1000000;
            if (!InetAddress.getByName(hostIp).isReachable(REACH_TIMEOUT_MS)) {
                return HOST_UNREACHABLE;
            }
            // Example: the source answers 150 ms after startMs, and 150 > 100 gives BAD; an answer
            // at 80 ms gives GOOD.
            return (System.nanoTime() / 1000000 - startMs > BAD_ANSWER_MS) ? BAD : GOOD;
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : detect, " + e.toString());
            // Any IOException, including one from the local address step, is graded as the source
            // being unreachable.
            return HOST_UNREACHABLE;
        }
    }

    private synchronized void check() {
        int state = detect();
        // A repeated grade is not reported; with no listener lastState is left unchanged, so
        // nothing is recorded either.
        if (listener == null || state == lastState) {
            return;
        }
        lastState = state;
        switch (state) {
            case UNREACHABLE:
                listener.onNetworkUnreachable();
                break;
            case LOCAL_UNREACHABLE:
                listener.onLocalNetworkUnreachable();
                break;
            case HOST_UNREACHABLE:
                listener.onHostNetworkUnreachable();
                break;
            case GOOD:
                listener.onNetworkGood();
                break;
            default:
                listener.onNetworkBad();
                break;
        }
    }

    /**
     * stop checking.
     */
    public synchronized void pause() {
        // A cancelled Timer takes no new tasks, so checking only starts again with a new
        // NetworkMonitor.
        timer.cancel();
    }

    /**
     * stop checking and drop the listener.
     */
    public synchronized void release() {
        timer.cancel();
        listener = null;
    }
}
