/*
 * Turns the branching statements of one Java method into condition nodes and builds text paths of
 * the conditions that lead to taking, or not taking, each one. retrieveBranches lists if, loop,
 * throw, switch-case and catch nodes in the order PsiTreeUtil finds them, and links each node to
 * the one created just before it as its parentCondition. collectPaths walks that chain back from a
 * node through setBranchPaths and its refresh helpers. Earlier conditions are prefixed, each
 * joined by " &&" and a line break, and every path string is mapped to its node.
 */
package com.huawei.utcore.java.utils;

import com.google.common.collect.Lists;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiBinaryExpression;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiQualifiedReferenceElement;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiThrowStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 提供从函数中检索子分支的方法
 *
 */
public class BranchUtil {
    /**
     * 收集分支条件路径
     *
     * @param element 语法树节点
     * @param condStr 条件文本
     * @param lineStart 开始行
     * @param columnStart 开始列号
     * @return 路径与条件节点的映射
     */
    public static Map<String, Node> collectPaths(PsiElement element, String condStr, int lineStart, int columnStart) {
        // Only a method yields paths; any other element gets an empty, unmodifiable map.
        if (!(element instanceof PsiMethod)) {
            return Collections.emptyMap();
        }
        PsiMethod ocFunctionDefinition = (PsiMethod) element;

        List<Node> branchConditions = retrieveBranches(ocFunctionDefinition);
        if (branchConditions.isEmpty()) {
            return Collections.emptyMap();
        }

        // The key joins condition text, line and column with underscores, e.g. "x > 0", 4, 8 gives
        // "x > 0_4_8"; node positions are already one less than the PSI start values, so lineStart
        // and columnStart must be given in that form to match.
        String identifier = condStr + "_" + lineStart + "_" + columnStart;

        List<Node> branchNodes = branchConditions.stream()
                .filter(node -> (node.condition + "_" + node.lineStart + "_" + node.columnStart).equals(identifier))
                .collect(Collectors.toList());

        Map<String, Node> paths = new HashMap<>();
        // With no matching node every node is processed from last to first; a HashMap keeps the
        // later put for an equal path string, so earlier nodes win such clashes.
        if (branchNodes.isEmpty()) {
            for (int i = branchConditions.size() - 1; i >= 0; i--) {
                Node currCond = branchConditions.get(i);
                addPaths(paths, currCond);
            }
        } else {
            // 添加分支条件路径
            Node node = branchNodes.get(0);
            // Only the first matching node contributes paths.
            addPaths(paths, node);
        }
        return paths;
    }

