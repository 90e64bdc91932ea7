/*
 * Works out, for each KitManagerServiceV1 method, whether a given framework API level is high
 * enough to use it. The int constants of KitManagerServiceV1Id are read by reflection into a
 * name-to-value map. Each public method whose name matches a TRANSACTION_-prefixed constant is
 * then flagged in the shared static map. The log helper forwards to debug logging only while
 * LogSwitch.ENABLED is set.
 */
package com.huawei.hms.kitframework.kitmanager.logging;

import android.util.Log;

import com.huawei.hms.kitframework.kitmanager.KitManagerServiceV1;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class KitApiLevelChecker {

    private static final String TAG = "KIT_FWK_" + KitApiLevelChecker.class.getSimpleName();

    /**
     * Static and concurrent; each call overwrites entries per method name and never clears earlier
     * results.
     */
    private static Map<String, Boolean> apiLevelMap = new ConcurrentHashMap<>();

    // api level check
    public static void checkApiLevel(int kitFwkApiLevel) {
        Log.i(TAG, "check api level, " + "kitFwkApiLevel=" + kitFwkApiLevel);

        Method[] methods = KitManagerServiceV1.class.getMethods();
        Field[] fields = KitManagerServiceV1.KitManagerServiceV1Id.class.getDeclaredFields();
        String variableNameTmp;
        String variableIntValueTmp;
        String methodNameTmp;
        Map<String, String> transactionMap;
        try {
            transactionMap = new ConcurrentHashMap<>();

            for (Field field : fields) {
                field.setAccessible(true);
                if (field.getType().toString().endsWith("int")) {
                    variableNameTmp = field.getName();
                    // The class argument is ignored for static fields; the value is kept as a
                    // decimal string and parsed back in the second loop.
                    variableIntValueTmp = (field.getInt(KitManagerServiceV1.KitManagerServiceV1Id.class)) + "";
                    transactionMap.put(variableNameTmp, variableIntValueTmp);
                }
                field.setAccessible(false);
            }

            for (Method method : methods) {
                methodNameTmp = method.getName();
                // Methods with no matching TRANSACTION_ constant get no entry. Example: code 30005
                // gives 30005 / 10000 = 3 in integer division, so a level of 3 or above records
                // true.
                if ((variableIntValueTmp = transactionMap.get("TRANSACTION_" + methodNameTmp)) != null) {
                    // the minimum api level is the transaction code divided by 10000
                    if (kitFwkApiLevel >= (Integer.parseInt(variableIntValueTmp) / 10000)) {
                        apiLevelMap.put(methodNameTmp, true);
                    } else {
                        apiLevelMap.put(methodNameTmp, false);
                    }
                }
            }

        } catch (IllegalAccessException | NumberFormatException e) {
            // An exception stops the loops, so methods not yet reached keep whatever flag an
            // earlier call left.
            Log.e(TAG, "check api level error");
        }
    }

    public static void log(String tag, String message) {
        if (LogSwitch.ENABLED) {
            Log.d(tag, message);
        }
    }
}
