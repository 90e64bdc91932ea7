package com.huawei.hisight.hisight.media;

/**
 * Media events of a receiving session, told to the program that owns the session.
 */
public interface MediaListener {
    /**
     * an error while receiving or depacketizing.
     *
     * @param error description
     */
    void onError(String error);

    /**
     * RTP sequence numbers were skipped; the frame in progress is dropped.
     *
     * @param payloadType payload type of the stream
     * @param oldSeqNum last sequence number in order
     * @param currSeqNum sequence number received
     */
    void onRtpPacketLoss(int payloadType, int oldSeqNum, int currSeqNum);

    /**
     * a packet with another SSRC than the stream's first one.
     *
     * @param newSsrc SSRC received
     * @param oldSsrc SSRC of the stream
     */
    void onRecvErrorSsrc(int newSsrc, int oldSsrc);

    /**
     * CSRC identifiers at the start of a frame.
     *
     * @param csrcArray identifiers
     */
    void onRecvCsrc(int[] csrcArray);

    /**
     * payload of a PES expansion (identifier 0x8E).
     *
     * @param payload expansion bytes
     */
    void onRecvPesExpand(byte[] payload);

    /**
     * display mode, video size or rotation of the source changed.
     *
     * @param displayMode display mode 0 to 4
     * @param videoWidth video width
     * @param videoHeight video height
     * @param rotation 0, 90, 180 or 270
     * @param isNavigationBarShowing whether the source shows its navigation bar
     */
    void onDisplayInfoChanged(int displayMode, int videoWidth, int videoHeight, int rotation,
            boolean isNavigationBarShowing);

    /**
     * network quality of the stream, told on change.
     *
     * @param state quality, see HiSightReceiver.getState; 4 without a receiver
     */
    void reportNetworkState(int state);

    /**
     * the network detector's verdict changed.
     *
     * @param isTimeout whether the uplink timed out or too few packets came back
     */
    void onNetworkTimeout(boolean isTimeout);
}
