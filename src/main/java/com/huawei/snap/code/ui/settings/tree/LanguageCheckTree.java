/*
 * Builds and drives a checkbox tree of languages in a scroll pane, backed by two maps looked up by
 * the lower-cased language title: localLanguages holds the stored choices and tmpLanguages a deep
 * copy that the UI edits. Construction and updateTreeNode load the stored map under the subclass's
 * store key and add one node per language beneath a root node. Checkbox events flow through
 * changeLanguageStatus into tmpLanguages and set isModified. apply saves tmpLanguages and makes it
 * the stored copy, while reset copies localLanguages back over tmpLanguages.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.intellij.ide.util.PropertiesComponentImpl;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 配置LanguageCheckTree
 */
public class LanguageCheckTree {
    /**
     * 语言存储类型
     */
    public static final TypeReference<Map<String, LanguageInfo>> LANGUAGES_STORE_TYPE =
            new TypeReference<Map<String, LanguageInfo>>() {
            };

    /**
     *  语言扩展集合
     */
    public static final TypeReference<Map<String, Set<String>>> LANGUAGE_EXTENSION_TYPE =
            new TypeReference<Map<String, Set<String>>>() {
            };

    /**
     * 语言配置面板
     */
    private final JBScrollPane LANGUAGE_PANE = new JBScrollPane();

    /**
     * 面板树
     */
    private CheckboxTree tree;

    /**
     * 临时展现
     */
    Map<String, LanguageInfo> tmpLanguages;

    /**
     * 本地展现
     */
    Map<String, LanguageInfo> localLanguages;

    /**
     * 是否有修改
     */
    boolean isModified = false;

    /**
     * 构造函数
     */
    public LanguageCheckTree() {
        // initLanguageTreeNodes calls the overridable getStoreKey, so a subclass's key already
        // decides which stored languages are loaded during construction.
        initLanguageTreeNodes();
        LANGUAGE_PANE.setViewportView(tree);
        LANGUAGE_PANE.setPreferredSize(new Dimension(200, 100));
    }

    /**
     * @return 获取滚动面板
     */
    public JBScrollPane getScrollPane() {
        return LANGUAGE_PANE;
    }

    /**
     * 获取本地存储的key
     *
     * @return key
     */
    public String getStoreKey() {
        return "";
    }

    /**
     * 获取远程的设置（代码补全/单元测试不一样）
     *
     * @param response 响应体
     * @return 语言信息
     */
    public List<LanguageInfo> getRemoteSettings(@NotNull PolicyBundleResponse response) {
        return new ArrayList<>();
    }

    /**
     * @return 是否被修改
     */
    public boolean isModified() {
        return isModified;
    }

    /**
     * 应用
     */
    public void apply() {
        // The JSON round trip makes localLanguages a separate deep copy, so later edits to
        // tmpLanguages do not change the saved state that checkNodeModified compares against.
        localLanguages = JSONObject.parseObject(JSONObject.toJSONString(tmpLanguages), LANGUAGES_STORE_TYPE,
                new Feature[0]);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(getStoreKey(), JSONObject.toJSONString(tmpLanguages));
        isModified = false;
    }

    /**
     * 应用到传入界面
     *
     * @param settingLanguages 设置语言
     * @param instance 单例
     */
    public void applyForNewSettingPage(Map<String,LanguageInfo> settingLanguages, LanguageCheckTree instance) {
        // The given map is copied into localLanguages and saved under the key of the passed
        // instance rather than this one; tmpLanguages and the tree nodes are left as they are.
        localLanguages = JSONObject.parseObject(JSONObject.toJSONString(settingLanguages), LANGUAGES_STORE_TYPE,
                new Feature[0]);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(instance.getStoreKey(), JSONObject.toJSONString(localLanguages));
        isModified = false;
    }

    /**
     * 重置
     */
    public void reset() {
        // Discards unsaved edits by rebuilding tmpLanguages as a fresh copy of localLanguages,
        // then re-checks each enabled child from its stored open state; disabled children and
        // children with no matching entry keep their current check.
        tmpLanguages = JSONObject.parseObject(JSONObject.toJSONString(localLanguages), LANGUAGES_STORE_TYPE,
                new Feature[0]);
        LanguageCheckNode root = (LanguageCheckNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            LanguageCheckNode node = (LanguageCheckNode) root.getChildAt(i);
            LanguageInfo language = findLanguageInfoByNode(node);
            if (ObjectUtils.isNotEmpty(language) && node.isEnabled()) {
                node.setChecked(language.isOpen());
            }
        }
        isModified = false;
        tree.updateUI();
    }

