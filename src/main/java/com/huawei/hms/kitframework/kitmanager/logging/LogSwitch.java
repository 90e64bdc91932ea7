package com.huawei.hms.kitframework.kitmanager.logging;

/**
 * Only KitApiLevelChecker.log reads this flag to decide whether to emit debug output.
 */
public abstract class LogSwitch {
    /**
     * Switch for debug logs.
     */
    public static final Boolean ENABLED = true;
}
