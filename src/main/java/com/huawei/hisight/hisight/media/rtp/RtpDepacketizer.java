/*
 * Turns a stream of RTP packets into elementary-stream frames and puts them on a receive queue.
 * depacketize checks each packet's fixed header, reads CSRCs and an optional header extension,
 * then passes the payload to assembleFrame. assembleFrame gathers packets per medium (payload type
 * 96 for video, 97 or 98 for audio) into a PES buffer and watches for sequence gaps. A finished
 * buffer goes through parsePesPacket, which checks the PES header and reads the PTS, and then
 * emitEsFrame, which can decrypt, can splice video slices and builds the EsFrame. Extension
 * metadata, such as rotation, display mode, video size and buffer flag, is sent to the
 * MediaListener along with errors; reset and stop clear the assembly state between sessions.
 */
package com.huawei.hisight.hisight.media.rtp;

import android.os.Handler;
import android.os.SystemClock;

import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.log.Logger;
import com.huawei.hisight.hisight.crypto.CipherFactory;
import com.huawei.hisight.hisight.crypto.PayloadDecryptor;
import com.huawei.hisight.hisight.media.MediaListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;

public class RtpDepacketizer {
    private static final String TAG = "HiSight-M-RtpDepacket";

    /**
     * When true, emitEsFrame joins video slices that carry bit 0x8 of mBufferFlag into one frame
     * before queuing it.
     */
    private final boolean mIsSliceSplice;

    private final int mCipherType;

    /**
     * Private copy of the key made in the constructor; stop overwrites it in place, so later calls
     * see the wiped bytes.
     */
    private byte[] mSessionKey;

    /**
     * Holds decrypted video slices that share one PTS until a slice without the splice bit
     * completes the frame.
     */
    private ByteArrayOutputStream mSliceStream;

    private HiSightRecvQueue mRecvQueue = null;

    private MediaListener mListener = null;

    /**
     * Set again by every marker packet, so CSRCs are reported only once per frame: on the first
     * CSRC-bearing packet after a marker.
     */
    private boolean mIsStartNewRtpCsrcReceived = true;

    /**
     * Same per-frame gate as the CSRC flag, but for the header extension: only the first extension
     * after a marker is decoded.
     */
    private boolean mIsStartNewHuaweiRtpExpandReceived = true;

    /**
     * RTP timestamp of the latest video packet, copied into each video EsFrame; for the cast-plus
     * device type it is already scaled to microseconds.
     */
    private int mVideoTimestamp = -1;

    /**
     * PTS of the slices now held in mSliceStream; a different PTS discards any partial splice.
     */
    private long mLastTimestamp = -1;

    private int mAudioTimestamp = -1;

    /**
     * Last accepted video sequence number; -1 means nothing has been received since construction
     * or reset.
     */
    private int mVideoSequenceNumber = -1;

    private int mAudioSequenceNumber = -1;

    /**
     * SSRC of the first packet seen; later packets with a different SSRC are reported but do not
     * replace it.
     */
    private int mSsrcIdentifier = -1;

    /**
     * PES bytes of the video frame being assembled; created lazily in assembleFrame and replaced
     * after each marker.
     */
    private ByteArrayOutputStream mVideoBaos = null;

    private ByteArrayOutputStream mAudioBaos = null;

    /**
     * Set by checkSeqNumber on a gap and cleared by solveRtpPacketLoss, which drops what was
     * gathered before the gap.
     */
    private boolean mIsVideoRtpPacketLoss = false;

    private boolean mIsAudioRtpPacketLoss = false;

    private int mLastVideoRtpPacketNum = -1;

    private int mLastAudioRtpPacketNum = -1;

    /**
     * In-order packets counted since the last sequence number that was a multiple of 1000; logged
     * and reset by countPackets.
     */
    private int mOrderedVideoRtpPacketNum = 0;

    private int mOrderedAudioRtpPacketNum = 0;

    private Handler mRtcpHandler = null;

    private int mCheckCount = 0;

    private long mLastCheckSelfTime = 0;

    private long mLastSysVsrtpClock = 0;

    private int mLastHuaweiRtpExpandLen = 0;

    private long mLastTimestampMs = 0;

    private long mLastRtcpTimestamp = 0;

    private int mMedialibStatusFlag = 0;

    private long mLastRtcpSysVsrtpClock = 0;

    private long mSysVsrtpClockDiff = 0;

    private long mRtpInvalidTime = 0;

    private boolean mGotRtcpData = false;

    private int mRotation = 0;

    private boolean mIsNavigationbarShowing = false;

    private long mCurrentTime = 0;

    /**
     * Sum of the per-packet cost values passed to depacketize since the last emitted frame;
     * emitEsFrame stores it in the frame and then zeroes it.
     */
    private long mOptTime = 0;

    /**
     * Last raw 32-bit PES PTS, in 90 kHz ticks, used to spot a backward jump that means the
     * counter wrapped.
     */
    private long mLastRcvPesPts = 0;

    /**
     * Number of 2^32-tick wraps of the PES PTS; shifted left by 32 and added to each new PTS for
     * the cast-plus device type.
     */
    private long mPtsWrapCount = 0;

    private long mLastUpdateTime = 0;

    private int mDeviceType = 4;

    /**
     * One extension byte from the current audio packet; bit 0 marks silence for
     * updateAudioSilence. depacketize sets it to 0 before each packet, so video packets always
     * leave it 0.
     */
    private int mAudioRtpExpandField = 0;

    /**
     * Silence tracker: 0 is idle, a positive value is the microsecond time silence began, and -1
     * means silence just ended.
     */
    private long mLastAudioSilentTimeUs = 0;

    /**
     * Display mode, width and height from the header extension; a change in any of them sets
     * mDHWPDisplayInfoChanged so the listener is called once.
     */
    private int mDHWPDisplayMode = 0;

    private int mDHWPVideoWidth = 0;

    private int mDHWPVideoHeight = 0;

    private boolean mDHWPDisplayInfoChanged = false;

    /**
     * Creates the video Cipher on first use and reuses it; synchronized so two threads cannot each
     * create one.
     */
    private synchronized Cipher getVideoCipher(int type) {
        if (mVideoCipher == null) {
            mVideoCipher = CipherFactory.createCipher(type);
        }
        return mVideoCipher;
    }

    /**
     * Audio counterpart of getVideoCipher, so audio and video decrypt with separate Cipher
     * instances.
     */
    private synchronized Cipher getAudioCipher(int type) {
        if (mAudioCipher == null) {
            mAudioCipher = CipherFactory.createCipher(type);
        }
        return mAudioCipher;
    }

