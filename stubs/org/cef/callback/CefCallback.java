/* Stand-in for JCEF (no Chromium here): the continuation of an asynchronous resource request. */
package org.cef.callback;

public interface CefCallback {
    void Continue();

    void cancel();
}
