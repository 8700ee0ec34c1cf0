/*
 * Turns each branch of an ArkTS function (if parts, else parts, switch case and default clauses,
 * for and while loops) into a path condition text and a readable description of it.
 * retrieveBranches walks the function's PSI tree and wraps each branch in a Node. Each node first
 * links to the node created before it, and is then relinked to its nearest enclosing branch node
 * where one exists. collectPaths picks the node whose key matches the requested condition and
 * position, or else takes every node. setBranchPaths then builds each path from the branch's own
 * condition plus the conditions it must pass through: sibling if parts and case clauses, enclosing
 * branches, and earlier top-level branches that return. Conditions are joined with " &&\n" and
 * each is inserted at the front, so the finished text reads in source order; getTestCondition
 * renders it into the description stored as the map value.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.JavaScriptExpression;
import com.huawei.ace.language.psi.impl.JavaScriptBlockStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptBreakStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptCaseBlockImpl;
import com.huawei.ace.language.psi.impl.JavaScriptCaseClauseImpl;
import com.huawei.ace.language.psi.impl.JavaScriptCaseClausesImpl;
import com.huawei.ace.language.psi.impl.JavaScriptDefaultClauseImpl;
import com.huawei.ace.language.psi.impl.JavaScriptElsePartImpl;
import com.huawei.ace.language.psi.impl.JavaScriptForStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptIfPartImpl;
import com.huawei.ace.language.psi.impl.JavaScriptIfStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptReturnStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptSwitchStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptWhileStatementImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>ArkTs语言路径收集器，收集函数中所有分支的代码路径</p>
 */
public class PathCollector {
    // not ( 前缀
    private static final String PATH_NOT = "not (";

    // 后缀拼接
    private static final String PATH_ENDING_STR = " &&\n";
    /**
     * Keys of the two-entry map that caseConditionPathSet returns, carrying the "current clause
     * reached" flag and the "an already visited earlier clause stops with break or return" flag
     * back to getCaseCondition's loop.
     */
    private static final String IS_BEGIN_CAL = "isBeginCal";
    private static final String BEFORE_HAS_BREAK = "beforeHasBreak";
    /**
     * Branch type names produced by getBranchType and compared by callers; ELSE and DEFAULT also
     * serve as the condition text of else parts and default clauses, which have no expression.
     */
    private static final String IF = "if";
    private static final String ELSE = "else";
    private static final String CASE = "case";
    private static final String DEFAULT = "default";
    private static final String FOR = "for";
    private static final String WHILE = "while";

    /**
     * Maps exact PSI implementation classes to type names; getBranchType compares the runtime
     * class with equals, so a subclass of one of these types gets no type name.
     */
    private static final Map<Class<?>, String> BRANCH_TYPE_MAP = Map.of(
        JavaScriptIfPartImpl.class, IF,
        JavaScriptElsePartImpl.class, ELSE,
        JavaScriptCaseClauseImpl.class, CASE,
        JavaScriptDefaultClauseImpl.class, DEFAULT,
        JavaScriptForStatementImpl.class, FOR,
        JavaScriptWhileStatementImpl.class, WHILE
    );

    /**
     * collectPaths
     *
     * @param method 函数方法体
     * @return Map<String, String> key：路径、value：路径描述
     */
    public static Map<String, String> collectPaths(final PsiElement method) {
        // Uses an empty condition at position 0,0 as the selector; unless a node's key equals the
        // resulting identifier, the private overload falls back to building a path for every
        // branch.
        return collectPaths(method, "", 0, 0);
    }