    private Cipher mVideoCipher;

    private Cipher mAudioCipher;
    
    /**
     * Four-byte flag taken from the end of the video header extension; bit 0x8 asks emitEsFrame to
     * splice slices, and the value is copied into each video EsFrame.
     */
    private int mBufferFlag = 0;

    /**
     * Null arguments are logged and leave the matching field null; the key array is cloned, so
     * later changes by the caller have no effect here.
     */
    public RtpDepacketizer(HiSightRecvQueue q, MediaListener listener,
        int type, byte[] key, Handler handler, boolean isSliceSplice) {
        Logger.debug(TAG, "RtpPacketizer Constructor in, isSliceSplice " + isSliceSplice);

        if (q != null)
            mRecvQueue = q;
        else
            Logger.error(TAG, "ERROR : RtpDepacketizer with null HiSightRecvQueue");

        if (listener != null) {
            mListener = listener;
        }
        else {
            Logger.error(TAG, "ERROR : RtpDepacketizer with null RtpDepacketListener");
        }

        mCipherType = type;
        if (key != null) {
            mSessionKey = key.clone();
            Logger.debug(TAG, "RtpDepacketizer set session key");
        }
        else {
            Logger.error(TAG, "ERROR : RtpDepacketizer with null mSessionKeys");
        }

        if (handler != null) {
            mRtcpHandler = handler;
        }
        else {
            Logger.error(TAG, "ERROR : RtpDepacketizer with null RtcpHandler");
        }

        mIsSliceSplice = isSliceSplice;
    }

    /**
     * Clears sequence tracking, loss flags, rotation, navigation-bar state and buffer flag, and
     * drops both PES buffers so the next packet starts fresh; the SSRC, the slice stash and the
     * PTS wrap state are kept.
     */
    public synchronized void reset() {
        Logger.debug(TAG, "notifyRtpDepacketizerPlaying");
        mVideoSequenceNumber = -1;
        mIsVideoRtpPacketLoss = false;
        mAudioSequenceNumber = -1;
        mIsAudioRtpPacketLoss = false;
        mRotation = 0;
        mIsNavigationbarShowing = false;
        mBufferFlag = 0;

        try {
            if (mVideoBaos != null)
                mVideoBaos.close();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : notifyRtpDepacketizerPlaying, videoBaos " + e.toString());
        }

        try {
            if (mAudioBaos != null)
                mAudioBaos.close();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : notifyRtpDepacketizerPlaying, audioBaos " + e.toString());
            // Cleared here as well as below so the field is null whether or not close threw.
            mAudioBaos = null;
        }

        mVideoBaos = null;
        mAudioBaos = null;
    }

    public void setDeviceType(int type) {
        mDeviceType = type;
        Logger.debug(TAG, "RtpDepacketizer setDeviceType in, deviceType is " + mDeviceType);
    }

    /**
     * The first offset is only stored. Each later offset gives mSysVsrtpClockDiff as the absolute
     * change since the last one, and a change above 1000 is stored as 0; for example, 5000 then
     * 5300 gives 300, while 5000 then 7000 gives 0.
     */
    public void setRtcpStoredOffset(long offset) {
        Logger.debug(TAG, "RTCP Stored offset " + offset);
        mGotRtcpData = true;
        if (mLastRtcpSysVsrtpClock == 0) {
            mLastRtcpSysVsrtpClock = offset;
            return;
        }
        mSysVsrtpClockDiff = offset > mLastRtcpSysVsrtpClock ? (offset - mLastRtcpSysVsrtpClock) : (mLastRtcpSysVsrtpClock - offset);
        mSysVsrtpClockDiff = mSysVsrtpClockDiff > 1000 ? 0 : mSysVsrtpClockDiff;
        mLastRtcpSysVsrtpClock = offset;
    }

    /**
     * Processes one RTP packet: the fixed 12-byte header, then CSRCs (4 bytes each), then the
     * optional extension, then the payload. currIndex moves forward through these in that order,
     * and each step returns -1 to drop the packet. cost is added to the frame's processing time.
     */
    public void depacketize(byte[] rtpFrame, long cost) throws IOException {
        updateTimeStats(cost);

        int sequenceNumber;
        int payloadType;
        int rtpCsrcLength;
        int huaweiRtpExpand;
        boolean isVideo;
        boolean marker = false;

        int rtpFrameLength = checkRtpHeader(rtpFrame);
        if (rtpFrameLength == -1) return;

        // parse rtp header flag
        int currIndex = 0;
        int firstByte = rtpFrame[currIndex] & 0xFF;

        if (!checkRtpVersion(firstByte))
            return;

        // Bit 4 of the first byte is the RTP extension bit X, and the low four bits are the CSRC
        // count CC.
        huaweiRtpExpand = (firstByte >> 4) & 0x1;
        rtpCsrcLength = firstByte & 0xF;

        // parse payload type
        payloadType = rtpFrame[++currIndex] & 0x7F;
        isVideo = isVideoPayloadType(payloadType);
        // isVideoPayloadType has already reported any type other than 96, 97 or 98, so such
        // packets end here.
        if (!isVideo && payloadType != 97 && payloadType != 98) return;

        // parse rtp marker
        if (currIndex >= rtpFrameLength) {
            reportError("ERROR : doRtpDepacketizer format is illegal, currIndex is " + currIndex + ", Total Length is " + rtpFrameLength);
            return;
        }
        // The marker is the top bit of the same byte that holds the payload type.
        if (((rtpFrame[currIndex] >> 7) & 0x1) == 1)
            marker = true;

        if (marker) {
            mIsStartNewRtpCsrcReceived = true;
            mIsStartNewHuaweiRtpExpandReceived = true;
        }

        // parse sequence number
        sequenceNumber = readBytesAsInt(rtpFrame, ++currIndex, 2);
        currIndex++;
        Logger.verbose(TAG, "doRtpDepacketizer, seqNumber: " + sequenceNumber);

        // parse timestamp, ssrc and csrc
        int headerFieldsLength = parseRtpHeader(rtpFrame, ++currIndex, rtpFrameLength, isVideo, rtpCsrcLength);
        if (headerFieldsLength == -1) return;
        else currIndex = currIndex + headerFieldsLength;

        // Reset before each packet so a value read from an earlier audio packet does not carry
        // over to one without an extension.
        mAudioRtpExpandField = 0;
        if (huaweiRtpExpand == 1) {
            int huaweiRtpExpandLength = parseHuaweiExpand(rtpFrame, currIndex, rtpFrameLength, isVideo);
            if (huaweiRtpExpandLength == -1) return;
            else currIndex = currIndex + huaweiRtpExpandLength;
        }

        //parse rtp payload
        int rawESFrameLength = rtpFrameLength - currIndex;
        if (rawESFrameLength <= 0) {
            reportError("ERROR : rtp payload is unavailable " + rawESFrameLength);
            return;
        }

        byte[] esFrame = new byte[rawESFrameLength];
        System.arraycopy(rtpFrame, currIndex, esFrame, 0, rawESFrameLength);
        assembleFrame(marker, payloadType, sequenceNumber, esFrame);

        // Runs after assembly, so the ordered count that is logged includes this packet.
        countPackets(isVideo, sequenceNumber);
    }

