package com.huawei.hisight.hisight.media.decoder.video;

import com.huawei.castpluskit.IAvSyncCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * holds the registered av sync callbacks and tells them of written sync data.
 */
public class AvSyncCallbackManager {
    private final List<IAvSyncCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addCallback(IAvSyncCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(IAvSyncCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * tell every registered callback that video sync data was written.
     */
    public void notifyDataWritten() {
        for (IAvSyncCallback callback : callbacks) {
            callback.onAvSyncDataWritten();
        }
    }

    public void release() {
        callbacks.clear();
    }
}
