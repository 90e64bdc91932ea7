package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Project Device.<br>
 */
public class ProjectionDevice implements Parcelable {
    
    /**
     * Miracast protocol type.<br>
     */
    public static final int CAPABILITY_MIRACAST = 1;
    
    /**
     * HW Mirror protocol type.
     */
    public static final int CAPABILITY_HW_MIRROR = 2;
    
    /**
     * DLNA over LAN protocol type.<br>
     */
    public static final int CAPABILITY_DLNA_OVER_LAN = 4;
    
    /**
     * DLNA over P2P protocol type.<br>
     */
    public static final int CAPABILITY_DLNA_OVER_P2P = 8;
    
    /**
     * Each capability is a distinct bit (1, 2, 4, 8, 16, 32), so several can be combined in one
     * int mask. CAPABILITY_UNSPEC (0) is the empty mask.
     */
    public static final int CAPABILITY_CHROMECAST = 16;
    
    /**
     * HiSight投屏平台.<br>
     */
    public static final int CAPABILITY_HISIGHT = 32;
    
    /**
     *Reserved Type.<br>
     */
    public static final int CAPABILITY_UNSPEC = 0;
    
    /**
     * setSessionKey rejects any key shorter than this many bytes and keeps the previous key.
     */
    private static final int SESSION_KEY_MIN_LEN = 16;
    
    /**
     * The port range is exclusive at this end: setSocketPort accepts 1 to 65535, so 0 is rejected
     * just like -1.
     */
    private static final int MIN_PORT = 0;
    
    private static final int MAX_PORT = 65535;
    
    /**
     * No socket port.<br>
     */
    public static final int INVALID_PORT = -1;
    
    /**
     * 设备类别，进群设\接收方或接入方\独立设备或群组设备的设备合计类型 1对1.<br>
     */
    public static final int TYPE_1_TO_1 = 0;
    
    /**
     * 设备类别，进群设\接收方或接入方\独立设备或群组设备的设备合计类型 1对多 .<br>
     */
    public static final int TYPE_1_TO_MANY = 1;
    
    public static final int BASE = 1;
    
    /**
     * 设备种类，设备主类型:华为投屏/Others.<br>
     */
    public static final int TYPE_OTHERS = 0;
    
    /**
     * 设备种类，设备主类型:华为投屏/HiSight投屏/第三方投屏设备/软件终端.<br>
     */
    public static final int TYPE_SCREEN_PLAYER = 1;
    
    /**
     * 设备种类，子类别，终端子类别：华为/智慧屏 特殊应用类 非配置 其他.<br>
     */
    public static final int TYPE_HW_TV = 2;
    
    /**
     * 设备种类，子类别，终端子类别：华为/音箱 .<br>
     */
    public static final int TYPE_SOUND_BOX = 3;
    
    /**
     * 设备种类，子类别，终端子类别：车载 .<br>
     */
    public static final int TYPE_HISIGHT_HICAR = 4;
    
    /**
     * 设备种类，子类别，终端子类别：电脑 .<br>
     */
    public static final int TYPE_HISIGHT_MATEBOOK = 5;
    
    /**
     * 设备种类，子类别，终端子类别：平板 .<br>
     */
    public static final int TYPE_HISIGHT_PAD = 6;
    
    /**
     * 设备种类，子类别，终端子类别：手机 .<br>
     */
    public static final int TYPE_HISIGHT_CAST_PLUS = 7;
    
    /**
     * 设备种类，子类别，终端子类别：轻量级平台设备 .<br>
     */
    public static final int DEVICE_HISIGHT_CAST_LIGHT = 8;
    
    /**
     * 设备种类，子类别，终端子类别：联通盒子 .<br>
     */
    public static final int DEVICE_HISIGHT_SMART_SCREEN_UNF = 9;
    
    public static final int TYPE_SUB_PAD_HUAWEI = 0;
    
    public static final int OFFSET_1 = 1;
    
    public static final int OFFSET_2 = 2;
    
    public static final int OFFSET_3 = 3;
    
    public static final int OFFSET_4 = 4;
    
