/*
 * Builds the checkbox tree on the settings page that picks the sources code question answering
 * draws on: the current project, an open-source option when the build allows it, and private
 * knowledge repositories whose asset lists load on demand. Expanding the root or a repository node
 * fetches its list through SettingsUtil on a pooled thread, then edits nodes on the event dispatch
 * thread; a "DefaultHideNode" placeholder child gives an unloaded repository an expand handle.
 * Choices are stored in PropertiesComponent: two "true"/"false" switches, plus a JSON object under
 * RAG_REPO_SETTINGS that maps each repository kbSn to an array of selected knowledge ids. The
 * settings host drives isModified, apply and reset, and checkbox edits raise the modified flag
 * only after addNodeStateChangedListener has been called. The tree, label, scroll pane and flags
 * are static, so every instance shares them and each construction replaces them.
 */
package com.huawei.snap.code.ui.settings.panel;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.code.ui.settings.RagCheckTreeNode;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码智能问答设置页面
 */
public class RagConfigurationPanel {
    private static final Logger log = LoggerFactory.getLogger(RagConfigurationPanel.class);

    /**
     * Key for the JSON object of repository selections, shaped like {"kb1":["id1","id2"]}, where
     * each key is a repository kbSn and each array holds the checked asset knowledge ids.
     */
    public static final String RAG_REPO_SETTINGS = "com.huawei.code.spirit.ui.settings.RagConfigurationPanel.ragRepoSettings";
    private static JBScrollPane rootPanel;
    /**
     * Sticky flag: set once a checkbox change differs from what is stored, and cleared only by
     * apply or reset.
     */
    private static boolean isModified = false;
    private static CheckboxTree tree;
    private static JLabel loadingLabel;
    private static final int KEEP_SELECTION_LEVEL = 1;

    /**
     * Starts true and changes only through setRagSettingEnable, so it reports enabled until that
     * method is called with false.
     */
    private static boolean ragSettingEnable = true;

    /**
     * The tree and loading label must exist before they are stacked vertically, tree first, inside
     * a scroll pane with a preferred size of 200 by 150.
     */
    public RagConfigurationPanel() {
        initTree();
        initLoadingLabel();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(tree);
        panel.add(loadingLabel);
        rootPanel = new JBScrollPane(panel);
        rootPanel.setPreferredSize(new Dimension(200, 150));
        // Starting collapsed means the root and repository lists are fetched only when the user
        // expands a node, through the will-expand listener added in initTree.
        TreeUtil.collapseAll(tree, true, KEEP_SELECTION_LEVEL);
    }

