/*
 * Wraps a PsiMethod as a node of a call graph that is expanded lazily. Children are the methods it
 * calls, or for an abstract method the matching implementations or the other methods of its class.
 * Parents are its callers, found by reference search, or the interface methods it implements when
 * it overrides something. Each neighbour built during expansion is scored by the normalized
 * edit-distance similarity between its name and a reference node's method name, and neighbour
 * lists are sorted best score first. Results are cached in the parent and children lists, node
 * identity rests on the id alone, and PSI reads go through ReadAction.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.snap.chat.tool.AskAcceptSchemeTool;
import com.huawei.snap.chat.util.PsiClassUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.PsiReferenceProcessorAdapter;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.search.searches.MethodReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeNode {
    private static final Logger log = LoggerFactory.getLogger(TreeNode.class);
    /**
     * Key for equals and hashCode; nodes built here take it from
     * AskAcceptSchemeTool.getPsiMethodId.
     */
    String id;
    /**
     * The PSI element this node stands for; it is the starting point of every neighbour search and
     * is kept out of JSON output.
     */
    @JSONField(serialize = false)
    PsiMethod currentPsiMethodNode;
    /**
     * Callers and callees cached by getNeighbors; null or empty until expanded.
     */
    List<TreeNode> parent;
    List<TreeNode> children;

    /**
     * Score in 0..1 against the reference method given when this node was built; 0 when none was
     * given.
     */
    double similarity;

    /**
     * 计算邻居节点
     *
     * @param isStartNode 是否是出发节点， true ：获取邻居节点的方向为子节点 false ：获取邻居节点的方向为父节点
     */
    public List<TreeNode> getNeighbors(Project project, boolean isStartNode,TreeNode srcTreeNode) {
        if (isStartNode) {
            // A null or empty cache counts as not yet expanded, so a node whose search finds
            // nothing repeats the search on every call.
            if (CollectionUtils.isEmpty(this.children)) {
                this.children = getChildren(project,srcTreeNode);
            }
            return CollectionUtils.isEmpty(children) ? Collections.emptyList() : children;
        } else {
            if (CollectionUtils.isEmpty(parent)) {
                this.parent = getParent(project,srcTreeNode);
                return CollectionUtils.isEmpty(parent) ? Collections.emptyList() : parent;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 按 相似度排序
     */
    public static void sortListByDoubleDescending(List<TreeNode> treeNodeList) {
        if (treeNodeList == null) {
            log.error("[sortListByDoubleDescending] list is null");
            return;
        }
        // Comparing o2 before o1 gives descending order. The sort is in place and stable, so equal
        // scores keep their search order.
        Collections.sort(treeNodeList, (o1, o2) -> Double.compare(o2.getSimilarity(), o1.getSimilarity()));
    }

    /**
     * 计算子节点
     */
    private List<TreeNode> getChildren(Project project,TreeNode srcTreeNode) {
        List<PsiMethod> downstream = findDownstream(this.currentPsiMethodNode, project);
        List<TreeNode> treeNodes = buildTreeNodes(downstream,true,srcTreeNode);
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            sortListByDoubleDescending(treeNodes);
            return treeNodes;
        }
        return Collections.emptyList();
    }

    @NotNull
    private static List<TreeNode> buildTreeNodes(List<PsiMethod> downstream, boolean isChildren,TreeNode srcTreeNode) {
        List<TreeNode> treeNodes = new ArrayList<>();
        for (PsiMethod psiMethod : downstream) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(AskAcceptSchemeTool.getPsiMethodId(psiMethod));
            treeNode.currentPsiMethodNode = psiMethod;
            // Without a reference method every score is 0, and the later sort keeps discovery
            // order.
            if (srcTreeNode == null || srcTreeNode.getCurrentPsiMethodNode() == null) {
                treeNode.setSimilarity(0);
            } else {
                treeNode.setSimilarity(normalizedEditDistanceSimilarity(srcTreeNode.getCurrentPsiMethodNode().getName(), ReadAction.compute(psiMethod::getName)));
            }
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * 计算父节点
     */
    private List<TreeNode> getParent(Project project,TreeNode srcTreeNode) {
            List<PsiMethod> upstream = findUpstream(this.currentPsiMethodNode, project);
            List<TreeNode> treeNodes = buildTreeNodes(upstream,false,srcTreeNode);
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            sortListByDoubleDescending(treeNodes);
            return treeNodes;
        }
        // treeNodes is empty here, so callers get a fresh mutable list, unlike getChildren, which
        // returns the immutable empty list.
        return treeNodes.isEmpty() ? new ArrayList<>() : treeNodes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeNode treeNode = (TreeNode) o;
        // Nodes with the same id are equal whatever their PSI element or score, so contains and
        // hash-based sets treat repeated visits of one method as one node. Two null ids are also
        // equal.
        return Objects.equals(id, treeNode.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * 核心查询方法
     */
    private static List<PsiMethod> findDownstream(PsiMethod method, Project project) {
        List<PsiMethod> psiMethods = new ArrayList<PsiMethod>();
        // An abstract method has no body to scan, so its downstream comes from the type hierarchy
        // instead.
        boolean isAbstract = ReadAction.compute(() -> method.hasModifierProperty(PsiModifier.ABSTRACT));
        if (!isAbstract) {
            ReadAction.run(() -> method.accept(new JavaRecursiveElementVisitor() {
                @Override
                public void visitMethodCallExpression(PsiMethodCallExpression expression) {
                    try {
                        // The superclass call visits the qualifier and arguments first, so calls
                        // nested inside arguments are added before the enclosing call. Every call
                        // site adds an entry, so a method called twice appears twice.
                        super.visitMethodCallExpression(expression);
                        PsiMethod resolved = ReadAction.compute(expression::resolveMethod);
                        // A call is dropped if it does not resolve or if
                        // PsiClassUtils.isMethodInCurrentProject rejects it. An exception on one
                        // call is logged and the walk continues.
                        if (resolved != null && PsiClassUtils.isMethodInCurrentProject(resolved, project)) {
                            psiMethods.add(resolved);
                        }
                    } catch (Exception e) {
                        log.error("visitMethodCallExpression error", e);
                    }
                }
            }));
        } else {
            PsiClass psiClass = ReadAction.compute(method::getContainingClass);
            if (psiClass == null) {
                return new ArrayList<>();
            }
            List<PsiMethod> collect = new ArrayList<>();
            if (ReadAction.compute(psiClass::isInterface)) {
                Collection<PsiClass> implementors = ClassInheritorsSearch.search(psiClass).findAll();
                // Every inheritor, direct or indirect, is searched. Passing false to
                // findMethodsBySignature matches only methods declared in that class itself.
                for (PsiClass implClass : implementors) {
                    // 子类可能不是当前类 不进行过滤
                    PsiMethod[] methods = ReadAction.compute(() -> implClass.findMethodsBySignature(method, false));
                    // 判断 是否是 同一个方法  当是接口和实现类的方法时 返回 true
                    collect.addAll(Arrays.stream(methods).filter(psiMethod -> !PsiClassUtils.isSameMethods(psiMethod, method)).collect(Collectors.toList()));
                }
            } else {
                // For an abstract class, the result is every other method declared in that class,
                // not overriding methods in subclasses.
                collect = Arrays.stream(ReadAction.compute(psiClass::getMethods)).filter(psiMethod -> !PsiClassUtils.isSameMethods(psiMethod, method)).collect(Collectors.toList());
            }
            psiMethods.addAll(collect);
        }
        return psiMethods;
    }

    /**
     * The reference query is only built here. It runs inside processReference, and only when the
     * method overrides nothing.
     */
    private static List<PsiMethod> findUpstream(PsiMethod method, Project project) {
        // 1. 使用 IntelliJ API 初始化搜索
        Query<PsiReference> refs = MethodReferencesSearch.search(method);
        // 2. 扩展搜索范围
        return upstreamExpand(method, project, refs);
    }

    private static List<PsiMethod> upstreamExpand(PsiMethod method, Project project, Query<PsiReference> refs) {
        List<PsiMethod> psiMethodList = new ArrayList<>();
        // A method with super methods links upward only to the interface methods it implements,
        // taken from PsiClassUtils, and its call sites are not searched. A method with none gets
        // its callers instead.
        PsiMethod[] superMethods = ReadAction.compute(method::findSuperMethods);
        if (superMethods != null && superMethods.length > 0) {
            List<PsiMethod> implementedInterfaceMethods = PsiClassUtils.getImplementedInterfaceMethods(method);
            psiMethodList.addAll(implementedInterfaceMethods);
        }
        if (superMethods != null && superMethods.length == 0) {
            processReference(refs, project, psiMethodList);
        }
        return psiMethodList;
    }

    private static void processReference(Query<PsiReference> refs, Project project, List<PsiMethod> resultList) {
        // The query runs as one read action under an empty progress indicator, and the processor
        // returns true so iteration covers every reference. Each reference maps to the method
        // enclosing it, so a caller that calls the target several times is added several times.
        ProgressManager.getInstance().runProcess(() -> {
            boolean result = ReadAction.compute(() -> {
                return refs.forEach(new PsiReferenceProcessorAdapter(reference -> {
                  PsiElement element = reference.getElement();
                  PsiMethod resolved = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
                  if (PsiClassUtils.isMethodInCurrentProject(resolved, project)) {
                      resultList.add(resolved);
                  }
                  return true;
                }));
            });
            return result;
        }, new EmptyProgressIndicator());
    }

    /**
     * 标准化编辑距离相似度
     *
     * @param srcString 字符串A
     * @param destString 字符串B
     * @return 标准化相似度
     */
    public static double normalizedEditDistanceSimilarity(String srcString, String destString) {
        // Worked case: "getName" vs "setName" has distance 1 and longer length 7, giving 1 - 1/7 ≈
        // 0.857. Identical names give 1, and fully different names of equal length give 0. Two
        // empty strings divide 0 by 0 and give NaN.
        LevenshteinDistance levenshteinDistance = LevenshteinDistance.getDefaultInstance();
        int editDistance = levenshteinDistance.apply(srcString, destString);
        return 1.0 - (double) editDistance / Math.max(srcString.length(), destString.length());
    }

    public String getId() { return id; }

    public PsiMethod getCurrentPsiMethodNode() { return currentPsiMethodNode; }

    public List<TreeNode> getParent() { return parent; }

    public List<TreeNode> getChildren() { return children; }

    public double getSimilarity() { return similarity; }

    public void setId(String id) { this.id = id; }

    public void setCurrentPsiMethodNode(PsiMethod currentPsiMethodNode) { this.currentPsiMethodNode = currentPsiMethodNode; }

    public void setParent(List<TreeNode> parent) { this.parent = parent; }

    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void setSimilarity(double similarity) { this.similarity = similarity; }
}