    /**
     * Closes and drops the video, audio and slice buffers and zeroes the session key bytes. Any
     * frame still being assembled is discarded, not emitted.
     */
    public synchronized void stop() {
        Logger.debug(TAG, "stopRtpDepacketizer");

        try {
            if (mVideoBaos != null)
                mVideoBaos.close();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : stopRtpDepacketizer, videoBaos " + e.toString());
        }

        try {
            if (mAudioBaos != null)
                mAudioBaos.close();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : stopRtpDepacketizer, audioBaos " + e.toString());
        }

        try {
            if (mSliceStream != null)
                mSliceStream.close();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : stopRtpDepacketizer, sliceStream " + e.toString());
        }

        mVideoBaos = null;
        mAudioBaos = null;
        mSliceStream = null;

        if (mSessionKey != null) {
            // overwrite the session key with zeros
            System.arraycopy(new byte[mSessionKey.length], 0, mSessionKey, 0, mSessionKey.length);
            Logger.debug(TAG, "RtpDepacketizer set session key null");
        }
    }

    /**
     * Uptime in milliseconds of the last depacketize call, so callers can notice when packets stop
     * arriving.
     */
    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Returns the frame length, or -1 after reporting an error when the frame is null, empty or
     * shorter than the 12-byte fixed RTP header.
     */
    private int checkRtpHeader(byte[] rtpFrame) {
        if (rtpFrame == null || rtpFrame.length == 0) {
            reportError("ERROR : doRtpDepacketizer, rtpFrame is null");
            return -1;
        }

        int rtpFrameLength = rtpFrame.length;
        int rtpMinPacketLen = 12;
        if (rtpFrameLength < rtpMinPacketLen) {
            reportError("ERROR : rtpFrame is Too short to be valid RTP header");
            return -1;
        }
        return rtpFrameLength;
    }

    /**
     * Accepts only version 2, taken from the top two bits, and rejects packets whose padding bit
     * (bit 5) is set, since padding is never stripped from the payload.
     */
    private boolean checkRtpVersion(int header) {
        int rtpVersion = header >> 6;
        if (rtpVersion != 2) {
            reportError("ERROR : Unsupported rtp version : " + rtpVersion);
            return false;
        }

        int padding = (header >> 5) & 0x1;
        if (padding != 0) {
            reportError("ERROR : Unsupported for rtp fill");
            return false;
        }
        return true;
    }

    /**
     * Reads timestamp, SSRC and CSRC list starting at byte 4 and returns how many bytes it used: 8
     * plus 4 per CSRC, for example 16 when CC is 2. CSRCs are decoded only when
     * mIsStartNewRtpCsrcReceived is set, but their bytes are always counted so the caller skips
     * them.
     */
    private int parseRtpHeader(byte[] rtpFrame, int currIndex, int rtpFrameLength, boolean isVideo, int rtpCsrcLength) {
        int timestamp = readBytesAsInt(rtpFrame, currIndex, 4);

        if (mDeviceType == ProjectionDevice.TYPE_HISIGHT_CAST_PLUS) {
            // 90000Hz clock
            timestamp = (int) (long) ((timestamp & 0xFFFFFFFFL) * 11.111111);
        }
        if (isVideo) {
            mVideoTimestamp = timestamp;
        } else {
            mAudioTimestamp = timestamp;
        }

        currIndex = currIndex + 4;
        int ssrcIdentifier = readBytesAsInt(rtpFrame, currIndex, 4);
        if (ssrcIdentifier != mSsrcIdentifier) {
            if (mSsrcIdentifier == -1) {
                Logger.debug(TAG, "recv ssrcIdentifier" + ssrcIdentifier);
                mSsrcIdentifier = ssrcIdentifier;
            }
            else
                handleSsrcChange(ssrcIdentifier, mSsrcIdentifier);
        }
        currIndex = currIndex + 4;

        int parsedLength = 8;
        if (rtpCsrcLength > 0) {
            // Checks bounds for the whole CSRC list before reading; for example, CC 3 at index 12
            // needs at least 24 bytes.
            if ((currIndex + 4 * rtpCsrcLength) > rtpFrameLength) {
                reportError("ERROR : want to read rtpCSRC, rtpCsrcLength is : " + rtpCsrcLength + ", " + "currIndex is : " +
                    currIndex + ", " + "rtpFrameLength is : " + rtpFrameLength);
                return -1;
            }
            if (mIsStartNewRtpCsrcReceived) {
                int[] csrcArray = new int[rtpCsrcLength];
                for (int i = 0; i < rtpCsrcLength; i++) {
                    int csrc = readBytesAsInt(rtpFrame, currIndex, 4);
                    csrcArray[i] = csrc;
                    currIndex = currIndex + 4;
                    parsedLength = parsedLength + 4;
                }
                notifyCsrc(csrcArray);
                mIsStartNewRtpCsrcReceived = false;
            }
            else
                parsedLength = parsedLength + 4 * rtpCsrcLength;
        }
        return parsedLength;
    }

    /**
     * Only notifies the listener; the stored SSRC stays the same, so every later packet from the
     * new source is reported again.
     */
    private void handleSsrcChange(int rcvSsrcIdentifier, int oldSsrcIdentifier) {
        if (null != mListener) {
            Logger.error(TAG, "ERROR : recv error SSRC identifier : " + rcvSsrcIdentifier);
            mListener.onRecvErrorSsrc(rcvSsrcIdentifier, oldSsrcIdentifier);
        }
    }

