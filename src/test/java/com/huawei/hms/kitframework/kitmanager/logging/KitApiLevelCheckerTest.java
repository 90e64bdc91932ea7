/*
 * Checks that KitApiLevelChecker.checkApiLevel fills its private static apiLevelMap with, for each
 * method name, whether the given API level supports it.
 */
package com.huawei.hms.kitframework.kitmanager.logging;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KitApiLevelCheckerTest {
    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> rated(int level) throws Exception {
        // The map is static and read right after each call, so every lookup reflects the level
        // checked last.
        KitApiLevelChecker.checkApiLevel(level);
        Field f = KitApiLevelChecker.class.getDeclaredField("apiLevelMap");
        f.setAccessible(true);
        return (Map<String, Boolean>) f.get(null);
    }

    @Test
    public void methodIsSupportedFromTheLevelOfItsTransactionCode() throws Exception {
        // getKitInfo 10002 needs level 1, getKitService 20001 needs level 2
        assertEquals(true, rated(1).get("getKitInfo"));
        assertEquals(false, rated(1).get("getKitService"));
        assertEquals(true, rated(2).get("getKitService"));
    }
}
