/*
 * Decodes H.264 data with a MediaCodec decoder and renders each decoded frame onto a Surface
 * wrapped around the given SurfaceTexture. Callers run startCodec first, then push encoded chunks
 * through decodeH264 and pull frames with showFrameData, all sharing one codec instance. stopCodec
 * releases the codec and surface and re-arms startCodec.
 */
package com.cyrivia.wiredprojection;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecUtil {
    private final String TAG = "hostsamescreen.MediaUtil";


    private MediaCodec mCodec;


    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

    private int width, height;

    /**
     * Gates initialization so repeated startCodec calls build only one decoder until stopCodec
     * resets it.
     */
    private boolean isFirst = true;

    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public MediaCodecUtil(SurfaceTexture surfaceTexture, int firstWidth, int firstHeight) {
        this.surfaceTexture = surfaceTexture;

        width = 1280;
        height = 720;
    }

    public void startCodec() {
        if (isFirst) {
            initDecoder();
        }
    }

    private void initDecoder() {
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
            // On creation failure mCodec stays null and isFirst stays true, so a later startCodec
            // tries again.
            return;
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        //给codec配置解码到的surface
        surface = new Surface(surfaceTexture);
        mCodec.configure(mediaFormat, surface, null, 0);
        mCodec.start();
        isFirst = false;
    }

    public void decodeH264(byte[] content, int offset, int length) {
        try {
            // A timeout of -1 blocks until an input buffer frees up, so the feeding thread stalls
            // while the decoder is full.
            int index = mCodec.dequeueInputBuffer(-1);

            if (index >= 0) {
                ByteBuffer buffer = mCodec.getInputBuffer(index);
                // clear puts the position back to zero, so the chunk lands at the buffer's start,
                // matching the offset 0 given to queueInputBuffer.
                buffer.clear();

                buffer.put(content, offset, length);
                //入队列
                mCodec.queueInputBuffer(index, 0, length, System.nanoTime(), 0);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * 取出一个已解码的输出缓冲，并渲染到 Surface 上
     */
    public void showFrameData() {
        try {
            //获取输出队列的索引，不等待
            int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);

            // Negative results such as try-again or format-change codes are skipped, so no frame
            // is shown on that call.
            if (outputIndex >= 0) {
                // Passing true renders the buffer to the configured surface as it is handed back
                // to the codec.
                mCodec.releaseOutputBuffer(outputIndex, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopCodec() {
        try {//释放codec
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            isFirst = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing and dropping the codec even on failure keeps it from being reused.
            if (mCodec != null) {
                mCodec.release();
            }
            mCodec = null;
        }
    }
}