    /**
     * Audio packets carry one extension byte, stored in mAudioRtpExpandField, so 1 is returned.
     * Video packets carry a 2-byte flag whose low bit must be 1, a 2-byte length in bytes and then
     * that many payload bytes; the return value is 4 plus that length. The payload is decoded only
     * for the first packet after a marker.
     */
    private int parseHuaweiExpand(byte[] rtpFrame, int currIndex, int rtpFrameLength, boolean isVideo) {
        int huaweiRtpExpandLength;
        int huaweiRtpExpandFlag;

        if (!isVideo) {
            mAudioRtpExpandField = readBytesAsInt(rtpFrame, currIndex, 1);
            if (mAudioRtpExpandField == -1) return -1;
            Logger.debug(TAG, "audio expand " + rtpFrame[currIndex] + ", mAudioExpandFlag = " + mAudioRtpExpandField);
            return 1;
        } else {
            int parsedLength = 0;
            // Needs the 4 fixed bytes plus at least one more byte, so the flag and length reads
            // cannot run past the end.
            if (currIndex + 2 + 2 >= rtpFrameLength) {
                reportError("ERROR : want to read huawei rtp expand, currIndex is : " + currIndex + ", " +
                    "rtpFrameLength is: " + rtpFrameLength);
                return -1;
            }

            //parse huawei rtp expand first 2 bytes
            huaweiRtpExpandFlag = readBytesAsInt(rtpFrame, currIndex, 2);
            if ((huaweiRtpExpandFlag & 0x1) == 1) {
                currIndex = currIndex + 2;
                parsedLength = parsedLength + 2;
            } else {
                reportError("ERROR : recv huaweiRtpExpandPacket, but format is illegal, expect : 1, but recv" + huaweiRtpExpandFlag);
                return -1;
            }

            //parse huawei rtp expand length
            huaweiRtpExpandLength = readBytesAsInt(rtpFrame, currIndex, 2);
            currIndex = currIndex + 2;
            parsedLength = parsedLength + 2;
            // The strict test also makes sure at least one payload byte follows the extension,
            // matching the check depacketize does next.
            if ((currIndex + huaweiRtpExpandLength) < rtpFrameLength) {
                byte[] huaweiRtpExpandPayload = new byte[huaweiRtpExpandLength];
                System.arraycopy(rtpFrame, currIndex, huaweiRtpExpandPayload, 0, huaweiRtpExpandLength);
                parsedLength = parsedLength + huaweiRtpExpandLength;

                if (mIsStartNewHuaweiRtpExpandReceived) {
                    parseHuaweiRtpExpand(huaweiRtpExpandPayload);
                    mIsStartNewHuaweiRtpExpandReceived = false;
                }
                return parsedLength;
            } else {
                reportError("ERROR : want to read huawei rtp expand payload, mHuaweiRtpExpandLength is : " + huaweiRtpExpandLength + ", " +
                    "currIndex is : " + currIndex + ", " + "rtpFrameLength is : " + rtpFrameLength);
                return -1;
            }
        }
    }

    /**
     * Type 96 is video and 97 or 98 is audio; any other type is reported as an error and handled
     * as audio, so callers must check the type themselves.
     */
    private boolean isVideoPayloadType(int payloadType) {
        boolean isVideo = true;

        switch (payloadType) {
            case 96:
                isVideo = true;
                break;
            case 97:
            case 98:
                isVideo = false;
                break;
            default:
                reportError("ERROR : Unsupported payloadType : " + payloadType);
                isVideo = false;
                break;
        }
        return isVideo;
    }

    /**
     * Adds one payload to the PES buffer of its medium. For audio, a marker starts a new frame, so
     * the previous buffer is parsed before this payload is added. For video, a marker ends the
     * frame, so the buffer is parsed after this payload is added. Both buffers are created here if
     * reset or stop cleared them.
     */
    private synchronized void assembleFrame(boolean marker, int payloadType, int sequenceNumber, byte[] esFrame) throws IOException {
        boolean isVideo = isVideoPayloadType(payloadType);

        if (null == mVideoBaos) {
            mVideoBaos = new ByteArrayOutputStream();
        }

        if (null == mAudioBaos) {
            mAudioBaos = new ByteArrayOutputStream();
        }


        if (marker && !isVideo) {
            if (!mIsAudioRtpPacketLoss)
                parsePesPacket(payloadType, mAudioBaos.toByteArray());

            // Sets the expected predecessor so checkSeqNumber sees this packet as in order,
            // wrapping at 65000; for example, seq 100 stores 99, and seq 0 stores 64999, which
            // then hits the wrap branch.
            mAudioSequenceNumber = (sequenceNumber + 65000 - 1) % 65000;
            mIsAudioRtpPacketLoss = false;
            mAudioBaos.close();
            mAudioBaos = null;
            mAudioBaos = new ByteArrayOutputStream();
        }

        checkSeqNumber(isVideo, sequenceNumber, payloadType);

        // When a gap was just found, solveRtpPacketLoss throws away the partial frame and clears
        // the flag, and the current payload becomes the first data of a new buffer.
        if (mIsVideoRtpPacketLoss == false && isVideo == true)
            mVideoBaos.write(esFrame, 0, esFrame.length);
        else if (mIsAudioRtpPacketLoss == false && isVideo == false)
            mAudioBaos.write(esFrame, 0, esFrame.length);
        else {
            solveRtpPacketLoss(isVideo, sequenceNumber);
            if (isVideo)
                mVideoBaos.write(esFrame, 0, esFrame.length);
            else
                mAudioBaos.write(esFrame, 0, esFrame.length);
        }

        if (marker && isVideo) {
            if (!mIsVideoRtpPacketLoss)
                parsePesPacket(payloadType, mVideoBaos.toByteArray());

            mVideoSequenceNumber = sequenceNumber;
            mIsVideoRtpPacketLoss = false;
            mVideoBaos.close();
            mVideoBaos = null;
            mVideoBaos = new ByteArrayOutputStream();
        }
    }

    /**
     * Throws away the partially built frame of the given medium and continues from sequenceNumber
     * with an empty buffer and the loss flag cleared.
     */
    private void solveRtpPacketLoss(boolean isVideo, int sequenceNumber) throws IOException {
        Logger.debug(TAG, "solveRtpPacketLoss in, seqNumber is " + sequenceNumber);
        if (isVideo) {
            mVideoSequenceNumber = sequenceNumber;
            mIsVideoRtpPacketLoss = false;
            mVideoBaos.close();
            mVideoBaos = null;
            mVideoBaos = new ByteArrayOutputStream();
        } else {
            mAudioSequenceNumber = sequenceNumber;
            mIsAudioRtpPacketLoss = false;
            mAudioBaos.close();
            mAudioBaos = null;
            mAudioBaos = new ByteArrayOutputStream();
        }
    }

