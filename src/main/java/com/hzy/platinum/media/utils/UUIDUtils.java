package com.hzy.platinum.media.utils;

import java.util.UUID;

/**
 * UUIDs for the DLNA renderer's device identity.
 */
public class UUIDUtils {

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }
}
