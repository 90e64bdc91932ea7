/* Stand-in for the HMS kit manager service interface; see the class comment. */
package com.huawei.hms.kitframework.kitmanager;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the HMS kit manager service interface (HMS Core's kit framework), which can't be
 * had here. KitApiLevelChecker rates each method by the TRANSACTION_ code of the same name in
 * KitManagerServiceV1Id: the code divided by 10000 is the lowest framework API level that has it.
 */
public interface KitManagerServiceV1 {
    int getKitFrameworkApiLevel();

    Bundle getKitInfo(String kitName);

    IBinder getKitService(String kitName, Bundle params);

    class KitManagerServiceV1Id {
        public static final int TRANSACTION_getKitFrameworkApiLevel = 10001;

        public static final int TRANSACTION_getKitInfo = 10002;

        public static final int TRANSACTION_getKitService = 20001;
    }
}
