/*
 * Receives framed video and audio data from a USB device and plays it. Video frames go to the
 * decodeH264 of a MediaCodecUtil built on the TextureView's surface, and audio frames go to a mono
 * PCM AudioTrack. initData opens the device and sends the Android Open Accessory handshake. A
 * single-thread pool then finds the bulk endpoints and runs a read loop, which rebuilds each
 * length-prefixed frame from 16384-byte chunks. A separate thread keeps calling showFrameData for
 * display, and the volatile isReceiverMessage flag stops both loops on destroy or detach.
 */
package com.cyrivia.wiredprojection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyrivia.castplus.R;
import com.cyrivia.castplus.Utils;
import com.cyrivia.receivers.USBDevicesReceiver;
import com.cyrivia.util.SharePreferenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理界面按键事件，
 */
public class PlayerActivity extends AppCompatActivity implements USBDevicesReceiver.USBDevicesListener {

    private static final String TAG = "com.cyrivia.PlayerAC";
    /**
     * Action of the broadcast that carries the permission answer. The PendingIntent and the
     * receiver's filter both use it, so the two must match.
     */
    private static final String USB_ACTION = "com.android.example.USB_PERMISSION";
    /**
     * Audio output layout is 44100 Hz, mono, 16-bit PCM. Incoming audio bytes are written
     * unconverted, so they are played as this layout.
     */
    private final static int SAMPLERATEINHZ = 44100;
    private final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Header type tags are compared against the byte count of a header read, not against a byte
     * inside it. A 4-byte header means video and an 8-byte header means audio; the same values are
     * kept in currentDataType.
     */
    private static final int VIDEO_DATA = 4;
    private static final int AUDIO_DATA = 8;
    /**
     * Computed once when the class loads and used as the AudioTrack buffer size.
     */
    private final static int minbuffersize = AudioTrack.getMinBufferSize(SAMPLERATEINHZ, CHANNEL_CONFIG, AUDIO_FORMAT);
    /**
     * Display size in pixels, filled by initView; setVideoRotation derives its margins from it.
     */
    public int mScreenWidth;
    public int mScreenHeigh;
    /*usb连接设备*/
    private UsbManager mUsbManager;

    /*usb广播接收者*/
    private USBDevicesReceiver mUSBDevicesReceiver;
    /*设备的集合*/
    private static HashMap<String, UsbDevice> deviceList;
    /*上下文*/
    private Context mContext;

    /*线程池*/
    private ExecutorService mThreadPool;
    /*usb 设备通道*/
    private UsbDeviceConnection mUsbDeviceConnection;

    /*usb 设备的接口*/
    private UsbInterface mUsbInterface;
    /*video播放器*/
    private MediaCodecUtil codecUtil;

    private TextureView surfaceView;



    /*显示表面的宽度*/
    private int mVideoWidth;

    /*显示表面的高度*/
    private int mVideoHeigh;

    /*usb outpoint*/
    private UsbEndpoint mUsbEndpointOut;

    /*usb input point*/
    private UsbEndpoint mUsbEndpointIn;

    /*字节接收存储*/
    private byte[] mTarByte;

    /**
     * Delivers the permission answer as a USB_ACTION broadcast to the receiver registered in
     * initData.
     */
    private PendingIntent mPendingIntent;


    /**
     * Shared stop flag for the read loop and the frame display thread. It is volatile so a false
     * written on the UI thread is seen by both.
     */
    private volatile boolean isReceiverMessage = true;

    /**
     * Rotation step from 0 to 3, advanced by the Enter and D-pad center keys.
     */
    private int keyNum;


    /**
     * Kind of frame being rebuilt: VIDEO_DATA, AUDIO_DATA, or 0 while waiting for a header.
     */
    private static int currentDataType;

    /**
     * Gates the cleanup in detachedDevices. It is set true once a permission request is made and
     * cleared in onDestroy.
     */
    private boolean isDetached = false;


    /**
     * Created and started in openAudio; it stays null if construction failed, which the audio
     * branch checks.
     */
    private AudioTrack mAudioTrack;

    /**
     * One params object reused by every rotation step, so a gravity set by step 3 stays for later
     * steps.
     */
    public FrameLayout.LayoutParams lp;






