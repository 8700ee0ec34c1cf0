package com.huawei.localcore.common.xl;

/**
 * service status
 *
 */
public class XlCacheSwitch {
    /**
     * Volatile so a switch flipped on one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile boolean status = false;

    /**
     * set value
     *
     * @param status status
     */
    public static void setServiceStatus(boolean status) {
        XlCacheSwitch.status = status;
    }

    /**
     * get value
     *
     * @return status
     */
    public static boolean getServiceStatus() {
        return status;
    }
}
