/* Stand-in for the IntelliJ Platform's ClassLoaderUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.util;

public class ClassLoaderUtil {
    public static <T, E extends Throwable> T computeWithClassLoader(ClassLoader classLoader,
        ThrowableComputable<T, E> computable) throws E {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            return computable.compute();
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