    /**
     * The surface listener is set before initData submits the USB work. openAudio runs only after
     * that, so the track is created while device setup is already under way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        surfaceView = findViewById(R.id.surfaceView);
        initView();
        initData();
        openAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 界面主要控件的初始化
     */
    private void initView() {
        //获取屏幕的物理尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeigh = displayMetrics.heightPixels;
        // MATCH_PARENT base; rotation steps only change its margins and gravity.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        /*surfaceView 回调*/
        surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, final int width, final int height) {
                mVideoHeigh = height;
                mVideoWidth = width;
                // The codec is created once per surface lifetime. A new display thread is started
                // on every availability callback.
                if (codecUtil == null) {
                    codecUtil = new MediaCodecUtil(surfaceTexture, height, width);
                    codecUtil.startCodec();
                }
                Thread videoThread = new Thread(new VideoPlayPlayerThread());
                videoThread.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Stopping and nulling the codec makes the read loop skip decoding. The audio
                // track is also stopped and released here, and onDestroy stops it again through
                // isAudioClose.
                if (codecUtil != null) {
                    codecUtil.stopCodec();
                    codecUtil = null;
                }
                try {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Increments the shared screen counter and persists it under the wiredscreennum key.
        SharePreferenceUtils.putInt(this, "wiredscreennum", ++Utils.mWiredScreenNum);
        mContext = getApplicationContext();
        mUsbManager = ((UsbManager) getSystemService(Context.USB_SERVICE));
        deviceList = mUsbManager.getDeviceList();
        // A single worker runs tasks one after another, and initDevice and loopReceiverMessage
        // rely on that order.
        mThreadPool = Executors.newFixedThreadPool(1);
        // Constructed with this activity as its listener, so its reports arrive through the
        // USBDevicesListener methods below.
        mUSBDevicesReceiver = new USBDevicesReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(USB_ACTION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUSBDevicesReceiver, intentFilter);
        // Request code 0 and no flags; the broadcast's USB_ACTION matches the filter registered
        // above.
        mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(USB_ACTION), 0);
        openDevice();

    }

    /**
     * 打开usb设备
     */
    private void openDevice() {
        // Only devices whose first interface is vendor-specific or still-image class are
        // considered. With permission, the handshake runs at once; otherwise permission is
        // requested. Every matching device is handled, so the last one opened ends up holding the
        // connection field.
        if (deviceList != null) {
            Collection<UsbDevice> usbDeviceSet = deviceList.values();
            for (UsbDevice usbDevice : usbDeviceSet) {
                if (usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC || usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                    if (mUsbManager.hasPermission(usbDevice)) {
                        initAccessory(usbDevice);
                    } else {
                        // Marks a pending device so that a later detach runs the full cleanup.
                        isDetached = true;
                        //申请权限
                        mUsbManager.requestPermission(usbDevice, mPendingIntent);
                    }

                }
            }
        }

    }

    /**
     * 初始化设备,启用接受子线程，循环读取usb数据流
     */
    private void initAccessory(UsbDevice usbDevice) {
        // Opens the device and sends six identifying strings at indices 0 to 5. It then sends
        // request 53, which asks the device to restart in accessory mode. If the device cannot be
        // opened, the method returns without doing anything.
        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
        if (mUsbDeviceConnection == null) {
            return;
        }
        initStringControlTransfer(mUsbDeviceConnection, 0, "NEWLINK, Inc.");
        initStringControlTransfer(mUsbDeviceConnection, 1, "NewLinkCast");
        initStringControlTransfer(mUsbDeviceConnection, 2, "Android CableCast");
        initStringControlTransfer(mUsbDeviceConnection, 3, "1.0");
        initStringControlTransfer(mUsbDeviceConnection, 4, "http://203.0.113.10/file/update/app/CastApp.apk");
        initStringControlTransfer(mUsbDeviceConnection, 5, "0123456789");
        // Vendor-type, host-to-device request 53 with no data. The device then re-enumerates,
        // which is why initDevice reads the device list again.
        mUsbDeviceConnection.controlTransfer(0x40, 53, 0, 0, new byte[]{}, 0, 100);
        initDevice();
    }

    /**
     * 初始usb control control通道
     */
    private void initStringControlTransfer(UsbDeviceConnection deviceConnection, int index, String string) {
        // Request 52 sends one identifying string at the given index, with a 100 ms timeout.
        deviceConnection.controlTransfer(0x40, 52, 0, index, string.getBytes(), string.length(), 100);
    }

