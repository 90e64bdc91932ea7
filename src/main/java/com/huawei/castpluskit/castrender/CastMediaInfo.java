/*
 * Holds the descriptive data of one cast media item and moves it across an Android Parcel: its URL
 * and media type, app and media titles, icon URLs, subtitle settings, duration, start position,
 * size, default video dimensions and custom data. writeToParcel writes nineteen values in a fixed
 * order. CREATOR reads them back in that same order through the private no-argument constructor
 * and the public setters, so the non-negative checks on duration, start position and media size
 * also run on the receiving side. toString prints the four URL fields only as "null" or "not null"
 * and prints the custom data as "***".
 */
package com.huawei.castpluskit.castrender;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * 媒体信息传出参数类。
 */
public class CastMediaInfo implements Parcelable {
    /**
     * Log tag used when setDuration, setMediaSize or setStartPosition rejects a negative value.
     */
    private static final String TAG = "Cast-R-CastMediaInfo";
    
    private String mAppName = null;
    
    private String mAppIconUrl = null;
    
    private String mTitle = null;
    
    /**
     * Must stay non-null, because toString and writeToParcel call name() on it; the public
     * constructor stores whatever type it is given, so callers must not pass null.
     */
    @NonNull
    private CastMediaType mMediaType = CastMediaType.OTHERS;
    
    private String mUrl = null;
    
    private String mMimeType = null;
    
    private String mFileCreateDate = null;
    
    private String mAlbumName = null;
    
    private String mIconUrl = null;
    
    /**
     * Starts at -1. setDuration accepts only values of 0 or more, so once a valid duration is set
     * the field can never return to -1.
     */
    private int mDuration = -1;
    
    /**
     * Starts at 0, and setStartPosition keeps it at 0 or above.
     */
    private int mStartPosition = 0;
    
    private String mArtist = null;
    
    /**
     * Starts at 0, and setMediaSize keeps it at 0 or above.
     */
    private long mMediaSize = 0;
    
    /**
     * Width and height start at -1, and their setters store any int without a range check,
     * negatives included.
     */
    private int mDefaultVideoWidth = -1;
    
    private int mDefaultVideoHeight = -1;
    
    private String mSubtitleUrl = null;
    
    private String mSubtitleType = null;
    
    private String mDefaultLanguage = null;
    
    /**
     * Sent through the parcel unchanged but shown only as "***" in toString.
     */
    private String mCustomData = null;
    
    /**
     * CastMediaInfo对象.<br>
     * 
     */
    private CastMediaInfo() {
        
    }

    /**
     * CastMediaInfo对象.<br>
     * 
     */
    public CastMediaInfo(CastMediaType mediaType, String url) {
        // Both values are stored unchecked, and every other field keeps its declared default until
        // a setter changes it.
        mMediaType = mediaType;
        mUrl = url;
    }

    /**
     * Turns a URL into just "null" or "not null" so toString never puts the address itself into
     * its text; for example, any non-null URL string yields "not null".
     */
    private String getUrlDesc(String url) {
        String result = "null";
        if (url != null) {
            result = "not null";
        }
        return result;
    }
    
    /**
     * Private and called only by CREATOR, so outside code sets the media type only through the
     * public constructor.
     */
    private void setMediaType(CastMediaType mediaType) {
        mMediaType = mediaType;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * 获取音频专辑名称。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getAlbumName() {
        return mAlbumName;
    }
    
    /**
     * 获取应用Icon的url。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getAppIconUrl() {
        return mAppIconUrl;
    }
    
    /**
     * 获取App Name。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getAppName() {
        return mAppName;
    }
    
    /**
     * 获取音频艺术家名称。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getArtist() {
        return mArtist;
    }
    
    /**
     * 获取媒体自定义数据.<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    public String getCustomData() {
        return mCustomData;
    }
    
    /**
     * 获取字幕显示语言。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getDefaultLanguage() {
        return mDefaultLanguage;
    }
    
    /**
     * 获取非H26X视频默认高度。<br>
     * 
     * @return 返回int
     */
    public int getDefaultVideoHeight() {
        return mDefaultVideoHeight;
    }
    
    /**
     * 获取非H26X视频默认宽度。<br>
     * 
     * @return 返回int
     */
    public int getDefaultVideoWidth() {
        return mDefaultVideoWidth;
    }
    
    /**
     * 获取视频码流时长。<br>
     * 
     * @return 返回int
     */
    public int getDuration() {
        return mDuration;
    }
    
    /**
     * 获取文件创建时间。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getFileCreateDate() {
        return mFileCreateDate;
    }
    
    /**
     * 获取媒体Icon的url。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getIconUrl() {
        return mIconUrl;
    }
    
    /**
     * 获取媒体大小。<br>
     * 
     * @return 返回long
     */
    public long getMediaSize() {
        return mMediaSize;
    }
    
    /**
     * 获取媒体类型。<br>
     * 
     * @return 返回CastMediaType
     */
    @NonNull
    public CastMediaType getMediaType() {
        return mMediaType;
    }
    
    /**
     * 获取媒体MIME类型。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getMimeType() {
        return mMimeType;
    }
    
    /**
     * 获取播放开始位置。<br>
     * 
     * @return 返回int
     */
    public int getStartPosition() {
        return mStartPosition;
    }
    
    /**
     * 获取字幕类型。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getSubtitleType() {
        return mSubtitleType;
    }
    
    /**
     * 获取字幕url。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getSubtitleUrl() {
        return mSubtitleUrl;
    }
    
    /**
     * 获取媒体标题。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getTitle() {
        return mTitle;
    }

    /**
     * 获取媒体url。<br>
     * 
     * @return 返回String，如果未设置或设置为null返回null
     */
    @Nullable
    public String getUrl() {
        return mUrl;
    }

    /**
     * 设置音频专辑名称。<br>
     * 
     * @param albumName 专辑名称
     */
    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }
    
