/* Stand-in for the IntelliJ Platform's NlsContexts (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class NlsContexts {
    private NlsContexts() {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface ConfigurableName {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface DialogTitle {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface Label {
    }

    @Target({ElementType.TYPE_USE, ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
    public @interface NotificationContent {
    }

    @Target({ElementType.TYPE_USE, ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
    public @interface NotificationTitle {
    }
}
