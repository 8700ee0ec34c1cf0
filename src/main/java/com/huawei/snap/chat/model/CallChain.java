/*
 * Builds a call path between two method nodes that meet at a known intersection node. The source
 * side is walked down its stored children to the intersection, and the target side is walked up
 * its stored parents. The two paths are then joined at that node. The search reads only the parent
 * and child lists already held by each TreeNode, so the nodes must be expanded beforehand. The
 * joined list is kept in chain, which printlnChain renders as text.
 */
package com.huawei.snap.chat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallChain {
    private static final Logger log = LoggerFactory.getLogger(CallChain.class);
    /**
     * Endpoints set by the two-argument constructor; updateChain takes its endpoints as arguments
     * instead of reading these.
     */
    TreeNode source;
    TreeNode target;
    // 交点
    TreeNode intersectionNode;

    /**
     * Null until updateChain or setChain runs; an immutable empty list when either half-path is
     * missing.
     */
    List<TreeNode> chain;

    List<FunctionChainById> nodes;


    public CallChain(TreeNode intersectionNode) {
        this.intersectionNode = intersectionNode;
    }
    public CallChain(TreeNode source, TreeNode target) {
        this.source = source;
        this.target = target;
    }

    /**
     * 从 TreeNode 查找到指定节点的路径
     * @param root 查找根节点
     * @param targetId 目标节点 ID
     * @param isUpward true：沿父节点查找 false：沿子节点查找
     * @return 如果存在路径返回节点列表，反之返回空
     */
    public static List<TreeNode> findPathToNode(TreeNode root,String targetId,boolean isUpward) {
        // One shared list grows and shrinks with the recursion, so on success it holds exactly the
        // nodes from root to the first match, in depth-first order.
        List<TreeNode> path = new ArrayList<>();
        if (findPath(root, targetId, path,isUpward)) {
            return path;
        }
        return Collections.emptyList();
    }

    /**
     * 递归
     */
    private static boolean findPath(TreeNode node, String targetId, List<TreeNode> path,boolean isUpward) {
        if (node == null) {
            return false;
        }
        // 将当前节点加入路径
        path.add(node);
        // 找到目标节点
        if (node.getId().equals(targetId)) {
            return true;
        }
        // 遍历子节点或父节点
        List<TreeNode> childrenOrParent = isUpward ? node.getParent() : node.getChildren();
        if (childrenOrParent != null) {
            for (TreeNode child : childrenOrParent) {
                if (findPath(child, targetId, path,isUpward)) {
                    return true;
                }
            }
        }
        // 未找到，回溯并移除当前节点
        path.remove(path.size() - 1);
        return false;
    }

    /**
     * 查询交点 更新链
     */
    public void updateChain(TreeNode sourceNode, TreeNode targetNode) {
        try {
            // A null intersectionNode throws here; the catch logs it and leaves chain unchanged.
            String intersectionId = this.intersectionNode.getId();

            List<TreeNode> path1 = findPathToNode(sourceNode, intersectionId, false);
            List<TreeNode> path2 = findPathToNode(targetNode, intersectionId, true);
            if (path1.isEmpty() || path2.isEmpty()) {
                this.chain = Collections.emptyList();
                return;
            }
            // Worked case: with path1 = [S, A, X] and path2 = [T, B, X], where X is the
            // intersection, reversing path2 gives [X, B, T]. Skipping index 0 keeps X from
            // appearing twice, so chain becomes [S, A, X, B, T].
            List<TreeNode> fullPath = new ArrayList<>(path1);
            Collections.reverse(path2);
            fullPath.addAll(path2.subList(1, path2.size()));
            this.chain = fullPath;
        }catch (Exception e) {
            log.error("updateChain error ", e);
        }
    }

    public String printlnChain() {
        StringBuilder sb = new StringBuilder();
        if (chain != null && !chain.isEmpty()) {
            for (TreeNode treeNode : chain) {
                // Every id, the last included, is followed by an arrow, e.g. "S->A->X->".
                sb.append(treeNode.getId()).append("->");
            }
            return sb.toString();
        }
        return "";
    }

    public TreeNode getSource() { return source; }


    public TreeNode getTarget() { return target; }

    public TreeNode getIntersectionNode() { return intersectionNode; }

    public List<TreeNode> getChain() { return chain; }

    public List<FunctionChainById> getNodes() { return nodes; }

    public void setSource(TreeNode source) { this.source = source; }

    public void setTarget(TreeNode target) { this.target = target; }

    public void setIntersectionNode(TreeNode intersectionNode) { this.intersectionNode = intersectionNode; }

    public void setChain(List<TreeNode> chain) { this.chain = chain; }

    public void setNodes(List<FunctionChainById> nodes) { this.nodes = nodes; }
}
