package com.huawei.castpluskit;

/**
 * A/V sync callback of the kit: told each time the sink writes new video sync data, which
 * MediaManager.getTimestamps(1) then returns.
 */
public interface IAvSyncCallback {
    /**
     * new video sync data was written.
     */
    void onAvSyncDataWritten();
}
