/*
 * Tree model under a fixed root whose children are rebuilt from a problem map. initTreeNode
 * creates one file node per key, in sorted key order, each holding problem leaves in list order,
 * then reloads so attached trees redraw.
 */
package com.huawei.codeelf.common.statusbar.actions.ui;

import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;

import java.io.Serial;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * 问题列表树模型
 */
public class ToolWindowTreeModel extends DefaultTreeModel {
    @Serial
    private static final long serialVersionUID = -7755311277889680307L;

    public ToolWindowTreeModel() {
        // The placeholder root is hidden by the panel, so its label never shows.
        super(new DefaultMutableTreeNode("root"));
    }

    /**
     * 初始化树节点
     *
     * @param psiElementMap 数据
     */
    public void initTreeNode(Map<String, List<ProblemsWrapper>> psiElementMap) {
        // The root is the DefaultMutableTreeNode created by the constructor, so this check passes
        // unless the root has been replaced.
        if (!(getRoot() instanceof final DefaultMutableTreeNode root)) {
            return;
        }

        // Old children are cleared so repeated calls do not duplicate nodes.
        root.removeAllChildren();
        // Keys are sorted in natural String order, so "b.java" and "a.java" always appear as a
        // then b, whatever the map's own order.
        List<String> files = psiElementMap.keySet().stream().sorted().collect(Collectors.toList());
        for (int i = 0; i < files.size(); i++) {
            final MyClassTreeNode classTreeNode = new MyClassTreeNode();
            // 一个文件多个节点
            final List<ProblemsWrapper> problemsWrappers = psiElementMap.get(files.get(i));
            for (int j = 0; j < problemsWrappers.size(); j++) {
                final ProblemTreeNode problemTreeNode = new ProblemTreeNode(problemsWrappers.get(j));
                // Every problem overwrites the node's file, so the last entry wins; this assumes
                // all problems under one key share a file.
                classTreeNode.setPsiFile(problemsWrappers.get(j).getPsiFile());
                classTreeNode.insert(problemTreeNode, j);
            }

            root.insert(classTreeNode, i);
        }

        // 刷新视图
        reload();
    }
}
