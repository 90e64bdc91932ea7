/*
 * Runs the receive side of a screen-projection media session. It binds or allocates receive ports,
 * builds the video and audio receive queues, and connects TCP or VTP receivers that fill those
 * queues. It then drives the video and audio decoders that drain them. A typical order is start2
 * (or startVtp), then startVideoDecoder, then setSurface, which starts the video receiver and
 * prepares and activates the decoder on a worker thread, then play, which starts audio for
 * cast-plus peers. pause stops the decoders, stop tears down receivers, decoders, sockets and
 * queues, and release also frees the video decoder and callback manager. decoderLock guards the
 * decoder and surface fields that the worker threads share.
 */
package com.huawei.hisight.hisight.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.view.Surface;

import com.huawei.castpluskit.IAvSyncCallback;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.log.Logger;
import com.huawei.hisight.util.NetworkUtil;
import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.control.param.ParamInfo;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.hisight.media.rtp.RecvQueueImpl;
import com.huawei.hisight.hisight.media.network.NetworkDetector;
import com.huawei.hisight.hisight.media.network.NetworkMonitor;
import com.huawei.hisight.hisight.media.network.NetworkStateListener;
import com.huawei.hisight.hisight.media.decoder.video.AvSyncCallbackManager;
import com.huawei.hisight.hisight.media.decoder.video.AvSyncData;
import com.huawei.hisight.hisight.media.decoder.video.FastVideoDecoder;
import com.huawei.hisight.hisight.media.decoder.video.FrameRenderer;
import com.huawei.hisight.hisight.media.decoder.video.LegacyVideoDecoder;
import com.huawei.hisight.hisight.media.decoder.video.LollipopVideoDecoder;
import com.huawei.hisight.hisight.media.decoder.video.VideoDecoderBase;
import com.huawei.hisight.hisight.media.decoder.audio.AudioDecoder;
import com.huawei.hisight.hisight.media.receiver.FtSocket;
import com.huawei.hisight.hisight.media.receiver.HiSightReceiver;
import com.huawei.hisight.hisight.media.receiver.TcpHiSightReceiver;
import com.huawei.hisight.hisight.media.receiver.VtpHiSightReceiver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多媒体处理管理类
 */
public class MediaManager {
    private static final String TAG = "HiSight-M-MediaManager";

    /**
     * 是否为华为/荣耀设备
     */
    public static final boolean IS_HUAWEI_DEVICE =
            (Build.BRAND.toLowerCase(Locale.ENGLISH).contains("huawei")
                    || Build.BRAND.toLowerCase(Locale.ENGLISH).contains("honor"))
                    && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("huawei");

    /**
     * Passed to every video decoder this class builds.
     */
    private final int channelId;
    private final MediaListener mediaListener;
    private final CallbackManager callbackManager;
    /**
     * Guards videoDecoder, surface, the audio decoder stop and socket closing. The worker threads
     * started by startVideoDecoder and setSurface take it too, so they cannot touch a decoder
     * while release or stop is changing it.
     */
    private final Object decoderLock = new Object();
    private HiSightReceiver videoReceiver = null;
    private HiSightReceiver audioReceiver = null;
    private MediaFormats mediaFormats = null;
    private VideoDecoderBase videoDecoder = null;
    private AudioDecoder audioDecoder = null;
    /**
     * Created by start2 or startVideoDecoder, whichever runs first, and set to null in stop, so a
     * later start builds a fresh queue.
     */
    private HiSightRecvQueue videoRecvQueue = null;
    /**
     * Exists only for cast-plus peers: start2 creates it and links it to the video queue as its
     * peer, and stop drops it.
     */
    private HiSightRecvQueue audioRecvQueue = null;
    /**
     * Shared with every video decoder built here; storeTimestamps writes into it and getTimestamps
     * reads from it.
     */
    private final AvSyncData timeStampStore;
    /**
     * Set to null by release, after which addAvSyncCallback and removeAvSyncCallback both return
     * false.
     */
    private AvSyncCallbackManager avSyncCallbackManager;
    /**
     * Starts at 4 and is overwritten by allocateRecvPorts and start2; play, setSurface and the
     * receivers read it.
     */
    private int deviceType = 4;
    private final Context context;
    /**
     * Gets its buffering offset from setBufferingMode and the audio decoder from play. start2
     * hands it to an already existing video decoder.
     */
    private FrameRenderer avSyncController = null;
    /**
     * Both sockets are bound by bindRecvSockets, passed to the TCP receivers' connect, and closed
     * in stop.
     */
    private Socket videoSocket = null;
    private Socket audioSocket = null;

    /**
     * 输出avsync解码后视频到Surface
     */
    private Surface surface = null;

