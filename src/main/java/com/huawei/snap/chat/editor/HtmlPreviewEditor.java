/*
 * Shows HTML in an IDE editor tab through an embedded JCEF browser, driven by two user-data keys
 * on the opened file. The constructor loads either the stored content, with a <base> tag pointing
 * at the stored URL, or the URL itself. It also cancels every popup and places a toolbar above the
 * browser. When JCEF is unsupported or no URL is set, the tab shows only a message label. The
 * toolbar buttons change zoomLevel, and applyZoom pushes that value into the page and the
 * percentage label. dispose releases the browser, after which zoom changes update only the label.
 */
package com.huawei.snap.chat.editor;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefBrowserBuilder;
import com.intellij.ui.jcef.JBCefClient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 使用JCEF浏览器渲染HTML的编辑器，支持缩放。
 */
public class HtmlPreviewEditor extends UserDataHolderBase implements FileEditor {

    /**
     * 指示HTML应该由JCEF加载的URL的键
     */
    public static final Key<String> HTML_URL_KEY = Key.create("codemate.html.preview.url");

    /**
     * 要渲染的HTML内容的键
     */
    public static final Key<String> HTML_CONTENT_KEY = Key.create("codemate.html.preview.content");

    /**
     * Zoom bounds and step are fractions of normal size: 0.2 is 20% and 2.5 is 250%.
     */
    private static final double MIN_ZOOM = 0.2;
    private static final double MAX_ZOOM = 2.5;
    private static final double ZOOM_STEP = 0.25;

    private final JPanel mainPanel;
    private final VirtualFile file;
    /**
     * Null when JCEF is unsupported, when no URL was set, or after dispose; each later use checks
     * for this.
     */
    private JBCefBrowser browser;
    private double zoomLevel = 1.0;
    /**
     * Created only with the toolbar, so it stays null in the fallback layout.
     */
    private JLabel zoomLevelLabel;
    /**
     * Set only when the browser is created; openInExternalBrowser does nothing while it is null.
     */
    private String sourceUrl;

    public HtmlPreviewEditor(@NotNull Project project, @NotNull VirtualFile file) {
        this.file = file;
        this.mainPanel = new JPanel(new BorderLayout());

        // The URL key decides between the browser view and the fallback label; the content key is
        // read only inside the browser branch.
        String url = file.getUserData(HTML_URL_KEY);
        if (JBCefApp.isSupported() && url != null) {
            this.sourceUrl = url;
            browser = new JBCefBrowserBuilder()
                    .setOffScreenRendering(RegistryUtils.isEditorOsrEnabled())
                    .setClient(JBCefApp.getInstance().createClient())
                    .createBrowser();

            String content = file.getUserData(HTML_CONTENT_KEY);
            if (content != null) {
                // 注入<base>标签，使相对URL（styles.css等）能够正确解析
                String baseTag = "<base href=\"" + url + "\">";
                // Lower-casing makes the search case-insensitive, and 6 is the length of '<head>',
                // so the tag lands right after it. A head tag with attributes is not matched, and
                // the base tag then goes in front of the whole content.
                int headIdx = content.toLowerCase().indexOf("<head>");
                if (headIdx >= 0) {
                    content = content.substring(0, headIdx + 6) + baseTag
                            + content.substring(headIdx + 6);
                } else {
                    content = baseTag + content;
                }
                browser.loadHTML(content);
            } else {
                browser.getCefBrowser().loadURL(url);
            }
            // 阻止新窗口/选项卡：在CEF级别取消所有弹出窗口
            JBCefClient client = browser.getJBCefClient();
            // Returning true from onBeforePopup cancels the popup for this browser, so links that
            // open new windows do nothing inside the preview.
            client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
                @Override
                public boolean onBeforePopup(CefBrowser cefBrowser,
                                             CefFrame frame,
                                             String targetUrl,
                                             String targetFrameName) {
                    // 始终取消弹出窗口，不论目标URL
                    return true;
                }
            }, browser.getCefBrowser());

