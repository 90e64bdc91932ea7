package com.huawei.castpluskit;

/**
 * A remote control event of a Cast+ session.
 */
public abstract class RemoteCtrlEvent {
    public abstract long getEventTime();

    public abstract boolean isGenricInputEvent();
}