    /**
     * 收集所有函数路径
     *
     * @param element PsiElement
     * @return 所有条件 (Node)
     */
    public static Map<String, Node> collectPaths(PsiElement element) {
        // Empty text with line and column 0 selects every node unless one has exactly that key.
        // Entries are then ordered by path length, longest first, into a LinkedHashMap that keeps
        // that order; the merge function is not reached because the keys are already unique.
        return collectPaths(element, "", 0, 0)
                .entrySet()
                .stream()
                .sorted((o1, o2) -> o2.getKey().length() - o1.getKey().length())
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (oldValue, newValue) -> oldValue,
                                LinkedHashMap::new));
    }

    /**
     * 为指定节点添加所有分支条件
     *
     * @param paths 存放路径容器,<"路径",{@link Node}对象>
     * @param currCond 要处理的节点
     */
    private static void addPaths(Map<String, Node> paths, Node currCond) {
        if (currCond == null) {
            return;
        }
        setBranchPaths(currCond, true, paths);
        // Case nodes carry the switch statement as their element, so they get only the covered
        // path; if, loop, throw and catch nodes also get the negated one.
        if (!(currCond.getElement() instanceof PsiSwitchStatement)) {
            setBranchPaths(currCond, false, paths);
        }
    }

    /**
     * 设置指定节点的分支条件
     *
     * @param currCond 当前条件节点
     * @param covered 是否覆盖（true是，false否）
     * @param paths 存放路径结构
     */
    private static void setBranchPaths(Node currCond, boolean covered, Map<String, Node> paths) {
        if (currCond == null) {
            return;
        }
        // isReturn marks that the pending addCondition came from a node with an else or a
        // returning block, which changes how PARENT and ELSE links treat the next node.
        boolean isReturn = false;
        String addCondition = StringUtils.EMPTY;
        StringBuilder path = new StringBuilder();

        Node tail = currCond;
        // Walks back along parentCondition to the first node; a pending addCondition is written
        // into the path only when the next step takes the NONE or CASE route, or when the first
        // node is reached.
        while (tail != null && tail.parentCondition != null) {
            Node prevCond = tail.parentCondition;
            if (tail.associatedParent.isParent()) {
                addCondition = refreshAddCondition(isReturn, addCondition, prevCond, path);
            } else if (tail.associatedParent.isElse()) {
                addCondition = refreshElseCondition(isReturn, prevCond, addCondition, path);
            } else {
                // NONE and CASE links both land here, because the enum has helpers only for PARENT
                // and ELSE.
                if (StringUtils.isNotEmpty(addCondition)) {
                    path.insert(0, addCondition);
                    addCondition = null;
                    isReturn = false;
                }
                // Example: nodes A then B, where A's then-block returns and A has no else. For B
                // this sets "! ( A ) &&" plus a line break, and since A is the first node it is
                // inserted at once. The result is that prefix followed by "B" when covered, or by
                // "! ( B )" otherwise.
                if (prevCond.elseReturn) {
                    addCondition = refreshReturnCondition(prevCond, addCondition);
                    isReturn = true;
                } else if (prevCond.hasReturn) {
                    addCondition = "! ( " + prevCond.condition + " ) &&\n";
                    isReturn = true;
                }
            }
            if (prevCond.getParentCondition() == null && StringUtils.isNotEmpty(addCondition)) {
                path.insert(0, addCondition);
            }
            tail = tail.parentCondition;
        }
        // The node's own condition goes last: unchanged when covered, prefixed by "not " for catch
        // nodes, and otherwise wrapped in "! ( )".
        path.append(covered ? currCond.condition : (currCond.isCatch ? "not " + currCond.condition : "! ( " + currCond.condition + " )"));
        String pathString = path.toString();
        paths.put(pathString, currCond);
    }

    /**
     * Used when the previous node has an else: a then-block without a return makes that node's
     * condition pending; with a return the pending value is kept, which may be null after a flush.
     */
    private static String refreshReturnCondition(Node prevCond, String addCondition) {
        if (!prevCond.hasReturn) {
            addCondition = prevCond.condition + " &&\n";
        }
        return addCondition;
    }

    /**
     * For an ELSE link: after a returning node, the previous condition becomes pending only if its
     * block does not return; otherwise the negated previous condition goes straight to the front
     * of the path.
     */
    private static String refreshElseCondition(boolean isReturn, Node prevCond, String condition, StringBuilder path) {
        if (isReturn) {
            if (!prevCond.hasReturn) {
                condition = prevCond.condition + " &&\n";
            }
        } else {
            path.insert(0, "! ( " + prevCond.condition + " ) &&\n");
        }
        return condition;
    }

    /**
     * For a PARENT link: after a returning node, the negated previous condition replaces whatever
     * is pending; otherwise the previous condition itself goes straight to the front of the path.
     */
    private static String refreshAddCondition(boolean isReturn, String condition, Node prevCond, StringBuilder path) {
        if (isReturn) {
            condition = "! ( " + prevCond.condition + " ) &&\n";
        } else {
            path.insert(0, prevCond.condition + " &&\n");
        }
        return condition;
    }

    /**
     * 从函数中检索所有分支语句
     * if语句，while语句，for语句，do_while语句，switch语句，try catch语句，throw语句
     *
     * @param method 方法的编译单元
     * @return 返回分支条件节点列表
     */
    public static List<Node> retrieveBranches(PsiMethod method) {
        PsiFile psiFile = method.getContainingFile();
        Document document = PsiDocumentManager.getInstance(method.getProject()).getDocument(psiFile);

        // Without a document for the containing file no nodes are built, so an empty list is
        // returned after logging.
        if (document == null) {
            LogUtil.error("document is null.please check the method");
            return Lists.newArrayList();
        }

        List<PsiStatement> branches =
                new ArrayList<>(
                        PsiTreeUtil.findChildrenOfAnyType(
                                method,
                                PsiIfStatement.class,
                                PsiForStatement.class,
                                PsiDoWhileStatement.class,
                                PsiSwitchStatement.class,
                                PsiWhileStatement.class,
                                PsiTryStatement.class,
                                PsiThrowStatement.class));
        List<Node> nodeList = new ArrayList<>();
        Map<PsiStatement, Node> elementNodeHashMap = new HashMap<>();
        for (PsiStatement element : branches) {
            if (element instanceof PsiSwitchStatement) {
                PsiSwitchStatement switchStatement = (PsiSwitchStatement) element;
                buildCaseStateNode(switchStatement, nodeList, elementNodeHashMap);
            } else if (element instanceof PsiTryStatement) {
                PsiTryStatement tryStatement = (PsiTryStatement) element;
                buildCatchStateNode(tryStatement, nodeList, elementNodeHashMap);
            } else {
                // For if, while, do-while, for and throw, the first direct expression child is the
                // condition or thrown value; a statement without one, such as a for loop with no
                // condition, is skipped.
                PsiExpression condition = PsiTreeUtil.getChildOfType(element, PsiExpression.class);
                if (condition == null) {
                    continue;
                }
                int lineStart = CommonPsiUtil.getStartLineNum(condition) - 1;
                int columnStart = CommonPsiUtil.getStartColumnNum(condition) - 1;
                boolean hasReturn = setBranchReturnInfo(element);
                boolean elseReturn = setBranchElseReturnInfo(element);
                // The parent is simply the node created just before, not the enclosing branch, so
                // all nodes form one chain back to the first.
                Node parentCondition = !nodeList.isEmpty() ? nodeList.get(nodeList.size() - 1) : null;
                Node currCondNode = new Node(lineStart, columnStart, condition.getText(),condition, hasReturn, elseReturn, parentCondition);
                elementNodeHashMap.put(element, currCondNode);
                nodeList.add(currCondNode);
            }
        }
        return nodeList;
    }

    /**
     * Builds one node per run of adjacent case labels, each placed at the switch statement's own
     * position and chained in label order.
     */
    private static void buildCaseStateNode(PsiSwitchStatement statement, List<Node> nodeList,
                                           Map<PsiStatement, Node> elementNodeMap) {
        if (statement.getBody() == null || statement.getExpression() == null) {
            return;
        }
        String conditionName = statement.getExpression().getText();
        int lineStart = CommonPsiUtil.getStartLineNum(statement) - 1;
        int columnStart = CommonPsiUtil.getStartColumnNum(statement) - 1;
        PsiStatement[] statements = statement.getBody().getStatements();
        List<PsiSwitchLabelStatement> list = new ArrayList<>();
        PsiElement prev = null;
        for (PsiStatement state : statements) {
            if (state instanceof PsiSwitchLabelStatement) {
                // 两个case 只取一个
                if (prev instanceof PsiSwitchLabelStatement) {
                    // A label right after another is skipped and prev is not advanced, so a run
                    // such as case 1: case 2: case 3: keeps only case 1.
                    continue;
                }
                list.add((PsiSwitchLabelStatement) state);
            }
            prev = state;
        }
        // Labels without a case label element list are dropped, and of a list like case 1, 2 only
        // the first element is used, giving "x == 1" for selector x.
        list.stream().filter(psiSwitchLabelStatement -> psiSwitchLabelStatement.getCaseLabelElementList() != null)
                .map(labelStatement -> labelStatement.getCaseLabelElementList().getElements()[0])
                .forEach(labelElement -> {
                    String text = conditionName + " == " + labelElement.getText();
                    // Only a return statement directly in the switch body counts, so every case
                    // node of one switch gets the same hasReturn.
                    boolean hasReturn = PsiTreeUtil.getChildOfType(statement.getBody(), PsiReturnStatement.class) != null;
                    Node parentCondition = !nodeList.isEmpty() ? nodeList.get(nodeList.size() - 1) : null;
                    Node currCondNode = new Node(lineStart, columnStart, text,statement, hasReturn, false, parentCondition);
                    // The lookup is strict, so this stores the switch enclosing this one, or null.
                    currCondNode.setSwitchStatement(PsiTreeUtil.getParentOfType(statement, PsiSwitchStatement.class));
                    nodeList.add(currCondNode);
                    elementNodeMap.put(statement, currCondNode);
                });

    }

    /**
     * Builds one catch node per catch section, at the try statement's position, with text such as
     * "throw ( IOException e )" taken from the catch parameter.
     */
    private static void buildCatchStateNode(PsiTryStatement statement, List<Node> nodeList,
                                            Map<PsiStatement, Node> elementNodeMap) {
        if (statement == null) {
            return;
        }
        int lineStart = CommonPsiUtil.getStartLineNum(statement) - 1;
        int columnStart = CommonPsiUtil.getStartColumnNum(statement) - 1;
        // The search covers all descendants, so catch sections of a try nested inside this one are
        // included here too.
        PsiTreeUtil.findChildrenOfAnyType(statement, PsiCatchSection.class).forEach(catchSection -> {
            if (catchSection.getParameter() == null) {
                return;
            }
            String text = "throw ( " + catchSection.getParameter().getText() + " )";
            boolean hasReturn = PsiTreeUtil.getChildOfType(catchSection.getCatchBlock(), PsiReturnStatement.class) != null;
            Node parentCondition = !nodeList.isEmpty() ? nodeList.get(nodeList.size() - 1) : null;
            Node currCondNode = new Node(lineStart, columnStart, text, statement, hasReturn, false, parentCondition);
            currCondNode.setCatch(true);
            nodeList.add(currCondNode);
            elementNodeMap.put(statement, currCondNode);
        });
    }

    /**
     * For a for-statement condition, the text of its first child is rebuilt; otherwise the whole
     * condition is rebuilt, with its raw text used when that yields nothing.
     */
    private static String getConditionText(PsiExpression condition) {
        StringBuilder sb = new StringBuilder();
        if (condition.getParent() instanceof PsiForStatement) {
            sb.append(getText(condition.getFirstChild()));
        } else {
            sb.append(getText(condition));
        }
        return sb.length() > 0 ? sb.toString() : condition.getText();
    }

    /**
     * Rebuilds the text child by child and replaces each reference child with the text found by
     * resolving it; if the first child is itself a reference, the raw text is returned unchanged.
     */
    private static String getText(PsiElement element) {
        if (element == null) {
            return StringUtils.EMPTY;
        }
        PsiElement psiElement = element.getFirstChild();
        StringBuilder sb = new StringBuilder();
        if (psiElement instanceof PsiReferenceExpression) {
            return element.getText();
        }
        while (psiElement != null) {
            if (psiElement instanceof PsiReferenceExpression) {
                sb.append(getReferenceText(psiElement));
            } else {
                sb.append(psiElement.getText());
            }
            psiElement = psiElement.getNextSibling();
        }
        return sb.length() > 0 ? sb.toString() : element.getText();
    }

    /**
     * Resolves the first direct qualified reference child and returns the text of the first
     * binary, literal or reference expression directly under the target, such as the literal of a
     * field declared with = 10. If there is none, it repeats on the resolved target; an unresolved
     * reference is logged and yields empty text.
     */
    private static String getReferenceText(PsiElement element) {
        PsiQualifiedReferenceElement referenceElement = PsiTreeUtil.getChildOfType(element, PsiQualifiedReferenceElement.class);
        if (referenceElement == null
                || referenceElement.getReference() == null
                || referenceElement.getReference().resolve() == null) {
            LogUtil.info("getReferenceText is null, check element: {}", element.getText());
            return StringUtils.EMPTY;
        }
        PsiElement resolve = referenceElement.getReference().resolve();
        PsiElement expression = PsiTreeUtil.getChildOfAnyType(resolve, PsiBinaryExpression.class, PsiLiteralExpression.class, PsiReferenceExpression.class);
        return expression != null ? expression.getText() : getReferenceText(resolve);
    }

    /**
     * True when an else keyword is a direct child, whatever that branch contains.
     */
    private static boolean setBranchElseReturnInfo(PsiElement statement) {
        return Arrays.stream(statement.getChildren()).anyMatch(child -> child instanceof PsiKeyword && "else".equals(child.getText()));
    }

    private static Optional<PsiElement> findParentBranch(PsiElement element) {
        return Optional.ofNullable(
                PsiTreeUtil.findFirstParent(
                        element,
                        true,
                        psiElement ->
                                psiElement instanceof PsiIfStatement
                                        || psiElement instanceof PsiForStatement
                                        || psiElement instanceof PsiSwitchStatement
                                        || psiElement instanceof PsiWhileStatement
                                        || psiElement instanceof PsiTryStatement));
    }

    /**
     * Looks past the first expression child for a child whose last child is a code block, and
     * reports whether that block has a direct return statement. For an if this is the braced
     * then-branch, so deeper returns do not count, and an unbraced branch is passed over for the
     * next child.
     */
    private static boolean setBranchReturnInfo(PsiElement psiElement) {
        PsiElement[] children = psiElement.getChildren();
        for (int i = 0; i < children.length; i++) {
            PsiElement child = children[i];
            if (child instanceof PsiExpression) {
                for (int currIndex = i + 1; currIndex < children.length; currIndex++) {
                    PsiElement nextStmt = children[currIndex];
                    if (nextStmt.getLastChild() instanceof PsiCodeBlock) {
                        return Arrays.stream(nextStmt.getLastChild().getChildren()).anyMatch(element -> element instanceof PsiReturnStatement);
                    }
                }
            }
        }
        return false;
    }

    /**
     * CASE has no helper of its own, so setBranchPaths treats it like NONE.
     */
    enum AssociatedParentType {
        NONE,
        PARENT,
        ELSE,
        CASE;

        public boolean isElse() {
            return equals(ELSE);
        }

        public boolean isParent() {
            return equals(PARENT);
        }
    }

    @Data
    public static class Node {
        /**
         * Line and column, each one less than the CommonPsiUtil start value of the condition,
         * switch or try statement.
         */
        int lineStart;
        int columnStart;
        String condition;
        /**
         * The condition expression for if, loop and throw nodes, and the whole switch or try
         * statement for case and catch nodes.
         */
        PsiElement element;
        /**
         * setBranchPaths uses this to put the negated condition before the paths of later nodes.
         */
        boolean hasReturn;
        boolean isCatch;
        PsiSwitchStatement switchStatement;
        boolean elseReturn;
        AssociatedParentType associatedParent = AssociatedParentType.NONE;
        List<String> paths;
        /**
         * The node created just before this one; it is kept out of toString so that printing a
         * node does not print the whole chain.
         */
        @ToString.Exclude
        Node parentCondition;
        Node prevSiblingCondition;

        public Node(int lineStart, int columnStart, String condition, PsiElement element, boolean hasReturn, boolean elseReturn,
                    Node prevCondition) {
            this.lineStart = lineStart;
            this.columnStart = columnStart;
            this.condition = condition;
            this.element = element;
            this.hasReturn = hasReturn;
            this.elseReturn = elseReturn;
            this.parentCondition = prevCondition;
            paths = new ArrayList<>();
        }
    }
}
