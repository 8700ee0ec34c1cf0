/*
 * Decides whether one call-tree node can reach another within a depth limit and a budget of
 * visited nodes, and returns the verdict together with a CallChain. areNodesConnected handles null
 * and identical nodes, consults a static three-level cache keyed by start id, end id and LimitKey,
 * then runs bidirectionalDFS and stores the outcome. The search grows two depth-first frontiers at
 * once, forward from the source and backward from the target, and stops as soon as one side pops a
 * node the other side has already visited. While walking, it also records into the caller's
 * classModifyPoints map each visited node whose method lies in one of the given modified classes.
 */
package com.huawei.snap.chat.service;

import com.huawei.snap.chat.model.CallChain;
import com.huawei.snap.chat.model.LimitKey;
import com.huawei.snap.chat.model.TreeNode;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：ConnectedTreeAnalyser
 * 功能：分析两棵树的连通性，并通过缓存机制提高性能
 */
public class ConnectedTreeAnalyser {
    private static final Logger log = LoggerFactory.getLogger(ConnectedTreeAnalyser.class);

    // 数据结构中存储所有的连通状态
    private static Map<String, Map<String, Map<LimitKey, Boolean>>> connectivityCache = new HashMap<>();

    /**
     * 方法名称：areNodesConnected
     * 方法作用：判断两个树的根节点是否连通
     * 参数：nodeA 源节点，nodeB 目标节点，depthLimit 搜索深度，computeLimit 搜索次数限制
     * 返回值：是否连通及调用链
     *
     * @return {@link Pair }<{@link Boolean }, {@link CallChain }>
     */
    public static Pair<Boolean, CallChain> areNodesConnected(TreeNode nodeA,
                                                             TreeNode nodeB,
                                                             int depthLimit,
                                                             int computeLimit,
                                                             Project project,
                                                             List<PsiClass> modifyClassList,
                                                             Map<String, TreeNode> classModifyPoints) {
        // Missing endpoints yield no chain at all, unlike the other false results, which carry a
        // CallChain spanning both nodes.
        if (nodeA == null || nodeB == null) {
            return Pair.create(false, null);
        }

        // The same node object on both ends is reported as not connected, without reading or
        // writing the cache.
        if (nodeA == nodeB) {
            return Pair.create(false, new CallChain(nodeA, nodeB));
        }
        // 1. 获取节点ID
        String startId = nodeA.getId();
        String endId = nodeB.getId();
        // The limits are part of the cache key, so a result found under depth 5 and budget 100 is
        // not reused for depth 6 or budget 200.
        LimitKey limitKey = new LimitKey(depthLimit, computeLimit);

        // 2. 检查缓存（根据键值查结果）
        Boolean cachedResult = checkCache(startId, endId, limitKey);
        // Only a cached false returns early, and only when there are no modified classes to
        // collect; a cached true or a non-empty class list reruns the search, so classModifyPoints
        // still gets filled.
        if (Boolean.FALSE.equals(cachedResult) && (modifyClassList == null || modifyClassList.isEmpty())) {
            return Pair.create(false, new CallChain(nodeA, nodeB));
        }

        // 3. 执行双向DFS搜索
        Pair<Boolean, CallChain> result =
                bidirectionalDFS(nodeA, nodeB, depthLimit, computeLimit, project, modifyClassList, classModifyPoints);

        // 4. 更新缓存
        updateCache(startId, endId, limitKey, result.first);

        return result;
    }

