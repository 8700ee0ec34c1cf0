/*
 * Builds a read-only settings page: an HTML introduction label followed by indented links, each of
 * which either moves the open Settings dialog to another configurable by its ID or opens the chat
 * tool window and posts a switch-to-new-settings message. The constructor passes one FormBuilder
 * through the label and link helpers in order, so components appear top to bottom in the order
 * they are added. An empty panel that fills the remaining height is added last. The page has no
 * editable values, so isModified returns false and apply and reset do nothing.
 */
package com.huawei.snap.chat.settings.panel;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.UTConfigUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.util.ui.FormBuilder;

import java.awt.FlowLayout;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Settings panel that shows an introduction and links to the plugin's sub-configurables
 */
public class CodeElfSettingPanel {
    /**
     * Overwritten at the end of the constructor with the panel that FormBuilder produced.
     */
    private JPanel rootPanel = new JPanel();

    // 插件子配置项的ID
    private static final String CODE_GEN_CONFIGURABLE_ID = "codemate.internal.code.generation";
    private static final String UT_GEN_CONFIGURABLE_ID = "snap.UTBotConfigProvider";
    private static final String CHAT_CONFIGURABLE_ID = "CodeElf.Chat";
    private static final String PLUGIN_SETTING_CONFIGURABLE_ID = "CodeElf.Plugin";
    private static final String EXPERTISES_CONFIGURABLE_ID = "ExpertisesConfigProvider";

    /**
     * 构造函数
     */
    public CodeElfSettingPanel() {
        FormBuilder formBuilder = FormBuilder.createFormBuilder();
        this.initIntroductionLabel(formBuilder);
        this.initCatalogForm(formBuilder);
        // The empty panel absorbs the leftover vertical space, which keeps the label and links
        // packed at the top instead of spread down the page.
        formBuilder.addComponentFillVertically(new JPanel(), 0);
        this.rootPanel = formBuilder.getPanel();
    }

    public JComponent getRootPanel() {
        return rootPanel;
    }

    public boolean isModified() {
        return false;
    }

    /**
     * apply
     */
    public void apply() {

    }

    /**
     * reset
     */
    public void reset() {

    }

    private void initIntroductionLabel(FormBuilder formBuilder) {
        // Wrapping the localized text in html tags lets the Swing label wrap long text across
        // lines and render any markup in the message.
        JBLabel introductionLabel = new JBLabel("<html><body>" + I18nBundle.message("plugin.settings.description")
            + "</body></html>");
        formBuilder.addComponent(introductionLabel);
    }

    private void initCatalogForm(FormBuilder formBuilder) {
        // 插件设置, 插件管理
        LinkLabel<Configurable> pluginSettingLinkLabel = new LinkLabel<>();
        this.setLinkLabel(formBuilder, pluginSettingLinkLabel,
            I18nBundle.message("plugin.setting.display.name"),
            PLUGIN_SETTING_CONFIGURABLE_ID);

        // 代码生成配置项
        LinkLabel<Configurable> codeGenLinkLabel = new LinkLabel<>();
        this.setLinkLabel(formBuilder, codeGenLinkLabel,
            I18nBundle.message("code.generation.configurable.display.name"),
            CODE_GEN_CONFIGURABLE_ID);

        // UT 单测生成配置项
        if (UTConfigUtil.hasUTConfig()) {
            LinkLabel<Configurable> utGenLinkLabel = new LinkLabel<>();
            this.setLinkLabel(formBuilder, utGenLinkLabel,
                    I18nBundle.message("utbot.configurable.display.name"),
                    UT_GEN_CONFIGURABLE_ID);
        }

        // 切换到新配置界面
        LinkLabel<Configurable> switchNewSettingLabel = new LinkLabel<>();
        this.setLinkLabelForSwitchSetting(formBuilder, switchNewSettingLabel,
                I18nBundle.message("switch.to.new.setting.version.display.name"));
    }
    

    /**
     * 设置跳转链接
     */
    private void setLinkLabel(FormBuilder formBuilder, LinkLabel<Configurable> linkLabel,
                              String text, String configurableId) {
        linkLabel.setIcon(null);
        linkLabel.setText(text);
        // On click, the data context of the focused component is fetched asynchronously. The
        // handler stops if there is no context or the context has no Settings dialog; otherwise it
        // selects the configurable that find returns for the given ID. The null second argument
        // attaches no link data.
        linkLabel.setListener((label, data) -> {
            DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(context -> {
                if (context == null) {
                    return;
                }
                Settings settings = Settings.KEY.getData(context);
                if (settings == null) {
                    return;
                }
                settings.select(settings.find(configurableId));
            });
        }, null);
        // Each link is indented 20 pixels by a left-aligned wrapper panel, so the links sit under
        // the introduction.
        formBuilder.addComponent(wrapWithPanel(20, linkLabel));
    }

    /**
     * 特殊处理切换到新配置界面
     */
    private void setLinkLabelForSwitchSetting(FormBuilder formBuilder,
                                              LinkLabel<Configurable> linkLabel, String text) {
        linkLabel.setIcon(null);
        linkLabel.setText(text);
        // Unlike setLinkLabel, this handler needs a Project rather than the Settings dialog. It
        // shows the chat tool window for the focused project, then sends a ChatMessage, serialized
        // to JSON with fastjson, whose type is set to the switch-to-new-settings value. A click
        // with no project in focus does nothing.
        linkLabel.setListener((label, data) -> {
            DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(context -> {
                if (context == null) {
                    return;
                }

                Project project = CommonDataKeys.PROJECT.getData(context);
                if (project == null) {
                    return;
                }

                ChatMessageUtil.showChatToolWindow(project);

                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.SWITCH_TO_NEW_SETTINGS.getType());
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            });
        }, null);
        formBuilder.addComponent(wrapWithPanel(20, linkLabel));
    }

    /**
     * 用JPanel进行包装
     */
    public static JPanel wrapWithPanel(int left, JComponent... components) {
        // A left-aligned FlowLayout with zero gaps keeps the components tight, and the empty
        // border supplies the left indent in pixels. With no components the result is an empty
        // indented panel.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
        Stream.of(components).forEach(panel::add);
        return panel;
    }
}