    /**
     * usb 初始化
     */
    private void initDevice() {
        // On the pool thread, looks for a permitted device with an accessory-mode product id. It
        // collects the bulk IN and OUT endpoints of that device's first interface, waits 300 ms,
        // and queues the read loop.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                /*重新枚举为配件的设备不在 onCreate 时的列表中*/
                deviceList = mUsbManager.getDeviceList();
                Collection<UsbDevice> usbDeviceSet = deviceList.values();
                /*判断当前usb是否连接设备*/
                if (!usbDeviceSet.isEmpty()) {
                    // If devices are present but none qualifies, the task just ends and the screen
                    // stays open with nothing being read.
                    for (UsbDevice usbDevice : usbDeviceSet) {
                        int productId = usbDevice.getProductId();
                        // 0x2D00 and 0x2D01 are the accessory-mode product ids; any other device
                        // is skipped.
                        if (productId != 0x2D00 && productId != 0x2D01) {
                            continue;
                        }
                        if (mUsbManager.hasPermission(usbDevice)) {
                            /*获取设备通道*/
                            if (mUsbDeviceConnection != null) {
                                /*获取USB的接口*/
                                mUsbInterface = usbDevice.getInterface(0);
                                /*获取该接口端点位*/
                                int endpointCount = mUsbInterface.getEndpointCount();
                                for (int i = 0; i < endpointCount; i++) {
                                    /*根据端点地址和类型获取对应端点*/
                                    UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);
                                    /*获取到类型为批量传输端点*/
                                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                        // If an interface has several bulk endpoints in one
                                        // direction, the last one wins.
                                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && mUsbEndpointOut != endpoint) {
                                            mUsbEndpointOut = endpoint;
                                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && mUsbEndpointIn != endpoint) {
                                            mUsbEndpointIn = endpoint;
                                        }

                                    }
                                }
                                /*判读是否正确获取到端点*/
                                if (mUsbEndpointOut != null && mUsbEndpointIn != null) {
                                    try {
                                        Thread.sleep(300);
                                        // The task returns right after queueing so it frees the
                                        // single pool thread; the read loop cannot start until
                                        // then.
                                        loopReceiverMessage();
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }


                            }
                        }
                    }
                } else {
                    // The toast must be posted to the UI thread, while finish is called straight
                    // from the pool thread.
                    runOnUiThread(() -> Toast.makeText(mContext, "请重新检测USB连接状态", Toast.LENGTH_SHORT).show());
                    PlayerActivity.this.finish();
                }
            }
        });
    }

    /**
     * 循环读取获取usb的数据
     */
    private void loopReceiverMessage() {
        // Reassembles frames one at a time. A header read of up to 8 bytes gives the type and
        // tarLen. currentPacket counts the full 16384-byte chunks still to read; it is 0 when only
        // the remainder is left, -1 when the frame is complete, and -2 after delivery. A failed or
        // timed-out read (3000 ms) leaves the state unchanged, and the next pass retries it.
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                /*是否等待接收数据描述标志位*/
                boolean transDesc = true;
                /*已接收完整包的序号*/
                int receivedPackets = 0;
                // Total frame length taken from the header.
                int tarLen = 0;
                /*剩余待接收的完整包数*/
                int currentPacket = 0;
                byte[] buffer;
                // Keeps spinning even while the connection or endpoint is null, until
                // isReceiverMessage is cleared.
                while (isReceiverMessage) {

                    if (mUsbDeviceConnection != null && mUsbEndpointIn != null) {
                        /**
                         * 判断是否传输文件描述
                         */
                        if (transDesc) {
                            receivedPackets = 0;
                            buffer = new byte[8];
                            int received;
                            try {
                                // Any other byte count, or a length that is not positive, keeps
                                // the loop in header mode.
                                received = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, 3000);
                                if (received == VIDEO_DATA) {
                                    tarLen = Utils.byteArrayToInt(buffer);
                                    if (tarLen > 0) {
                                        // Example: a tarLen of 40000 gives 2 full chunks (32768
                                        // bytes) and a 7232-byte remainder that is read later.
                                        currentPacket = tarLen / 16384;
                                        mTarByte = new byte[tarLen];
                                        currentDataType = VIDEO_DATA;
                                        transDesc = false;
                                    }
                                } else if (received == AUDIO_DATA) {
                                    byte[] lengthBytes = new byte[4];
                                    // receivedPackets was just set to 0, so this copies the first
                                    // 4 header bytes.
                                    System.arraycopy(buffer, receivedPackets, lengthBytes, 0, lengthBytes.length);
                                    tarLen = Utils.byteArrayToInt(lengthBytes);
                                    if (tarLen > 0) {
                                        currentPacket = tarLen / 16384;
                                        mTarByte = new byte[tarLen];
                                        currentDataType = AUDIO_DATA;
                                        transDesc = false;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            /*获取video数据位*/
                            if (currentDataType == VIDEO_DATA) {

                                // Each full chunk is copied at offset 16384 × its chunk number.
                                // For 40000 bytes, the chunks fill offsets 0 and 16384 and leave
                                // currentPacket at 0 for the remainder.
                                if (currentPacket > 0) {
                                    buffer = new byte[16384];
                                    try {
                                        int received = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, 3000);
                                        if (received > 0) {
                                            /*长度为整包倍数时，最后一个整包即收完*/
                                            if (tarLen % 16384 == 0 && currentPacket == 1) {
                                                currentPacket = -1;
                                            } else {
                                                currentPacket--;
                                            }
                                            System.arraycopy(buffer, 0, mTarByte, buffer.length * receivedPackets, buffer.length);
                                            receivedPackets++;
                                            // Restarts the loop so the next chunk is read before
                                            // any completion check runs.
                                            continue;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (currentPacket == 0) {
                                    // For 40000 bytes, rem is 7232 and is copied at 40000 − 7232 =
                                    // 32768, after which currentPacket becomes -1.
                                    int rem = tarLen % 16384;
                                    buffer = new byte[rem];
                                    try {
                                        int received = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, 3000);
                                        if (received > 0) {
                                            currentPacket--;
                                            // A frame shorter than one chunk is the remainder
                                            // buffer itself, so that buffer replaces mTarByte
                                            // instead of being copied into it.
                                            if (tarLen < 16384) {
                                                mTarByte = buffer;
                                            } else {
                                                System.arraycopy(buffer, 0, mTarByte, tarLen - rem, buffer.length);
                                            }
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Passes the whole frame to the decoder if one exists, then
                                // returns to header mode. The value -2 keeps every branch idle
                                // until a new header sets currentPacket again.
                                if (currentPacket == -1) {
                                    try {
                                        if (codecUtil != null) {
                                            codecUtil.decodeH264(mTarByte, 0, mTarByte.length);
                                        }
                                        transDesc = true;
                                        currentPacket = -2;
                                        receivedPackets = 0;
                                        currentDataType = 0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            /*获取audio 数据位*/
                            else if (currentDataType == AUDIO_DATA) {
                                // Follows the video chunk and remainder steps exactly; only the
                                // completion step differs.
                                if (currentPacket > 0) {
                                    buffer = new byte[16384];
                                    try {
                                        int received = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, 3000);
                                        if (received > 0) {
                                            /*长度为整包倍数时，最后一个整包即收完*/
                                            if (tarLen % 16384 == 0 && currentPacket == 1) {
                                                currentPacket = -1;
                                            } else {
                                                currentPacket--;
                                            }
                                            System.arraycopy(buffer, 0, mTarByte, buffer.length * receivedPackets, buffer.length);
                                            receivedPackets++;
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }
                                if (currentPacket == 0) {
                                    int rem = tarLen % 16384;
                                    buffer = new byte[rem];
                                    try {
                                        int received = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, 3000);
                                        if (received > 0) {
                                            currentPacket--;
                                            if (tarLen < 16384) {
                                                mTarByte = buffer;
                                            } else {
                                                System.arraycopy(buffer, 0, mTarByte, tarLen - rem, buffer.length);
                                            }
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A copy of the frame goes to the track. The state returns to
                                // header mode only when a track exists.
                                if (currentPacket == -1) {
                                    try {
                                        if (mAudioTrack != null) {
                                            byte[] pcmData = new byte[mTarByte.length];
                                            System.arraycopy(mTarByte, 0, pcmData, 0, mTarByte.length);
                                            // In stream mode this write blocks until the data is
                                            // queued, so the pace of playback also paces the read
                                            // loop.
                                            mAudioTrack.write(pcmData, 0, pcmData.length);

                                            transDesc = true;
                                            currentPacket = -2;
                                            receivedPackets = 0;
                                            currentDataType = 0;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }

                }


            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Steps the rotation 0→1→2→3→0. Back finishes the activity, and every event is still
        // passed on to super.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            keyNum++;
            if (keyNum > 3) {
                keyNum = 0;
            }
            setVideoRotation(keyNum);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);

    }


    /**
     * 改屏依屏
     */
    private void setVideoRotation(int rotationStep) {
        // Width over height; for example, 1920×1080 gives 1.777….
        float aspectRatio = (float) mScreenWidth / (float) mScreenHeigh;
        switch (rotationStep) {
            case 0:
                surfaceView.setRotation(0);
                lp.setMargins(0, 0, 0, 0);
                surfaceView.setLayoutParams(lp);
                break;
            case 1:
                surfaceView.setRotation(270);
                // For 1920×1080: -(int)(1920×1.777… − 1920)/2 = -1493/2 = -746, and -(1920 −
                // 1080)/2 = -420. The view is laid out at 3412×1920, so once turned, its width
                // matches the 1920-pixel screen width.
                int horizontalMargin270 = -(int) (mScreenWidth * aspectRatio - mScreenWidth) / 2;
                int verticalMargin270 = -(mScreenWidth - mScreenHeigh) / 2;
                lp.setMargins(horizontalMargin270, verticalMargin270, horizontalMargin270, verticalMargin270);
                surfaceView.setLayoutParams(lp);
                break;
            case 2:
                surfaceView.setRotation(180);
                lp.setMargins(0, 0, 0, 0);
                surfaceView.setLayoutParams(lp);
                break;
            case 3:
                surfaceView.setRotation(90);
                // Uses the same margins as step 1. This step also centers the view, and that
                // gravity stays on lp for later steps.
                int horizontalMargin90 = -(int) (mScreenWidth * aspectRatio - mScreenWidth) / 2;
                int verticalMargin90 = -(mScreenWidth - mScreenHeigh) / 2;
                lp.setMargins(horizontalMargin90, verticalMargin90, horizontalMargin90, verticalMargin90);
                lp.gravity = Gravity.CENTER;
                surfaceView.setLayoutParams(lp);
                break;
            default:
                break;
        }
    }


    /**
     * Loops without pause and re-reads codecUtil on each pass, so it stops calling once the
     * surface callback has nulled the codec.
     */
    public class VideoPlayPlayerThread implements Runnable {

        @Override
        public void run() {
            while (isReceiverMessage) {
                if (codecUtil != null) {
                    codecUtil.showFrameData();
                }
            }
        }
    }

    /**
     * Stops and releases the track. If stop or release throws IllegalStateException, the reference
     * is dropped.
     */
    private boolean isAudioClose() {
        boolean free = true;
        try {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                return true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mAudioTrack = null;
            free = false;
        }

        if (mAudioTrack == null) {
            return true;
        } else {
            return free;
        }
    }

    @Override
    protected void onDestroy() {
        // The loop flag is cleared first so both loops end. Then audio, the interface and the
        // connection are released, the receiver is unregistered, the pool worker is interrupted,
        // and the codec is stopped.
        isDetached = false;
        isReceiverMessage = false;
        isAudioClose();
        //释放usb通道 释放主动持有的接口
        if (mUsbDeviceConnection != null) {
            if (mUsbInterface != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
            }
            mUsbDeviceConnection.close();
            // Nulled so that a read loop still running stops reading.
            mUsbDeviceConnection = null;
        }
        mUsbEndpointIn = null;
        unregisterReceiver(mUSBDevicesReceiver);
        mThreadPool.shutdownNow();
        if (codecUtil != null) {
            codecUtil.stopCodec();
        }
        super.onDestroy();
    }

    @Override
    public void attachedDevices() {

    }

    @Override
    public void openAccessoryModel(UsbDevice usbDevice) {
        // Runs the accessory handshake on the device that the receiver reports.
        initAccessory(usbDevice);
    }

    @Override
    public void detachedDevices() {
        // The full teardown runs only when isDetached is set. Either way the flag ends up true and
        // the activity finishes.
        try {
            if (isDetached) {
                isDetached = false;
                isReceiverMessage = false;
                //释放usb通道 释放主动持有的接口
                if (mUsbDeviceConnection != null) {
                    if (mUsbInterface != null) {
                        mUsbDeviceConnection.releaseInterface(mUsbInterface);
                    }
                    mUsbDeviceConnection.close();
                    mUsbDeviceConnection = null;
                }
                mUsbEndpointIn = null;
                if (!mThreadPool.isShutdown()) {
                    mThreadPool.shutdownNow();
                }
                if (codecUtil != null) {
                    codecUtil.stopCodec();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isDetached = true;
        finish();

    }

    @Override
    public void onRespondPermission(boolean result) {
        // A refused permission closes the screen; a grant needs no action here.
        if (!result) {
            finish();
        }
    }

    /**
     * Appends the bytes to aaa.pcm at the root of shared external storage, opening and closing the
     * file on each call. Failures are only logged.
     */
    private static void writeFile(byte[] bytes) {

        File publicDirectory = Environment.getExternalStoragePublicDirectory("");
        File file = new File(publicDirectory + "/aaa.pcm");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }




    /*打开音频*/
    private void openAudio() {
        Log.d(TAG, "openAudio: ");
        try {
            // Builds a streaming track with the minimum buffer size and starts it at once, so each
            // write plays as soon as it is queued. If construction fails, the field stays null.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATEINHZ,
                    CHANNEL_CONFIG, AUDIO_FORMAT, minbuffersize, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