    public static final int OFFSET_5 = 5;
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public static final Parcelable.Creator<ProjectionDevice> CREATOR =
            new Parcelable.Creator<ProjectionDevice>() {
                public ProjectionDevice createFromParcel(Parcel in) {
                    String tmpDeviceName = in.readString();
                    String deviceId = in.readString();
                    int tmpDeviceType = in.readInt();
                    int tmpDeviceSubtype = in.readInt();
                    int bConnectType = in.readInt();
                    String localIp = in.readString();
                    String remoteIp = in.readString();
                    int remotePort = in.readInt();
                    byte[] tmpSessionKey = in.createByteArray();
                    // The connect type passes through the constructor again, so the same
                    // HiCar/MateBook rule applies on the receiving side.
                    ProjectionDevice device = new ProjectionDevice(tmpDeviceName, deviceId,
                            tmpDeviceType, tmpDeviceSubtype, bConnectType);
                    // Values go through the validating setters. An illegal IP, an out-of-range
                    // port or a null or short key is dropped, leaving null, -1 or null.
                    device.setLocalIpAddress(localIp);
                    device.setRemoteIpAddress(remoteIp);
                    device.setSocketPort(remotePort);
                    device.setSessionKey(tmpSessionKey);
                    return device;
                }
                
                public ProjectionDevice[] newArray(int size) {
                    return new ProjectionDevice[size];
                }
            };
    
    private static final String TAG = "ProjectionDevice";
    
    private int mAuthMode;
    
    private long mAuthTime;
    
    private String mDeviceName;
    
    private String mIndication;
    
    private int mDeviceType;
    
    private int mDeviceSubtype;
    
    private String mLocalIpAddress = null;
    
    private String mRemoteIpAddress = null;
    
    private int mRemotePort = INVALID_PORT;
    
    private byte[] mSessionKeys;
    
    private int mConnectType;
    
    /**
     * Constructor.<br>
     * 
     * @param tmpDeviceName String
     * @param deviceIndication String
     * @param tmpDeviceType int
     */
    public ProjectionDevice(String tmpDeviceName, String deviceIndication, int tmpDeviceType) {
        // Subtype and connect type both default to 0.
        this(tmpDeviceName, deviceIndication, tmpDeviceType, 0, 0);
    }
    
    /**
     * Constructor.<br>
     * 
     * @param tmpDeviceName String
     * @param deviceIndication String
     * @param tmpDeviceType int
     * @param tmpDeviceSubtype int
     * @param bConnectType int
     */
    public ProjectionDevice(String tmpDeviceName, String deviceIndication, int tmpDeviceType, int tmpDeviceSubtype, int bConnectType) {
        this.mDeviceName = tmpDeviceName;
        this.mIndication = deviceIndication;
        this.mDeviceType = tmpDeviceType;
        this.mDeviceSubtype = tmpDeviceSubtype;
        // A connect type of TYPE_1_TO_MANY is kept only for HiCar and MateBook devices; everything
        // else is stored as 0. For example, (type 4, connect 1) keeps 1, but (type 6, connect 1)
        // becomes 0.
        if(bConnectType == TYPE_1_TO_MANY && (tmpDeviceType == TYPE_HISIGHT_HICAR || tmpDeviceType == TYPE_HISIGHT_MATEBOOK)) {
            this.mConnectType = bConnectType;
        }
        else {
            this.mConnectType = 0;
        }
    }
    