    /**
     * 更新树节点
     */
    public void updateTreeNode() {
        if (tree == null) {
            return;
        }
        LanguageCheckNode root = (LanguageCheckNode) tree.getModel().getRoot();
        if (root == null) {
            return;
        }
        // The children are rebuilt from storage rather than patched, so nodes for languages that
        // are no longer stored disappear.
        root.removeAllChildren();
        loadLocalNodeToRoot(root);
        // 本地数据等于0，那么直接打开所有设置
        if (root.getChildCount() == 0) {
            // Enabling must come first, because LanguageCheckNode.setChecked does nothing on a
            // disabled node and loadLocalNodeToRoot disables the root when nothing is stored.
            root.setEnabled(true);
            root.setChecked(true);
        }
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);
        tree.setRootVisible(true);
        TreeUtil.expandAll(tree);
    }

    /**
     * 显示搜索的节点
     *
     * @param search 搜索的文本
     */
    public void showSearchNode(String search) {
        // The renderer highlights matches in every row, while the loop below only scrolls to and
        // selects the first direct child whose title contains the text, ignoring case; for example
        // "py" selects "Python". An empty text scrolls back to the root and clears the selection.
        LanguageTreeCellRender render = (LanguageTreeCellRender) tree.getCellRenderer();
        render.setSearchText(search);
        LanguageCheckNode root = (LanguageCheckNode) tree.getModel().getRoot();
        TreeUtil.expandAll(tree);
        if (StringUtils.isEmpty(search)) {
            tree.scrollPathToVisible(new TreePath(root));
            tree.clearSelection();
            return;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            LanguageCheckNode languageCheckNode = (LanguageCheckNode) root.getChildAt(i);
            if (languageCheckNode.getTitle().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                scrollToNode(languageCheckNode);
                return;
            }
        }
    }

    private void scrollToNode(LanguageCheckNode node) {
        TreePath treePath = new TreePath(node.getPath());
        tree.scrollPathToVisible(treePath);
        tree.setSelectionPath(treePath);
    }

    /**
     * 初始化语言节点
     */
    private void initLanguageTreeNodes() {
        LanguageCheckNode root = new LanguageCheckNode(I18nBundle.message("settings.language.all"), true);
        loadLocalNodeToRoot(root);
        initTree(root);
    }

    /**
     * 重新初始化语言节点
     */
    public void initTreeNodes() {
        // Builds a new root and CheckboxTree and puts the new tree into the existing scroll pane
        // in place of the one shown before.
        initLanguageTreeNodes();
        LANGUAGE_PANE.setViewportView(tree);
    }

    private void loadLocalNodeToRoot(LanguageCheckNode root) {
        // The stored map becomes localLanguages and, through a JSON round trip, an independent
        // tmpLanguages copy; each stored language becomes a child node whose check and enabled
        // state come from its open status.
        localLanguages = SettingsUtil.getLocalLanguage(getStoreKey());
        if (ObjectUtils.isNotEmpty(localLanguages)) {
            root.setEnabled(true);
            tmpLanguages = JSONObject.parseObject(JSONObject.toJSONString(localLanguages),
                    LANGUAGES_STORE_TYPE, new Feature[0]);
            localLanguages.values().forEach(languageInfo -> root.add(new LanguageCheckNode(languageInfo)));
        } else {
            // With nothing stored the root is checked before it is disabled, since setChecked is
            // ignored once a node is disabled; tmpLanguages keeps its previous value in this case.
            root.setChecked(true);
            root.setEnabled(false);
        }
    }

    private void initTree(LanguageCheckNode root) {
        this.tree = new CheckboxTree();
        tree.setCellRenderer(new LanguageTreeCellRender());
        // A checkbox click and a double click both end in changeLanguageStatus; the double-click
        // handler toggles the node itself before doing so.
        tree.addCheckboxTreeListener(new CheckboxTreeListener() {
            @Override
            public void nodeStateChanged(@NotNull CheckedTreeNode node) {
                changeLanguageStatus((LanguageCheckNode) node);
            }

            @Override
            public void mouseDoubleClicked(@NotNull CheckedTreeNode node) {
                node.setChecked(!node.isChecked());
                changeLanguageStatus((LanguageCheckNode) node);
            }
        });
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);
        tree.setRootVisible(true);
        TreeUtil.expandAll(tree);
    }

    /**
     * A root toggle marks the tree modified and copies the root's check to each enabled child and
     * into tmpLanguages. A child toggle counts only when tmpLanguages has an entry for it: an
     * enabled entry takes the new status and the root is recomputed, a disabled one forces the
     * node unchecked and disabled. isModified is never cleared here, only by apply,
     * applyForNewSettingPage or reset.
     */
    private void changeLanguageStatus(LanguageCheckNode node) {
        if (node == null) {
            return;
        }
        if (node.isRoot()) {
            // 改变子节点
            isModified = true;
            for (int i = 0; i < node.getChildCount(); i++) {
                LanguageCheckNode child = (LanguageCheckNode) node.getChildAt(i);
                if (child.isEnabled()) {
                    child.setChecked(node.isChecked());
                    syncDataToLanguageInfo(child);
                }
            }
        } else {
            LanguageInfo language = findLanguageInfoByNode(node);
            if (language != null) {
                if (language.isEnabled()) {
                    // 检查是否修改
                    checkNodeModified(node);
                    language.setStatusByCheckStatus(node.isChecked());
                    updateRootState((LanguageCheckNode) node.getParent());
                } else {
                    node.setChecked(false);
                    node.setEnabled(false);
                }
            }

        }
    }

    private void syncDataToLanguageInfo(LanguageCheckNode node) {
        // Lower-casing with Locale.ROOT keeps the key independent of the default locale, so a
        // title maps to the same entry on every system; a title with no entry is skipped.
        LanguageInfo lang = tmpLanguages.get(node.getTitle().toLowerCase(Locale.ROOT));
        if (lang != null) {
            lang.setStatusByCheckStatus(node.isChecked());
        }
    }

    /**
     * The root ends up checked only when at least one child is enabled and every enabled child is
     * checked: with three enabled children of which two are checked, or with none enabled, it is
     * unchecked.
     */
    private void updateRootState(LanguageCheckNode root) {
        if (root != null && root.isRoot()) {
            int enabledCount = 0;
            int checkedCount = 0;
            for (int i = 0; i < root.getChildCount(); i++) {
                LanguageCheckNode child = (LanguageCheckNode) root.getChildAt(i);
                if (child.isEnabled()) {
                    enabledCount++;
                    if (child.isChecked()) {
                        checkedCount++;
                    }
                }
            }
            root.setChecked(enabledCount > 0 && checkedCount == enabledCount);
            if (tree != null && tree.getModel() != null) {
                ((DefaultTreeModel) tree.getModel()).nodeChanged(root);
            }
        }
    }

    private void checkNodeModified(LanguageCheckNode node) {
        // Compares with the saved copy rather than tmpLanguages, so only a difference from the
        // stored open state marks the tree modified; a language missing from localLanguages never
        // does.
        LanguageInfo language = localLanguages.getOrDefault(node.getTitle().toLowerCase(Locale.ROOT), null);
        if (ObjectUtils.isNotEmpty(language) && node.isChecked() != language.isOpen()) {
            isModified = true;
        }
    }

    private LanguageInfo findLanguageInfoByNode(LanguageCheckNode node) {
        return tmpLanguages.getOrDefault(node.getTitle().toLowerCase(Locale.ROOT), null);
    }

    /**
     * 语言Tree的CellRender
     */
    private static class LanguageTreeCellRender extends CheckboxTree.CheckboxTreeCellRenderer {
        private String search;

        @Override
        public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
            if (!(value instanceof LanguageCheckNode node)) {
                return;
            }
            SimpleTextAttributes normalAttr = node.isEnabled() ? SimpleTextAttributes.REGULAR_ATTRIBUTES :
                    SimpleTextAttributes.GRAYED_ATTRIBUTES;
            ColoredTreeCellRenderer renderer = getTextRenderer();
            String nodeText = node.getTitle();
            if (StringUtils.isNotEmpty(search)) {
                // Quoting makes the search text match literally, so the "+" in "c++" is not read
                // as regex syntax. Only the first match is highlighted: for title "JavaScript" and
                // search "script", "Java" is drawn normally, "Script" in link style, then an empty
                // tail.
                String searchPattern = Pattern.quote(search);
                Pattern pattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(nodeText);
                if (!matcher.find()) {
                    renderer.append(nodeText, normalAttr);
                    return;
                }
                int start = matcher.start();
                int end = matcher.end();
                renderer.append(nodeText.substring(0, start), normalAttr);
                renderer.append(nodeText.substring(start, end), SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES);
                renderer.append(nodeText.substring(end), normalAttr);
            } else {
                renderer.append(nodeText, normalAttr);
            }
        }

        public void setSearchText(String search) {
            this.search = search;
        }
    }
}