    /**
     * 构造函数
     *
     * @param context          上下文
     * @param receiveChannelId 接收通道ID（用于打印日志）
     * @param mediaListener    多媒体事件通知回调接口
     * @param appCallback      超时的通知回调接口
     */
    public MediaManager(Context context, int receiveChannelId, MediaListener mediaListener,
            CallbackManager appCallback) {
        // 通信通道id
        channelId = receiveChannelId;
        // A null listener is only logged here; start2 later refuses to start without one.
        if (mediaListener == null) {
            Logger.error(TAG, "ERROR : MediaListener is null");
        }
        if (appCallback == null) {
            Logger.error(TAG, "ERROR : CallbackManager is null");
        }
        this.mediaListener = mediaListener;
        this.callbackManager = appCallback;

        // These four helpers are made once and live as long as the manager; of them, only the
        // callback manager is cleared, by release.
        timeStampStore = new AvSyncData();
        avSyncCallbackManager = new AvSyncCallbackManager();
        this.context = context;
        avSyncController = new FrameRenderer(context);
        // Reads the mediaListener field, so the field must be assigned above before this runs.
        networkDetector = new NetworkDetector(this.mediaListener);
    }

    /**
     * Created after a successful start2, paused by pause and released by release.
     */
    private NetworkMonitor networkMonitor = null;
    private final NetworkDetector networkDetector;

    /**
     * Switches the jitter buffering of the renderer and both queues together. When into is true,
     * the renderer gets a 50,000 us offset and the video and audio queues get 150,000 us and
     * 100,000 us. When into is false, the offset is 0 and the queues are told to leave buffering,
     * receiving the same delay values. Example: onRtspAction(10001, ...) leads to into=true and
     * type=1.
     */
    private void setBufferingMode(boolean into, int type) {
        // into为true时，视频缓存偏移设置为50ms；为false时，设置为0
        long videoDelayTime = into ? (50 * 1000) : 0;
        avSyncController.setOffsetUs(videoDelayTime);
        if (videoRecvQueue != null) {
            long delayUs = 150 * 1000;
            videoRecvQueue.setBuffering(into, delayUs, type);
        }
        if (audioRecvQueue != null) {
            long delayUs = 100 * 1000;
            audioRecvQueue.setBuffering(into, delayUs, type);
        }
    }

    /**
     * Starts audio only for cast-plus peers, and only when no audio receiver exists yet. Otherwise
     * it does nothing and returns true, so the callers' ret &= result is unaffected. VTP is used
     * only when the caller supports it and the protocol equals 2. Otherwise a TCP receiver is used
     * over the audio socket bound in bindRecvSockets. Both paths connect to the same remotePort as
     * video.
     */
    private boolean startAudioReceiver(ProjectionDevice device, int remotePort, ParamInfo paramInfo,
            Handler handler, boolean isSupportVtp) {
        // Reads the type straight from the device, not from the deviceType field.
        final int deviceType = device.getDeviceType();
        if (isVtpDeviceType(deviceType) && audioReceiver == null) {
            boolean isAsync = (paramInfo.getProtocol() == 2);
            if (isSupportVtp && isAsync) {
                audioReceiver = new VtpHiSightReceiver(audioRecvQueue, mediaListener,
                        paramInfo.getChannelId(), device.getSessionKey(), handler, false);
                audioReceiver.setDeviceType(deviceType);
                return audioReceiver.connect(device.getLocalIpAddress(), device.getRemoteIpAddress(),
                        remotePort, true);
            } else {
                audioReceiver = new TcpHiSightReceiver(audioRecvQueue, mediaListener,
                        paramInfo.getChannelId(), device.getSessionKey(), handler, false);
                audioReceiver.setDeviceType(deviceType);
                return audioReceiver.connect(device.getLocalIpAddress(), device.getRemoteIpAddress(),
                        remotePort, audioSocket);
            }
        }
        return true;
    }

    /**
     * The video receiver connects over the video socket from bindRecvSockets. Audio is then
     * started with VTP support off, so it is TCP too. Because of ret &=, both must succeed for a
     * true result, and audio is still attempted when the video connect failed.
     */
    private boolean startTcpReceiver(ProjectionDevice device, int remotePort, ParamInfo paramInfo,
            Handler handler) {
        // 连接数据接收通道
        videoReceiver = new TcpHiSightReceiver(videoRecvQueue, mediaListener, paramInfo.getChannelId(),
                device.getSessionKey(), handler, mediaFormats.isAsync());
        // Uses the deviceType field, which start2 sets before choosing this path.
        videoReceiver.setDeviceType(deviceType);
        boolean ret = videoReceiver.connect(device.getLocalIpAddress(),
                device.getRemoteIpAddress(), remotePort, videoSocket);
        // 启动音频接收线程
        ret &= startAudioReceiver(device, remotePort, paramInfo, handler, false);
        Logger.debug(TAG, "start out, tcp return " + ret);
        return ret;
    }

