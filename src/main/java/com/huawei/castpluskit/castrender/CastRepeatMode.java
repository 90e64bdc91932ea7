/*
 * Play the list once in order, loop one item, or loop all.
 */
package com.huawei.castpluskit.castrender;

/**
 * 循环播放模式。
 */
public enum CastRepeatMode {
    PLAY_IN_ORDER,
    REPEAT_ONE,
    REPEAT_ALL
}
