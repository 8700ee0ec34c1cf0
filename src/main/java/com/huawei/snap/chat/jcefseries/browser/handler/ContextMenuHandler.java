/*
 * Empties the context menu model every time a menu is about to open, so right-clicking in the page
 * shows no menu.
 */
package com.huawei.snap.chat.jcefseries.browser.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandlerAdapter;

/**
 * 用于禁用浏览器右键点击事件
 *
 */
public class ContextMenuHandler extends CefContextMenuHandlerAdapter {
    @Override
    public void onBeforeContextMenu(CefBrowser cefBrowser,
                                    CefFrame cefFrame,
                                    CefContextMenuParams cefContextMenuParams,
                                    CefMenuModel cefMenuModel) {
        // 右键点击后会触发本事件，本操作用于清除右键菜单。
        cefMenuModel.clear();
    }
}