    /**
     * 设置应用Icon的url。<br>
     * 
     * @param appIconUrl 应用Icon的url
     */
    public void setAppIconUrl(String appIconUrl) {
        mAppIconUrl = appIconUrl;
    }
    
    /**
     * 设置App Name。<br>
     * 
     * @param appName App Name
     */
    public void setAppName(String appName) {
        mAppName = appName;
    }
    
    /**
     * 设置音频艺术家名称。<br>
     * 
     * @param artist 艺术家名称
     */
    public void setArtist(String artist) {
        mArtist = artist;
    }

    /**
     * 设置媒体自定义数据.<br>
     * 
     * @param customData 媒体自定义数据
     */
    public void setCustomData(String customData) {
        mCustomData = customData;
    }
    
    /**
     * 设置字幕显示语言。<br>
     * 
     * @param lang 字幕显示语言
     */
    public void setDefaultLanguage(String lang) {
        mDefaultLanguage = lang;
    }
    
    /**
     * 设置非H26X视频默认高度。<br>
     * 
     * @param height 视频默认高度
     */
    public void setDefaultVideoHeight(int height) {
        mDefaultVideoHeight = height;
    }
    
    /**
     * 设置非H26X视频默认宽度。<br>
     * 
     * @param width 视频默认宽度
     */
    public void setDefaultVideoWidth(int width) {
        mDefaultVideoWidth = width;
    }
    
    /**
     * 设置视频码流时长，负数会被忽略。<br>
     * 
     * @param duration 视频码流时长
     */
    public void setDuration(int duration) {
        // Zero is accepted. For a negative input, for example -5, the call logs an error and
        // leaves the previous value in place, so a fresh object still reports -1.
        if (duration >= 0) {
            mDuration = duration;
        } else {
            Log.e(TAG, "ERROR : setDuration in, but duration is " + duration + ", illegal!");
        }
    }
    
    /**
     * 设置文件创建时间。<br>
     * 
     * @param fileCreateTime 文件创建时间
     */
    public void setFileCreateDate(String fileCreateTime) {
        mFileCreateDate = fileCreateTime;
    }
    