    /**
     * 根据对端设备类型判断是否可以使用VTP通路
     * @param deviceType 对端设备类型
     * @return 是否支持VTP通路
     */
    private boolean isVtpDeviceType(int deviceType) {
        return deviceType == ProjectionDevice.TYPE_HISIGHT_CAST_PLUS;
    }

    /**
     * Same flow as startTcpReceiver but the video connect needs no pre-bound socket. Audio may
     * still fall back to TCP when the protocol is not 2.
     */
    private boolean startVtpReceiver(ProjectionDevice device, int remotePort, ParamInfo paramInfo,
            Handler handler) {
        Logger.error(TAG, "remote Device support vtp, so we use vtp");
        // 连接数据接收通道
        videoReceiver = new VtpHiSightReceiver(videoRecvQueue, mediaListener, paramInfo.getChannelId(),
                device.getSessionKey(), handler, mediaFormats.isAsync());
        videoReceiver.setDeviceType(deviceType);
        boolean ret = videoReceiver.connect(device.getLocalIpAddress(),
                device.getRemoteIpAddress(), remotePort);
        // 启动音频接收线程
        ret &= startAudioReceiver(device, remotePort, paramInfo, handler, true);
        Logger.debug(TAG, "start out, return " + ret);

        return ret;
    }

    /**
     * Works through static calls, so it stops the async and non-async VTP receivers of every
     * instance and then closes them all, not just this manager's.
     */
    private static void stopAllVtp() {
        Logger.debug(TAG, "stopAllVtp");
        boolean isAsync = true;
        VtpHiSightReceiver.stopAll(isAsync);
        isAsync = false;
        VtpHiSightReceiver.stopAll(isAsync);
        VtpHiSightReceiver.closeAll();
    }

    /**
     * Each field is cleared only when its close succeeds; stop calls this while holding
     * decoderLock.
     */
    private void closeSockets() {
        if (videoSocket != null) {
            try {
                videoSocket.close();
                videoSocket = null;
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : Video socket close fail : " + e.toString());
            }
        }
        if (audioSocket != null) {
            try {
                audioSocket.close();
                audioSocket = null;
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : Audio socket close fail : " + e.toString());
            }
        }
    }

    /**
     * Starts at -1 so the first timer tick always reports, whatever the state.
     */
    private int lastQuality = -1;

    /**
     * Reports the video receiver's state, or STATE_STOPPED when there is none, and only when it
     * differs from the last report. Example: the states A, A, B over three ticks produce two
     * reports.
     */
    private void reportNetworkQuality() {
        int quality = (videoReceiver != null) ? videoReceiver.getState() : HiSightReceiver.STATE_STOPPED;
        if (quality != lastQuality) {
            mediaListener.reportNetworkState(quality);
            lastQuality = quality;
        }
    }

    private Timer qualityTimer = null;