            // 使用自定义工具栏构建面板
            JComponent toolbar = createToolbar();
            mainPanel.add(toolbar, BorderLayout.NORTH);
            mainPanel.add(browser.getComponent(), BorderLayout.CENTER);

        } else {
            // 回退：JCEF不可用
            JLabel label = new JLabel(I18nBundle.message("editor.preview.jcef.unavailable"));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            mainPanel.add(label, BorderLayout.CENTER);
        }
    }

    /**
     * Builds, left to right: zoom out, the percentage label, zoom in, a separator, reset, another
     * separator and the external-browser button. The label is kept in zoomLevelLabel so that
     * applyZoom can update it.
     */
    private JComponent createToolbar() {
        // 紧凑间距的流式布局
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
        toolbar.setOpaque(false);

        // 缩小按钮
        JButton zoomOutBtn = new JButton(AllIcons.Graph.ZoomOut);
        zoomOutBtn.setToolTipText(I18nBundle.message("editor.preview.zoomOut"));
        styleButton(zoomOutBtn);
        zoomOutBtn.addActionListener(e -> zoomOut());

        // 缩放级别标签
        zoomLevelLabel = new JLabel("100%");
        zoomLevelLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // A fixed 48-pixel width stops the buttons from shifting as the text changes between '20%'
        // and '250%'.
        zoomLevelLabel.setPreferredSize(new Dimension(48, AllIcons.Graph.ZoomIn.getIconHeight()));

        // 放大按钮
        JButton zoomInBtn = new JButton(AllIcons.Graph.ZoomIn);
        zoomInBtn.setToolTipText(I18nBundle.message("editor.preview.zoomIn"));
        styleButton(zoomInBtn);
        zoomInBtn.addActionListener(e -> zoomIn());

        // 重置区域之间的分隔符
        JSeparator sep1 = new JSeparator(SwingConstants.VERTICAL);
        sep1.setPreferredSize(new Dimension(2, AllIcons.Graph.ZoomIn.getIconHeight()));

        // 重置按钮
        JButton resetBtn = new JButton(AllIcons.Actions.Refresh);
        resetBtn.setToolTipText(I18nBundle.message("editor.preview.zoomReset"));
        styleButton(resetBtn);
        resetBtn.addActionListener(e -> resetZoom());

        // 外部浏览器的另一个分隔符
        JSeparator sep2 = new JSeparator(SwingConstants.VERTICAL);
        sep2.setPreferredSize(new Dimension(2, AllIcons.Graph.ZoomIn.getIconHeight()));

        // 在外部浏览器中打开按钮
        JButton externalBtn = new JButton(AllIcons.General.Web);
        externalBtn.setToolTipText(I18nBundle.message("editor.preview.openExternalBrowser"));
        styleButton(externalBtn);
        externalBtn.addActionListener(e -> openInExternalBrowser());

        toolbar.add(zoomOutBtn);
        toolbar.add(zoomLevelLabel);
        toolbar.add(zoomInBtn);
        toolbar.add(sep1);
        toolbar.add(resetBtn);
        toolbar.add(sep2);
        toolbar.add(externalBtn);

        return toolbar;
    }

    /**
     * Removes border, fill, focus ring and background so that each button shows only its icon.
     */
    private void styleButton(JButton button) {
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
    }

    /**
     * Adds one step but stops at 1.0 when crossing it from below. From the minimum the sequence is
     * 0.2, 0.45, 0.7, 0.95, 1.0, then 1.25 and up to the 2.5 cap.
     */
    private void zoomIn() {
        double next = zoomLevel + ZOOM_STEP;
        if (zoomLevel < 1.0 && next > 1.0) {
            next = 1.0;
        }
        zoomLevel = Math.min(next, MAX_ZOOM);
        applyZoom();
    }

    private void zoomOut() {
        // From 1.0 this goes 0.75, 0.5, 0.25, then clamps at 0.2; zooming out is not snapped to
        // 1.0.
        zoomLevel = Math.max(zoomLevel - ZOOM_STEP, MIN_ZOOM);
        applyZoom();
    }

    private void resetZoom() {
        zoomLevel = 1.0;
        applyZoom();
    }

    /**
     * Sets CSS zoom on the page body through JavaScript, so it acts on the loaded page rather than
     * on the browser component; the label shows the rounded percentage, e.g. 0.45 as 45%.
     */
    private void applyZoom() {
        if (browser != null) {
            // 将缩放应用到HTML正文
            String js = "document.body.style.zoom = '" + zoomLevel + "';";
            browser.getCefBrowser().executeJavaScript(js, "", 0);
        }
        if (zoomLevelLabel != null) {
            int percent = (int) Math.round(zoomLevel * 100);
            zoomLevelLabel.setText(percent + "%");
        }
    }

    private void openInExternalBrowser() {
        if (sourceUrl != null) {
            BrowserUtil.browse(sourceUrl);
        }
    }

    @Override
    public void deselectNotify() {
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @Override
    public boolean isModified() {
        // The preview has no editable state, so it never reports unsaved changes.
        return false;
    }

    @NotNull
    @Override
    public String getName() {
        return "HTML Preview";
    }

    @Override
    public void setState(@NotNull FileEditorState state) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(
            @NotNull PropertyChangeListener listener) {
    }

    @NotNull
    @Override
    public FileEditorState getState(@NotNull FileEditorStateLevel fileEditorStateLevel) {
        // Returns a fresh state that never merges with others; setState ignores any state handed
        // back.
        return new FileEditorState() {
            @Override
            public boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel fileEditorStateLevel) {
                return false;
            }
        };
    }

    @Override
    public void selectNotify() {
    }

    @NotNull
    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public void dispose() {
        // Disposes the browser once and clears the field, so repeated calls and later zoom actions
        // skip it.
        if (browser != null) {
            browser.dispose();
            browser = null;
        }
    }
}
