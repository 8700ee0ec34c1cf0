/* Stand-in for the IDE's browser launcher: the host prints the address it would open. */
package com.intellij.ide;

public final class BrowserUtil {
    private BrowserUtil() {
    }

    public static void browse(String url) {
        host.HostSignIn.browse(url);
    }

    public static void browse(java.net.URI uri) {
        browse(uri.toString());
    }
}
