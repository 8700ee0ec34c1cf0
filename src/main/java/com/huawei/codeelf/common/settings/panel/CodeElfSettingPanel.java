/*
 * Builds the top-level settings page as a vertical form. It holds an HTML description label, then
 * indented links that jump to other settings pages by id, then an empty filler that takes up the
 * remaining height. When a link is clicked, it finds the open Settings dialog from the focused
 * data context and selects the page with the link's id. The panel holds no editable state, so
 * isModified always returns false and apply and reset do nothing.
 */
package com.huawei.codeelf.common.settings.panel;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.UTConfigUtil;
import com.intellij.ide.DataManager;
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
 * Main panel of the setting configurable
 */
public class CodeElfSettingPanel {
    /**
     * This initial panel is replaced by the finished form at the end of the constructor.
     */
    private JPanel rootPanel = new JPanel();

    /**
     * Ids passed to Settings.find when a link is clicked; a link can only reach a page whose
     * registered id matches one of these.
     */
    private static final String CODE_GEN_CONFIGURABLE_ID = "codemate.internal.code.generation";

    private static final String UT_GEN_CONFIGURABLE_ID = "snap.UTBotConfigProvider";

    private static final String CHAT_CONFIGURABLE_ID = "CodeElf.Chat";

    private static final String PLUGIN_SETTING_CONFIGURABLE_ID = "CodeElf.Plugin";

    private static final String EXPERTISES_CONFIGURABLE_ID = "ExpertisesConfigProvider";

    /**
     * constructor
     */
    public CodeElfSettingPanel(Project project) {
        // use Builder to composite panel
        FormBuilder formBuilder = FormBuilder.createFormBuilder();

        // main sub-panel components
        initIntroductionLabel(formBuilder);
        // The description comes before the links because FormBuilder stacks components from top to
        // bottom in call order.
        initCatalogForm(formBuilder);

        // leaves an empty place on the panel
        JPanel emptyPanel = new JPanel();
        // The filler takes the leftover vertical space, so the label and links stay packed at the
        // top of the page instead of spreading out.
        formBuilder.addComponentFillVertically(emptyPanel, 0);

        rootPanel = formBuilder.getPanel();
    }

    public JComponent getRootPanel() {
        return rootPanel;
    }

    /**
     * Add plugin descriptions to the Introduction Panel
     */
    private void initIntroductionLabel(FormBuilder formBuilder) {
        // description of plugin
        JBLabel introductionLabel = new JBLabel("<html><body>" + I18nBundle.message("plugin.settings.description")
                + "</body></html>");
        // Wrapping the message in html and body tags makes the label render it as HTML.
        formBuilder.addComponent(introductionLabel);
    }

    /**
     * Add link labels in the list to set up switches to the Introductory Panel
     */
    private void initCatalogForm(FormBuilder formBuilder) {
        // deal with The CodeElf settings link session
        LinkLabel<Configurable> pluginSettingLinkLabel = new LinkLabel<>();
        setLinkLabel(formBuilder, pluginSettingLinkLabel, I18nBundle.message("plugin.setting.display.name"),
                PLUGIN_SETTING_CONFIGURABLE_ID);

        // deal with code generation setting link session
        LinkLabel<Configurable> codeGenLinkLabel = new LinkLabel<>();
        setLinkLabel(formBuilder, codeGenLinkLabel, I18nBundle.message("code.generation.configurable.display.name"),
                CODE_GEN_CONFIGURABLE_ID);

        // The plugin and code-generation links are always added; the unit-test generation link is
        // added only when UTConfigUtil.hasUTConfig() is true.
        if (UTConfigUtil.hasUTConfig()) {
            // deal with UT generation setting link session
            LinkLabel<Configurable> utGenLinkLabel = new LinkLabel<>();
            setLinkLabel(formBuilder, utGenLinkLabel, I18nBundle.message("utbot.configurable.display.name"),
                    UT_GEN_CONFIGURABLE_ID);
        }
    }

    private void setLinkLabel(FormBuilder formBuilder, LinkLabel<Configurable> linkLabel, String displayName,
            String id) {
        // Clearing the icon makes the link show as plain text.
        linkLabel.setIcon(null);
        linkLabel.setText(displayName);
        linkLabel.setListener((myLinkLabel, myLinkData) -> {
            // The focus context is resolved asynchronously, so the page switch happens after the
            // click handler returns. A missing context, or one that does not belong to a Settings
            // dialog, ends quietly with no switch.
            DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(context -> {
                if (context == null) {
                    return;
                }
                Settings settings = Settings.KEY.getData(context);
                if (settings == null) {
                    return;
                }
                // find looks up the page registered under id, and select shows it in the same
                // dialog.
                settings.select(settings.find(id));
            });
        }, null);
        // Each link is indented 20 pixels from the form's left edge.
        formBuilder.addComponent(wrapWithPanel(20, linkLabel));
    }

    public static JPanel wrapWithPanel(int leftIndent, JComponent... components) {
        FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
        JPanel panel = new JPanel(layout);
        // FlowLayout with zero gaps plus this left-only border puts the components side by side,
        // with the first one starting leftIndent pixels in.
        panel.setBorder(BorderFactory.createEmptyBorder(0,leftIndent , 0, 0));
        Stream.of(components).forEach(panel::add);
        return panel;
    }

    public boolean isModified() {
        return false;
    }

    public void apply() {
    }

    public void reset() {
    }

}
