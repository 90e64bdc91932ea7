package com.huawei.hisight.hisight.media.decoder.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;

import com.huawei.hisight.hisight.media.rtp.EsFrame;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * audio decoder: decodes the AAC (ADTS) frames of the audio queue with MediaCodec and plays them
 * through AudioTrack; its played position is the clock FrameRenderer syncs the video to.
 */
public class AudioDecoder {
    private static final String TAG = "HiSight-M-AudioDecoder";

    private static final String MIME_TYPE = "audio/mp4a-latm";

    private static final int CHANNEL_COUNT = 2;

    /**
     * 16-bit stereo: 4 bytes per sample frame.
     */
    private static final int BYTES_PER_FRAME = 4;

    private static final long POLL_TIMEOUT_MS = 100L;

    private static final long INPUT_TIMEOUT_US = 100000L;

    private final HiSightRecvQueue audioQueue;

    private final int sampleRate;

    private MediaCodec mediaCodec = null;

    private AudioTrack audioTrack = null;

    private Thread decodeThread = null;

    private volatile boolean running = false;

    private volatile long firstFrameTimeUs = -1;

    /**
     * Added to the played time so that the position is that of the audio played, across
     * inserted silence, skipped frames and updatePosition.
     */
    private volatile long positionOffsetUs = 0;

    /**
     * 1: a frame of silence to insert (video behind); -1: a frame to skip (video ahead).
     */
    private final AtomicInteger pendingSyncFrame = new AtomicInteger(0);

    /**
     * @param context    the caller's context
     * @param audioQueue queue of the received audio frames
     */
    public AudioDecoder(Context context, HiSightRecvQueue audioQueue) {
        this.audioQueue = audioQueue;
        this.sampleRate = audioQueue.getSampleRate();
    }

    /**
     * create the decoder and the audio track, after stopping those of an earlier start.
     *
     * @return whether both were created
     */
    public boolean start() {
        Logger.info(TAG, "start in, sampleRate " + sampleRate);
        stop();
        try {
            mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, CHANNEL_COUNT);
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            mediaCodec.configure(format, null, null, 0);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Logger.error(TAG, "ERROR : create audio MediaCodec fail : " + e.toString());
            mediaCodec = null;
            return false;
        }
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        return true;
    }

    /**
     * start decoding and playing.
     *
     * @return whether playing started
     */
    public boolean prepare() {
        if (mediaCodec == null || audioTrack == null) {
            Logger.error(TAG, "ERROR : prepare, but the decoder was not started");
            return false;
        }
        try {
            mediaCodec.start();
            audioTrack.play();
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ERROR : prepare fail : " + e.toString());
            return false;
        }
        firstFrameTimeUs = -1;
        positionOffsetUs = 0;
        running = true;
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeFrames();
            }
        }, "HiSightAudioDecoder");
        decodeThread.start();
        return true;
    }

    /**
     * stop playing and free the decoder and the track.
     */
    public void stop() {
        Logger.info(TAG, "stop in");
        running = false;
        try {
            if (decodeThread != null) {
                decodeThread.join();
                decodeThread = null;
            }
        } catch (InterruptedException e) {
            Logger.error(TAG, "ERROR : stop, InterruptedException : " + e.toString());
        }
        if (mediaCodec != null) {
            mediaCodec.release();
            mediaCodec = null;
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void decodeFrames() {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        BufferInfo bufferInfo = new BufferInfo();
        while (running) {
            try {
                EsFrame frame = audioQueue.poll(POLL_TIMEOUT_MS);
                if (frame != null) {
                    int index = mediaCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
                    if (index >= 0) {
                        if (firstFrameTimeUs < 0) {
                            firstFrameTimeUs = frame.getPts();
                        }
                        ByteBuffer buffer = inputBuffers[index];
                        buffer.clear();
                        buffer.put(frame.getData());
                        mediaCodec.queueInputBuffer(index, 0, frame.getData().length, frame.getPts(), 0);
                    } else {
                        Logger.error(TAG, "ERROR : no input buffer, frame dropped, pts " + frame.getPts());
                    }
                }
                int outputIndex;
                while ((outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
                    ByteBuffer output = mediaCodec.getOutputBuffers()[outputIndex];
                    byte[] pcm = new byte[bufferInfo.size];
                    output.position(bufferInfo.offset);
                    output.get(pcm);
                    mediaCodec.releaseOutputBuffer(outputIndex, false);
                    play(pcm);
                }
            } catch (IllegalStateException e) {
                Logger.error(TAG, "ERROR : decode audio Exception : " + e.toString());
                break;
            }
        }
    }

    private void play(byte[] pcm) {
        long durationUs = pcm.length / BYTES_PER_FRAME * 1000000L / sampleRate;
        int syncFrame = pendingSyncFrame.getAndSet(0);
        if (syncFrame > 0) {
            // silence in front of the frame lets the video catch up
            audioTrack.write(new byte[pcm.length], 0, pcm.length);
            positionOffsetUs -= durationUs;
        } else if (syncFrame < 0) {
            // the frame is skipped, so the audio catches up with the video
            positionOffsetUs += durationUs;
            return;
        }
        audioTrack.write(pcm, 0, pcm.length);
    }

    private long playedUs() {
        AudioTrack track = audioTrack;
        return (track == null) ? -1 : track.getPlaybackHeadPosition() * 1000000L / sampleRate;
    }

    /**
     * @return microseconds of audio played since the first frame, or -1 while not playing
     */
    public long getCurrentPositionUs() {
        long playedUs = playedUs();
        return (playedUs < 0) ? -1 : playedUs + positionOffsetUs;
    }

    /**
     * @return presentation time of the first frame played, or -1 before it
     */
    public long getFirstFrameTimeUs() {
        return firstFrameTimeUs;
    }

    /**
     * take the given position as the audio position from now on.
     *
     * @param positionUs position in microseconds
     */
    public void updatePosition(long positionUs) {
        long playedUs = playedUs();
        if (playedUs >= 0) {
            positionOffsetUs = positionUs - playedUs;
        }
    }

    /**
     * video falls behind: one frame of silence holds the audio back.
     */
    public void onVideoBehind() {
        pendingSyncFrame.set(1);
    }

    /**
     * video is ahead: one frame is skipped.
     */
    public void onVideoAhead() {
        pendingSyncFrame.set(-1);
    }
}
