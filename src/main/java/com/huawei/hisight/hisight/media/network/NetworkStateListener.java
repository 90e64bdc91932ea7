package com.huawei.hisight.hisight.media.network;

/**
 * Changes of the network between this device and the source, told by NetworkMonitor.
 */
public interface NetworkStateListener {
    /** the source does not answer */
    void onHostNetworkUnreachable();

    /** the local address of the session is on no interface */
    void onLocalNetworkUnreachable();

    /** no network is connected */
    void onNetworkUnreachable();

    /** the source answers quickly */
    void onNetworkGood();

    /** the source answers slowly */
    void onNetworkBad();
}