    /**
     * 设置是否启用代码智能问答设置
     *
     * @param enable 为false时清空已选知识库配置并关闭仅查询知识库开关
     */
    public static void setRagSettingEnable(boolean enable) {
        ragSettingEnable = enable;
        // Disabling wipes the stored repository selections to an empty string and turns the
        // query-knowledge-only switch off; enabling writes nothing and leaves the stored values as
        // they are.
        if (!ragSettingEnable) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RAG_REPO_SETTINGS, "");
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                    "com.huawei.code.spirit.ui.settings.SettingsPanel.queryKnowledgeOnlySwitch",
                    CommonSwitchEnum.disable.value);
        }
    }

    /**
     * 初始化节点
     */
    private void initTree() {
        // The expand listener tells the root apart from a repository node by comparing this
        // localized label, so this text must stay unique among node labels.
        RagCheckTreeNode root = new RagCheckTreeNode(I18nBundle.message("code.generation.rag.knowledge.title"));
        RagCheckTreeNode curProject =
                new RagCheckTreeNode(I18nBundle.message("code.generation.retrievalInProject"), true);
        RagCheckTreeNode openSourceRepo =
                new RagCheckTreeNode(I18nBundle.message("code.generation.retrievalInOpenSource"));
        root.add(curProject);
        if (!PluginInfoUtils.isWebstormVersion() && !VersionUtil.isInternal()) {
            // Webstorm版本和内部版本没有开源知识库的设置项
            root.add(openSourceRepo);
        }
        // The root's checkbox is disabled so it only groups its children and cannot be toggled
        // itself.
        root.setEnabled(false);
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree = new CheckboxTree();
        // Render the node's user object as its text label
        tree.setCellRenderer(new CheckboxTree.CheckboxTreeCellRenderer() {
            // Only String user objects get a text label; a node holding any other kind of object
            // renders without one.
            @Override
            public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
                if (!(value instanceof CheckedTreeNode node)) {
                    return;
                }

                Object userObject = node.getUserObject();
                if (userObject instanceof String) {
                    getTextRenderer().append((String) userObject);
                }
            }
        });
        addListeners(treeModel);
        tree.setModel(treeModel);
        tree.setRootVisible(true);
        tree.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    }

    /**
     * Hidden until an expansion begins, and hidden again once the fetched nodes are in the model;
     * the 25-pixel left border indents it under the tree.
     */
    private void initLoadingLabel() {
        loadingLabel = new JLabel(I18nBundle.message("code.generation.rag.loading.msg"), new AnimatedIcon.Default(),
                SwingConstants.LEFT);
        loadingLabel.setVisible(false);
        loadingLabel.setForeground(JBColor.GRAY);
        loadingLabel.setBorder(JBUI.Borders.emptyLeft(25));
        loadingLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    }

    /**
     * 添加事件监听器
     */
    private void addListeners(DefaultTreeModel treeModel) {
        // Expansion starts a background fetch instead of blocking the event thread, showing the
        // loading label while the list is retrieved.
        TreeWillExpandListener expandListener = new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) {
                // 节点展开时，动态加载类表
                loadingLabel.setVisible(true);
                // 切换到子线程执行
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    // Runs on a pooled thread, not the event dispatch thread. The node is read
                    // from the event's path, and the tree is then changed on the EDT.
                    RagCheckTreeNode node =
                            (RagCheckTreeNode) treeExpansionEvent.getPath().getLastPathComponent();
                    // The label is read before the placeholder is removed and is used below to
                    // choose between the repository list and the asset list.
                    String nodeName = node.getUserObject().toString();
                    // Node edits are done on the event thread, and this pooled thread waits for
                    // them so the fetch that follows sees the node without its placeholder;
                    // ModalityState.any lets the edit run while the modal settings dialog is open.
                    ApplicationManager.getApplication().invokeAndWait(() -> {
                        // Only a first child whose text is "DefaultHideNode" is removed; a node
                        // whose children were already loaded keeps them until the update below
                        // replaces them.
                        if (node.getFirstChild().toString().equals("DefaultHideNode")) {
                            // 先删除默认节点
                            node.remove((MutableTreeNode) node.getFirstChild());
                        }
                    }, ModalityState.any());

                    // Any expanded node other than the root is treated as a repository, and its
                    // kbSn selects which assets are fetched.
                    if (nodeName.equals(I18nBundle.message("code.generation.rag.knowledge.title"))) {
                        // 知识库列表, 动态更新知识库节点
                        updateKnowledgeRepoNodes(node);
                    } else {
                        // 类表, 动态更新资产列表
                        updateAssetRepoNodes(node);
                    }
                    // Queued after the synchronous updates above, so the model notification and
                    // repaint show the new children before the loading label is hidden.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        treeModel.nodeStructureChanged(node);
                        tree.updateUI();

                        loadingLabel.setVisible(false);
                    }, ModalityState.any());
                });
            }

            // Collapsing disables the repository checkbox; updateAssetRepoNodes enables it again
            // after the assets load, so it can be ticked only while its assets are shown.
            @Override
            public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) {
                RagCheckTreeNode node =
                        (RagCheckTreeNode) treeExpansionEvent.getPath().getLastPathComponent();
                node.setEnabled(false);
            }
        };
        tree.addTreeWillExpandListener(expandListener);
    }

    /**
     * 添加复选框的监听器
     */
    public void addNodeStateChangedListener() {
        // Not registered by the constructor; until this is called, checkbox changes never mark the
        // page as modified.
        CheckboxTreeListener nodeStateChangedListener = new CheckboxTreeListener() {
            // The OR short-circuits, so once the flag is true checkModified is skipped and later
            // changes back to the stored state do not clear it.
            @Override
            public void nodeStateChanged(@NotNull CheckedTreeNode node) {
                // 设置状态是否被修改
                isModified = isModified || checkModified((RagCheckTreeNode) node);
            }
        };
        tree.addCheckboxTreeListener(nodeStateChangedListener);
    }

    /**
     * 删除非默认的子节点
     */
    private void removeSubNode(RagCheckTreeNode node) {
        // Keeps the project and open-source nodes, matched by their localized labels, and drops
        // every earlier repository node so a refreshed list is not added twice.
        try {
            // 删除非默认的子节点
            List<RagCheckTreeNode> deleNodes = new ArrayList<>();
            for (int i = 0; i < node.getChildCount(); i++) {
                RagCheckTreeNode subNode = (RagCheckTreeNode) node.getChildAt(i);
                if (subNode.getUserObject().toString().equals(I18nBundle.message("code.generation.retrievalInProject"))
                        || subNode.getUserObject().toString()
                                .equals(I18nBundle.message("code.generation.retrievalInOpenSource"))) {
                    // 不删除默认的子节点
                    continue;
                }

                deleNodes.add(subNode);
            }

            // Removal happens after the scan because removing children inside the index loop would
            // shift later children down and skip some of them.
            for (int i = 0; i < deleNodes.size(); i++) {
                node.remove(deleNodes.get(i));
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed so the expansion still continues with whatever
            // children remain.
            log.error("Remove code rag subNode error: " + ex.getMessage());
        }
    }

    /**
     * 检查状态是否被修改
     */
    private boolean checkModified(RagCheckTreeNode node) {
        String nodeName = node.getUserObject().toString();
        String kbSn = node.getKbSn();
        String isChecked = Boolean.toString(node.isChecked());
        // The stored switches are "true" or "false" strings; a missing stored value never equals
        // the node state, so it counts as a change.
        if (I18nBundle.message("code.generation.retrievalInProject").equals(nodeName)) {
            // 本地项目参考
            return !Objects.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval"), isChecked);
        } else if (I18nBundle.message("code.generation.retrievalInOpenSource").equals(nodeName)) {
            // 开源知识库参考
            return !Objects.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval"), isChecked);
        } else {
            // 私有知识库
            String codeRagSettings = PropertiesComponent.getInstance().getValue(RAG_REPO_SETTINGS);
            // With nothing stored, any change on a repository or asset node counts as a
            // modification.
            if (StringUtils.isBlank(codeRagSettings)) {
                return true;
            }

            // 知识库已被修改
            try {
                JSONObject repoSettings = JSONObject.parseObject(codeRagSettings);
                if (!repoSettings.containsKey(kbSn)) {
                    // json中不存在该知识库的配置
                    return true;
                }

                // 资产已被修改
                JSONArray assets = repoSettings.getJSONArray(kbSn);
                // Example: stored ["a"] with child a checked and child b unchecked matches and
                // returns false; checking b makes contains false while isChecked is true, so it
                // returns true.
                for (int i = 0; i < node.getChildCount(); i++) {
                    RagCheckTreeNode assetNode = (RagCheckTreeNode) node.getChildAt(i);
                    if (assets.contains(assetNode.getKnowledgeId()) != assetNode.isChecked()) {
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                // A parse failure falls through to the final false, so unreadable stored settings
                // are treated as unchanged.
                log.error("parse ragSettings error: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * 动态更新知识库节点
     */
    private void updateKnowledgeRepoNodes(RagCheckTreeNode node) {
        // 删除已添加的非默认节点
        Map<String, String> repoMap = SettingsUtil.getCodeKnowledgeRepoList();
        // The repository list was fetched on the calling thread; only the tree edits run here, and
        // the caller waits for them.
        ApplicationManager.getApplication().invokeAndWait(() -> {
        // An empty fetch result leaves the existing repository nodes in place rather than clearing
        // them.
        if (!repoMap.isEmpty()) {
            removeSubNode(node);
        }
        // Drops stored selections for repositories that are no longer listed; with an empty list
        // and a non-empty store, the store becomes {}.
        removeSelectedRepo(repoMap);
        for (Map.Entry<String, String> entry : repoMap.entrySet()) {
            String kbSn = entry.getKey();
            String repoName = repoMap.get(kbSn);
            // Each entry maps a kbSn to a display name; the repository node gets the kbSn and an
            // empty knowledge id.
            RagCheckTreeNode knowledgeNode =
                    new RagCheckTreeNode(repoName, kbSn, "");
            // 添加默认子节点
            RagCheckTreeNode defaultHideNode = new RagCheckTreeNode("DefaultHideNode");
            // The placeholder makes the repository a non-leaf, so it shows an expand handle and
            // expanding it triggers the asset load.
            knowledgeNode.add(defaultHideNode);
            // The checkbox stays disabled until the assets are loaded.
            knowledgeNode.setEnabled(false);
            node.add(knowledgeNode);
        }
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
        }, ModalityState.any());
    }

    /**
     * 当知识库被删除后, 更新配置文件中已选的知识库列表
     */
    private void removeSelectedRepo(Map<String, String> repoMap) {
        // Example: stored {"k1":[...],"k2":[...]} with only k1 still listed is written back as
        // {"k1":[...]}.
        String codeRagSettings = PropertiesComponent.getInstance().getValue(RAG_REPO_SETTINGS);
        // Only an empty or missing value skips the rewrite; a value that fails to parse is logged
        // and left as it is.
        if (StringUtils.isNotEmpty(codeRagSettings)) {
            try {
                // 删除已被删除的知识库
                JSONObject repoSettings = JSONObject.parseObject(codeRagSettings);
                JSONObject updatedRepoSettings = new JSONObject();
                Set<String> keySet = repoSettings.keySet();
                for (String kbSn : keySet) {
                    if (repoMap.containsKey(kbSn)) {
                        // 远端还存在该知识库时更新已选知识库列表
                        updatedRepoSettings.put(kbSn, repoSettings.get(kbSn));
                    }
                }
                ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RAG_REPO_SETTINGS, JSON.toJSONString(updatedRepoSettings));
            } catch (Exception e) {
                log.error("Update ragSettings error: ", e);
            }
        }
    }

    /**
     * 动态更新资产列表
     */
    private void updateAssetRepoNodes(RagCheckTreeNode node) {
        // Each map entry pairs a knowledge id with its display name.
        Map<String, String> assetMap = SettingsUtil.getAssetList(node.getKbSn());
        ApplicationManager.getApplication().invokeAndWait(() -> {
        // 删除已添加的非默认节点
        if (!assetMap.isEmpty()) {
            // Clears every child, including any placeholder left over; an empty result leaves the
            // current children as they are.
            node.removeAllChildren();
        }
        // Stored ids are pruned before being read back below, so only assets that still exist can
        // come up checked.
        removeSelectedAssets(assetMap, node.getKbSn());
        String ragSettings = PropertiesComponent.getInstance().getValue(RAG_REPO_SETTINGS);
        JSONObject jsonObject = new JSONObject();
        // If parsing fails, the empty object stays in place and every asset starts unchecked.
        if (StringUtils.isNotBlank(ragSettings)) {
            try {
                jsonObject = JSONObject.parseObject(ragSettings);
            } catch (Exception e) {
                log.error("parse ragSettings error: " + e.getMessage());
            }
        }
        String kbSn = node.getKbSn();
        // Null when the repository has no stored entry, in which case every asset is created
        // unchecked.
        JSONArray assets = jsonObject.getJSONArray(kbSn);

        // 添加子节点
        for (Map.Entry<String, String> entry : assetMap.entrySet()) {
            String knowledgeId = entry.getKey();
            String assetKey = assetMap.get(knowledgeId);
            RagCheckTreeNode assetNode = new RagCheckTreeNode(assetKey, "", knowledgeId);
            assetNode.setChecked(assets != null && assets.contains(knowledgeId));
            node.add(assetNode);
        }
        // Enabled only after the assets are in place; treeWillCollapse disables it again.
        node.setEnabled(true);
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
        }, ModalityState.any());
    }

    /**
     * 当资产被删除后，更新配置文件中资产的列表
     */
    private void removeSelectedAssets(Map<String, String> assetMap, String kbSn) {
        // Example: stored {"k1":["a","b"]} with assets {a} becomes {"k1":["a"]}; an empty or null
        // asset map removes k1 entirely.
        String codeRagSettings = PropertiesComponent.getInstance().getValue(RAG_REPO_SETTINGS);
        if (StringUtils.isNotEmpty(codeRagSettings)) {
            try {
                // 删除已被删除的资产
                JSONObject repoSettings = JSONObject.parseObject(codeRagSettings);
                if (assetMap != null && !assetMap.isEmpty()) {
                    JSONArray assets = repoSettings.getJSONArray(kbSn);
                    JSONArray selectedAssets = new JSONArray(assets.stream()
                            .filter(assetMap::containsKey)
                            .collect(Collectors.toList()));
                    repoSettings.put(kbSn, selectedAssets);
                } else {
                    repoSettings.remove(kbSn);
                }
                ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RAG_REPO_SETTINGS, JSON.toJSONString(repoSettings));
            } catch (Exception e) {
                log.error("Update ragSettings error: ", e);
            }
        }
    }

    /**
     * Returns an empty object for a blank value, a null parse result or a parse error, so callers
     * never receive null.
     */
    private JSONObject readStoredRepoSettings() {
        String ragSettings = PropertiesComponent.getInstance().getValue(RAG_REPO_SETTINGS);
        try {
            JSONObject repoSettings = StringUtils.isBlank(ragSettings) ? null : JSONObject.parseObject(ragSettings);
            return repoSettings == null ? new JSONObject() : repoSettings;
        } catch (Exception e) {
            log.error("parse ragSettings error: " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Returns the scroll pane built by the most recent construction.
     */
    public JComponent getComponent() {
        return rootPanel;
    }

    public boolean isModified() {
        return isModified;
    }

    public void apply() {
        // Without a recorded change nothing is written, including the project and open-source
        // switches.
        if (!isModified) {
            return;
        }
        // Built from scratch, so repositories that are no longer children of the root drop out of
        // the stored selections.
        JSONObject codeRagSettings = new JSONObject();
        // Read before the loop so repositories whose assets were never loaded can keep their
        // earlier selection.
        JSONObject storedRepoSettings = readStoredRepoSettings();

        // 保存代码智能问答的设置
        RagCheckTreeNode root = (RagCheckTreeNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            RagCheckTreeNode knowledgeNode = (RagCheckTreeNode) root.getChildAt(i);
            // The project and open-source nodes are saved as switches here; every other node is
            // handled as a repository below.
            saveCodeRetrivalSettings(knowledgeNode);
            String kbSn = knowledgeNode.getKbSn();
            // Only nodes that have children get a key. A repository whose only child is the
            // placeholder keeps its stored selection, or gets an empty array when none is stored.
            if (knowledgeNode.getChildCount() == 1 && knowledgeNode.getFirstChild().toString().equals("DefaultHideNode")
                    && storedRepoSettings.containsKey(kbSn)) {
                // 未展开的知识库保留已保存的资产选择
                codeRagSettings.put(kbSn, storedRepoSettings.get(kbSn));
            } else if (knowledgeNode.getChildCount() > 0) {
                // Example: loaded children a checked and b unchecked are stored as ["a"] under
                // that repository's kbSn.
                JSONArray selectedAssets = new JSONArray();
                for (int j = 0; j < knowledgeNode.getChildCount(); j++) {
                    RagCheckTreeNode assetNode = (RagCheckTreeNode) knowledgeNode.getChildAt(j);
                    // Only checked leaf assets are collected for a loaded repository.
                    if (assetNode.isLeaf() && assetNode.isChecked()) {
                        selectedAssets.add(assetNode.getKnowledgeId());
                    }
                }
                // A loaded repository with nothing checked is stored with an empty array, which
                // clears its earlier selection.
                codeRagSettings.put(kbSn, selectedAssets);
            }

        }
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RAG_REPO_SETTINGS, JSON.toJSONString(codeRagSettings));
        // Clearing isModified here matches the state just written.
        isModified = false;
    }

    /**
     * 保存代码智能问答的本地项目和开源知识库设置
     *
     * @param node 节点
     */
    private void saveCodeRetrivalSettings(RagCheckTreeNode node) {
        // Nodes are matched by their localized label; any other node is ignored, and values are
        // written as "true" or "false".
        if (node.getUserObject().toString().equals(I18nBundle.message("code.generation.retrievalInProject"))) {
            // 保存本地项目参考设置
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                    "com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval",
                    Boolean.toString(node.isChecked()));
        } else if (node.getUserObject().toString().equals(I18nBundle.message("code.generation.retrievalInOpenSource"))) {
            // 保存开源知识库参考设置
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(
                    "com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval",
                    Boolean.toString(node.isChecked()));
        }
    }

    /**
     * 重置代码智能问答的本地项目和开源知识库设置
     *
     * @param node 节点
     */
    private void resetCodeRetrivalSettings(RagCheckTreeNode node) {
        // Only a stored value of exactly "true" checks the node; a missing or any other value
        // unchecks it.
        if (node.getUserObject().toString().equals(I18nBundle.message("code.generation.retrievalInProject"))) {
            // 重置本地项目参考设置
            node.setChecked(Objects.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval"), "true"));
        } else if (node.getUserObject().toString().equals(I18nBundle.message("code.generation.retrievalInOpenSource"))) {
            node.setChecked(Objects.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval"), "true"));
        }
    }

    /**
     * 重置知识库的设置
     *
     * @param node 节点
     */
    private void resetKnowledgeRepoNodes(RagCheckTreeNode node) {
        // Restores only the check states of children already loaded under this repository; nothing
        // else is restored when the store is blank.
        String codeRagSettings = PropertiesComponent.getInstance().getValue(RAG_REPO_SETTINGS);
        if (StringUtils.isBlank(codeRagSettings)) {
            // 不需要更新节点
            return;
        }

        try {
            JSONObject repoSettings = JSONObject.parseObject(codeRagSettings);
            if (repoSettings == null) {
                return;
            }
            String kbSn = node.getKbSn();
            // Repositories without a stored entry keep their current check states.
            if (repoSettings.containsKey(kbSn)) {
                // json中已存在该知识库的配置
                // 更新资产状态
                JSONArray assets = repoSettings.getJSONArray(kbSn);
                for (int i = 0; i < node.getChildCount(); i++) {
                    RagCheckTreeNode assetNode = (RagCheckTreeNode) node.getChildAt(i);
                    assetNode.setChecked(assets.contains(assetNode.getKnowledgeId()));
                }
            }
        } catch (Exception e) {
            log.error("parse ragSettings error: " + e.getMessage());
        }
    }

    /**
     * Each root child goes through both resets; each reset acts only on the nodes it recognizes.
     */
    public void reset() {
        // 按已保存的配置重置各节点状态
        RagCheckTreeNode root = (RagCheckTreeNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            RagCheckTreeNode knowledgeNode = (RagCheckTreeNode) root.getChildAt(i);
            resetCodeRetrivalSettings(knowledgeNode);
            resetKnowledgeRepoNodes(knowledgeNode);
        }

        // Repaints the whole tree so the restored check states become visible.
        tree.updateUI();
        // Cleared after restoring so the page reports no unsaved changes until the next checkbox
        // edit.
        isModified = false;
    }

    /**
     * Exposes the live root node, so changes made by a caller show up in the displayed tree.
     */
    public RagCheckTreeNode getRoot() {
        return (RagCheckTreeNode) tree.getModel().getRoot();
    }

    public static boolean isRagSettingEnable() {
        return ragSettingEnable;
    }
}
