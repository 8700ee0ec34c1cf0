/*
 * Shows a non-modal dialog that hosts an embedded browser page loaded from a given address. During
 * init it hides the standard OK and Cancel buttons, creates the browser with a start message
 * serialized to JSON and the page type, and places it in the dialog.
 */
package com.huawei.snap.chat.ui;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.jcefseries.browser.ShowWebCefBrowserPanel;
import com.huawei.snap.chat.jcefseries.message.CefMessageParam;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.jcef.JBCefBrowser;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 展示web的弹窗
 *
 */
public class ShowWebDialog extends DialogWrapper {
    private static final Logger log = LoggerFactory.getLogger(ShowWebDialog.class);

    //弹窗主面板
    private JPanel urlPanel;

    //项目
    private final Project currentProject;

    //jbCefBrowser
    private JBCefBrowser cefBrowser = null;

    //跳转地址
    private String url;

    //跳转地址所在的类型
    private String type;

    public ShowWebDialog(Project project, String url, String type) {
        super(project);
        this.currentProject = project;
        this.url = url;
        this.type = type;
        // The UI is built here rather than in the DialogWrapper constructor, after url and type
        // are set.
        init();
    }

    @Override
    protected final void init() {
        super.init();
        // This panel is created after super.init(), so it is attached by adding it to the content
        // panel directly.
        this.urlPanel = new JPanel();
        this.getContentPanel().add(this.urlPanel);
        Objects.requireNonNull(super.getButton(super.myOKAction)).setVisible(false);
        Objects.requireNonNull(super.getButton(super.myCancelAction)).setVisible(false);
        this.setModal(false);
        log.info("initTodoTypeData url={}", this.url);
        // Closes any browser left over from an earlier init run before a new one is created.
        if (this.cefBrowser != null) {
            this.cefBrowser.getCefBrowser().close(true);
        }
        // The start message is serialized with fastjson and handed to the browser together with
        // the address and type.
        CefMessageParam params = new CefMessageParam("", "Gcode-codePromptParamStarted", null);
        this.cefBrowser = ShowWebCefBrowserPanel.getInstance().createCefBrowser(this.currentProject, this.url, JSONObject.toJSONString(params), type);
        this.urlPanel.add(this.cefBrowser.getComponent());
    }

    /**
     * OK按钮回调
     */
    @Override
    protected void doOKAction() {
        super.doOKAction();
    }

    /**
     * 创建主面板
     *
     * @return 弹窗主面板
     */
    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return this.urlPanel;
    }

    /**
     * getter
     *
     * @return Project
     */
    public Project getCurrentProject() {
        return this.currentProject;
    }

    /**
     * getter
     *
     * @return JBCefBrowser
     */
    public JBCefBrowser getCefBrowser() {
        return this.cefBrowser;
    }

}
