package com.huawei.hisight.hisight.media.rtp;

/**
 * One elementary stream frame taken out of its PES packet, as RtpDepacketizer queues it.
 */
public class EsFrame {
    private final byte[] data;

    private final long pts;

    private final long recvTimeUs;

    private int bufferInfoFlag = 0;

    private int flag = 0;

    /**
     * @param data frame payload, decrypted
     * @param pts PES presentation time in microseconds
     * @param rtpTimestamp RTP timestamp of the frame (not kept)
     * @param recvTimeUs System.nanoTime() / 1000 when its last packet came
     * @param optTimeUs time spent receiving its packets, in microseconds (not kept)
     * @param decryptTimeUs time spent decrypting it, in microseconds (not kept)
     */
    public EsFrame(byte[] data, long pts, int rtpTimestamp, long recvTimeUs, long optTimeUs,
            long decryptTimeUs) {
        this.data = data;
        this.pts = pts;
        this.recvTimeUs = recvTimeUs;
    }

    public byte[] getData() {
        return data;
    }

    public long getPts() {
        return pts;
    }

    public long getRecvTimeUs() {
        return recvTimeUs;
    }

    /**
     * video: the MediaCodec buffer flags the source sent in its RTP expansion (key frame 1, codec
     * config 2, partial frame 8).
     */
    public int getBufferInfoFlag() {
        return bufferInfoFlag;
    }

    public void setBufferInfoFlag(int bufferInfoFlag) {
        this.bufferInfoFlag = bufferInfoFlag;
    }

    /**
     * audio: the RTP expansion byte; bit 0x1 marks silence.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }
}
