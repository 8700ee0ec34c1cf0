/*
 * Shows a non-modal dialog that hosts an embedded browser page for submitting a complaint. During
 * init it hides the standard OK and Cancel buttons, builds the page address from configuration,
 * and puts the browser into the panel that createCenterPanel returns. dispose closes and releases
 * the browser before the dialog itself is disposed.
 */
package com.huawei.snap.chat.ui;

import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.jcefseries.browser.ComplainInterfaceCefBrowserPanel;
import com.huawei.snap.chat.util.AICodeConfig;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.jcef.JBCefBrowser;

import java.awt.BorderLayout;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 展示投诉接口的弹窗
 *
 */
public class ShowComplainInterfaceDialog extends DialogWrapper {
    private static final Logger log = LoggerFactory.getLogger(ShowComplainInterfaceDialog.class);

    //弹窗主面板
    private JPanel urlPanel;

    //项目
    private final Project currentProject;

    //jbCefBrowser
    private JBCefBrowser cefBrowser = null;

    private final String content;

    public ShowComplainInterfaceDialog(Project project, String content) {
        // The DialogWrapper constructor does not build the UI; init below does that once the
        // fields are set.
        super(project, true, DialogWrapper.IdeModalityType.IDE);
        this.currentProject = project;
        this.content = content;
        init();
    }

    @Override
    protected final void init() {
        // Created before super.init() because super.init() calls createCenterPanel, which returns
        // this panel.
        this.urlPanel = new JPanel(new BorderLayout());
        super.init();
        Objects.requireNonNull(super.getButton(super.myOKAction)).setVisible(false);
        Objects.requireNonNull(super.getButton(super.myCancelAction)).setVisible(false);
        // Turns the dialog non-modal, so the IDE stays usable while the page is open.
        this.setModal(false);
        this.setTitle(" ");
        // Closes any browser left over from an earlier init run so that only one is kept.
        if (this.cefBrowser != null) {
            this.cefBrowser.getCefBrowser().close(true);
        }
        String complainUrl = null;
        try {
            // Appends the query parameters next=1 and theme set to the current theme color. If the
            // configured address is malformed, the error is logged and null is passed on as the
            // address.
            complainUrl = new URIBuilder(AICodeConfig.get("complain.inteface.platform.url"))
                .addParameter("next", "1")
                .addParameter("theme", UiUtils.getThemeColor())
                .build()
                .toString();
        } catch (URISyntaxException e) {
            log.error("Init complain url fail:", e);
        }
        // The browser gets the dialog's content string together with the address.
        this.cefBrowser = ComplainInterfaceCefBrowserPanel.getInstance().createCefBrowser(this.currentProject, complainUrl, content);
        urlPanel.add(this.cefBrowser.getComponent(), BorderLayout.CENTER);
        urlPanel.revalidate();
        urlPanel.repaint();
    }

    /**
     * 创建中心面板
     *
     * @return 弹窗主面板
     */
    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return this.urlPanel;
    }

    @Override
    public void dispose() {
        if (this.cefBrowser != null) {
            try {
                this.cefBrowser.getCefBrowser().close(true);
                this.cefBrowser.dispose();
            } finally {
                // Clearing the field in finally means a second dispose call skips the browser even
                // if close or dispose threw.
                this.cefBrowser = null;
            }
        }
        super.dispose();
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
