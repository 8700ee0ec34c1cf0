/*
 * Builds the unit-test settings page around a ConfigSetting form and, in internal builds, a
 * searchable language check tree. The form is built lazily by getDisplayName or anew on each
 * createComponent call. isModified, apply and reset combine the form with the shared tree.
 * Applying records a setting change when something differs, stores both parts, and then calls
 * returnPluginConfigValue on each open project's chat message manager.
 */
package com.huawei.snap.chat.settings.configurable;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.UTConfigUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.SideBarSettingPayloadService;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.tree.UTLanguageCheckTree;
import com.huawei.utcore.common.ui.setting.ConfigSetting;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.FormBuilder;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UT settings page
 */
public class UTConfigurable implements Configurable {
    private static final Logger log = LoggerFactory.getLogger(UTConfigurable.class);
    private ConfigSetting configSetting;
    /**
     * The search field and its panel are created for each page instance and wired up in the
     * constructor.
     */
    private final SearchTextField SEARCH_LANGUAGE_FIELD = new SearchTextField(false);
    private final JPanel SEARCH_PANEL = new JPanel(new FlowLayout(FlowLayout.LEFT));

    public UTConfigurable() {
        SEARCH_LANGUAGE_FIELD.setPreferredSize(new Dimension(150, SEARCH_LANGUAGE_FIELD.getPreferredSize().height));
        SEARCH_LANGUAGE_FIELD.getTextEditor().getEmptyText().appendText(I18nBundle.message("complete.language.search.placeholder"),
                new SimpleTextAttributes(Font.PLAIN, SettingsPanel.GRAY_COLOR));
        // Every edit passes the field's whole text, lower-cased with the root locale, to the
        // tree's search.
        SEARCH_LANGUAGE_FIELD.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent documentEvent) {
                try {
                    LANGUAGE_CHECK_TREE.showSearchNode(documentEvent.getDocument()
                            .getText(0, documentEvent.getDocument().getLength()).toLowerCase(Locale.ROOT));
                } catch (BadLocationException e) {
                    log.error("Error occurred when search languages: {}", e.getMessage());
                }
            }
        });
        // Consuming Enter keeps a key press in the search field from being handled any further.
        SEARCH_LANGUAGE_FIELD.getTextEditor().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                }
            }
        });
        SEARCH_PANEL.add(SEARCH_LANGUAGE_FIELD);
    }

    /**
     * The tree is static and comes from a singleton, so every instance of this page shares one
     * tree and its pending changes. Static initialization also makes it available to the listener
     * set up in the constructor.
     */
    private static final UTLanguageCheckTree LANGUAGE_CHECK_TREE = UTLanguageCheckTree.getInstance();

    private void initConfigSetting() {
        HashMap<String, String> defaultValues = UTConfigUtil.getDefaultSettingValue();
        // Only internal builds add the language section: a titled separator, the search panel, the
        // tree's scroll pane and a vertical filler that takes up leftover height. Other builds
        // pass no extra section.
        if (VersionUtil.isInternal()) {
            Consumer<FormBuilder> consumer = formBuilder -> formBuilder
                    .addComponent(new TitledSeparator(I18nBundle.message("enabled.ut.language.title")), 5)
                    .addComponent(SEARCH_PANEL)
                    .addComponent(LANGUAGE_CHECK_TREE.getScrollPane())
                    .addComponentFillVertically(new JPanel(), 0);
            configSetting = new ConfigSetting(UTConfigUtil.getVisibleConfig(), consumer, defaultValues);
        } else {
            configSetting = new ConfigSetting(UTConfigUtil.getVisibleConfig(), null, defaultValues);
        }
        // Runs the tree search with an empty query, the same call that an emptied search field
        // makes.
        LANGUAGE_CHECK_TREE.showSearchNode("");
        configSetting.apply();
    }

    @NlsContexts.ConfigurableName
    @Override
    public String getDisplayName() {
        // Builds the settings form here if createComponent has not run yet.
        if (configSetting == null) {
            initConfigSetting();
        }
        return configSetting.getDisplayName();
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        initConfigSetting();
        return configSetting.getRootPanel();
    }

    @Override
    public boolean isModified() {
        return configSetting.isModified() || LANGUAGE_CHECK_TREE.isModified();
    }

    @Override
    public void apply() {
        // This is checked before the apply calls, so the change is recorded only when the form or
        // the tree actually differs.
        if (isModified()) {
            SideBarSettingPayloadService.getInstance().addIdeSettingChangeValueList("ideSetting.utbot.configurable");
        }
        configSetting.apply();
        LANGUAGE_CHECK_TREE.apply();
        // Each open project is told only after both parts are stored.
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : projects) {
            ChatMessageManager.getInstance(project).returnPluginConfigValue();
        }
    }

    @Override
    public void reset() {
        configSetting.reset();
        LANGUAGE_CHECK_TREE.reset();
    }
}
