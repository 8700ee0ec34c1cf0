/* Stand-in for the IDE's localisation context annotations. */
package com.intellij.openapi.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class NlsContexts {
    private NlsContexts() {
    }

    @Target({ElementType.TYPE_USE, ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
    public @interface NotificationContent {
    }

    @Target({ElementType.TYPE_USE, ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
    public @interface NotificationTitle {
    }
}