    private static boolean isIpLegal(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Pattern pattern = Pattern
                .compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return true;
        }
        return false;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equal only when both name and id match; a null name or id on the argument gives false.
        if (obj instanceof ProjectionDevice) {
            ProjectionDevice object = (ProjectionDevice)obj;
            if (object.mDeviceName != null && object.mDeviceName.equals(mDeviceName)) {
                if (object.mIndication != null && object.mIndication.equals(mIndication)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 返回认证方式 .<br>
     * @return  get authentication mode
     */
    public int getAuthMode() {
        return mAuthMode;
    }
    
    /**
     * 返回认证时间 .<br>
     * @return  get authentication time
     */
    public long getAuthTime() {
        return mAuthTime;
    }
    
    /**
     * 设备连接类型，区分采用自动开启连接认证的一对多设备 .<br>
     *      0：原一对多连接方式
     *      1: 需要自动连接认证的一对多连接方式，应用于车机/MateBook等设备
     * @return  device connect mode
     */
    public int getConnectType() {
        return mConnectType;
    }
    
    /**
     * The constructor's deviceIndication argument is what this returns as the device id.
     */
    public String getDeviceId() {
        return mIndication;
    }
    
    public String getDeviceName() {
        return mDeviceName;
    }
    
    /**
     * 设备子类型 .<br>
     * @return  返回设备子类型
     */
    public int getDeviceSubtype() {
        return mDeviceSubtype;
    }

    public int getDeviceType() {
        return mDeviceType;
    }
    
    /**
     * Local IP Address.<br>
     * 
     * @return String
     */
    public String getLocalIpAddress() {
        return mLocalIpAddress;
    }
    
    /**
     * Remote IP Address.<br>
     * 
     * @return String
     */
    public String getRemoteIpAddress() {
        return mRemoteIpAddress;
    }
    
    /**
     * Session Key.<br>
     * 
     * @return byte[]
     */
    public byte[] getSessionKey() {
        return mSessionKeys;
    }
    
    /**
     * Socket Port.<br>
     * 
     * @return int
     */
    public int getSocketPort() {
        return mRemotePort;
    }
    
    @Override
    public int hashCode() {
        // Uses only the id. This stays consistent with equals because equal devices share an id.
        return mIndication.hashCode();
    }
    
    /**
     * Checks that both IP addresses are legal and a socket port is set.<br>
     * 
     * @return true if the device is valid
     */
    public boolean isValidDevice() {
        // The port is -1 until setSocketPort succeeds, and a rejected port never overwrites it.
        return isIpLegal(mLocalIpAddress)
                && isIpLegal(mRemoteIpAddress) && mRemotePort != INVALID_PORT;
    }
    
    /**
     * 设置认证方式 .<br>
     * 
     * @param authMode int
     */
    public void setAuthMode(int authMode) {
        mAuthMode = authMode;
    }
    
    /**
     * 设置认证时间 .<br>
     * 
     * @param authTime long
     */
    public void setAuthTime(long authTime) {
        mAuthTime = authTime;
    }
    
    /**
     * 
     * @param localIpAddress String
     * @return true if the address is legal and was set
     */
    public boolean setLocalIpAddress(String localIpAddress) {
        boolean isLegal = isIpLegal(localIpAddress);
        if (isLegal) {
            mLocalIpAddress = localIpAddress;
        }
        return isLegal;
    }
    
    /**
     * 
     * @param deviceId String
     * @return true if the id is not empty and was set
     */
    public boolean setRemoteDeviceId(String deviceId) {
        // An empty id is rejected and the previous id kept.
        boolean isValid = deviceId.isEmpty() == false;
        if (isValid) {
            mIndication = deviceId;
        }
        return isValid;
    }
    
    /**
     * 
     * @param remoteIpAddress String
     * @return true if the address is legal and was set
     */
    public boolean setRemoteIpAddress(String remoteIpAddress) {
        boolean isLegal = isIpLegal(remoteIpAddress);
        if (isLegal) {
            mRemoteIpAddress = remoteIpAddress;
        }
        return isLegal;
    }
    
    /**
     * 
     * @param deviceName String
     * @return true if the name is not empty and was set
     */
    public boolean setRemoteName(String deviceName) {
        // An empty name is rejected and the previous name kept.
        boolean isValid = deviceName.isEmpty() == false;
        if (isValid) {
            mDeviceName = deviceName;
        }
        return isValid;
    }
    
    /**
     * 
     * @param sessionKey byte[]
     * @return true if the key is long enough and was copied
     */
    public boolean setSessionKey(byte[] sessionKey) {
        boolean result = false;
        // Stores a private copy, so later changes to the caller's array do not alter this device's
        // key.
        if (sessionKey != null && sessionKey.length >= SESSION_KEY_MIN_LEN) {
            mSessionKeys = new byte[sessionKey.length];
            System.arraycopy(sessionKey, 0, mSessionKeys, 0, mSessionKeys.length);
            result = true;
        }
        return result;
    }
    
    /**
     * 
     * @param socketPort int
     * @return true if the port is in range and was set
     */
    public boolean setSocketPort(int socketPort) {
        if (socketPort > MIN_PORT && socketPort <= MAX_PORT) {
            mRemotePort = socketPort;
            return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        // IP addresses and the session key are left out of the string.
        return "ProjectionDevice[ name: " + mDeviceName + ", deviceType:" + mDeviceType + "]";
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format read back by CREATOR.
        dest.writeString(mDeviceName);
        dest.writeString(mIndication);
        dest.writeInt(mDeviceType);
        dest.writeInt(mDeviceSubtype);
        dest.writeInt(mConnectType);
        dest.writeString(mLocalIpAddress);
        dest.writeString(mRemoteIpAddress);
        dest.writeInt(mRemotePort);
        dest.writeByteArray(mSessionKeys);
    }
    
}