    private void startQualityDetection() {
        // Runs on the timer's own thread: first tick immediately, then every 1000 ms, until stop
        // cancels it.
        qualityTimer = new Timer("NetworkQualityDetect");
        qualityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reportNetworkQuality();
            }
        }, 0, 1000);
    }

    /**
     * 绑定音视频接收Socket
     *
     * @param ip 绑定Ip
     * @return 端口号
     */
    public int bindRecvSockets(final String ip) {
        // Picks a free port for video and uses port+1 for audio, retrying with a new free port
        // until both bind. Example: if findFreePort gives 40000, video binds 40000, audio 40001,
        // and 40000 is returned. The caller must therefore infer the audio port as the result plus
        // one.
        int port;
        while (true) {
            port = TcpHiSightReceiver.findFreePort();
            videoSocket = new Socket();
            audioSocket = new Socket();
            SocketAddress videoSockAddr = new InetSocketAddress(ip, port);
            SocketAddress audioSockAddr = new InetSocketAddress(ip, port + 1);
            boolean retValue;
            try {
                videoSocket.bind(videoSockAddr);
                audioSocket.bind(audioSockAddr);
                retValue = true;
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : bind fail : " + e.toString());
                retValue = false;
            }

            if (retValue) {
                break;
            } else {
                // After a failed bind, both sockets are closed before new ones are made on the
                // next pass.
                try {
                    if (videoSocket != null) {
                        videoSocket.close();
                    }
                    if (audioSocket != null) {
                        audioSocket.close();
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "ERROR : close fail : " + e.toString());
                }
            }
        }
        return port;
    }

    private boolean networkConnected = false;

    /**
     * When the device has a connection, turns on buffering type 2 and sets networkConnected.
     * Nothing in this class sets that flag back to false. Skipped when there is no context.
     */
    private void checkNetworkConnected() {
        if (context == null) {
            return;
        }
        if (NetworkUtil.isConnected(context)) {
            networkConnected = true;
            setBufferingMode(true, 2);
        }
    }

    /**
     * 分配VTP接收端口
     *
     * @param device        本地设备信息
     * @param screenResType 投屏模式
     * @return 端口号
     */
    public int allocateRecvPorts(ProjectionDevice device, int screenResType) {
        // Returns -1 when the device is null, when VTP is not supported, or when an allocation
        // fails. With screen mode 2 and a cast-plus peer, a second port is allocated and both are
        // packed into one int. Example: ports 5000 and 5001 give (5000 << 16) | 5001 =
        // 327,685,001.
        if (device == null) {
            return -1;
        }
        if (!VtpHiSightReceiver.isSupported()) {
            return -1;
        }
        deviceType = device.getDeviceType();
        int rtpPort = VtpHiSightReceiver.allocatePort(device.getLocalIpAddress(), false);
        if (rtpPort < 0) {
            // A failed allocation tears down all VTP state, including any port already allocated.
            stopAllVtp();
            return -1;
        }
        if (screenResType == 2
                && isVtpDeviceType(deviceType)) {
            int rtcpPort = VtpHiSightReceiver.allocatePort(device.getLocalIpAddress(), true);
            if (rtcpPort < 0) {
                stopAllVtp();
                return -1;
            }
            // The first port goes in the high 16 bits and the second in the low 16 bits; the masks
            // keep each to 16 bits.
            rtpPort = ((rtpPort & 0xFFFF) << 16) | (rtcpPort & 0xFFFF);
        }
        return rtpPort;
    }

    /**
     * 处理RTSP下发的动作
     *
     * @param action 动作ID
     * @param param  参数
     */
    public void onRtspAction(int action, String param) {
        // Action 10001 selects buffering type 1. Any other action selects type 2 if play has seen
        // a connected network. Otherwise buffering is switched off.
        Logger.debug(TAG, "recvActionByRtsp " + action + " param " + param);
        boolean into = true;
        int type = 0;
        if (action == 10001) {
            type = 1;
        } else if (networkConnected) {
            type = 2;
        } else {
            into = false;
        }
        setBufferingMode(into, type);
    }

    /**
     * 设置视频接收的开始时间
     *
     * @param startTime 需要设置的时间
     */
    public void setPlayTime(long startTime) {
        // Has an effect only once start2 or startVtp has created the video receiver.
        if (videoReceiver != null) {
            videoReceiver.setStartTime(startTime);
        }
    }

    /**
     * 启动视频解码器
     *
     * @param delayStart 是否在新线程中启动解码器
     */
    public void startVideoDecoder(boolean delayStart) {
        // Creates the video queue when start2 has not. Its length is 30 for a delayed start, and
        // otherwise the media format's buffer length, which needs mediaFormats already set by
        // start2 or startVtp. The decoder class is chosen by API level: M or higher, Lollipop, or
        // older. A delayed start runs on a new thread that must take decoderLock. It therefore
        // cannot start the decoder until this method leaves its synchronized block, so
        // setMediaListener always runs first.
        Logger.debug(TAG, "startVideoMediaCodec in");
        if (videoRecvQueue == null) {
            videoRecvQueue = new RecvQueueImpl(false,
                    delayStart ? 30 : mediaFormats.getBufferLength(), 0);
        }

        // 根据系统版本选择解码器
        final HiSightRecvQueue recvQueue = videoRecvQueue;
        final AvSyncCallbackManager avSyncCBManager = avSyncCallbackManager;
        synchronized (decoderLock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 适应api23 或者以上(M,N...)的解码
                videoDecoder = new FastVideoDecoder(recvQueue, timeStampStore, avSyncCBManager, channelId,
                        callbackManager);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 适应api21或者api22的解码
                videoDecoder = new LollipopVideoDecoder(recvQueue, timeStampStore, avSyncCBManager,
                        channelId, callbackManager);
            } else {
                // 适应api21以下的解码
                videoDecoder = new LegacyVideoDecoder(recvQueue, timeStampStore, avSyncCBManager,
                        channelId, callbackManager);
            }
            if (delayStart) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure to raise the priority is logged only, and the start goes
                            // ahead.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                        } catch (IllegalArgumentException | SecurityException e) {
                            Logger.error(TAG,
                                    "ERROR : startVideoMediaCodec setThreadPriority Exception : " + e
                                            .toString());
                        }
                        synchronized (decoderLock) {
                            // release may have cleared the decoder before this thread got the
                            // lock.
                            if (videoDecoder != null) {
                                videoDecoder.start();
                            } else {
                                Logger.error(TAG,
                                        "ERROR : startVideoMediaCodec, but VideoDecoder is null！");
                            }
                        }
                    }
                }, "StartVideoMediaCodec");
                thread.start();
            } else {
                videoDecoder.start();
            }
            videoDecoder.setMediaListener(mediaListener);
        }
    }

    /**
     * 监测网络质量
     *
     * @param uplinkTimeoutUs 上行超时时间(us)
     * @param sentCount 发包个数计数
     * @param recvCount 收包个数计数
     * @return boolean 网络是否发生超时
     */
    public boolean checkNetworkQuality(int uplinkTimeoutUs, int sentCount, int recvCount) {
        // Delegates to the detector, which was built with the media listener and reports through
        // it.
        return networkDetector.detectQuality(uplinkTimeoutUs, sentCount, recvCount);
    }

    /**
     * 检测网络状态
     *
     * @param networkState 网络状态
     * @return boolean 网络是否发生状态改变/超时
     */
    public boolean checkNetworkStatus(final int networkState) {
        return networkDetector.detectStatus(networkState);
    }

    /**
     * 释放资源
     */
    public void release() {
        // stop runs first so the receivers and queues stop feeding the decoder before it is
        // released. After this, the callback manager is null, so callback registration fails. A
        // new start would also run without a network monitor until start2 creates one.
        Logger.debug(TAG, "release in");
        // 先停止，再释放资源
        stop();
        // 释放解码器
        synchronized (decoderLock) {
            if (videoDecoder != null) {
                videoDecoder.release();
                videoDecoder = null;
            }
        }
        // 释放并销毁AV_SYNC回调管理类
        if (avSyncCallbackManager != null) {
            avSyncCallbackManager.release();
            avSyncCallbackManager = null;
        } else {
            Logger.error(TAG,
                    "ERROR : release in, MsdpAvSyncCallbackManager is null");
        }
        if (networkMonitor != null) {
            networkMonitor.release();
            networkMonitor = null;
        }
    }

    /**
     * 开始播放
     *
     * @return boolean 是否成功
     */
    public boolean play() {
        // Does work only for cast-plus peers; other device types return true with nothing started.
        // It may turn on type 2 buffering, then resumes the audio queue and starts the audio
        // receiver. It then starts and prepares the audio decoder. Because &= does not
        // short-circuit, prepare is called even when start returned false. The result is true only
        // if both succeed.
        Logger.debug(TAG, "play in");
        boolean ret = true;
        if (isVtpDeviceType(deviceType)) {
            checkNetworkConnected();
            if (audioRecvQueue != null) {
                audioRecvQueue.resume();
            }
            // 启动接收线程
            if (audioReceiver != null) {
                audioReceiver.start();
            } else {
                Logger.error(TAG,
                        "ERROR : play in, mAudioHiSightReceiver is null");
            }
            // The audio decoder is created once per start (stop() drops it with its queue) and
            // handed to the frame renderer for A/V sync. It starts from the current audio queue.
            if (audioDecoder == null) {
                audioDecoder = new AudioDecoder(context, audioRecvQueue);
                avSyncController.setAudioSync(audioDecoder);
            }
            ret &= audioDecoder.start();
            ret &= audioDecoder.prepare();
        }
        Logger.debug(TAG, "play out, return " + ret);
        return ret;
    }

    /**
     * 保存时间戳
     *
     * @param sliceType slice类型
     * @param timeStamp 时间戳
     * @return boolean
     */
    public boolean storeTimestamps(int sliceType, long[] timeStamp) {
        // Always returns true.
        timeStampStore.writeAudioData(sliceType, timeStamp);
        return true;
    }

    /**
     * 停止VTP接收
     *
     * @return boolean
     */
    public boolean stopVtp() {
        // Stops and releases each receiver only if it is a VTP receiver. A missing or TCP receiver
        // makes the result false but is left in place, and stop deals with it next. stopAllVtp
        // runs in every case.
        Logger.debug(TAG, "stopVtp in");
        boolean ret = true;
        // 停止接收线程,释放资源
        if (videoReceiver != null && videoReceiver instanceof VtpHiSightReceiver) {
            videoReceiver.stop();
            videoReceiver.release();
            videoReceiver = null;
        } else {
            Logger.error(TAG, "ERROR : stopVtp in, mHiSightReceiver is null");
            ret = false;
        }
        if (audioReceiver != null && audioReceiver instanceof VtpHiSightReceiver) {
            audioReceiver.stop();
            audioReceiver.release();
            audioReceiver = null;
        } else {
            Logger.error(TAG, "ERROR : stopVtp in, mAudioHiSightReceiver is null");
            ret = false;
        }
        // 释放所有Vtp
        stopAllVtp();

        return ret;
    }

    /**
     * 获取时间戳缓存
     *
     * @param sliceType slice类型
     * @return long[]
     */
    public long[] getTimestamps(int sliceType) {
        return timeStampStore.getVideoData(sliceType);
    }

    /**
     * 获取媒体能力
     *
     * @param deviceType 对端设备类型
     * @return 媒体能力的JSON字符串
     */
    public String getMediaCapability(int deviceType) {
        // Cast-plus peers get slice_num_splice true and none_slice false; every other type gets
        // the reverse, and the remaining fields are fixed. Example for a non-cast-plus peer:
        // "slice_num_splice":false and "none_slice":true. If a put throws, the error is logged and
        // the partly filled object is returned.
        JSONObject capability = new JSONObject();
        boolean sliceNumSplice;
        boolean noneSlice;
        if (deviceType == ProjectionDevice.TYPE_HISIGHT_CAST_PLUS) {
            sliceNumSplice = true;
            noneSlice = false;
        } else {
            sliceNumSplice = false;
            noneSlice = true;
        }
        try {
            capability.put("h265_supported", false);
            capability.put("slice_num_splice", sliceNumSplice);
            capability.put("slice_num_advance", false);
            capability.put("max_inputbuffer_size_slice_num", 1);
            capability.put("slice_size_splice", false);
            capability.put("slice_size_advance", false);
            capability.put("max_inputbuffer_size_slice_size", 1);
            capability.put("none_slice", noneSlice);
        } catch (JSONException e) {
            Logger.error(TAG, "ERROR : getMediaCapability, JSONException is : " + e.toString());
        }
        String result = capability.toString();
        Logger.debug(TAG, "getMediaCapability out, return " + result);
        return result;
    }

    /**
     * 检测是否超过阈值时间未收到数据包
     *
     * @param timeThreshold 时间阈值
     * @return boolean
     */
    public boolean isRecvPacketTimeout(long timeThreshold) {
        // Uses the later of the two last-receive times, with a missing receiver counting as 0, and
        // compares it against uptimeMillis. Example: video 10,000, audio 10,400, now 12,000 and a
        // threshold of 1,500 give 1,600 > 1,500, so true. With no receivers, any uptime above the
        // threshold gives true.
        long videoLastRecvPacketTime = 0;
        if (videoReceiver != null) {
            videoLastRecvPacketTime = videoReceiver.getLastRecvTime();
        }
        long audioLastRecvPacketTime = 0;
        if (audioReceiver != null) {
            audioLastRecvPacketTime = audioReceiver.getLastRecvTime();
        }
        long res = Math.max(videoLastRecvPacketTime, audioLastRecvPacketTime);
        long uptimeMillis = SystemClock.uptimeMillis();
        Logger.debug(TAG,
                "IsRecvPacketRecentTime, time is " + uptimeMillis + ", res "
                        + res + ", videoLastRecvPacketTime " + videoLastRecvPacketTime
                        + ", audioLastRecvPacketTime " + audioLastRecvPacketTime
                        + ", timeThreshold is " + timeThreshold);
        return uptimeMillis - res > timeThreshold;
    }

    /**
     * Each event is only logged; an instance is handed to the NetworkMonitor built in start2.
     */
    private class NetworkListener implements NetworkStateListener {
        @Override
        public void onHostNetworkUnreachable() {
            Logger.debug(TAG, "onHostNetworkUnreachable");
        }

        @Override
        public void onLocalNetworkUnreachable() {
            Logger.debug(TAG, "onLocalNetworkUnreachable");
        }

        @Override
        public void onNetworkUnreachable() {
            Logger.debug(TAG, "onNetworkUnreachable");
        }

        @Override
        public void onNetworkGood() {
            Logger.debug(TAG, "onNetworkGood");
        }

        @Override
        public void onNetworkBad() {
            Logger.debug(TAG, "onNetworkBad");
        }
    }

    private final NetworkListener networkListener = new NetworkListener();

    /**
     * Checks the inputs in order: paramInfo, its media formats, the device, then the listener.
     * Each failure leaves a message for the final log and returns false. mediaFormats is stored
     * before the device check, so it stays set even when that check fails. The video queue is
     * created, or has its length updated. For cast-plus peers, an audio queue is set up and linked
     * to the video queue. VTP is used when paramInfo enables it and FtSocket is available;
     * otherwise TCP.
     */
    public boolean start2(ProjectionDevice device, int remotePort, ParamInfo paramInfo,
            Handler handler) {
        Logger.debug(TAG, "start in");
        String error = null;

        if (paramInfo == null) {
            error = "ERROR : ParamInfo is null";
        } else {
            mediaFormats = paramInfo.getMediaFormats();
            if (mediaFormats == null) {
                error = "ERROR : MediaFormats is null";
            } else {
                if (device == null || !device.isValidDevice()) {
                    error = "ERROR : device is illegal";
                } else {
                    if (mediaListener != null) {
                        // A missing handler is logged but does not stop the start.
                        if (handler == null) {
                            Logger.error(TAG, "ERROR : RtcpHandler is null");
                        }

                        if (videoRecvQueue == null) {
                            videoRecvQueue = new RecvQueueImpl(false, mediaFormats.getBufferLength(), 0);
                        } else {
                            videoRecvQueue.setBufferLength(mediaFormats.getBufferLength());
                        }

                        deviceType = device.getDeviceType();
                        if (isVtpDeviceType(deviceType)) {
                            synchronized (decoderLock) {
                                if (videoDecoder != null) {
                                    // Only a decoder that already exists gets the renderer here;
                                    // one built later by startVideoDecoder is not attached at this
                                    // point.
                                    videoDecoder.setFrameRenderer(avSyncController);
                                }
                            }
                            if (audioRecvQueue == null) {
                                // 音频缓存队列初始化
                                audioRecvQueue = new RecvQueueImpl(true, 0, 48000);
                            }
                            // Each queue is given the other as its peer, in both directions.
                            videoRecvQueue.setPeer(audioRecvQueue);
                            audioRecvQueue.setPeer(videoRecvQueue);
                        }
                        boolean ret;
                        if (paramInfo.isVtpEnabled() && FtSocket.isAvailable()) {
                            // 启动Vtp接收线程
                            ret = startVtpReceiver(device, remotePort, paramInfo, handler);
                        } else {
                            // 启动TCP接收线程
                            ret = startTcpReceiver(device, remotePort, paramInfo, handler);
                        }

                        // The quality timer and the network monitor start only after a successful start.
                        if (ret) {
                            // Each successful start creates a new Timer.
                            startQualityDetection();
                            if (networkMonitor == null) {
                                networkMonitor = new NetworkMonitor(context, device.getLocalIpAddress(),
                                        device.getRemoteIpAddress(), networkListener);
                            }
                        }

                        // 返回结果
                        return ret;
                    }

                    // Reached only when the listener is null, because the branch above returns.
                    error = "ERROR : MediaListener is null";
                }
            }
        }

        Logger.error(TAG, error);
        return false;
    }

    /**
     * 设置输出avsync解码后视频到Surface
     *
     * @param surface Surface
     * @return boolean
     */
    public boolean setSurface(Surface surface) {
        // Needs mediaFormats from start2 or startVtp. The video queue is resumed and the receiver
        // started before the surface is checked, so they run even when this returns false. The
        // same surface again returns true without preparing again. A new surface either creates a
        // decoder or stops the current one so it can be prepared again. The return value does not
        // report whether prepare or activate succeeded; that result is only logged.
        Logger.debug(TAG, "setSurface in " + surface);
        if (mediaFormats == null) {
            Logger.error(TAG,
                    "ERROR : setSurface fail, because of MediaFormats is null");
            return false;
        }

        // 启动接收线程
        if (videoRecvQueue != null) {
            videoRecvQueue.resume();
        }
        if (videoReceiver != null) {
            videoReceiver.start();
        } else {
            Logger.error(TAG, "ERROR : play in, mHiSightReceiver is null");
        }

        synchronized (decoderLock) {
            if (surface == null || !surface.isValid()) {
                Logger.error(TAG,
                        "ERROR : setSurface fail, because of invalid surface");
                return false;
            } else if (surface == this.surface) {
                Logger.error(TAG, "WARNING : setSurface duplicate");
                return true;
            }
            this.surface = surface;
            if (videoDecoder == null) {
                Logger.error(TAG, "ERROR : setSurface in, but VideoDecoder is null!");
                // The lock is already held here; Java monitors are reentrant, so startVideoDecoder
                // can take it again.
                startVideoDecoder(false);
            } else {
                videoDecoder.stop();
            }
        }

        // 在新线程中准备并启动解码器
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                } catch (IllegalArgumentException | SecurityException e) {
                    Logger.error(TAG,
                            "ERROR : setThreadPriority Exception : " + e.toString());
                }
                synchronized (decoderLock) {
                    // A release() that ran before this thread took the lock has cleared the decoder.
                    if (videoDecoder == null) {
                        Logger.error(TAG, "ERROR : setSurface thread, but VideoDecoder is null");
                        return;
                    }
                    // Uses the surface passed to this call, captured by the thread. activate runs
                    // only if prepare succeeded.
                    boolean ret = videoDecoder.prepare(surface, mediaFormats, deviceType);
                    if (ret) {
                        ret = videoDecoder.activate();
                    } else {
                        Logger.debug(TAG,
                                "setSurface thread, prepareVideoDecoder failed");
                    }
                    Logger.debug(TAG, "setSurface thread end, result is " + ret);
                }
            }
        }, "SetSurfaceThread");
        thread.start();

        return true;
    }

    /**
     * avsync回调注册
     *
     * @param avSyncCallBack avsync回调
     * @return boolean
     */
    public boolean addAvSyncCallback(IAvSyncCallback avSyncCallBack) {
        Logger.debug(TAG,
                "ITaskBinder addAvSyncCallback : " + (avSyncCallBack != null));
        // Fails for a null callback or after release has cleared the manager.
        if (avSyncCallBack != null && avSyncCallbackManager != null) {
            avSyncCallbackManager.addCallback(avSyncCallBack);
            return true;
        }
        return false;
    }

    /**
     * avsync回调取消注册
     *
     * @param avSyncCallBack avsync回调
     * @return boolean
     */
    public boolean removeAvSyncCallback(IAvSyncCallback avSyncCallBack) {
        Logger.debug(TAG,
                "ITaskBinder removeAcSyncCallback : " + (avSyncCallBack != null));
        if (avSyncCallBack != null && avSyncCallbackManager != null) {
            avSyncCallbackManager.removeCallback(avSyncCallBack);
            return true;
        }
        return false;
    }

    /**
     * 启始vtp接收
     *
     * @param device ProjectionDevice
     * @param remotePort int
     * @param paramInfo ParamInfo
     * @param rtcpHandler RtcpHandler
     * @return boolean
     */
    public boolean startVtp(ProjectionDevice device, int remotePort, ParamInfo paramInfo,
            Handler rtcpHandler) {
        // Needs a video queue already built by start2 or startVideoDecoder, and VTP enabled and
        // available. Unlike start2, it builds no queues, links no audio peer and starts no quality
        // timer or monitor. Every path that returns false has set errorMsg, so the log below
        // always has a message.
        String errorMsg;
        boolean result = true;
        Logger.debug(TAG, "startVtp in");
        if (paramInfo == null) {
            errorMsg = "ERROR : ParamInfo is null";
            result = false;
        } else {
            mediaFormats = paramInfo.getMediaFormats();
            if (mediaFormats == null) {
                errorMsg = "ERROR : MediaFormats is null";
                result = false;
            } else if (device == null || !device.isValidDevice()) {
                errorMsg = "ERROR : device is illegal";
                result = false;
            } else {
                if (rtcpHandler == null) {
                    Logger.error(TAG, "ERROR : RtcpHandler is null");
                }

                if (videoRecvQueue == null || mediaListener == null) {
                    errorMsg = "ERROR : HiSightRecvQueue is null";
                    result = false;
                } else if (!paramInfo.isVtpEnabled() || !FtSocket.isAvailable()) {
                    errorMsg = "ERROR : startVtp with unsupported Vtp, return false";
                    result = false;
                } else {
                    // 启动Vtp接收线程
                    result = startVtpReceiver(device, remotePort, paramInfo, rtcpHandler);
                    Logger.debug(TAG, "startVtp out, return " + result);
                    return result;
                }
            }
        }
        if (!result) {
            Logger.error(TAG, errorMsg);
        }
        return result;
    }

    /**
     * 暂停
     * @return boolean
     */
    public boolean pause() {
        // Clearing the surface means a later setSurface with the same surface prepares the decoder
        // again instead of being treated as a duplicate. The decoders, receivers and queues are
        // kept; only decoding stops. Always returns true.
        Logger.debug(TAG, "pause in");
        boolean result = false;
        synchronized (decoderLock) {
            surface = null;
            // 处理解码流程
            if (videoDecoder != null) {
                videoDecoder.stop();
            }
            if (audioDecoder != null) {
                audioDecoder.stop();
            }
            result = true;
        }
        if (networkMonitor != null) {
            networkMonitor.pause();
        }
        Logger.debug(TAG, "pause out, return " + result);
        return result;
    }

    /**
     * 停止
     * @return boolean
     */
    public boolean stop() {
        // Tears down in order: the quality timer, the VTP receivers, any remaining TCP receivers,
        // then the decoders and sockets under the lock, and finally the queues. The result is true
        // only when both the video decoder and the video queue existed. The video decoder is
        // stopped but kept for release. Reconnecting over TCP with pre-bound sockets means calling
        // bindRecvSockets again, since the sockets are closed here.
        Logger.debug(TAG, "stop in");
        boolean ret = false;

        if (qualityTimer != null) {
            qualityTimer.cancel();
            qualityTimer = null;
        }

        // 停Vtp传输方式
        stopVtp();
        // 停TCP传输方式
        if (videoReceiver != null) {
            videoReceiver.stop();
            videoReceiver.release();
            videoReceiver = null;
        }
        if (audioReceiver != null) {
            audioReceiver.stop();
            audioReceiver.release();
            audioReceiver = null;
        }

        synchronized (decoderLock) {
            surface = null;
            // 处理解码流程
            if (videoDecoder != null) {
                videoDecoder.stop();
                ret = true;
            } else {
                Logger.error(TAG, "ERROR : stop in, VideoDecoder is null");
                ret = false;
            }
            if (audioDecoder != null) {
                audioDecoder.stop();
                // It reads the audio queue dropped below, so the next play() makes a new one.
                audioDecoder = null;
            } else {
                Logger.error(TAG, "ERROR : stop in, AudioDecoder is null");
            }
            closeSockets();
        }

        // Dropping the queues makes the next start2 or startVideoDecoder build new ones.
        if (videoRecvQueue != null) {
            videoRecvQueue.stop();
            videoRecvQueue = null;
        } else {
            Logger.error(TAG, "ERROR : stop in, HiSightRecvQueue is null");
            ret = false;
        }

        if (audioRecvQueue != null) {
            audioRecvQueue.stop();
            audioRecvQueue = null;
        }

        Logger.debug(TAG, "stop out, return " + ret);
        return ret;
    }

}