    /**
     * collectPaths
     *
     * @param method      方法节点
     * @param condStr     分支条件文本
     * @param lineStart   起始行号
     * @param columnStart 起始列号
     * @return Map<String, String> 收集好的多个path集合，key :path路径，value :路径描述
     */
    private static Map<String, String> collectPaths(final PsiElement method, String condStr, final int lineStart,
                                                    final int columnStart) {
        // Anything other than a JavaScriptFunction yields an empty map, as does a function with no
        // usable branches or a null condition.
        if (method instanceof JavaScriptFunction ocFunctionDefinition) {
            List<Node> branchConditions = retrieveBranches(ocFunctionDefinition);
            if (branchConditions.isEmpty()) {
                return Collections.emptyMap();
            }
            if (condStr == null) {
                return Collections.emptyMap();
            }
            final String identifier  = String.format(Locale.ROOT, "%s_%d_%d",condStr, lineStart, columnStart);
            List<Node> branchNodes = branchConditions.stream()
                .filter(node -> node.nodeKey.equals(identifier)).toList();
            // Keyed by path text, and the value is derived from that text alone, so branches
            // producing identical paths collapse to one entry whatever order they are added in.
            Map<String, String> paths = new HashMap<>();
            // 没有匹配的分支时收集全部路径
            if (branchNodes.isEmpty()) {
                for (int i = branchConditions.size() - 1; i >= 0; i--) {
                    Node currCond = branchConditions.get(i);
                    addPaths(paths, currCond);
                }
            } else {
                // If several nodes share the key, only the first one in collection order is used.
                Node node = branchNodes.get(0);
                addPaths(paths, node);
            }
            return paths;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Null guard in front of setBranchPaths, which repeats the same check itself.
     */
    private static void addPaths(Map<String, String> paths, Node currCond) {
        if (currCond == null) {
            return;
        }
        setBranchPaths(currCond, paths);
    }

    /**
     * 生成当前分支路径
     *
     * @param currCond 当前节点
     * @param paths    路径集合
     */
    private static void setBranchPaths(Node currCond, Map<String, String> paths) {
        if (currCond == null) {
            return;
        }
        // Keys are the if or switch ancestors already accounted for in the path; every put stores
        // 1, so only the keys and the map size matter.
        Map<String, Integer> ancestorMap = new HashMap<>();
        // tail climbs parentNode links: a PARENT link leads to the enclosing branch node, a NONE
        // link to the node collected just before, and the walk stops at a node whose parent is
        // null.
        Node tail = currCond;
        StringBuilder path = new StringBuilder();
        PsiElement nodeEle = currCond.getElement();
        // A second or later if part of a statement is an else-if and needs the negations of the if
        // parts before it; the first if part and for and while loops fall through to the bare
        // condition.
        String eleType = getBranchType(nodeEle);
        // 根据当前分支类型生成路径
        if (nodeEle instanceof JavaScriptIfPartImpl
            && PsiTreeUtil.getPrevSiblingOfType(nodeEle, JavaScriptIfPartImpl.class) != null) {
            path.insert(0, getElseIfCondition(tail));
        } else if (eleType.equals(ELSE)) {
            path.insert(0, getElseCondition(tail));
        } else if (eleType.equals(CASE)) {
            path.insert(0, getCaseCondition(tail));
        } else if (eleType.equals(DEFAULT)) {
            path.insert(0, getDefaultCondition(tail));
        } else {
            // The bare condition gets no " &&\n" suffix, so it stays the last term once prefixes
            // are inserted in front of it.
            path.append(currCond.condition);
        }
        // A top-level branch marks its own if or switch as covered, so sibling branches of that
        // statement met later in the walk add nothing in outsideBranchPathCollect; the helper
        // chosen above already handled them.
        if (!tail.associatedParentType.isHasParent()) {
            ancestorMap.put(tail.ancestor, 1);
        }
        // 当前分支添加后往上遍历节点
        while (tail != null) {
            // 没有关联上级，则退出
            if (tail.parentNode == null) {
                break;
            }
            Node prevCond = tail.parentNode;
            PsiElement prevEle = prevCond.getElement();
            String prevType = getBranchType(prevEle);
            int topBranchNum = ancestorMap.size();
            // While still inside nesting (tail linked to an enclosing branch and nothing recorded
            // yet), the enclosing branch's condition is prefixed. Reaching a top-level enclosing
            // branch only records its ancestor, which adds no condition and switches the rest of
            // the walk to outsideBranchPathCollect.
            if (tail.associatedParentType.isHasParent() && topBranchNum == 0) {
                boolean prevCondHasParent = prevCond.associatedParentType.isHasParent();
                if (!prevCondHasParent) {
                    ancestorMap.put(prevCond.ancestor, 1);
                    tail = tail.parentNode;
                    continue;
                }

                setNestBranchPath(prevCond, ancestorMap, path, prevType);
            } else {
                // Past the nesting, earlier top-level branches contribute only when they return.
                outsideBranchPathCollect(ancestorMap, prevCond, prevType, path, tail);
            }
            tail = tail.parentNode;
        }
        String pathString = path.toString();
        paths.put(pathString, getTestCondition(pathString));
    }

    /**
     * Reaching the current branch means an earlier returning branch was not taken, so its negation
     * is prefixed; for else and default, the code instead adds the alternatives that flow past the
     * statement. Else and default record their ancestor so their statement is handled once, while
     * if parts do not, so each returning if part of one statement adds its own negation. For and
     * while nodes all share the ancestor "0", so once it is recorded none of them adds a condition
     * here.
     */
    private static void outsideBranchPathCollect(Map<String, Integer> ancestorMap, Node prevCond, String prevType,
                                                 StringBuilder path, Node tail) {
        // 上级判断分支
        // 祖先不在ancestorMap中且上级分支含return时，添加对应条件
        if (!ancestorMap.containsKey(prevCond.ancestor) && prevCond.hasReturn) {
            if (prevType.equals(ELSE)) {
                path.insert(0, getElseThroughCondition(prevCond));
                ancestorMap.put(prevCond.ancestor, 1);
            } else if (prevType.equals(DEFAULT)) {
                // The through-condition is built from prevCond. getCaseClauses finds the switch
                // enclosing that default clause.
                path.insert(0, getDefaultThroughCondition(prevCond));
                ancestorMap.put(prevCond.ancestor, 1);
            } else {
                // e.g. an earlier "if (x == null) { return; }" puts "not (x == null) &&\n" in
                // front of the path.
                path.insert(0, PATH_NOT + prevCond.condition + ")" + PATH_ENDING_STR);
            }
        }
    }

    /**
     * 转化为路径描述
     *
     * @param pathString 路径字符串
     * @return String
     */
    private static String getTestCondition(String pathString) {
        // Newlines are dropped and the text split on "&&": "not (a > 0) &&\nb &&\n" becomes the
        // pieces "not (a > 0) " and "b " (split drops the trailing empty piece), rendered as
        // "待测试分支： 不进入 (a > 0) 进入b ".
        String pathStringTransfer = pathString.replaceAll("\n", "");
        String[] array = pathStringTransfer.split("&&");
        StringBuilder pathDescription = new StringBuilder();
        pathDescription.append("待测试分支： ");
        Arrays.stream(array).forEach(path -> {
            if (!path.isEmpty() && !path.equals("\n")) {
                if (path.contains(PATH_NOT)) {
                    String pathTransfer = path.replace("not", "不进入");
                    pathDescription.append(pathTransfer);
                } else {
                    pathDescription.append("进入").append(path);
                }
            }
        });
        return pathDescription.toString();
    }


    /**
     * Chooses the prefix for an enclosing branch by its type, as the dispatch at the start of
     * setBranchPaths does; a plain enclosing if part or loop contributes its condition with the "
     * &&\n" suffix.
     */
    private static void setNestBranchPath(Node prevCond, Map<String, Integer> ancestorMap, final StringBuilder path, final String prevType) {
        if (isElseIf(prevCond, ancestorMap)) {
            // if-else if形式
            path.insert(0, getElseIfCondition(prevCond));
        } else if (prevType.equals(ELSE)) {
            path.insert(0, getElseCondition(prevCond));
        } else if (prevType.equals(CASE)) {
            path.insert(0, getCaseCondition(prevCond));
        } else if (prevType.equals(DEFAULT)) {
            path.insert(0, getDefaultCondition(prevCond));
        } else {
            path.insert(0, prevCond.condition + PATH_ENDING_STR);
        }
    }

    /**
     * An if part counts as an else-if here only when its if statement is already recorded in
     * ancestorMap.
     */
    private static boolean isElseIf(Node currCond, Map<String, Integer> ancestorMap) {
        PsiElement ele = currCond.getElement();
        if (ele instanceof JavaScriptIfPartImpl) {
            return ancestorMap.containsKey(currCond.ancestor);
        }
        return false;
    }

    /**
     * Elements whose exact class is not in BRANCH_TYPE_MAP get the empty string, which matches
     * none of the callers' type comparisons.
     */
    private static String getBranchType(PsiElement ele) {
        return BRANCH_TYPE_MAP.entrySet().stream()
            .filter(entry -> entry.getKey().equals(ele.getClass())).
            findFirst().map(Map.Entry::getValue).orElse("");
    }

    /**
     * retrieveBranches
     *
     * @param method 处理的方法
     * @return List<Node> 分支节点列表
     */
    private static List<Node> retrieveBranches(JavaScriptFunction method) {
        List<Node> nodeList = new ArrayList<>();
        // 获取文件对象
        PsiFile psiFile = method.getContainingFile();
        // No containing file or no document for it gives an empty list, and collectPaths then
        // returns an empty map.
        if (psiFile == null) {
            return nodeList;
        }
        // 获取项目document
        Document document = PsiDocumentManager.getInstance(method.getProject()).getDocument(psiFile);
        if (document == null) {
            return nodeList;
        }

        // Every branch element under the function, nested ones included, in the order PsiTreeUtil
        // reports them; that order decides each node's initial link in setNode.
        List<PsiElement> branches = new ArrayList<>(
            PsiTreeUtil.findChildrenOfAnyType(method, JavaScriptIfPartImpl.class, JavaScriptElsePartImpl.class, JavaScriptCaseClauseImpl.class,
                JavaScriptDefaultClauseImpl.class, JavaScriptForStatementImpl.class, JavaScriptWhileStatementImpl.class));
        // Lets the second pass turn an enclosing PSI element back into its Node; elements that
        // setNode skipped have no entry here.
        Map<PsiElement, Node> psiToNode = new HashMap<>();
        for (PsiElement ocStatement : branches) {
            setNode(ocStatement, nodeList, psiToNode);
        }
        // 对所有节点继续设置关联父节点
        nodeList.forEach(node -> {
            getParentNode(node.getElement(), psiToNode).ifPresent(parent -> {
                node.setParentNode(parent);
                node.setAssociatedParentType(AssociatedParentType.PARENT);
            });
        });
        return nodeList;
    }

    /**
     * Builds one Node for a branch element and appends it to nodeList; the element is skipped when
     * it has no locating child, no text range, a negative position or null condition text.
     */
    private static void setNode(PsiElement ocStatement, List<Node> nodeList, Map<PsiElement, Node> psiToNode) {
        // else和default分支没有条件表达式，取第一个子元素定位
        PsiElement ocCondition;
        if (ocStatement instanceof JavaScriptElsePartImpl) {
            ocCondition = ocStatement.getFirstChild();
        } else if (ocStatement instanceof JavaScriptDefaultClauseImpl) {
            ocCondition = ocStatement.getFirstChild();
        } else {
            ocCondition = PsiTreeUtil.getChildOfType(ocStatement, JavaScriptExpression.class);
        }
        if (ocCondition == null) {
            return;
        }
        // 获取条件表达式在文档中的位置（起始偏移量）
        TextRange textRange = ocCondition.getTextRange();
        if (textRange == null) {
            return;
        }
        // Positions are shifted down by one, matching getAncestor, so node keys and ancestor ids
        // use the same numbering; a result below zero gets the node skipped below.
        int lineStart = CommonPsiUtil.getStartLineNum(ocCondition)-1;
        int columnStart = CommonPsiUtil.getStartColumnNum(ocCondition)-1;

        // 检查分支中是否包含return
        boolean hasReturn = setBranchReturnInfo(ocStatement);
        boolean elseReturn = setBranchElseReturnInfo(ocStatement);
        // Break detection runs only for case clauses; all other nodes keep hasBreak false.
        boolean hasBreak = ocStatement instanceof JavaScriptCaseClauseImpl;
        if (hasBreak) {
            hasBreak = setBranchBreakInfo(ocStatement);
        }
        // The initial parent is the node added just before this one, or null for the first;
        // retrieveBranches replaces it for nested branches.
        Node parentNode = CollectionUtils.isNotEmpty(nodeList) ? nodeList.get(nodeList.size() - 1) : null;
        String ancestor = getAncestor(ocStatement);
        // 分支条件文本
        String conditionTxt = getConditionTxt(ocStatement);
        // A for or while loop without an expression child yields null text and is dropped here.
        if (lineStart < 0 || columnStart < 0|| conditionTxt == null) {
            return;
        }
        // 创建分支节点
        Node currCondNode = new Node(lineStart, columnStart, conditionTxt, ocStatement, hasReturn);
        currCondNode.setElseReturn(elseReturn);
        currCondNode.setParentNode(parentNode);
        currCondNode.setPrevNode(parentNode);
        currCondNode.setAncestor(ancestor);
        currCondNode.setHasBreak(hasBreak);
        // Registered by PSI element so that getParentNode can map an enclosing element back to
        // this node.
        psiToNode.put(ocStatement, currCondNode);
        // 添加到列表
        nodeList.add(currCondNode);
    }



    private static String getAncestor(PsiElement ocStatement) {
        // 如果else,if上级if
        // default case上级switch
        String ancestor = "0";
        String eleType = getBranchType(ocStatement);
        PsiElement ancestorEle = null;
        if (eleType.equals(ELSE) || eleType.equals(IF)) {
            ancestorEle = PsiTreeUtil.getParentOfType(ocStatement, JavaScriptIfStatementImpl.class);
        } else if (eleType.equals(DEFAULT) || eleType.equals(CASE)) {
            ancestorEle = PsiTreeUtil.getParentOfType(ocStatement, JavaScriptSwitchStatementImpl.class);
        }
        if (ancestorEle != null) {
            int lineStart = CommonPsiUtil.getStartLineNum(ancestorEle)-1;
            int columnStart = CommonPsiUtil.getStartColumnNum(ancestorEle)-1;
            ancestor = lineStart + "_" + columnStart;
        }
        return ancestor;
    }

    /**
     * Conditions for entering a case clause: its own "switch == value" plus, for each case before
     * it, that case itself when it falls through into ours, or its negation. Clauses are scanned
     * last to first and each text is inserted at the front.
     */
    private static String getCaseCondition(final Node currCond) {
        StringBuilder path = new StringBuilder();
        PsiElement curNodeEle = currCond.getElement();
        PsiElement ancestorEle = PsiTreeUtil.getParentOfType(curNodeEle, JavaScriptCaseClausesImpl.class);
        if (ancestorEle == null) {
            return path.toString();
        }
        PsiElement[] children = ancestorEle.getChildren();
        int index = children.length - 1;
        // Clauses after the current one are passed over while isBeginCal is false; the flags are
        // Boolean because they travel through the result map.
        Boolean isBeginCal = false;
        Boolean beforeHasBreak = false;
        // With switch (s), "case 1: f();", "case 2: break;" and current "case 3:": case 3 adds "s
        // == 3", case 2 breaks and is negated, setting the flag, so case 1 is negated too, giving
        // "not (s == 1) &&\nnot (s == 2) &&\ns == 3 &&\n".
        for (; index >= 0; index--) {
            PsiElement child = children[index];
            Map<String, Boolean> map = caseConditionPathSet(child, curNodeEle, path, isBeginCal, beforeHasBreak);
            isBeginCal = map.get(IS_BEGIN_CAL);
            beforeHasBreak = map.get(BEFORE_HAS_BREAK);
        }
        return path.toString();
    }

    /**
     * Handles one clause for getCaseCondition and returns both updated flags in a map, because
     * they must carry over to the next, earlier clause.
     */
    private static Map<String, Boolean> caseConditionPathSet(PsiElement child, PsiElement curNodeEle, StringBuilder path,
                                                             Boolean isBeginCal, Boolean beforeHasBreak) {
        Map<String, Boolean> map = new HashMap<>();
        Boolean isBeginCalLoc = isBeginCal;
        Boolean beforeHasBreakLoc = beforeHasBreak;
        if (child.equals(curNodeEle)) {
            isBeginCalLoc = true;
            String conditionTxt = getCaseConditionTxt(child);
            // 将条件插入整个路径的开头
            path.insert(0, conditionTxt + PATH_ENDING_STR);
        } else if (child instanceof JavaScriptCaseClauseImpl && isBeginCalLoc) {
            // Default clauses are not inserted; only case clauses before the current one count.
            String conditionTxt = getCaseConditionTxt(child);
            boolean hasBreak = setBranchBreakInfo(child);
            boolean hasReturn = setBranchReturnInfo(child);
            // 当前节点是否有Break
            if (hasBreak || hasReturn) {
                // 将当前分块的条件具象为不进入
                path.insert(0, PATH_NOT + conditionTxt + ")" + PATH_ENDING_STR);
                // Once one earlier case stops with break or return, falling through from any case
                // before it cannot reach the current clause, so those are all negated too.
                beforeHasBreakLoc = true;
            } else {
                // 前面有Break的情况下，将当前分块的条件具象为不进入
                if (!beforeHasBreakLoc) {
                    // No stopping clause lies between this case and the current one, so entering
                    // it falls through into the current clause and its condition stays positive.
                    path.insert(0, conditionTxt + PATH_ENDING_STR);
                } else {
                    path.insert(0, PATH_NOT + conditionTxt + ")" + PATH_ENDING_STR);
                }
            }
        }
        map.put(IS_BEGIN_CAL, isBeginCalLoc);
        map.put(BEFORE_HAS_BREAK, beforeHasBreakLoc);
        return map;
    }

    /**
     * getDefaultThroughCondition
     *
     * @param currCond 当前节点
     * @return String
     */
    private static String getDefaultThroughCondition(final Node currCond) {
        StringBuilder path = new StringBuilder();
        PsiElement[] children = getCaseClauses(currCond);
        int index = children.length - 1;
        // With switch (s), "case 1: f();", "case 2: break;", "case 3: return;": case 3 returns,
        // clearing the flag with nothing added; case 2 breaks and adds "s == 2"; case 1 falls into
        // case 2 and adds "s == 1", giving "s == 1 &&\ns == 2 &&\n".
        Boolean caseCanThrough = true;
        for (; index >= 0; index--) {
            PsiElement child = children[index];
            caseCanThrough = defaultThroughConditionPathSet(child, path, caseCanThrough);
        }
        return path.toString();
    }

    /**
     * Case clauses of the switch around the node's element, or an empty array when no case-clauses
     * container is found.
     */
    private static PsiElement[] getCaseClauses(Node currCond) {
        PsiElement[] children = new PsiElement[0];
        PsiElement curEle = currCond.getElement();
        PsiElement caseBlockEle = PsiTreeUtil.getParentOfType(curEle, JavaScriptCaseBlockImpl.class);
        PsiElement caseEles = PsiTreeUtil.getChildOfType(caseBlockEle, JavaScriptCaseClausesImpl.class);
        if (caseEles == null) {
            return children;
        }
        children = caseEles.getChildren();
        return children;
    }

    /**
     * A case that breaks clears the flag and adds its own condition, since leaving through its
     * break continues after the switch; one that returns clears the flag without adding anything.
     * A case with neither adds its condition only when a later case already stops, because it
     * falls through into that case.
     */
    private static Boolean defaultThroughConditionPathSet(final PsiElement child, final StringBuilder path,
                                                          Boolean caseCanThrough) {
        Boolean caseCanThroughLoc = caseCanThrough;
        if (child instanceof JavaScriptCaseClauseImpl) {
            String conditionTxt = getCaseConditionTxt(child);
            Boolean hasBreak = setBranchBreakInfo(child);
            Boolean hasReturn = setBranchReturnInfo(child);
            // 当前节点为Break，则无法穿透到default
            if (hasBreak || hasReturn) {
                caseCanThroughLoc = false;
                if (!hasReturn) {
                    path.insert(0, conditionTxt + PATH_ENDING_STR);
                }
            } else {
                // 无Break且无return时，仅在不可穿透时添加条件
                if (!caseCanThroughLoc) {
                    path.insert(0, conditionTxt + PATH_ENDING_STR);
                }
            }
        }
        return caseCanThroughLoc;
    }

    /**
     * getDefaultCondition
     *
     * @param currCond 当前节点
     * @return String
     */
    private static String getDefaultCondition(final Node currCond) {
        // Conditions for reaching default: scanning last to first, each case that breaks or
        // returns is negated and sets the flag, and every case before it is negated too; cases
        // after the last stopping one add nothing.
        StringBuilder path = new StringBuilder();
        PsiElement[] children = getCaseClauses(currCond);
        int index = children.length - 1;
        // With switch (s), "case 1: break;" and "case 2: f();" before default: case 2 is seen
        // first with the flag false and adds nothing, then case 1 breaks, giving "not (s == 1)
        // &&\n".
        Boolean beforeHasBreak = false;
        for (; index >= 0; index--) {
            PsiElement child = children[index];
            beforeHasBreak = defaultConditionPathSet(child, path, beforeHasBreak);
        }
        return path.toString();
    }

    private static Boolean defaultConditionPathSet(PsiElement child, StringBuilder path, Boolean beforeHasBreak) {
        boolean beforeHasBreakLoc = beforeHasBreak;
        if (child instanceof JavaScriptCaseClauseImpl) {
            String conditionTxt = getCaseConditionTxt(child);
            boolean hasBreak = setBranchBreakInfo(child);
            boolean hasReturn = setBranchReturnInfo(child);
            if (hasBreak || hasReturn) {
                // 当前节点是否有Break
                // 将当前分块的条件具象为不进入
                path.insert(0, PATH_NOT + conditionTxt + ")" + PATH_ENDING_STR);
                beforeHasBreakLoc = true;
            } else {
                if (beforeHasBreakLoc) {
                    path.insert(0, PATH_NOT + conditionTxt + ")" + PATH_ENDING_STR);
                }
            }
        }
        return beforeHasBreakLoc;
    }

    /**
     * getElseThroughCondition
     *
     * @param currCond 当前节点
     * @return String
     */
    private static String getElseThroughCondition(final Node currCond) {
        // Conditions for flowing past an if statement whose else returns: each if part without a
        // return is added positively, since leaving through it continues after the statement. For
        // "if (a) {...} else if (b) { return; } else { return; }" this gives "a &&\n".
        StringBuilder path = new StringBuilder();
        PsiElement curNodeEle = currCond.getElement();
        PsiElement[] children = getIfStatementChildren(curNodeEle);
        for (int index = children.length - 1; index >= 0; index--) {
            PsiElement child = children[index];
            if (child instanceof JavaScriptIfPartImpl && !((Object) child).equals(curNodeEle)) {
                String conditionTxt = getIfConditionTxt(child);
                boolean hasReturn = setBranchReturnInfo(child);
                if (!hasReturn) {
                    path.insert(0, conditionTxt + PATH_ENDING_STR);
                }
            }
        }
        return path.toString();
    }

    /**
     * Children of the nearest enclosing if statement, among them its if parts, or an empty array
     * outside any if statement.
     */
    private static PsiElement[] getIfStatementChildren(PsiElement curNodeEle) {
        PsiElement[] children = new PsiElement[0];
        PsiElement ancestorEle = PsiTreeUtil.getParentOfType(curNodeEle, JavaScriptIfStatementImpl.class);
        if (ancestorEle == null) {
            return children;
        }
        children = ancestorEle.getChildren();
        return children;
    }

    /**
     * getElseCondition
     *
     * @param currCond 当前节点
     * @return String
     */
    private static String getElseCondition(final Node currCond) {
        // Every if part of the statement is negated, e.g. "if (a) ... else if (b) ... else" gives
        // "not (a) &&\nnot (b) &&\n"; the else adds no condition of its own.
        StringBuilder path = new StringBuilder();
        PsiElement curNodeEle = currCond.getElement();
        PsiElement[] children = getIfStatementChildren(curNodeEle);
        for (int index = children.length - 1; index >= 0; index--) {
            PsiElement child = children[index];
            if (child instanceof JavaScriptIfPartImpl && !((Object) child).equals(curNodeEle)) {
                String conditionTxt = getIfConditionTxt(child);
                path.insert(0, PATH_NOT + conditionTxt + ")" + PATH_ENDING_STR);
            }
        }
        return path.toString();
    }

    /**
     * Scanned last to first, so only if parts before the current one are negated (those met after
     * isBegin is set), then the current condition is appended: "else if (c)" after "if (a)" and
     * "else if (b)" gives "not (a) &&\nnot (b) &&\nc &&\n".
     */
    private static String getElseIfCondition(final Node currCond) {
        StringBuilder path = new StringBuilder();
        PsiElement curNodeEle = currCond.getElement();
        PsiElement ancestorEle = PsiTreeUtil.getParentOfType(curNodeEle, JavaScriptIfStatementImpl.class);
        if (ancestorEle == null){
            return path.toString();
        }
        PsiElement[] children = ancestorEle.getChildren();
        boolean isBegin = false;

        for (int index = children.length - 1; index >= 0; index--) {
            PsiElement child = children[index];
            if (((Object) child).equals(curNodeEle)) {
                isBegin = true;
            } else if (child instanceof JavaScriptIfPartImpl && isBegin) {
                String conditionTxt = getIfConditionTxt(child);
                // 将条件插入整个路径的开头
                path.insert(0, PATH_NOT + conditionTxt + ")" + PATH_ENDING_STR);
            }
        }
        path.append(currCond.condition).append(PATH_ENDING_STR);
        return path.toString();
    }

    /**
     * Text of the first expression child, or the empty string when there is none.
     */
    private static String getIfConditionTxt(PsiElement ocStatement) {
        JavaScriptExpression ocCondition = PsiTreeUtil.getChildOfType(ocStatement, JavaScriptExpression.class);
        return ocCondition != null ? ocCondition.getText() : "";
    }

    /**
     * Renders a case as "switchExpr == caseExpr" from the first expression child of the clause and
     * of the enclosing switch, e.g. switch (mode) with case 2 gives "mode == 2".
     */
    private static String getCaseConditionTxt(PsiElement ocStatement) {
        StringBuilder conditionTxt = new StringBuilder();
        JavaScriptExpression caseCondition = PsiTreeUtil.getChildOfType(ocStatement, JavaScriptExpression.class);
        conditionTxt.append(caseCondition != null ? caseCondition.getText() : null);
        PsiElement switchEle = PsiTreeUtil.getParentOfType(ocStatement, JavaScriptSwitchStatementImpl.class);
        JavaScriptExpression switchCondition = PsiTreeUtil.getChildOfType(switchEle, JavaScriptExpression.class);
        String switchConditionTxt = switchCondition != null ? switchCondition.getText() : null;
        conditionTxt.insert(0, switchConditionTxt + " == ");
        return conditionTxt.toString();
    }

    /**
     * 获取分支条件文本
     *
     * @param ocStatement 语言语句块
     * @return String
     */
    private static String getConditionTxt(PsiElement ocStatement) {
        // If parts and loops take their expression text, else and default their type word, and
        // cases the comparison; a loop without an expression gives null, which setNode rejects,
        // and other elements get the empty string.
        String conditionTxt = "";
        if (ocStatement == null) {
            return conditionTxt;
        }
        if (ocStatement instanceof JavaScriptIfPartImpl) {
            conditionTxt = getIfConditionTxt(ocStatement);
        } else if (ocStatement instanceof JavaScriptElsePartImpl) {
            conditionTxt = ELSE;
        } else if (ocStatement instanceof JavaScriptCaseClauseImpl) {
            conditionTxt = getCaseConditionTxt(ocStatement);
        } else if (ocStatement instanceof JavaScriptDefaultClauseImpl) {
            conditionTxt = DEFAULT;
        } else if (ocStatement instanceof JavaScriptForStatementImpl) {
            JavaScriptExpression switchCondition = PsiTreeUtil.getChildOfType(ocStatement, JavaScriptExpression.class);
            conditionTxt = switchCondition != null ? switchCondition.getText() : null;
        } else if (ocStatement instanceof JavaScriptWhileStatementImpl) {
            JavaScriptExpression whileCondition = PsiTreeUtil.getChildOfType(ocStatement, JavaScriptExpression.class);
            conditionTxt = whileCondition != null ? whileCondition.getText() : null;
        }
        return conditionTxt;
    }

    /**
     * 检测else分支中是否包含return
     *
     * @param ocStatement 分支节点
     * @return boolean
     */
    private static boolean setBranchElseReturnInfo(PsiElement ocStatement) {
        // Only the first block statement child is examined, and only its direct children, so a
        // return inside an inner statement is not counted.
        if (ocStatement instanceof JavaScriptElsePartImpl) {
            PsiElement[] children = ocStatement.getChildren();
            for (PsiElement child : children) {
                if (child instanceof JavaScriptBlockStatementImpl) {
                    return Arrays.stream(child.getChildren()).anyMatch(element -> element instanceof JavaScriptReturnStatementImpl);
                }
            }
        }
        return false;
    }

    /**
     * 查找父节点
     *
     * @param condition  父节点需要search的元素
     * @param psiToNode  Map<PsiElement, Node>
     * @return Optional<Node>
     */
    private static Optional<Node> getParentNode(PsiElement condition, Map<PsiElement, Node> psiToNode) {
        // Nearest enclosing branch element mapped back to its Node; empty when there is no
        // enclosing branch or it was never turned into a node.
        Optional<PsiElement> optionalPsiElement = findParentBranch(condition);
        // The AtomicReference serves as a mutable holder that the lambda can write to.
        AtomicReference<Optional<Node>> parent = new AtomicReference<>(Optional.empty());
        optionalPsiElement.ifPresent(v -> parent.set(Optional.ofNullable(psiToNode.get(v))));
        return parent.get();
    }

    /**
     * 查找父分支节点
     *
     * @param element 要查找父节点的元素
     * @return Optional<PsiElement>
     */
    private static Optional<PsiElement> findParentBranch(PsiElement element) {
        // strict=true skips the element itself, so a branch is never its own parent; the predicate
        // accepts the same six types that BRANCH_TYPE_MAP lists.
        return Optional.ofNullable(PsiTreeUtil.findFirstParent(element, true,
            psiElement -> psiElement instanceof JavaScriptIfPartImpl || psiElement instanceof JavaScriptElsePartImpl
                || psiElement instanceof JavaScriptCaseClauseImpl || psiElement instanceof JavaScriptDefaultClauseImpl
                || psiElement instanceof JavaScriptForStatementImpl || psiElement instanceof JavaScriptWhileStatementImpl));
    }

    /**
     * 检测分支中是否包含return
     *
     * @param ocStatement 分支节点
     * @return boolean
     */
    private static boolean setBranchReturnInfo(PsiElement ocStatement) {
        // 检测分支中是否包含return
        PsiElement[] children = ocStatement.getChildren();
        // Case and default clauses are checked on their direct children; other branches only
        // through their first block statement child. A return nested deeper is not seen in either
        // case.
        if (ocStatement instanceof JavaScriptDefaultClauseImpl || ocStatement instanceof JavaScriptCaseClauseImpl) {
            for (PsiElement child : children) {
                if (child instanceof JavaScriptReturnStatementImpl) {
                    return true;
                }
            }
        } else {
            for (PsiElement child : children) {
                if (child instanceof JavaScriptBlockStatementImpl) {
                    return Arrays.stream(child.getChildren()).anyMatch(element -> element instanceof JavaScriptReturnStatementImpl);
                }
            }
        }
        return false;
    }

    /**
     * 检测分支中是否包含break
     *
     * @param caseClause case分支节点
     * @return boolean
     */
    private static boolean setBranchBreakInfo(PsiElement caseClause) {
        // 检测分支中是否包含break
        PsiElement[] children = caseClause.getChildren();
        // Only direct children count; a break inside a nested block of the clause is not found.
        for (PsiElement child : children) {
            if (child instanceof JavaScriptBreakStatementImpl) {
                return true;
            }
        }
        return false;
    }

    /**
     * 与父节点的关联类型
     *
     */
    enum AssociatedParentType {
        /**
         * NONE is every node's initial value; retrieveBranches sets PARENT when a node has an
         * enclosing branch node.
         */
        NONE, PARENT, ELSE;

        public boolean isElse() {
            return equals(ELSE);
        }

        /**
         * True only for PARENT, i.e. the node sits inside another collected branch.
         */
        public boolean isHasParent() {
            return equals(PARENT);
        }
    }

    /**
     * 语言路径节点
     *
     */
    @Data
    public static class Node {
        /**
         * Position shifted down by one, taken from the condition element, or from the first child
         * for else and default.
         */
        int lineStart;
        int columnStart;
        /**
         * Text from getConditionTxt, used verbatim in path strings.
         */
        String condition;
        PsiElement element;
        boolean hasBreak;
        /**
         * From setBranchReturnInfo; decides whether an earlier top-level branch adds a condition
         * in outsideBranchPathCollect.
         */
        boolean hasReturn;
        boolean elseReturn;
        AssociatedParentType associatedParentType = AssociatedParentType.NONE;
        List<String> paths;
        /**
         * Excluded from the Lombok toString so that printing a node does not print, through this
         * field, its chain of enclosing or preceding nodes.
         */
        @ToString.Exclude
        Node parentNode;
        /**
         * The node created just before this one; unlike parentNode it is not relinked by
         * retrieveBranches.
         */
        Node prevNode;
        Node prevSiblingCondition;
        List<Node> children;
        /**
         * Grouping id from getAncestor: "line_column" of the enclosing if or switch, or "0".
         */
        String ancestor;
        String nodeKey;

        public Node(int startLine, int startColumn, String conditionTxt, PsiElement ocStatement, boolean hasReturn) {
            this.lineStart = startLine;
            this.columnStart = startColumn;
            this.condition = conditionTxt;
            this.element = ocStatement;
            this.hasReturn = hasReturn;
            this.nodeKey = conditionTxt + "_" + lineStart + "_" + columnStart;
        }
    }
}