    /**
     * 方法名称：bidirectionalDFS
     * 方法作用：双向深度优先搜索（真正的双向）
     * 返回值：是否连通及调用链
     *
     * @param source           源节点
     * @param target           目标节点
     * @param depthLimit       搜索深度
     * @param computeLimit     搜索次数限制
     * @param project          项目对象
     * @param modifyClassList  修改类列表
     * @param classModifyPoints 变更点
     * @return {@link Pair }<{@link Boolean }, {@link CallChain }>
     */
    private static Pair<Boolean, CallChain> bidirectionalDFS(TreeNode source,
                                                             TreeNode target,
                                                             int depthLimit,
                                                             int computeLimit,
                                                             Project project,
                                                             List<PsiClass> modifyClassList,
                                                             Map<String, TreeNode> classModifyPoints) {
        // Limits outside the usable range end the search before any node is visited.
        if (computeLimit <= 0 || depthLimit < 0) {
            return Pair.create(false, new CallChain(source, target));
        }

        // 正向栈和访问集合
        Deque<TreeNode> forwardStack = new ArrayDeque<>();
        Deque<Integer> forwardDepthStack = new ArrayDeque<>();
        Set<TreeNode> forwardVisited = new HashSet<>();

        // 初始化正向信息
        forwardStack.push(source);
        // The depth stacks move in lockstep with the node stacks: every push and pop on one is
        // matched on the other, so the popped depth always belongs to the popped node.
        forwardDepthStack.push(0);
        // Nodes are marked visited when pushed, not when popped, so each node enters a given
        // direction's stack at most once.
        forwardVisited.add(source);

        // 反向栈和访问集合
        Deque<TreeNode> backwardStack = new ArrayDeque<>();
        Deque<Integer> backwardDepthStack = new ArrayDeque<>();
        Set<TreeNode> backwardVisited = new HashSet<>();

        // 初始化反向信息
        backwardStack.push(target);
        backwardDepthStack.push(0);
        backwardVisited.add(target);

        // 计算次数
        int times = 2;

        // times counts nodes put on either stack, starting at 2 for the two roots, and each pass
        // pops at most one node per direction so the searches advance alternately. With
        // computeLimit 1 the loop never runs; with computeLimit 3 only one neighbour in total can
        // be pushed, because a push needs times below the limit.
        while ((!forwardStack.isEmpty() || !backwardStack.isEmpty()) && times <= computeLimit) {
            // 前向搜索核心逻辑------------------------------------------------------------------------------
            if (!forwardStack.isEmpty()) {
                TreeNode current = forwardStack.pop();
                int currentDepth = forwardDepthStack.pop();

                // 检查是否与反向搜索的节点相遇
                if (backwardVisited.contains(current)) {
                    CallChain callChain = new CallChain(current);
                    callChain.updateChain(source, target);
                    return Pair.create(true, callChain);
                }

                // 获取当前节点所在的类，若属于修改类则记录变更点
                if (modifyClassList.contains(ReadAction.compute(() -> current.getCurrentPsiMethodNode().getContainingClass()))) {
                    // The containing class is read inside ReadAction.compute because PSI must be
                    // accessed under a read lock; matches are keyed by node id, so a later node
                    // with the same id replaces the earlier entry.
                    classModifyPoints.put(current.getId(), current);
                }

                // Nodes at depthLimit are still checked for a meeting and for modified classes,
                // but their neighbours are not expanded.
                if (currentDepth < depthLimit) {
                    // true asks for neighbours in the forward direction relative to source; the
                    // backward pass below passes false and target instead.
                    List<TreeNode> neighbors = current.getNeighbors(project, true, source);
                    for (TreeNode next : neighbors) {
                        // 判断是否已经访问过
                        if (!forwardVisited.contains(next) && times < computeLimit) {
                            forwardStack.push(next);
                            forwardDepthStack.push(currentDepth + 1);
                            forwardVisited.add(next);
                            times++;
                        }
                    }
                }
            }

            // 反向搜索核心逻辑--------------------------------------------------------------------------------
            if (!backwardStack.isEmpty()) {
                TreeNode current = backwardStack.pop();
                int currentDepth = backwardDepthStack.pop();

                // 检查是否与正向搜索的节点相遇
                if (forwardVisited.contains(current)) {
                    CallChain callChain = new CallChain(current);
                    callChain.updateChain(source, target);
                    return Pair.create(true, callChain);
                }

                // 获取当前节点所在的类，若属于修改类则记录变更点
                if (modifyClassList.contains(ReadAction.compute(() -> current.getCurrentPsiMethodNode().getContainingClass()))) {
                    classModifyPoints.put(current.getId(), current);
                }

                if (currentDepth < depthLimit) {
                    List<TreeNode> neighbors = current.getNeighbors(project, false, target);
                    for (TreeNode prev : neighbors) {
                        // 判断是否已经访问过
                        if (!backwardVisited.contains(prev) && times < computeLimit) {
                            backwardStack.push(prev);
                            backwardDepthStack.push(currentDepth + 1);
                            backwardVisited.add(prev);
                            times++;
                        }
                    }
                }
            }
        }

        // Reached when both stacks drain or the budget runs out; either way the pair is reported
        // as unconnected.
        log.info("Tree Analyser: The total number of times is ==> {}", times);
        return Pair.create(false, new CallChain(source, target));
    }

    /**
     * 方法名称：checkCache
     * 方法作用：从缓存中检查是否存在连通状态
     * 返回值：Boolean 连通状态（如果存在），否则返回null
     *
     * @return {@link Boolean }
     */
    private static Boolean checkCache(String startId, String endId, LimitKey limitKey) {
        // 检查起点Map是否存在
        if (connectivityCache.containsKey(startId)) {
            // Walks the three nested maps level by level; a miss at any level returns null, which
            // areNodesConnected treats as having no cached answer.
            Map<String, Map<LimitKey, Boolean>> midMap = connectivityCache.get(startId);

            // 检查终点Map是否存在
            if (midMap.containsKey(endId)) {
                Map<LimitKey, Boolean> innerMap = midMap.get(endId);

                // 检查限制条件是否存在
                if (innerMap.containsKey(limitKey)) {
                    return innerMap.get(limitKey);
                }
            }
        }
        return null;
    }

    /**
     * 方法名称：updateCache
     * 方法作用：更新缓存中的连通状态
     * 返回值：void
     */
    private static void updateCache(String minId, String maxId, LimitKey limitKey, boolean isConnected) {
        // computeIfAbsent creates missing inner maps, so the first result for a pair builds both
        // levels; a later result for the same key overwrites the earlier one.
        connectivityCache
                .computeIfAbsent(minId, k -> new HashMap<>())
                .computeIfAbsent(maxId, k -> new HashMap<>())
                .put(limitKey, isConnected);
    }

    public static void setConnectivityCache(Map<String, Map<String, Map<LimitKey, Boolean>>> connectivityCache) {
        // Swaps the shared cache for the given map, which then receives all later results.
        ConnectedTreeAnalyser.connectivityCache = connectivityCache;
    }
}