    /**
     * Checks sequenceNumber against the last accepted number plus one. The first packet after
     * reset is always accepted, a step from 64999 to 0 counts as wrap-around, and any other jump
     * notifies the listener and sets the loss flag. On a gap the stored number becomes the larger
     * of the old and new values, and the ordered counter is not increased.
     */
    private void checkSeqNumber(boolean isVideo, int sequenceNumber, int payloadType) {
        if (!mIsVideoRtpPacketLoss && isVideo) {
            if (sequenceNumber != (mVideoSequenceNumber + 1)) {
                if (mVideoSequenceNumber == -1) {
                    mVideoSequenceNumber = sequenceNumber;
                } else {
                    if (sequenceNumber == 0 && mVideoSequenceNumber + 1 == 65000) {
                        mVideoSequenceNumber = 0;
                    } else {
                        notifyPacketLoss(payloadType, mVideoSequenceNumber, sequenceNumber);
                        mIsVideoRtpPacketLoss = true;
                        // Keeping the larger value means a late duplicate, such as 40 after 50,
                        // does not move the expected number backwards.
                        mVideoSequenceNumber = (sequenceNumber >= mVideoSequenceNumber) ? sequenceNumber : mVideoSequenceNumber;
                        return;
                    }
                }
            } else {
                mVideoSequenceNumber = mVideoSequenceNumber + 1;
            }
            mOrderedVideoRtpPacketNum++;
        } else if (!mIsAudioRtpPacketLoss && !isVideo) {
            if (sequenceNumber != (mAudioSequenceNumber + 1)) {
                if (mAudioSequenceNumber == -1) {
                    mAudioSequenceNumber = sequenceNumber;
                } else {
                    if (sequenceNumber == 0 && mAudioSequenceNumber + 1 == 65000) {
                        mAudioSequenceNumber = 0;
                    } else {
                        notifyPacketLoss(payloadType, mAudioSequenceNumber, sequenceNumber);
                        mIsAudioRtpPacketLoss = true;
                        mAudioSequenceNumber = sequenceNumber >= mAudioSequenceNumber ? sequenceNumber : mAudioSequenceNumber;
                        return;
                    }
                }
            } else {
                mAudioSequenceNumber = mAudioSequenceNumber + 1;
            }
            mOrderedAudioRtpPacketNum++;
        }
    }

    private void notifyPacketLoss(int payloadType, int oldSeqNum, int currSeqNum) {
        Logger.error(TAG, "ERROR : ssrc id : " + payloadType + ", oldRecvNumber : " + oldSeqNum + ", currRecvNum : " + currSeqNum);

        if (null != mListener) {
            mListener.onRtpPacketLoss(payloadType, oldSeqNum, currSeqNum);
        }
    }

    /**
     * Checks a complete PES packet: start code 0x000001, stream id, a length that is 0 or equals
     * the frame size minus 6, first flag byte exactly 0x84, and second flag byte with the PTS bit
     * 0x80 set. It then reads the 5-byte PTS at offset 9. The fixed part ends at offset 14, where
     * the ES payload starts, unless the low bit of the second flag byte asks for parsePesExpand,
     * in which case the payload starts at 15 plus the header data length.
     */
    private void parsePesPacket(int payloadType, byte[] pesFrame) throws IOException {
        int pesFrameLength;
        int currIndex = 0;
        int currPESStartCode, pesLength, pesFlag, pesFlag1, pesHeaderDataLength;
        byte currPESStreamId;

        boolean pesIsContainExpand = false;

        if (pesFrame == null || pesFrame.length == 0) {
            reportError("ERROR : doPesDepacketizer, pesFrame is null");
            return;
        }
        pesFrameLength = pesFrame.length;

        if (pesFrameLength < 14) {
            reportError("ERROR : pesFrame is Too short to be valid PES header");
            return;
        }

        currPESStartCode = readBytesAsInt(pesFrame, currIndex, 3);
        currIndex = currIndex + 3;

        if (currPESStartCode != 1) {
            reportError("ERROR : pes header is illegal, currPESHeader is : " + currPESStartCode + ", PES_HEADER_IDENTIFIER is : 1");
            return;
        }

        currPESStreamId = pesFrame[currIndex];
        currIndex++;

        pesLength = readBytesAsInt(pesFrame, currIndex, 2);
        currIndex = currIndex + 2;

        // A length of 0 is accepted without a size check, so the frame size alone sets how much
        // payload is taken.
        if ((pesLength + 6) != pesFrameLength && pesLength != 0) {
            reportError("ERROR : pes length is illegal, pesLength is : " + pesLength + ", pesFrameLength is : " + pesFrameLength);
            return;
        }

        pesFlag = pesFrame[currIndex] & 0xFF;
        currIndex++;

        if (pesFlag != 132) {
            reportError("ERROR : pesFlag is illegal, pesFlag is : " + pesFlag);
            return;
        }

        pesFlag1 = pesFrame[currIndex] & 0xFF;
        currIndex++;

        if ((pesFlag1 & 0x80) == 0x80) {
            if ((pesFlag1 & 0x1) == 0x1) {
                pesIsContainExpand = true;
            }
        } else {
            reportError("ERROR : pesFlag is illegal, pesFlag is : " + pesFlag1);
            return;
        }

        pesHeaderDataLength = pesFrame[currIndex] & 0xFF;
        currIndex++;

        long pts = parseTimestamp(pesFrame, currIndex, 5);
        currIndex = currIndex + 5;

        if (pesHeaderDataLength > 0 && pesIsContainExpand) {
            parsePesExpand(pesFrame, currIndex, pesHeaderDataLength, pesFrameLength);
            currIndex = currIndex + pesHeaderDataLength + 1;
        }

        emitEsFrame(payloadType, pts, currIndex, pesFrame);
    }