    /**
     * 设置媒体Icon的url。<br>
     * 
     * @param iconUrl 媒体Icon的url
     */
    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }
    
    /**
     * 设置媒体大小，负数会被忽略。<br>
     * 
     * @param mediaSize 媒体大小
     */
    public void setMediaSize(long mediaSize) {
        // Same rule as setDuration: zero is accepted, and a negative size is logged and ignored,
        // leaving the old value, which is 0 on a fresh object.
        if (mediaSize >= 0) {
            mMediaSize = mediaSize;
        } else {
            Log.e(TAG, "ERROR : setFileCreateDate in, but MediaSize is " + mediaSize
                    + ", illegal!");
        }
    }
    
    /**
     * 设置媒体MIME类型。<br>
     * 
     * @param mimeType mime类型
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
    
    /**
     * 设置播放开始位置，负数会被忽略。<br>
     * 
     * @param startPosition 播放开始位置
     */
    public void setStartPosition(int startPosition) {
        // A negative start position, for example -1, is logged and ignored, so a fresh object
        // keeps 0.
        if (startPosition >= 0) {
            mStartPosition = startPosition;
        } else {
            Log.e(TAG, "ERROR : setStartPosition in, but startPosition is " + startPosition
                    + ", illegal!");
        }
    }
    
    /**
     * 设置字幕类型。<br>
     * 
     * @param subtitleType 字幕类型
     */
    public void setSubtitleType(String subtitleType) {
        mSubtitleType = subtitleType;
    }
    
    /**
     * 设置字幕url。<br>
     * 
     * @param subtitleUrl 字幕url
     */
    public void setSubtitleUrl(String subtitleUrl) {
        mSubtitleUrl = subtitleUrl;
    }
    
    /**
     * 设置媒体标题。<br>
     * 
     * @param title 媒体标题
     */
    public void setTitle(String title) {
        mTitle = title;
    }
    
    /**
     * 设置媒体url。<br>
     * 
     * @param url 媒体url
     */
    public void setUrl(String url) {
        mUrl = url;
    }
    
    @NonNull
    @Override
    public String toString() {
        // Builds a multi-line block using the platform line separator. Titles, names and numbers
        // are printed as they are, URL fields go through getUrlDesc, and custom data is replaced
        // by "***".
        String str = System.lineSeparator() + "CastMediaInfo is {"
                + System.lineSeparator() + "    AppName is " + mAppName
                + System.lineSeparator() + "    AppIconUrl is "
                + getUrlDesc(mAppIconUrl) + System.lineSeparator()
                + "    Title is " + mTitle + System.lineSeparator()
                + "    MediaType is " + mMediaType.name()
                + System.lineSeparator() + "    Url is " + getUrlDesc(mUrl)
                + System.lineSeparator() + "    MimeType is " + mMimeType
                + System.lineSeparator() + "    FileCreateDate is "
                + mFileCreateDate + System.lineSeparator()
                + "    AlbumName is " + mAlbumName + System.lineSeparator()
                + "    IconUrl is " + getUrlDesc(mIconUrl)
                + System.lineSeparator() + "    Duration is " + mDuration
                + System.lineSeparator() + "    StartPosition is "
                + mStartPosition + System.lineSeparator() + "    Artist is "
                + mArtist + System.lineSeparator() + "    MediaSize is "
                + mMediaSize + System.lineSeparator()
                + "    DefaultVideoWidth is " + mDefaultVideoWidth
                + System.lineSeparator() + "    DefaultVideoHeight is "
                + mDefaultVideoHeight + System.lineSeparator()
                + "    SubtitleUrl is " + getUrlDesc(mSubtitleUrl)
                + System.lineSeparator() + "    SubtitleType is "
                + mSubtitleType + System.lineSeparator()
                + "    DefaultLanguage is " + mDefaultLanguage
                + System.lineSeparator() + "    CustomData is "
                + "***" + System.lineSeparator() + "}."
                + System.lineSeparator();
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
        // The write order here must match the read order in CREATOR field for field. Adding,
        // removing or reordering a value on only one side shifts every value after it.
        dest.writeString(mAppName);
        dest.writeString(mAppIconUrl);
        dest.writeString(mTitle);
        // The media type travels as its enum constant name, and CREATOR turns that name back into
        // the constant with valueOf.
        dest.writeString(mMediaType.name());
        dest.writeString(mUrl);
        dest.writeString(mMimeType);
        dest.writeString(mFileCreateDate);
        dest.writeString(mAlbumName);
        dest.writeString(mIconUrl);
        dest.writeInt(mDuration);
        dest.writeInt(mStartPosition);
        dest.writeString(mArtist);
        dest.writeLong(mMediaSize);
        dest.writeInt(mDefaultVideoWidth);
        dest.writeInt(mDefaultVideoHeight);
        dest.writeString(mSubtitleUrl);
        dest.writeString(mSubtitleType);
        dest.writeString(mDefaultLanguage);
        dest.writeString(mCustomData);
    }
    
    public static final Creator<CastMediaInfo> CREATOR = new Parcelable.Creator<CastMediaInfo>() {
        
        @Override
        public CastMediaInfo[] newArray(int size) {
            return new CastMediaInfo[size];
        }
        
        @Override
        public CastMediaInfo createFromParcel(Parcel source) {
            // Starts from the private constructor, so each field holds its declared default until
            // the setter below overwrites it.
            CastMediaInfo mediaInfo = new CastMediaInfo();
            mediaInfo.setAppName(source.readString());
            mediaInfo.setAppIconUrl(source.readString());
            mediaInfo.setTitle(source.readString());
            // Enum.valueOf throws IllegalArgumentException for a name with no matching
            // CastMediaType constant, so both sides need the same set of constants.
            mediaInfo.setMediaType(CastMediaType.valueOf(source.readString()));
            mediaInfo.setUrl(source.readString());
            mediaInfo.setMimeType(source.readString());
            mediaInfo.setFileCreateDate(source.readString());
            mediaInfo.setAlbumName(source.readString());
            mediaInfo.setIconUrl(source.readString());
            // Goes through setDuration, so a negative value read from the parcel is logged and
            // dropped, leaving -1. The same applies to start position (left at 0) and media size
            // (left at 0) below.
            mediaInfo.setDuration(source.readInt());
            mediaInfo.setStartPosition(source.readInt());
            mediaInfo.setArtist(source.readString());
            mediaInfo.setMediaSize(source.readLong());
            mediaInfo.setDefaultVideoWidth(source.readInt());
            mediaInfo.setDefaultVideoHeight(source.readInt());
            mediaInfo.setSubtitleUrl(source.readString());
            mediaInfo.setSubtitleType(source.readString());
            mediaInfo.setDefaultLanguage(source.readString());
            mediaInfo.setCustomData(source.readString());
            return mediaInfo;
        }
    };
}
