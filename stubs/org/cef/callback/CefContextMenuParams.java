/* Stand-in for JCEF (no Chromium here): the parameters of a context menu. */
package org.cef.callback;

public interface CefContextMenuParams {
    int getXCoord();

    int getYCoord();

    String getSelectionText();
}
