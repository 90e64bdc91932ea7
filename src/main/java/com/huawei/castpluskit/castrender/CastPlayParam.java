/*
 * Holds playback control settings for a cast play list and moves them across an Android Parcel:
 * repeat mode, start and end index, brightness, play speed and custom data. writeToParcel writes
 * the repeat mode name, start index, brightness, speed and custom data. CREATOR reads those five
 * back in the same order into a new object. The end index is not among the values written, so a
 * received object always has -1 there.
 */
package com.huawei.castpluskit.castrender;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * 播放控制传出参数类。
 *
 */
public class CastPlayParam implements Parcelable {
    private static final String TAG = "Cast-R-CastPlayParam";

    @NonNull
    private CastRepeatMode mRepeatMode = CastRepeatMode.PLAY_IN_ORDER;

    private int mStartIndex = 0;

    /**
     * Starts at -1. Only setEndIndex changes it, and it is neither parceled nor shown in toString.
     */
    private int mEndIndex = -1;

    /**
     * Brightness starts at -1 and speed at 1.0f. Their setters, like the index setters, store any
     * value without a range check.
     */
    private int mBrightness = -1;

    private float mPlaySpeed = 1.0f;

    private String mCustomData = null;

    /**
     * CastPlayParam对象.<br>
     *
     */
    public CastPlayParam() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取屏幕亮度。<br>
     *
     * @return 返回int
     */
    public int getBrightness() {
        return mBrightness;
    }

    /**
     * 获取播放参数自定义数据。<br>
     *
     * @return 返回String，如果未设置返回null
     */
    public String getCustomData() {
        return mCustomData;
    }

    /**
     * 获取播放列表的结束位置。<br>
     *
     * @return 返回int
     */
    public int getEndIndex() {
        return mEndIndex;
    }

    /**
     * 获取播放速度。<br>
     *
     * @return 返回float
     */
    public float getPlaySpeed() {
        return mPlaySpeed;
    }

    /**
     * 获取循环播放模式。<br>
     *
     * @return 返回CastRepeatMode
     */
    @NonNull
    public CastRepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    /**
     * 获取播放列表的起始位置。<br>
     *
     * @return 返回int，0表示0号位置元素
     */
    public int getStartIndex() {
        return mStartIndex;
    }

    /**
     * 设置屏幕亮度。<br>
     *
     * @param brightness 屏幕亮度
     */
    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    /**
     * 设置播放控制参数自定义数据。<br>
     *
     * @param customData 播放控制参数自定义数据
     */
    public void setCustomData(String customData) {
        mCustomData = customData;
    }

    /**
     * 设置播放列表的结束位置。<br>
     *
     * @param endIndex 播放列表的结束位置
     */
    public void setEndIndex(int endIndex) {
        mEndIndex = endIndex;
    }

    /**
     * 设置播放速度。<br>
     *
     * @param playSpeed 播放速度
     */
    public void setPlaySpeed(float playSpeed) {
        mPlaySpeed = playSpeed;
    }

    /**
     * 设置循环播放模式。<br>
     *
     * @param repeatMode 循环播放模式
     */
    public void setRepeatMode(@NonNull CastRepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    /**
     * 设置播放列表的起始位置。<br>
     *
     * @param startIndex 播放列表的起始位置，0表示0号位置元素
     */
    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists repeat mode, start index, brightness and speed on separate lines with the platform
        // line separator. The end index is left out, and custom data is masked as "***".
        String str = System.lineSeparator() + "CastPlayInfo is {" + System.lineSeparator()
                + "    RepeatMode is " + mRepeatMode.name() + System.lineSeparator()
                + "    StartIndex is " + mStartIndex + System.lineSeparator()
                + "    Brightness is " + mBrightness + System.lineSeparator()
                + "    PlaySpeed is " + mPlaySpeed + System.lineSeparator()
                + "    CustomData is " + "***" + System.lineSeparator()
                + "}." + System.lineSeparator();
        return str;
    }

    /**
     * 写入Parcel.<br>
     *
     * @param dest Parcel
     * @param flags int
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the reads in createFromParcel. Repeat mode
        // travels as its enum constant name.
        dest.writeString(mRepeatMode.name());
        dest.writeInt(mStartIndex);
        dest.writeInt(mBrightness);
        dest.writeFloat(mPlaySpeed);
        dest.writeString(mCustomData);
    }

    public static final Creator<CastPlayParam> CREATOR = new Parcelable.Creator<CastPlayParam>() {

        @Override
        public CastPlayParam[] newArray(int size) {
            return new CastPlayParam[size];
        }

        @Override
        public CastPlayParam createFromParcel(Parcel source) {
            CastPlayParam playInfo = new CastPlayParam();
            // Enum.valueOf throws IllegalArgumentException when the name matches no CastRepeatMode
            // constant, so sender and receiver need the same constants.
            playInfo.setRepeatMode(CastRepeatMode.valueOf(source.readString()));
            playInfo.setStartIndex(source.readInt());
            playInfo.setBrightness(source.readInt());
            playInfo.setPlaySpeed(source.readFloat());
            playInfo.setCustomData(source.readString());
            return playInfo;
        }
    };
}
