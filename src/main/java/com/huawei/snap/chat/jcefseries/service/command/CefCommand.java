package com.huawei.snap.chat.jcefseries.service.command;

import com.huawei.snap.chat.jcefseries.message.CefMessage;
import com.intellij.openapi.project.Project;

import org.cef.browser.CefBrowser;

/**
 * Contract for one command that handles a message from the embedded browser for a given project;
 * the return value reports whether handling succeeded.
 */
public interface CefCommand {
    /**
     * 处理cef信息
     *
     * @param project cef项目
     * @param browser cef浏览器
     * @param message cef消息
     * @return 是否处理成功
     */
    boolean processCommand(Project project, CefBrowser browser, CefMessage message);
}
