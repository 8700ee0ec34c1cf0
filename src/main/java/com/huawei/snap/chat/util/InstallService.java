/*
 * Application-level service that the IDE creates and disposes. It is obtained only through
 * getInstance, because its constructor is private.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstallService implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(InstallService.class);

    private InstallService() {
    }

    public static InstallService getInstance() {
        // Returns the single application-wide instance, which the platform creates on first
        // request.
        return ApplicationManager.getApplication().getService(InstallService.class);
    }

    @Override
    public void dispose() {
    }

}
