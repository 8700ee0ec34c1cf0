/* Stand-in for JCEF (no Chromium here): a context menu's model. */
package org.cef.callback;

public interface CefMenuModel {
    boolean clear();

    int getCount();
}
