/*
 * Media kinds a cast item can be: video, audio, image, others.
 */
package com.huawei.castpluskit.castrender;

/**
 * 媒体类型。
 */
public enum CastMediaType {
    VIDEO,
    AUDIO,
    IMAGE,
    OTHERS
}