    /**
     * Copies the payload from startIndex onward, decrypts it with the medium's cached Cipher when
     * a cipher type is set, and for video applies the slice-splice rule. It then builds an EsFrame
     * holding the PTS, the RTP timestamp, the receive time in microseconds, the summed processing
     * cost and the decrypt time, and puts it on the receive queue.
     */
    private void emitEsFrame(int payloadType, long pts, int startIndex, byte[] esFrame)
        throws IOException {
        int esFrameLen;

        if (esFrame == null || esFrame.length == 0) {
            reportError("ERROR : esFrame is null, unable to encrypt");
            return;
        }
        esFrameLen = esFrame.length - startIndex;

        if (esFrameLen <= 0) {
            reportError("ERROR : esFrame is illegal, start : " + startIndex + ", esFrame.length is : " + esFrame.length);
            return;
        }

        byte[] processedEsFrame = new byte[esFrameLen];
        boolean isVideo = isVideoPayloadType(payloadType);

        System.arraycopy(esFrame, startIndex, processedEsFrame, 0, esFrameLen);

        long costTime = 0;

        if (mCipherType > 0 && mSessionKey != null) {
            long decryptStart, decryptEnd;

            decryptStart = System.nanoTime();

            Cipher cipher;
            if (isVideo) {
                cipher = getVideoCipher(mCipherType);
            } else {
                cipher = getAudioCipher(mCipherType);
            }

            byte[] pesPayload = PayloadDecryptor.decrypt(mCipherType, processedEsFrame, mSessionKey, cipher);
            decryptEnd = System.nanoTime();
            // Decrypt time in microseconds; above 5000, that is 5 ms, a notice is logged along
            // with the sizes before and after.
            costTime = ((decryptEnd - decryptStart) / 1000);

            // An empty result means decryption failed, so the frame is dropped instead of queued.
            if (pesPayload.length == 0) {
                Logger.debug(TAG, "decrypt fail, length is " + pesPayload.length);
                reportError("decrypt esFrame fail");
                return;
            }

            if (costTime > 5000) {
                Logger.debug(TAG, "NOTICE : decrypt time cost : " + costTime + ", before len : " + processedEsFrame.length + ", after len : " + pesPayload.length);
            }
            processedEsFrame = pesPayload;
        }

        EsFrame frame;
        if (isVideo) {
            boolean isNeedSplice = false;

            // slices with bit 0x8 set in the buffer flag are collected until one without it arrives
            if ((mBufferFlag & 8) == 8)
                isNeedSplice = true;

            if (mIsSliceSplice) {
                if (mSliceStream == null) {
                    mSliceStream = new ByteArrayOutputStream();
                }

                // A new PTS means any leftover slices belong to an earlier frame that never got
                // its closing slice, so they are thrown away.
                if (pts != mLastTimestamp) {
                    if (mSliceStream.size() > 0) {
                        Logger.error(TAG, "ERROR : CurrTimestamp is " + mLastTimestamp + ", latestTimestamp is " + pts);
                        mSliceStream.close();
                        mSliceStream = null;
                        mSliceStream = new ByteArrayOutputStream();
                    }
                    mLastTimestamp = pts;
                }

                if (isNeedSplice) {
                    mSliceStream.write(processedEsFrame, 0, processedEsFrame.length);
                    return;
                } else {
                    // The closing slice, without bit 0x8, is added to the stash and the whole
                    // concatenation is emitted as one frame; with nothing stashed, the slice goes
                    // out alone.
                    if (mSliceStream.size() > 0) {
                        mSliceStream.write(processedEsFrame, 0, processedEsFrame.length);
                        processedEsFrame = mSliceStream.toByteArray();
                        mSliceStream.close();
                        mSliceStream = null;
                        mSliceStream = new ByteArrayOutputStream();
                    }
                }
            }

            frame = new EsFrame(processedEsFrame, pts, mVideoTimestamp, mCurrentTime, mOptTime, costTime);
            frame.setBufferInfoFlag(mBufferFlag);
        } else {
            frame = new EsFrame(processedEsFrame, pts, mAudioTimestamp, mCurrentTime, mOptTime, costTime);
            // Audio frames carry the extension byte as their flag, so a silence marker travels
            // with the frame.
            frame.setFlag(mAudioRtpExpandField);
        }
        mRecvQueue.put(frame);

        mOptTime = 0;
    }

    /**
     * Builds the PES PTS from the five bytes while dropping the top bit, so the result fits in 32
     * bits. Each byte's marker bit is masked out, and the value is then converted from 90 kHz
     * ticks to microseconds by multiplying by 100/9: 90000 ticks gives 1000000. Bad input or a
     * length other than 5 returns -1, and -1 is passed on as the frame's PTS.
     */
    private long parseTimestamp(byte[] bytes, int startIndex, int length) {
        if (bytes == null || bytes.length == 0) {
            reportError("ERROR : byteArrayToLong fail, byteArray is null");
            return -1;
        } else if ((startIndex + length) > bytes.length) {
            reportError("ERROR : byteArrayToLong fail, byteArray is too short");
            return -1;
        } else if (length != 5) {
            return -1;
        }

        long ts;
        ts = ((long) (bytes[startIndex] & 0X06) << 29)
            | ((long) (bytes[startIndex + 1] & 0XFF) << 22)
            | ((long) (bytes[startIndex + 2] & 0XFE) << 14)
            | ((long) (bytes[startIndex + 3] & 0XFF) << 7)
            | ((long) (bytes[startIndex + 4] & 0XFE) >> 1);

        if (mDeviceType == ProjectionDevice.TYPE_HISIGHT_CAST_PLUS) {
            //process pes pts counter wrap in audio part
            if (!updateAudioSilence()) {
                // A drop of more than 90000 ticks (one second) counts as a wrap, not as
                // reordering; for example, going from 4294960000 to 500 adds one wrap. During and
                // right after audio silence this check is skipped.
                if (mLastRcvPesPts > ts && (mLastRcvPesPts - ts) > 90000) {
                    mPtsWrapCount += 1;
                    Logger.error(TAG, "pes timestamp wrap count = " + mPtsWrapCount);
                }
            }
            mLastRcvPesPts = ts;
            // Adds the wrap count as the bits above 32 so the PTS keeps rising across wraps.
            ts = ts + (mPtsWrapCount << 32);
        }

        return ts * 100 / 9;
    }

    /**
     * Each error goes to the debug log and, if a listener is set, to onError; parsing continues or
     * stops as the caller decides.
     */
    private void reportError(String error) {
        Logger.debug(TAG, error);

        if (null != mListener && null != error)
            mListener.onError(error);
    }

    /**
     * Uses sequence numbers that are multiples of 1000 as checkpoints. At each one it logs how
     * many in-order packets arrived since the previous checkpoint, then starts counting again,
     * separately for audio and video.
     */
    private void countPackets(boolean isVideo, int sequenceNumber) {
        long reportInterval = 1000;
        if (isVideo) {
            if (sequenceNumber % reportInterval == 0) {
                if (-1 != mLastVideoRtpPacketNum) {
                    Logger.debug(TAG, "lastVideoRtpPacketAnalyze : " + mLastVideoRtpPacketNum + ", currVideoRtpPacketNum : " + sequenceNumber +
                        ", recv " + mOrderedVideoRtpPacketNum + " ordered VideoPacket in total " + reportInterval + " packets!");
                }
                mOrderedVideoRtpPacketNum = 0;
                mLastVideoRtpPacketNum = sequenceNumber;
            }
        } else {
            if (sequenceNumber % reportInterval == 0) {
                if (-1 != mLastAudioRtpPacketNum) {
                    Logger.debug(TAG, "lastAudioRtpPacketAnalyze : " + mLastAudioRtpPacketNum + ", currAudioRtpPacketNum : " +
                        sequenceNumber + ", recv " + mOrderedAudioRtpPacketNum + " ordered AudioPacket in total " + reportInterval + " packets!");
                }
                mOrderedAudioRtpPacketNum = 0;
                mLastAudioRtpPacketNum = sequenceNumber;
            }
        }
    }

