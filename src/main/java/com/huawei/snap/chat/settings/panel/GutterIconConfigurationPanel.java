/*
 * Shows a checkbox tree for choosing which code actions get gutter icons, and stores each choice
 * as a string under a fixed key in application-level PropertiesComponent storage. The constructor
 * first writes a version-dependent default for any key not yet stored, then builds the tree. reset
 * copies stored values into the nodes, and isModified compares the nodes with storage. apply
 * records a change, saves, and restarts code analysis in each open project. The tree is a static
 * field shared by every instance and replaced by each construction.
 */
package com.huawei.snap.chat.settings.panel;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.SideBarSettingPayloadService;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckedTreeNode;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

public class GutterIconConfigurationPanel {
    /**
     * Because this is static, getComponent, reset and getRoot on any instance act on the tree
     * built by the latest constructor call.
     */
    private static CheckboxTree tree;

    private final GutterIconCheckTreeNode codeExplain;

    private final GutterIconCheckTreeNode codeComment;

    private final GutterIconCheckTreeNode codeDebug;

    private final GutterIconCheckTreeNode utGeneration;

    private final GutterIconCheckTreeNode codeOptimize;

    /**
     * 配置页构造
     */
    public GutterIconConfigurationPanel() {
        // Nodes start unchecked; they take their states from storage only when reset runs.
        GutterIconCheckTreeNode root = new GutterIconCheckTreeNode(
                I18nBundle.message("gutter.icon.enable.description"));

        this.codeExplain =  new GutterIconCheckTreeNode(I18nBundle.message("explain.code.action.text"));
        this.codeComment =  new GutterIconCheckTreeNode(I18nBundle.message("add.comment.action.text"));
        this.codeDebug =  new GutterIconCheckTreeNode(I18nBundle.message("debug.code.action.text"));
        this.utGeneration =  new GutterIconCheckTreeNode(I18nBundle.message("generate.ut.action.text"));
        this.codeOptimize =  new GutterIconCheckTreeNode(I18nBundle.message("optimize.code.action.text"));

        root.add(this.codeExplain);
        root.add(this.codeComment);
        root.add(this.utGeneration);
        root.add(this.codeOptimize);

        // The debug node is shown only when debugging is supported, but it is still compared,
        // saved and reset like the others, so its key keeps a stored value either way.
        if (DebugCodeAction.isSupport()) {
            root.add(this.codeDebug);
        }

        // 根据版本判断是否打开图标
        if (VersionUtil.defaultEnableGutter()) {
            initGutterIconSettings(CommonSwitchEnum.enable.value);
        } else {
            initGutterIconSettings(CommonSwitchEnum.disable.value);
        }

        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree = new CheckboxTree();
        // The renderer draws each node as its String user object. Values that are not
        // CheckedTreeNodes, or whose user object is not a String, get no text.
        tree.setCellRenderer(new CheckboxTree.CheckboxTreeCellRenderer() {
            @Override
            public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                          int row, boolean hasFocus) {
                CheckedTreeNode node;
                if (value instanceof CheckedTreeNode) {
                    node = (CheckedTreeNode) value;
                } else {
                    return;
                }
                Object userObject = node.getUserObject();
                if (userObject instanceof String) {
                    this.getTextRenderer().append((String) userObject);
                }
            }
        });
        tree.setModel(treeModel);

        // The root row shows the description text as a header above the action nodes.
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
    }

    /**
     * Reports a change when a key has a stored value that differs from the string form of its
     * node's state; a key with no stored value never counts. Example: stored "true" for
     * codeComment with that node unchecked gives "false", which differs, so the method returns
     * true without checking the later keys.
     */
    private boolean checkModified() {
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain") != null &&
                !Objects.equals(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain"),
                        Boolean.toString(this.codeExplain.isChecked()))) {
            return true;
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment") != null &&
                !Objects.equals(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment"),
                        Boolean.toString(this.codeComment.isChecked()))) {
            return true;
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug") != null &&
                !Objects.equals(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug"),
                        Boolean.toString(this.codeDebug.isChecked()))) {
            return true;
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration") != null &&
                !Objects.equals(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration"),
                        Boolean.toString(this.utGeneration.isChecked()))) {
            return true;
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize") != null &&
                !Objects.equals(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize"),
                        Boolean.toString(this.codeOptimize.isChecked()))) {
            return true;
        }
        return false;
    }

    /**
     * @return JComponent
     */
    public JComponent getComponent() {
        return tree;
    }

    /**
     * @return boolean
     */
    public boolean isModified() {
        return this.checkModified();
    }


    /**
     * apply
     */
    public void apply() {
        // The change is recorded before saving because isModified compares the nodes with storage.
        // After saveGutterIconSettings the two match and the change could no longer be detected.
        if (this.isModified()) {
            SideBarSettingPayloadService.getInstance().addIdeSettingChangeValueList("ideSetting.gutter.iconSettings");
        }
        this.saveGutterIconSettings();
        // Restarting DaemonCodeAnalyzer re-runs highlighting in every open project, so the new
        // choices can take effect in editors that are already open.
        for (Project projectRestart : ProjectManager.getInstance().getOpenProjects()) {
            DaemonCodeAnalyzer.getInstance(projectRestart).restart();

            // 向 webview 返回当前插件配置
            ChatMessageManager.getInstance(projectRestart).returnPluginConfigValue();
        }
    }

    /**
     * initGutterIconSettings
     *
     * @param isChecked isChecked
     */
    public static void initGutterIconSettings(String isChecked) {
        // Each key is set to the given value only when it is absent, and existing keys are left
        // unchanged. Once all five keys exist, further calls do nothing.
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain") == null) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment") == null) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug") == null) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration") == null) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize") == null) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize", isChecked);
        }
    }

    /**
     * Writes all five node states as Boolean.toString strings, overwriting whatever was stored;
     * this includes the debug node even when it is not in the tree.
     */
    private void saveGutterIconSettings() {
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain", Boolean.toString(this.codeExplain.isChecked()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment", Boolean.toString(this.codeComment.isChecked()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug", Boolean.toString(this.codeDebug.isChecked()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration", Boolean.toString(this.utGeneration.isChecked()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize", Boolean.toString(this.codeOptimize.isChecked()));
    }


    /**
     * reset
     */
    public void reset() {
        // Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing key or
        // any other stored text leaves the node unchecked.
        this.codeExplain.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().
            getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain")));
        this.codeComment.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().
            getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment")));
        this.codeDebug.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().
            getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug")));
        this.utGeneration.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().
            getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration")));
        this.codeOptimize.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().
            getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize")));
        // updateUI re-renders the tree so the checkboxes show the newly set states.
        tree.updateUI();
    }

    public GutterIconCheckTreeNode getRoot() {
        // The cast holds because the constructor sets a GutterIconCheckTreeNode as the model's
        // root.
        return (GutterIconCheckTreeNode) tree.getModel().getRoot();
    }
}
