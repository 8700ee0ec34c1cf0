/*
 * Holds one process-wide username and password in static fields, which stay null until
 * setCredentials runs; the log line records only that an update happened, not the values.
 */
package com.huawei.toolkit.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConfigHelper {

    private static final Logger log = LoggerFactory.getLogger(GlobalConfigHelper.class);

    private static String currentUserName;

    private static String currentPassword;

    private GlobalConfigHelper(){
    }

    public static void setCredentials(String userName, String password){
        log.info("Global credentials have been updated.");
        // Null arguments are stored as given, and the getters return them unchanged.
        currentUserName = userName;
        currentPassword = password;
    }

    public static String getCurrentUserName() {
        return currentUserName;
    }

    public static String getCurrentPassword() {
        return currentPassword;
    }

}