    /**
     * Stamps uptime for getLastUpdateTime and the receive time in microseconds for the next
     * EsFrame, and adds the caller's cost to the running sum for that frame.
     */
    private void updateTimeStats(long procTime) {
        mLastUpdateTime = SystemClock.uptimeMillis();

        mCurrentTime = (System.nanoTime() / 1000);
        mOptTime += procTime;
    }

    /**
     * Checks the video extension payload: at least 12 bytes, a multiple of 4, a 3-byte part header
     * equal to 4097 and a part length byte of at least 1. Fields are then read from offset 4 by
     * parseRtpExtension.
     */
    private void parseHuaweiRtpExpand(byte[] huaweiRtpExpandPacket) {
        int currIndex = 0;
        int partHeaderIdentifier;
        int rtpExpandPartLength;
        int huaweiRtpExpandPacketLength;

        if (huaweiRtpExpandPacket == null || huaweiRtpExpandPacket.length == 0) {
            reportError("ERROR : huaweiRtpExpandDepacketizer, expandPacket is null");
            return;
        }
        huaweiRtpExpandPacketLength = huaweiRtpExpandPacket.length;
        if (huaweiRtpExpandPacketLength < 12 || huaweiRtpExpandPacketLength % 4 != 0) {
            reportError("ERROR : RtpExpandLength is illegal, length is : " + huaweiRtpExpandPacketLength);
            return;
        }

        partHeaderIdentifier = readBytesAsInt(huaweiRtpExpandPacket, currIndex, 3);
        if (partHeaderIdentifier == 4097) {
            currIndex = currIndex + 3;
            rtpExpandPartLength = readBytesAsInt(huaweiRtpExpandPacket, currIndex, 1);
            if (rtpExpandPartLength < 1) {
                reportError("ERROR : RtpExpandPartLength is illegal, part length is : " + rtpExpandPartLength);
                return;
            }
            currIndex = currIndex + 1;
        } else {
            reportError("ERROR : RTP_EXTENSION_PART_HEADER_IDENTIFIER format is illegal, expect : 4097"
                + ", but recv " + partHeaderIdentifier);
            return;
        }

        parseRtpExtension(currIndex, huaweiRtpExpandPacket, huaweiRtpExpandPacketLength);
    }

    /**
     * Layout from offset 4: 2-byte capture sequence, 2 ignored bytes, then at offset 8 a byte
     * whose high nibble gives rotation and whose bits 0xC give the navigation-bar state. A 12-byte
     * extension ends there. A longer one adds the display mode at offset 9, width and height at
     * offsets 10-13, and the buffer flag from offset 14.
     */
    private void parseRtpExtension(int currIndex, byte[] huaweiRtpExpandPacket, int expandPacketLength) {
        int screenCaptureSequenceNumber;
        int rotation;

        screenCaptureSequenceNumber = readBytesAsInt(huaweiRtpExpandPacket, currIndex, 2);
        currIndex = currIndex + 2;
        readBytesAsInt(huaweiRtpExpandPacket, currIndex, 2);
        currIndex = currIndex + 2;
        if (currIndex >= expandPacketLength) {
            reportError("ERROR : RTP_EXTENSION_PART format is illegal, currIndex is " + currIndex + ", Total HuaweiRtpExpandLength is " + expandPacketLength);
            return;
        }
        rotation = parseRotation(currIndex, huaweiRtpExpandPacket, expandPacketLength);
        currIndex = currIndex + 1;
        mRotation = rotation;
        // Bits 0xC equal to 8 means the navigation bar is showing; for example, 0x48 gives
        // rotation 90 with the bar showing.
        mIsNavigationbarShowing = ((huaweiRtpExpandPacket[currIndex - 1] & 0xC) == 8) ? true : false;
        if (currIndex >= expandPacketLength) {
            reportError("ERROR : RTP_EXTENSION_PART format is illegal, currIndex is " + currIndex + ", Total Length is " + expandPacketLength);
            return;
        }
        if (expandPacketLength <= 12) {
            Logger.debug(TAG, "onRecvHuaweiRtpExpand, no other items to depacket.");
            return;
        } else {
            updateDisplayMode(currIndex, huaweiRtpExpandPacket, expandPacketLength);
            currIndex = parseVideoSize(currIndex + 1, huaweiRtpExpandPacket, expandPacketLength);
            // The listener is called only when mode or size changed; a change of rotation or
            // navigation bar alone is stored without a callback.
            if ((mListener != null) && mDHWPDisplayInfoChanged) {
                Logger.debug(TAG, "onRecvHuaweiRtpExpand, " +
                    "Rotation is : " + mRotation + ", " +
                    "IsNavigationbarShowing : " + mIsNavigationbarShowing + ", "
                    + "headerIndex: " + currIndex + ", "
                    + "expandPacketLength: " + expandPacketLength);
                mDHWPDisplayInfoChanged = false;
                mListener.onDisplayInfoChanged(mDHWPDisplayMode, mDHWPVideoWidth, mDHWPVideoHeight, mRotation, mIsNavigationbarShowing);
            }
            if (currIndex >= expandPacketLength) {
                return;
            }
        }

        mBufferFlag = readBytesAsInt(huaweiRtpExpandPacket, currIndex, 4);
    }

    /**
     * The extension must fit in the frame and start with identifier 0x8E. The bytes after the
     * identifier, pesExpandLength minus 1 of them, go to onRecvPesExpand; a length of 1 means
     * there is no payload and is reported as an error.
     */
    private void parsePesExpand(byte[] pesExpandPacket, int currentIndex, int pesExpandLength, int pesFrameLength) {
        int startIndex = currentIndex;
        int pesExpandIdentifier;
        byte[] pesExpandPayload;

        if ((currentIndex + pesExpandLength) > pesFrameLength) {
            reportError("ERROR : pesExpand is illegal, pesExpandLength is : " + pesExpandLength + ", " + "current Index is"
                + currentIndex + ", " + "pesFrameLength is : " + pesFrameLength);
            return;
        } else {
            pesExpandIdentifier = pesExpandPacket[startIndex] & 0xFF;
            startIndex++;
            if (pesExpandIdentifier == 0x8E) {
                if (pesExpandLength != 1) {
                    pesExpandPayload = new byte[pesExpandLength - 1];
                    System.arraycopy(pesExpandPacket, startIndex, pesExpandPayload, 0, pesExpandPayload.length);

                    if (mListener != null) {
                        Logger.debug(TAG, "onRecvPesExpand");
                        mListener.onRecvPesExpand(pesExpandPayload);
                    }
                } else {
                    reportError("ERROR : pesExpand is illegal, PESExpandLength is : " + pesExpandLength);
                    return;
                }
            } else {
                reportError("ERROR : pesExpand is illegal, pesExpandIdentifier should be : 142, current pesExpandIdentifier is"
                    + pesExpandIdentifier);
                return;
            }
        }
    }

    private void notifyCsrc(int[] csrcArray) {
        if (csrcArray == null || csrcArray.length == 0) {
            reportError("notifyRecvCsrc, but csrcArray is null");
        } else {
            if (null != mListener) {
                Logger.debug(TAG, "recv CSRC identifier, length is" + csrcArray.length);
                mListener.onRecvCsrc(csrcArray);
            }
        }
    }

    /**
     * Maps the top three bits of the mode byte to a mode number: 0x00 to 0, 0x20 to 1, 0x40 to 2,
     * 0x60 to 3 and 0x80 to 4. Any other value becomes 0. Only a real change sets the changed
     * flag.
     */
    private void updateDisplayMode(int idx, byte[] bytes, int length) {
        int mode = 0;
        int displayMode = (bytes[idx] & 0xE0);

        switch (displayMode) {
            case 0x80:
                mode = 4;
                break;
            case 0x20:
                mode = 1;
                break;
            case 0x60:
                mode = 3;
                break;
            case 0x40:
                mode = 2;
                break;
            case 0x0:
                mode = 0;
                break;
        }
        if (mDHWPDisplayMode != mode) {
            Logger.debug(TAG, "oldDisplayMode: " + mDHWPDisplayMode + " newDisplayMode: " + mode);
            mDHWPDisplayInfoChanged = true;
            mDHWPDisplayMode = mode;
        }
    }

    /**
     * Reads big-endian width and height at idx and idx+2, marks display info as changed if either
     * differs, and returns the index just past them.
     */
    private int parseVideoSize(int idx, byte[] bytes, int length) {
        int videoWidth = readBytesAsInt(bytes, idx, 2);
        idx = idx + 2;
        int videoHeight = readBytesAsInt(bytes, idx, 2);
        idx = idx + 2;
        if ((mDHWPVideoWidth != videoWidth) || (mDHWPVideoHeight != videoHeight)) {
            Logger.debug(TAG, "oldVideoWidth: " + mDHWPVideoWidth + " oldVideoHeight: " + mDHWPVideoHeight + " newVideoWidth: " + videoWidth + " newVideoHeight: " + videoHeight);
            mDHWPDisplayInfoChanged = true;
            mDHWPVideoWidth = videoWidth;
            mDHWPVideoHeight = videoHeight;
        }
        return idx;
    }

    /**
     * Uses only the high nibble: 0x40 means 90, 0x20 means 180 and 0x10 means 270 degrees. Every
     * other nibble value, combined bits included, gives 0.
     */
    private int parseRotation(int idx, byte[] bytes, int length) {
        int rotation = 0;
        int rotationBits = bytes[idx] & 0xF0;

        switch (rotationBits) {
            case 0x40:
                rotation = 90;
                break;
            case 0x20:
                rotation = 180;
                break;
            case 0x10:
                rotation = 270;
                break;
            case 0x0:
                rotation = 0;
                break;
        }
        return rotation;
    }

    /**
     * Reads 1 to 4 bytes as an unsigned big-endian integer; for example, bytes 0x10 0x01 with
     * length 2 give 4097. Errors and unsupported lengths return -1, which a 4-byte read of
     * 0xFFFFFFFF also returns.
     */
    private int readBytesAsInt(byte[] bytes, int startIndex, int length) {
        if (bytes == null || bytes.length == 0) {
            reportError("ERROR : byteArrayToInt fail, byteArray is null");
            return -1;
        } else if ((startIndex + length) > bytes.length) {
            reportError("ERROR : byteArrayToInt fail, byteArray is too short");
            return -1;
        }

        int result = -1;
        switch (length) {
            case 1:
                result = (bytes[startIndex] & 0xFF);
                break;
            case 2:
                result = ((bytes[startIndex] & 0xFF) << 8)
                    | (bytes[startIndex + 1] & 0xFF);
                break;
            case 3:
                result = ((bytes[startIndex] & 0xFF) << 16)
                    | ((bytes[startIndex + 1] & 0xFF) << 8)
                    | (bytes[startIndex + 2] & 0xFF);
                break;
            case 4:
                result = ((bytes[startIndex] & 0xFF) << 24)
                    | ((bytes[startIndex + 1] & 0xFF) << 16)
                    | ((bytes[startIndex + 2] & 0xFF) << 8)
                    | (bytes[startIndex + 3] & 0xFF);
                break;
        }
        return result;
    }

    /**
     * Returns true when the PTS wrap check should be skipped. A packet with silence bit 0 set
     * records the start time. The first packet after silence estimates the wraps missed while it
     * lasted and returns true, and the packet after that clears the state and also returns true.
     */
    private boolean updateAudioSilence() {
        if (mAudioRtpExpandField == 0 && mLastAudioSilentTimeUs == 0) {
            return false;
        }
        if ((mAudioRtpExpandField & 0x1) != 0) {
            mLastAudioSilentTimeUs = (System.nanoTime() / 1000);
        } else if (mLastAudioSilentTimeUs > 0) {
            // wrap count of the 33-bit-free 32-bit pts, measured in microseconds
            long wrapCount = (mLastRcvPesPts + (mPtsWrapCount << 32)) * 100 / 9 + (System.nanoTime() / 1000) - mLastAudioSilentTimeUs;
            wrapCount = wrapCount / (0xFFFFFFFFL * 100 / 9);

            // The count is only raised, never lowered, so a short silence never undoes wraps
            // already seen.
            if (wrapCount > mPtsWrapCount) {
                mPtsWrapCount = wrapCount;
                Logger.error(TAG, "audio silent pes timestamp wrap count = " + mPtsWrapCount);
            }
            mLastAudioSilentTimeUs = -1;
            return true;
        } else if (mLastAudioSilentTimeUs < 0) {
            mLastAudioSilentTimeUs = 0;
            return true;
        }
        return false;
    }
}
