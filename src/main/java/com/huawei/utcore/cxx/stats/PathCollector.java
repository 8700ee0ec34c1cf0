/*
 * Turns the if, for, while and switch-case branches of one C/C++ function definition into readable
 * path descriptions, each paired with a test-target label and with mocking hints for the project
 * functions it calls. retrieveBranches walks the function's PSI and builds one Node per branch
 * that has a usable condition. Each Node is first linked to the Node built just before it, then
 * relinked to its real enclosing branch through a PsiElement-to-Node map. setBranchPaths climbs
 * each Node's parent chain, prepending what must hold to reach the branch, and yields an entered
 * path and, except for switch cases, a not-entered one. retrieveGmockInfo resolves every call in
 * the function and attaches a gmock hint for virtual callees, or a cpp-stub hint for other
 * non-static ones, to each path whose row lies at or after the call. The only fields are
 * constants, so the static entry points share no mutable state.
 */
package com.huawei.utcore.cxx.stats;

import com.google.common.collect.Lists;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.bean.CollectPathReturn;
import com.huawei.utcore.cxx.bean.CollectPaths;
import com.huawei.utcore.cxx.datacollect.FunctionInfoRetriever;
import com.huawei.utcore.cxx.utils.PsiElementUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.codeStyle.CodeStyleManagerImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCBinaryExpression;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCCaseStatement;
import com.jetbrains.cidr.lang.psi.OCCatchSection;
import com.jetbrains.cidr.lang.psi.OCCondition;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCForStatement;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIfStatement;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.OCReturnStatement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCSwitchStatement;
import com.jetbrains.cidr.lang.psi.OCWhileStatement;
import com.jetbrains.cidr.lang.psi.impl.OCConditionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCCppNamespaceQualifierImpl;
import com.jetbrains.cidr.lang.psi.impl.OCDeclaratorImpl;
import com.jetbrains.cidr.lang.psi.impl.OCEagerBlockStatementImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.util.OCElementUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the branch paths of a C/C++ function and attaches mocking hints for the calls it makes.
 */
public class PathCollector {
    /**
     * Branch-type tags stored in Node.branchType and matched in getBranchDesByType; a Node whose
     * tag is none of these, such as the empty tag, gets an empty description and adds nothing to a
     * path.
     */
    private static final String IF = "if";
    private static final String FOR = "for";
    private static final String WHILE = "while";
    private static final String SWITCH = "switch";
    /**
     * Substrings searched for in a callee's declaration text; the trailing space keeps identifiers
     * such as staticCount or virtualBase from matching.
     */
    private static final String VIRTUAL_STR = "virtual ";
    private static final String STATIC_STR = "static ";

    /**
     * Every member is static, so an instance holds no state.
     */
    public PathCollector() {
    }

    /**
     * collectPaths
     *
     * @param element element
     * @param condStr condStr
     * @param lineStart lineStart
     * @param columnStart columnStart
     * @return list of paths
     */
    public static List<CollectPathReturn> collectPaths(PsiElement element, String condStr, int lineStart,
        int columnStart) {
        // Anything other than a function definition, null included, yields an empty list instead
        // of an error.
        if (!(element instanceof OCFunctionDefinition)) {
            return new ArrayList<>();
        } else {
            OCFunctionDefinition ocFunctionDefinition = (OCFunctionDefinition) element;

            // The Nodes come back with parents already linked, so a path can be built from any
            // single Node without further context.
            List<Node> branchConditions = retrieveBranches(ocFunctionDefinition);
            // A function with no qualifying branches produces no paths and therefore no mocking
            // hints, even if it makes calls.
            if (branchConditions.isEmpty()) {
                return new ArrayList<>();
            }

            // The caller selects one branch by condition text and shifted start position; condStr
            // "x > 0" with 12 and 8 gives the key "x > 0_12_8", compared with the same key built
            // from each Node's condition, lineStart and columnStart. The one-argument overload
            // passes an empty string and two zeros, which selects nothing unless some Node has
            // exactly that key.
            String identifier = condStr + "_" + lineStart + "_" + columnStart;
            List<Node> branchNodes = branchConditions.stream()
                .filter(node -> (node.condition + "_" + node.lineStart + "_" + node.columnStart).equals(identifier))
                .collect(Collectors.toList());

            List<CollectPaths> paths = new ArrayList<>();

            // With no match, every Node contributes paths, visited from last to first, so paths of
            // later branches come before those of earlier ones in the result.
            if (branchNodes.isEmpty()) {
                for (int i = branchConditions.size() - 1; i >= 0; --i) {
                    Node currCond = branchConditions.get(i);
                    addPaths(paths, currCond);
                }
            } else {
                // Only the first matching Node is used; another Node with the same key is ignored.
                Node node = branchNodes.get(0);
                addPaths(paths, node);
            }
            // Hints are added only after all paths exist, because each call is matched against
            // every path's row.
            return retrieveGmockInfo(ocFunctionDefinition, paths);
        }
    }

    /**
     * Adds mocking hints to the paths already built and then converts them into the returned
     * beans.
     */
    private static List<CollectPathReturn> retrieveGmockInfo(OCFunctionDefinition function,
                                                             List<CollectPaths> paths) {
        // Every call expression anywhere under the function is considered, including calls nested
        // inside branches or inside other calls' arguments.
        List<OCCallExpression> functionCalls = new ArrayList<>(PsiTreeUtil.findChildrenOfType
            (function, OCCallExpression.class));
        // Message templates: the gmock one takes the class name and then the function name twice;
        // the cpp-stub one takes the function name, the class name and the callee signature
        // without its first word.
        final String gmockTemplate = "请注意，需要遵循`助理示例`的测试格式，"
            + "使用gmock对'%s'类的'%s'函数进行打桩，需要mock'%s'方法。";
        final String cppStubTemplate = "请注意，被测函数调用的'%s'函数不是虚函数，需要遵循`助理示例`的"
            + "测试格式，需要使用cpp-stub对'%s'类的'%s'函数进行打桩。";
        for (OCCallExpression call : functionCalls) {
            // Calls that do not resolve to a declarator from project sources yield null here and
            // get no hint.
            PsiElement calledFunction = getCalledFunction(call);
            if (calledFunction == null) {
                continue;
            }

            // Shifted down by one like the rows stored on paths, so both sides of the comparison
            // in dealWithGmockStr and dealWithCppStubStr use the same numbering.
            int lineNum = CommonPsiUtil.getStartLineNum(call) - 1;

            String functionText = getFunctionText(calledFunction);
            String className = getMethodClassName(calledFunction);
            // The callee counts as virtual when "virtual " appears anywhere in the text of its
            // declaration context.
            int index = functionText.indexOf(VIRTUAL_STR);
            String functionName = "";
            // functionName stays empty only for a callee that is not a declarator, which
            // getCalledFunction has already excluded.
            if (calledFunction instanceof OCDeclaratorImpl) {
                functionName = ((OCDeclaratorImpl) calledFunction).getName();
            }
            if (index >= 0) {
                String gmockStr = String.format(gmockTemplate, className, functionName, functionName);
                dealWithGmockStr(paths, lineNum, gmockStr);
            } else {
                // Static callees declared outside a header are skipped with no hint at all; a
                // static function whose file name ends in .h still receives a cpp-stub hint.
                if (isStaticFunction(calledFunction)) {
                    continue;
                }

                // The first word of the signature is dropped, so "int Foo::bar(int)" is passed as
                // "Foo::bar(int)"; a signature with no space, an empty one included, is passed
                // whole because indexOf gives -1 and substring then starts at 0.
                String signature = getFunctionSignature(calledFunction);
                String cppStubStr = String.format(cppStubTemplate, functionName, className,
                    signature.substring(signature.indexOf(" ") + 1));
                dealWithCppStubStr(paths, lineNum, cppStubStr);
            }
        }

        return dealWithPath(paths);
    }

    /**
     * Copies each path's key and value into a return bean and joins each hint set with newlines;
     * an empty hint set leaves that bean field unset rather than setting an empty string.
     */
    private static List<CollectPathReturn> dealWithPath(List<CollectPaths> paths) {
        List<CollectPathReturn> pathReturns = new ArrayList<>();

        for (CollectPaths path : paths) {
            CollectPathReturn pathReturn = new CollectPathReturn();

            pathReturn.setKey(path.getKey());
            pathReturn.setValue(path.getValue());

            Set<String> gmockTemplateSet = path.getGmockTemplateSet();
            Set<String> stubTemplateSet = path.getCppStubTemplateSet();
            if (CollectionUtils.isNotEmpty(gmockTemplateSet)) {
                pathReturn.setGmockTemplateStr(String.join("\n", gmockTemplateSet));
            }
            if (CollectionUtils.isNotEmpty(stubTemplateSet)) {
                pathReturn.setCppStubTemplateStr(String.join("\n", stubTemplateSet));
            }
            pathReturns.add(pathReturn);
        }

        return pathReturns;
    }

    /**
     * Adds the hint to every path whose row is at or after the call's row; with a call on row 15
     * inside a branch spanning rows 10 to 20, the entered path (row 20) gets it and the
     * not-entered path (row 10) does not. A call before every branch reaches all paths.
     */
    private static void dealWithCppStubStr(List<CollectPaths> paths, int lineNum, String cppStubStr) {
        for (CollectPaths path : paths) {
            if (path.getRow() >= lineNum) {
                Set<String> cppStubTemplateStrSet = path.getCppStubTemplateSet();
                cppStubTemplateStrSet.add(cppStubStr);
            }
        }
    }

    /**
     * Same row rule as dealWithCppStubStr; hints are stored in a set, so one callee called several
     * times before a path's row appears once in that path's text.
     */
    private static void dealWithGmockStr(List<CollectPaths> paths, int lineNum, String gmockStr) {
        for (CollectPaths path : paths) {
            if (path.getRow() >= lineNum) {
                Set<String> gmockTemplateStrSet = path.getGmockTemplateSet();
                gmockTemplateStrSet.add(gmockStr);
            }
        }
    }

    /**
     * Builds the class qualifier used in hints: the chain of enclosing struct names, or, in a .cpp
     * file, the declarator's leading namespace qualifier when it has one. A callee declared in
     * struct Inner nested in struct Outer yields "Outer::Inner"; one outside any struct and
     * without a qualifier yields an empty string.
     */
    @NotNull
    private static String getMethodClassName(PsiElement calledFunction) {
        OCStruct ocStruct = PsiTreeUtil.getParentOfType(calledFunction, OCStruct.class);
        String fileName = getPsiFileName(calledFunction);
        String className = getClassName(ocStruct);
        if (fileName.endsWith(".cpp")) {
            PsiElement firstChild = calledFunction.getFirstChild();
            if (firstChild instanceof OCCppNamespaceQualifierImpl) {
                className = ((OCCppNamespaceQualifierImpl) firstChild).getName();
            }
        }

        if (StringUtils.isEmpty(className)) {
            return "";
        }

        return className;
    }

    private static String getPsiFileName(PsiElement calledFunction) {
        PsiFile psiFile = calledFunction.getContainingFile();
        return psiFile.getName();
    }

    /**
     * Walks outward from the innermost struct collecting names, then reverses the list so the
     * outermost name comes first; a null struct gives an empty list and so an empty string.
     */
    private static String getClassName(OCStruct ocStruct) {
        List<String> ocStructList = new ArrayList<>();
        OCStruct ocParentStruct = ocStruct;
        while (ocParentStruct != null) {
            String structName = ocParentStruct.getName();
            ocStructList.add(structName);
            ocParentStruct = PsiTreeUtil.getParentOfType(ocParentStruct, OCStruct.class);
        }

        Collections.reverse(ocStructList);
        return String.join("::", ocStructList);
    }

    /**
     * Returns an empty string when the declarator has no symbol; that empty value then passes
     * through the substring step in retrieveGmockInfo unchanged.
     */
    private static String getFunctionSignature(PsiElement calledFunction) {
        String signature = "";

        if (calledFunction instanceof OCDeclaratorImpl) {
            OCSymbol symbol = ((OCDeclaratorImpl) calledFunction).getSymbol();
            if (symbol != null) {
                signature = symbol.getSignature(calledFunction.getProject());
            }
        }

        return signature;
    }

    /**
     * Treats a callee as static only when "static " occurs in its declaration text and its file is
     * not a header; a blank file name also counts as static, so such a callee is skipped.
     */
    private static boolean isStaticFunction(PsiElement calledFunction) {
        String functionText = getFunctionText(calledFunction);
        int indexStatic = functionText.indexOf(STATIC_STR);

        if (indexStatic >= 0) {
            String fileName = calledFunction.getContainingFile().getName();
            if (StringUtils.isNotBlank(fileName)) {
                return !fileName.endsWith(".h");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the resolved callee only when it is a declarator from project sources, otherwise
     * null; a null result of resolve also fails the instanceof check.
     */
    @Nullable
    private static PsiElement getCalledFunction(OCCallExpression call) {
        if (call.getReference() == null) {
            return null;
        }

        PsiElement calledFunction = call.getReference().resolve();
        if (!(calledFunction instanceof OCDeclaratorImpl)) {
            return null;
        }

        if (!isInProjectSources(calledFunction)) {
            return null;
        }

        return calledFunction;
    }

    /**
     * False whenever the declarator's symbol or the symbol's containing file cannot be found.
     */
    private static boolean isInProjectSources(PsiElement calledFunction) {
        if (calledFunction instanceof OCDeclaratorImpl) {
            OCSymbol symbol = ((OCDeclaratorImpl) calledFunction).getSymbol();
            if (symbol != null) {
                OCFile containingOCFile = symbol.getContainingOCFile(calledFunction.getProject());
                if (containingOCFile != null) {
                    return containingOCFile.isInProjectSources();
                }
            }
        }

        return false;
    }

    /**
     * Takes the text of the declarator's context, falling back to the declarator itself when the
     * context is null; both the virtual and the static checks search this text.
     */
    private static String getFunctionText(PsiElement calledFunction) {
        PsiElement context = calledFunction.getContext();

        return Objects.requireNonNullElse(context, calledFunction).getText();
    }

    /**
     * collectPaths
     *
     * @param element element
     * @return list of paths
     */
    public static List<CollectPathReturn> collectPaths(PsiElement element) {
        // The empty condition and zero position normally match no Node, so this form returns the
        // paths of every branch.
        return collectPaths(element, "", 0, 0);
    }

    /**
     * collectPaths
     *
     * @param element           element
     * @param numberOfConditions numberOfConditions
     * @return list of paths
     */
    public static List<CollectPathReturn> collectPaths(PsiElement element, int numberOfConditions) {
        // Keeps paths whose key has fewer && and || operators than numberOfConditions, ordered
        // from fewest to most; with 2, a key containing "a && b" passes and one containing "a && b
        // || c" is dropped. Operators in prepended ancestor conditions count too, and the sort is
        // stable, so ties keep their earlier order.
        return collectPaths(element).stream()
                .filter(v -> countLogicalOperators(v.getKey()) < numberOfConditions)
                .sorted(Comparator.comparingInt(v -> countLogicalOperators(v.getKey())))
                .collect(Collectors.toList());
    }

    /**
     * Counts each non-overlapping && or || in the text, so "a && b || c" gives 2 and text with
     * neither operator gives 0.
     */
    private static int countLogicalOperators(String text) {
        String regex = "(&&|\\|\\|)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        int count = 0;
        while (matcher.find()) {
            count++;
        }

        return count;
    }

    /**
     * Switch cases get only the entered path; every other Node gets both an entered and a
     * not-entered path.
     */
    private static void addPaths(List<CollectPaths> paths, Node currCond) {
        if (currCond == null) {
            return;
        }

        setBranchPaths(currCond, true, paths);

        if (!(currCond.getElement() instanceof OCCaseStatement)) {
            setBranchPaths(currCond, false, paths);
        }
    }

    /**
     * Builds one key by climbing from the target Node through parentCondition links to the chain's
     * root, prepending each requirement so the finished key reads outermost first, then appends
     * the target's own description.
     */
    private static void setBranchPaths(Node currCond, boolean covered, List<CollectPaths> paths) {
        if (currCond == null) {
            return;
        }

        // isReturn marks that addCondition holds a requirement coming from an earlier branch that
        // returns; while it is set, enclosing branches are described differently by the refresh
        // helpers.
        boolean isReturn = false;
        String addCondition = "";
        StringBuilder path = new StringBuilder();
        Node tail = currCond;
        while (tail != null && tail.parentCondition != null) {
            Node prevCond = tail.parentCondition;
            // PARENT link: the current Node lies inside prevCond's body, so entering prevCond is
            // normally prepended; for `if (a) { if (b) {} }` the entered key for b reads a's
            // entered line followed by b's.
            if (tail.associatedParent.isParent()) {
                addCondition = refreshAddCondition(isReturn, addCondition, prevCond, path);
            } else if (tail.associatedParent.isElse()) {
                addCondition = refreshElseCondition(isReturn, prevCond, addCondition, path);
            } else {
                if (StringUtils.isNotEmpty(addCondition)) {
                    path.insert(0, addCondition);
                    addCondition = null;
                    isReturn = false;
                }

                // Code after an earlier branch is reached only by skipping a body that returns, or
                // by entering a branch whose else returns; for `if (a) { return; }` followed by
                // `if (b) {}`, b's key starts with a's not-entered line. When both sides return,
                // addCondition keeps its empty or null value and nothing is added for that branch.
                if (prevCond.elseReturn) {
                    addCondition = refreshReturnCondition(prevCond, addCondition);
                    isReturn = true;
                } else if (prevCond.hasReturn) {
                    addCondition = getBranchDesByType(prevCond, false, false);
                    isReturn = true;
                }
            }

            // A pending requirement is written once the chain reaches its root, since no later
            // link remains to flush it.
            if (prevCond.getParentCondition() == null && StringUtils.isNotEmpty(addCondition)) {
                path.insert(0, addCondition);
            }

            tail = tail.parentCondition;
        }

        // The target's own description goes last and has no trailing newline, so the key never
        // ends in a line break.
        path.append(covered
                ? getBranchDesByType(currCond, true, true)
                : getBranchDesByType(currCond, false, true));

        String pathString = path.toString();
        CollectPaths collectPath = new CollectPaths();
        collectPath.setKey(pathString);
        // Row decides which call hints this path receives: the branch's last row when entered, its
        // first row when not.
        collectPath.setValue(getTestCondition(currCond.getElement(), covered));
        collectPath.setRow(covered ? currCond.endRow : currCond.lineStart);

        paths.add(collectPath);
    }

    /**
     * Used when prevCond's else returns: reaching later code requires entering prevCond, unless
     * its body returns as well, in which case addCondition comes back unchanged.
     */
    private static String refreshReturnCondition(Node prevCond, String addCondition) {
        if (!prevCond.hasReturn) {
            addCondition = getBranchDesByType(prevCond, true, false);
        }

        return addCondition;
    }

    /**
     * With a pending return requirement, it is replaced by entering prevCond only when prevCond's
     * body has no return; without one, not entering prevCond is prepended straight to the path.
     */
    private static String refreshElseCondition(boolean isReturn, Node prevCond,
        String condition, StringBuilder path) {
        if (isReturn) {
            if (!prevCond.hasReturn) {
                condition = getBranchDesByType(prevCond, true, false);
            }
        } else {
            path.insert(0, getBranchDesByType(prevCond, false, false));
        }

        return condition;
    }

    /**
     * With a pending return requirement, it becomes not entering prevCond; without one, entering
     * prevCond is prepended straight to the path.
     */
    private static String refreshAddCondition(boolean isReturn, String condition, Node prevCond,
        StringBuilder path) {
        if (isReturn) {
            condition = getBranchDesByType(prevCond, false, false);
        } else {
            path.insert(0, getBranchDesByType(prevCond, true, false));
        }

        return condition;
    }

    /**
     * Describes one branch as entered or not entered, using conditionCode for if, for and while
     * and the condition text for switch cases; last drops the trailing newline. Any other tag, the
     * empty one included, yields an empty string.
     */
    private static String getBranchDesByType(Node prevCond, boolean whetherToEnter, boolean last) {
        final String branchType = prevCond.branchType;
        final String conditionCode = prevCond.conditionCode;
        final String condition = prevCond.condition;
        String lineSeparator = "\n";
        if (last) {
            lineSeparator = "";
        }

        if (whetherToEnter) {
            if (IF.equals(branchType)) {
                return String.format("%s enter the if branch%s", conditionCode, lineSeparator);
            } else if (FOR.equals(branchType)) {
                return String.format("%s enter the for loop%s", conditionCode, lineSeparator);
            } else if (SWITCH.equals(branchType)) {
                return String.format("match the case %s%s", condition, lineSeparator);
            } else if (WHILE.equals(branchType)) {
                return String.format("%s enter the while loop%s", conditionCode, lineSeparator);
            }
        } else {
            if (IF.equals(branchType)) {
                return String.format("%s do not enter the if branch%s", conditionCode, lineSeparator);
            } else if (FOR.equals(branchType)) {
                return String.format("%s do not enter the for loop%s", conditionCode, lineSeparator);
            } else if (SWITCH.equals(branchType)) {
                return String.format("no match the case %s%s", condition, lineSeparator);
            } else if (WHILE.equals(branchType)) {
                return String.format("%s do not enter the while loop%s", conditionCode, lineSeparator);
            }
        }

        return "";
    }

    /**
     * Builds the value shown beside a path: a fixed label, one of two words chosen by covered,
     * then the branch header. A case contributes the first line of its text; any other branch
     * contributes the text of its nearest enclosing branch statement cut at the first '{', so
     * `while (n > 0) { ... }` gives "while (n > 0) ".
     */
    private static String getTestCondition(PsiElement element, boolean covered) {
        if (element instanceof OCCaseStatement) {
            return "待测试分支：" + (covered ? "进入" : "不进入")
                + element.getText().split("\n")[0];
        }

        Optional<PsiElement> psiElementOptional = findParentBranch(element);
        String text = element.getText();
        if (psiElementOptional.isPresent()) {
            text = psiElementOptional.get().getText();
            // A statement with empty text that follows a macro call takes the macro call's text
            // with macros instead.
            if (psiElementOptional.get().getText().isEmpty()
                && OCElementUtil.getPrevSiblingOrParentSibling(psiElementOptional.get()) instanceof OCMacroCall) {
                OCMacroCall ocMacroCall = (OCMacroCall) OCElementUtil.
                    getPrevSiblingOrParentSibling(psiElementOptional.get());
                text = ocMacroCall.getTextWithMacros();
            }
        }

        // Last fallback for a still empty text: the condition's own text with macros expanded.
        if (StringUtils.isEmpty(text)) {
            if (element instanceof OCConditionImpl) {
                text = ((OCConditionImpl) element).getTextWithMacros();
            }
        }

        return "待测试分支：" + (covered ? "进入" : "不进入") + text.split("\\{")[0];
    }

    /**
     * Collects every if, for, case, while and catch-section descendant of the function as
     * candidates; when the containing file has no document, it logs and returns an empty list.
     */
    public static List<Node> retrieveBranches(OCFunctionDefinition method) {
        PsiFile psiFile = method.getContainingFile();
        Document document = PsiDocumentManager.getInstance(method.getProject()).getDocument(psiFile);
        if (document == null) {
            LogUtil.info("document is null.please check the method");
            return Lists.newArrayList();
        }

        List<PsiElement> branches = new ArrayList<>(PsiTreeUtil.findChildrenOfAnyType(
            method,
            OCIfStatement.class,
            OCForStatement.class,
            OCCaseStatement.class,
            OCWhileStatement.class,
            OCCatchSection.class));

        List<Node> nodeList = new ArrayList<>();

        // Each Node is first linked to the Node built before it; refreshParentCondition then
        // relinks those that have a real enclosing branch, so these two steps must run in this
        // order.
        Map<PsiElement, Node> elementNodeHashMap = getPsiElementNodeMap(method, branches, nodeList);

        refreshParentCondition(nodeList, elementNodeHashMap);

        return nodeList;
    }

    @NotNull
    private static Map<PsiElement, Node> getPsiElementNodeMap(OCFunctionDefinition method,
        List<PsiElement> branches, List<Node> nodeList) {
        // Fills nodeList in the order of branches and returns the statement-to-Node map that
        // refreshParentCondition uses; statements with no direct OCCondition child, and cases with
        // no switch condition, get no Node.
        Map<PsiElement, Node> elementNodeHashMap = new HashMap<>();

        int methodStartLine = CommonPsiUtil.getStartLineNum(method) - 1;
        // Running total of extra lines from macro-produced conditions met so far; it shifts the
        // line labels of later conditions.
        int expansionLineNum = 0;
        // Function text searched by getCodeAndLineNum for the line holding a macro-produced
        // condition.
        String functionText = FunctionInfoRetriever.macroExpansion(method);
        functionText = FunctionInfoRetriever.addLineNum(functionText);
        for (PsiElement ocStatement : branches) {
            if (ocStatement instanceof OCCaseStatement) {
                buildCaseStateNode((OCCaseStatement) ocStatement, nodeList, elementNodeHashMap);
            } else {
                String ocStatementText = ocStatement.getText();
                // Line count of the whole statement, body included, used for endRow.
                int count = (int) ocStatementText.lines().count();
                OCCondition ocCondition = PsiTreeUtil.getChildOfType(ocStatement, OCCondition.class);
                if (ocCondition == null) {
                    continue;
                }

                ocCondition.getTextRange();

                // Position of the condition rather than the statement keyword, each shifted down
                // by one; these form the selection key and the not-entered row.
                int lineStart = CommonPsiUtil.getStartLineNum(ocCondition) - 1;
                int columnStart = CommonPsiUtil.getStartColumnNum(ocCondition) - 1;

                String conditionCode = "";
                // Empty condition text is handled as a condition produced by a macro: its code
                // comes from functionText, and the macro's extra line count is added to
                // expansionLineNum.
                if ("".equals(ocCondition.getText())) {
                    Optional<Pair<String, Integer>> codeAndLineNumOptional =
                        getCodeAndLineNum(method, ocCondition, functionText);
                    if (codeAndLineNumOptional.isPresent()) {
                        conditionCode = codeAndLineNumOptional.get().getLeft();
                        expansionLineNum += codeAndLineNumOptional.get().getRight();
                    }
                } else {
                    conditionCode = getConditionCode(ocStatement, lineStart, methodStartLine, expansionLineNum);
                }

                boolean hasReturn = setBranchReturnInfo(ocStatement);
                boolean elseReturn = setBranchElseReturnInfo(ocStatement);

                // Provisional parent: the Node added just before, which stays in place when no
                // enclosing branch is found later.
                Node parentCondition = !nodeList.isEmpty() ? nodeList.get(nodeList.size() - 1) : null;

                String conditionType = getConditionType(ocStatement);
                // endRow is lineStart plus line count minus one, so a 5-line statement whose
                // condition starts on row 44 ends on row 48.
                Node currCondNode = new Node(conditionType, conditionCode, lineStart,
                    lineStart + count - 1, columnStart, getConditionText(ocCondition),
                    ocCondition, hasReturn, elseReturn, parentCondition);

                elementNodeHashMap.put(ocStatement, currCondNode);
                nodeList.add(currCondNode);
            }
        }

        return elementNodeHashMap;
    }

    @NotNull
    private static String getConditionType(PsiElement ocStatement) {
        // Returns the tag for if, for or while and an empty tag otherwise, e.g. for a catch
        // section, whose descriptions are then empty.
        String conditionType = "";
        if (ocStatement instanceof OCIfStatement) {
            conditionType = IF;
        } else if (ocStatement instanceof OCForStatement) {
            conditionType = FOR;
        } else if (ocStatement instanceof OCWhileStatement) {
            conditionType = WHILE;
        }

        return conditionType;
    }

    private static String getConditionCode(PsiElement ocStatement, int lineStart,
        int methodStartLine, int expansionLineNum) {
        StringBuilder sb = new StringBuilder();
        int newLineNum = lineStart - methodStartLine + 10 + expansionLineNum;
        String statementText = ocStatement.getText();
        int braceIndex = statementText.indexOf("{");
        // statements without a braced body keep their whole text
        String conditionCode = braceIndex >= 0 ? statementText.substring(0, braceIndex) : statementText;
        OCCondition ocCondition = PsiTreeUtil.getChildOfType(ocStatement, OCCondition.class);
        if (ocCondition == null) {
            return "";
        } else {
            PsiElement psiElement = ocCondition.getFirstChild();
            // When the condition starts with a reference expression, its text inside the header is
            // replaced by what getText builds, in which references are swapped for the expression
            // found at their resolved declaration.
            if (psiElement instanceof OCReferenceExpression) {
                String text = getText(ocCondition);
                conditionCode = conditionCode.replace(ocCondition.getText(), text);
            }

            String[] lines = conditionCode.lines().toArray(String[]::new);
            int lineNum = newLineNum;
            for (int i = 0; i < lines.length; i++) {
                if (i == lines.length - 1) {
                    sb.append("line ").append(lineNum++).append(":").append(lines[i]);
                } else {
                    sb.append("line ").append(lineNum++).append(":")
                        .append(lines[i])
                        .append(System.lineSeparator());
                }
            }

            return sb.toString();
        }
    }

    /**
     * Applies only when the statement is preceded by a macro call: the replacement text is parsed
     * as a statement and reformatted, its part before '{' is searched for in functionText, and the
     * first line containing it becomes the code. The second value is the reformatted line count
     * minus one, e.g. 2 for a 3-line expansion; without a macro call, with blank text or with no
     * matching line, the result is empty.
     */
    private static Optional<Pair<String, Integer>> getCodeAndLineNum(OCFunctionDefinition method,
        OCCondition ocCondition, String functionText) {
        if (!(OCElementUtil.getPrevSiblingOrParentSibling(ocCondition.getParent())
            instanceof OCMacroCall)) {
            return Optional.empty();
        }

        OCMacroCall ocMacroCall = (OCMacroCall) OCElementUtil
            .getPrevSiblingOrParentSibling(ocCondition.getParent());

        PsiElement psiElement = OCElementFactory.statementFromText(ocMacroCall.getReplacementText(),
            ocMacroCall);
        String macroCallText = CodeStyleManagerImpl.getInstance(method.getProject()).reformat(psiElement).getText();

        if (StringUtils.isNotBlank(macroCallText)) {
            // Text before the first brace is used; replacement text without a braced body is kept
            // whole.
            int braceIndex = macroCallText.indexOf("{");
            String conditionText = braceIndex >= 0 ? macroCallText.substring(0, braceIndex) : macroCallText;
            List<String> collected = functionText.lines().collect(Collectors.toList());
            for (String string : collected) {
                if (string.contains(conditionText)) {
                    // The matched line is likewise cut at its brace when it has one.
                    int lineBraceIndex = string.indexOf("{");
                    String code = lineBraceIndex >= 0 ? string.substring(0, lineBraceIndex) : string;
                    int count = (int) macroCallText.lines().count();
                    return Optional.of(Pair.of(code, count - 1));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Replaces the provisional parent with the Node of the enclosing branch and records whether
     * the Node lies in that branch's else part; Nodes with no mapped enclosing branch keep the
     * provisional parent and type NONE.
     */
    private static void refreshParentCondition(List<Node> nodeList,
        Map<PsiElement, Node> elementNodeMap) {
        nodeList.forEach(node ->
            getParentNode(node.getElement(), elementNodeMap)
                .ifPresent(parent -> {
                    node.setParentCondition(parent);
                    node.setAssociatedParent(isAnElse(node.getElement())
                        ? AssociatedParentType.ELSE
                        : AssociatedParentType.PARENT);
                })
        );
    }

    /**
     * Creates a switch Node for one case, whose condition reads like "mode == 3", or "mode == fail
     * to match all the cases" for default, where mode is the switch condition text. The case is
     * skipped when PsiElementUtil.getUpstreamSiblingNode with a step of 2 finds no OCCondition
     * from the case's parent.
     */
    private static void buildCaseStateNode(OCCaseStatement ocStatement, List<Node> nodeList,
        Map<PsiElement, Node> elementNodeMap) {
        Optional<OCCondition> ocConditionOptional
            = PsiElementUtil.getUpstreamSiblingNode(ocStatement.getParent(), 2, OCCondition.class);
        if (ocConditionOptional.isPresent()) {

            String conditionName = ocConditionOptional.get().getText();

            String ocStatementText = ocStatement.getText();
            int count = (int) ocStatementText.lines().count();
            int lineStart = CommonPsiUtil.getStartLineNum(ocStatement) - 1;
            int columnStart = CommonPsiUtil.getStartColumnNum(ocStatement) - 1;
            String text = conditionName + " == " + (ocStatement.getFirstChild().getText().equals("default")
                ? "fail to match all the cases"
                : getCaseText(ocStatement));
            // Only a return that is a direct child of the case counts.
            boolean hasReturn = PsiTreeUtil.getChildOfType(ocStatement, OCReturnStatement.class) != null;
            Node parentCondition = !nodeList.isEmpty() ? nodeList.get(nodeList.size() - 1) : null;
            Node currCondNode = new Node(
                SWITCH,
                "",
                lineStart,
                lineStart + count - 1,
                columnStart,
                text,
                ocStatement,
                hasReturn,
                false,
                parentCondition);

            OCSwitchStatement ocSwitchStatement = PsiTreeUtil
                .getParentOfType(ocStatement, OCSwitchStatement.class);
            currCondNode.setSwitchStatement(ocSwitchStatement);

            nodeList.add(currCondNode);
            elementNodeMap.put(ocStatement, currCondNode);
        }
    }

    /**
     * For a for loop only the condition's first child is rendered; for a statement preceded by a
     * macro call, the condition of the parsed replacement text; otherwise the whole condition
     * through getText. An empty result falls back to the condition's text with macros.
     */
    private static String getConditionText(OCCondition ocCondition) {
        StringBuilder sb = new StringBuilder();
        if (ocCondition.getParent() instanceof OCForStatement) {
            sb.append(getText(ocCondition.getFirstChild()));
        } else {
            if (OCElementUtil.getPrevSiblingOrParentSibling(ocCondition.getParent())
                instanceof OCMacroCall) {
                OCMacroCall ocMacroCall = (OCMacroCall) OCElementUtil
                    .getPrevSiblingOrParentSibling(ocCondition.getParent());

                PsiElement psiElement = OCElementFactory
                    .statementFromText(ocMacroCall.getReplacementText(), ocMacroCall);

                sb.append(getText(PsiTreeUtil.getChildOfType(psiElement, OCCondition.class)));
            } else {
                String text = getText(ocCondition);
                sb.append(text);
            }
        }

        return sb.length() > 0 ? sb.toString() : ocCondition.getTextWithMacros();
    }

    /**
     * Concatenates the element's direct children, replacing each reference expression with its
     * resolved expression text; if that yields nothing, the element's plain text is returned, and
     * a null element gives an empty string.
     */
    private static String getText(PsiElement element) {
        if (element == null) {
            return "";
        }

        PsiElement psiElement = element.getFirstChild();
        StringBuilder sb = new StringBuilder();
        while (psiElement != null) {
            if (psiElement instanceof OCReferenceExpression) {
                sb.append(getReferenceText(psiElement));
            } else {
                sb.append(psiElement.getText());
            }
            psiElement = psiElement.getNextSibling();
        }

        return sb.length() > 0 ? sb.toString() : element.getText();
    }

    /**
     * Reads the value from the siblings PsiElementUtil finds one step after the case's first
     * child: a reference expression is resolved, and a literal, checked second, wins when both are
     * found. With neither, the whole case text is returned.
     */
    private static String getCaseText(OCCaseStatement caseStatement) {
        if (caseStatement == null) {
            return "";
        }
        if (caseStatement.getFirstChild() == null) {
            return "";
        }

        PsiElement psiElement = caseStatement.getFirstChild();
        AtomicReference<String> atomicReference = new AtomicReference<>();

        PsiElementUtil.getDownstreamSiblingNode(psiElement, 1, OCReferenceExpression.class)
            .ifPresent(v -> atomicReference.set(getReferenceText(v)));

        PsiElementUtil.getDownstreamSiblingNode(psiElement, 1, OCLiteralExpression.class)
            .ifPresent(v -> atomicReference.set(v.getText()));

        return StringUtils.isEmpty(atomicReference.get())
            ? caseStatement.getText()
            : atomicReference.get();
    }

    /**
     * Follows a reference to its declaration and returns the first binary, literal, reference or
     * call expression directly under it; when there is none it recurses on the resolved element.
     * An unresolved reference is logged and gives an empty string.
     */
    private static String getReferenceText(PsiElement element) {
        OCReferenceElement referenceElement = PsiTreeUtil
            .getChildOfType(element, OCReferenceElement.class);
        if (referenceElement == null || referenceElement.getReference() == null
            || referenceElement.getReference().resolve() == null) {
            LogUtil.info("getReferenceText is null,check element{}", element.getText());
            return "";
        }

        PsiElement resolve = referenceElement.getReference().resolve();
        PsiElement expression = PsiTreeUtil.getChildOfAnyType(resolve,
            OCBinaryExpression.class,
            OCLiteralExpression.class,
            OCReferenceExpression.class,
            OCCallExpression.class);
        if (expression != null) {
            return expression.getText();
        } else {
            return getReferenceText(resolve);
        }
    }

    /**
     * True for an if whose statement follows an else keyword, as in `else if (b)`, or whose
     * enclosing block follows one, as in `else { if (b) ... }`; any element whose parent is not an
     * if statement gives false.
     */
    private static boolean isAnElse(PsiElement element) {
        if (element.getParent() instanceof OCIfStatement) {
            PsiElement ifStatement = element.getParent();
            if (PsiElementUtil.getUpstreamSiblingNode(ifStatement, 1, LeafPsiElement.class)
                .stream()
                .anyMatch(v -> v.getText().equals("else"))) {
                return true;
            } else {
                if (ifStatement.getParent() instanceof OCEagerBlockStatementImpl) {
                    return PsiElementUtil.getUpstreamSiblingNode(ifStatement.getParent(),
                        1,
                        LeafPsiElement.class)
                        .stream()
                        .anyMatch(v -> v.getText().equals("else"));
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * True when the statement's last child is a block that follows an else leaf and has a direct
     * return child, as in `if (a) {...} else { return; }`; a return nested deeper inside that
     * block gives false.
     */
    private static boolean setBranchElseReturnInfo(PsiElement ocStatement) {
        if (ocStatement.getLastChild() instanceof OCEagerBlockStatementImpl) {
            OCEagerBlockStatementImpl blockStatement = (OCEagerBlockStatementImpl) ocStatement
                .getLastChild();
            return PsiElementUtil.getUpstreamSiblingNode(blockStatement, 1, LeafPsiElement.class)
                .filter(leafPsiElement -> "else".equals(leafPsiElement.getText())
                    && PsiTreeUtil.getChildOfType(blockStatement, OCReturnStatement.class) != null)
                .isPresent();
        }

        return false;
    }

    /**
     * Finds the Node of the closest branch strictly enclosing this one. A case starts from its
     * parent; any other Node's element is its condition, whose nearest branch ancestor is its own
     * statement, so a second findParentBranch steps past it. An enclosing branch without a Node,
     * such as one skipped for lacking a condition, gives an empty result.
     */
    private static Optional<Node> getParentNode(PsiElement condition,
                                                Map<PsiElement, Node> elementNodeMap) {
        Optional<PsiElement> optionalPsiElement
            = condition instanceof OCCaseStatement
            ? Optional.ofNullable(condition.getParent())
            : findParentBranch(condition);

        AtomicReference<Optional<Node>> parent = new AtomicReference<>(Optional.empty());
        optionalPsiElement.flatMap(PathCollector::findParentBranch)
            .ifPresent(v -> parent.set(Optional.ofNullable(elementNodeMap.get(v))));

        return parent.get();
    }

    /**
     * Strict ancestor search, excluding the element itself, for the nearest if, for, case, while
     * or catch section; a switch statement is not a stopping point.
     */
    private static Optional<PsiElement> findParentBranch(PsiElement element) {
        return Optional.ofNullable(PsiTreeUtil.findFirstParent(element, true,
            candidate -> candidate instanceof OCIfStatement
                || candidate instanceof OCForStatement
                || candidate instanceof OCCaseStatement
                || candidate instanceof OCWhileStatement
                || candidate instanceof OCCatchSection));
    }

    /**
     * Takes the first block child after the condition, the branch body, and reports whether it has
     * a direct return child; a brace-less body or a return nested deeper gives false.
     */
    private static boolean setBranchReturnInfo(PsiElement ocStatement) {
        PsiElement[] children = ocStatement.getChildren();
        for (int i = 0; i < children.length; i++) {
            PsiElement child = children[i];
            if (!(child instanceof OCCondition)) {
                continue;
            }
            for (int currIndex = i + 1; currIndex < children.length; ++currIndex) {
                PsiElement nextStmt = children[currIndex];
                if (!(nextStmt instanceof OCEagerBlockStatementImpl)) {
                    continue;
                }

                return Arrays.stream(nextStmt.getChildren())
                    .anyMatch(element -> element instanceof OCReturnStatement);
            }
        }

        return false;
    }

    /**
     * How a Node relates to its parentCondition: NONE means the parent is only the Node listed
     * before it, PARENT that it lies in the parent's body, ELSE that it lies in the parent's else
     * part.
     */
    enum AssociatedParentType {
        NONE,
        PARENT,
        ELSE,
        CASE;

        AssociatedParentType() {
        }

        public boolean isElse() {
            return this.equals(ELSE);
        }

        public boolean isParent() {
            return this.equals(PARENT);
        }
    }

    /**
     * One branch of the analysed function, holding its display texts, shifted rows, return flags
     * and the parent link that setBranchPaths walks.
     */
    static class Node {
        String branchType;
        /**
         * Line-labelled header text from getConditionCode or getCodeAndLineNum; empty for switch
         * cases.
         */
        String conditionCode;
        /**
         * Row of the condition, or of the case, shifted down by one; also the row of the
         * not-entered path.
         */
        int lineStart;
        /**
         * Last row of the statement, shifted the same way; the row of the entered path.
         */
        int endRow;
        int columnStart;
        /**
         * Display text of the condition, for a case in the "switch condition == value" form; part
         * of the selection key.
         */
        String condition;
        PsiElement element;
        /**
         * True when the branch body has a direct return, so later code is reached only by skipping
         * this branch.
         */
        boolean hasReturn;
        OCSwitchStatement switchStatement;
        /**
         * True when the else block has a direct return, so later code is reached only by entering
         * this branch.
         */
        boolean elseReturn;
        AssociatedParentType associatedParent = AssociatedParentType.NONE;
        List<String> paths;
        /**
         * Either the enclosing branch or, with type NONE, the Node built just before this one;
         * null only for the first Node without an enclosing branch.
         */
        Node parentCondition;
        Node prevSiblingCondition;
        List<Node> children;

        /**
         * prevCondition becomes the provisional parent; associatedParent starts as NONE.
         */
        public Node(String branchType, String conditionCode, int lineStart,
            int endRow, int columnStart, String condition,
            PsiElement element, boolean hasReturn, boolean elseReturn,
            Node prevCondition) {
            this.endRow = endRow;
            this.branchType = branchType;
            this.conditionCode = conditionCode;
            this.lineStart = lineStart;
            this.columnStart = columnStart;
            this.condition = condition;
            this.element = element;
            this.hasReturn = hasReturn;
            this.elseReturn = elseReturn;
            this.parentCondition = prevCondition;
            this.paths = new ArrayList<>();
        }

        public String getBranchType() {
            return this.branchType;
        }

        public String getConditionCode() {
            return this.conditionCode;
        }

        public int getLineStart() {
            return this.lineStart;
        }

        public int getEndRow() {
            return this.endRow;
        }

        public int getColumnStart() {
            return this.columnStart;
        }

        public String getCondition() {
            return this.condition;
        }

        public PsiElement getElement() {
            return this.element;
        }

        public boolean isHasReturn() {
            return this.hasReturn;
        }

        public OCSwitchStatement getSwitchStatement() {
            return this.switchStatement;
        }

        public boolean isElseReturn() {
            return this.elseReturn;
        }

        public AssociatedParentType getAssociatedParent() {
            return this.associatedParent;
        }

        public List<String> getPaths() {
            return this.paths;
        }

        public Node getParentCondition() {
            return this.parentCondition;
        }

        public Node getPrevSiblingCondition() {
            return this.prevSiblingCondition;
        }

        public List<Node> getChildren() {
            return this.children;
        }

        public void setBranchType(String branchType) {
            this.branchType = branchType;
        }

        public void setConditionCode(String conditionCode) {
            this.conditionCode = conditionCode;
        }

        public void setLineStart(int lineStart) {
            this.lineStart = lineStart;
        }

        public void setEndRow(int endRow) {
            this.endRow = endRow;
        }

        public void setColumnStart(int columnStart) {
            this.columnStart = columnStart;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public void setElement(PsiElement element) {
            this.element = element;
        }

        public void setHasReturn(boolean hasReturn) {
            this.hasReturn = hasReturn;
        }

        public void setSwitchStatement(OCSwitchStatement switchStatement) {
            this.switchStatement = switchStatement;
        }

        public void setElseReturn(boolean elseReturn) {
            this.elseReturn = elseReturn;
        }

        public void setAssociatedParent(AssociatedParentType associatedParent) {
            this.associatedParent = associatedParent;
        }

        public void setPaths(List<String> paths) {
            this.paths = paths;
        }

        public void setParentCondition(Node parentCondition) {
            this.parentCondition = parentCondition;
        }

        public void setPrevSiblingCondition(Node prevSiblingCondition) {
            this.prevSiblingCondition = prevSiblingCondition;
        }

        public void setChildren(List<Node> children) {
            this.children = children;
        }

        /**
         * Compares every field, including parentCondition, prevSiblingCondition and children
         * through their own equals, so two Nodes are equal only when their whole parent chains are
         * equal too.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Node)) {
                return false;
            } else {
                Node other = (Node) o;
                if (!other.canEqual(this)) {
                    return false;
                } else if (this.getLineStart() != other.getLineStart()) {
                    return false;
                } else if (this.getEndRow() != other.getEndRow()) {
                    return false;
                } else if (this.getColumnStart() != other.getColumnStart()) {
                    return false;
                } else if (this.isHasReturn() != other.isHasReturn()) {
                    return false;
                } else if (this.isElseReturn() != other.isElseReturn()) {
                    return false;
                } else {
                    Object thisBranchType = this.getBranchType();
                    Object otherBranchType = other.getBranchType();
                    if (thisBranchType == null) {
                        if (otherBranchType != null) {
                            return false;
                        }
                    } else if (!thisBranchType.equals(otherBranchType)) {
                        return false;
                    }

                    Object thisConditionCode = this.getConditionCode();
                    Object otherConditionCode = other.getConditionCode();
                    if (thisConditionCode == null) {
                        if (otherConditionCode != null) {
                            return false;
                        }
                    } else if (!thisConditionCode.equals(otherConditionCode)) {
                        return false;
                    }

                    conditionCheck: {
                        Object thisCondition = this.getCondition();
                        Object otherCondition = other.getCondition();
                        if (thisCondition == null) {
                            if (otherCondition == null) {
                                break conditionCheck;
                            }
                        } else if (thisCondition.equals(otherCondition)) {
                            break conditionCheck;
                        }

                        return false;
                    }

                    elementCheck: {
                        Object thisElement = this.getElement();
                        Object otherElement = other.getElement();
                        if (thisElement == null) {
                            if (otherElement == null) {
                                break elementCheck;
                            }
                        } else if (thisElement.equals(otherElement)) {
                            break elementCheck;
                        }

                        return false;
                    }

                    switchStatementCheck: {
                        Object thisSwitchStatement = this.getSwitchStatement();
                        Object otherSwitchStatement = other.getSwitchStatement();
                        if (thisSwitchStatement == null) {
                            if (otherSwitchStatement == null) {
                                break switchStatementCheck;
                            }
                        } else if (thisSwitchStatement.equals(otherSwitchStatement)) {
                            break switchStatementCheck;
                        }

                        return false;
                    }

                    associatedParentCheck: {
                        Object thisAssociatedParent = this.getAssociatedParent();
                        Object otherAssociatedParent = other.getAssociatedParent();
                        if (thisAssociatedParent == null) {
                            if (otherAssociatedParent == null) {
                                break associatedParentCheck;
                            }
                        } else if (thisAssociatedParent.equals(otherAssociatedParent)) {
                            break associatedParentCheck;
                        }

                        return false;
                    }

                    pathsCheck: {
                        Object thisPaths = this.getPaths();
                        Object otherPaths = other.getPaths();
                        if (thisPaths == null) {
                            if (otherPaths == null) {
                                break pathsCheck;
                            }
                        } else if (thisPaths.equals(otherPaths)) {
                            break pathsCheck;
                        }

                        return false;
                    }

                    Object thisParentCondition = this.getParentCondition();
                    Object otherParentCondition = other.getParentCondition();
                    if (thisParentCondition == null) {
                        if (otherParentCondition != null) {
                            return false;
                        }
                    } else if (!thisParentCondition.equals(otherParentCondition)) {
                        return false;
                    }

                    prevSiblingCheck: {
                        Object thisPrevSiblingCondition = this.getPrevSiblingCondition();
                        Object otherPrevSiblingCondition = other.getPrevSiblingCondition();
                        if (thisPrevSiblingCondition == null) {
                            if (otherPrevSiblingCondition == null) {
                                break prevSiblingCheck;
                            }
                        } else if (thisPrevSiblingCondition.equals(otherPrevSiblingCondition)) {
                            break prevSiblingCheck;
                        }

                        return false;
                    }

                    Object thisChildren = this.getChildren();
                    Object otherChildren = other.getChildren();
                    if (thisChildren == null) {
                        if (otherChildren != null) {
                            return false;
                        }
                    } else if (!thisChildren.equals(otherChildren)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        /**
         * Lets a subclass refuse equality with plain Nodes; equals checks it from the other side.
         */
        protected boolean canEqual(Object other) {
            return other instanceof Node;
        }

        /**
         * Mixes the same fields as equals with multiplier 59, using 79 and 97 for true and false
         * and 43 for null, so it also recurses through parentCondition.
         */
        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            result = result * 59 + this.getLineStart();
            result = result * 59 + this.getEndRow();
            result = result * 59 + this.getColumnStart();
            result = result * 59 + (this.isHasReturn() ? 79 : 97);
            result = result * 59 + (this.isElseReturn() ? 79 : 97);
            Object $branchType = this.getBranchType();
            result = result * 59 + ($branchType == null ? 43 : $branchType.hashCode());
            Object $conditionCode = this.getConditionCode();
            result = result * 59 + ($conditionCode == null ? 43 : $conditionCode.hashCode());
            Object $condition = this.getCondition();
            result = result * 59 + ($condition == null ? 43 : $condition.hashCode());
            Object $element = this.getElement();
            result = result * 59 + ($element == null ? 43 : $element.hashCode());
            Object $switchStatement = this.getSwitchStatement();
            result = result * 59 + ($switchStatement == null ? 43 : $switchStatement.hashCode());
            Object $associatedParent = this.getAssociatedParent();
            result = result * 59 + ($associatedParent == null ? 43 : $associatedParent.hashCode());
            Object $paths = this.getPaths();
            result = result * 59 + ($paths == null ? 43 : $paths.hashCode());
            Object $parentCondition = this.getParentCondition();
            result = result * 59 + ($parentCondition == null ? 43 : $parentCondition.hashCode());
            Object $prevSiblingCondition = this.getPrevSiblingCondition();
            result = result * 59 + ($prevSiblingCondition == null ? 43 : $prevSiblingCondition.hashCode());
            Object $children = this.getChildren();
            result = result * 59 + ($children == null ? 43 : $children.hashCode());
            return result;
        }

        /**
         * Omits parentCondition, so printing a Node does not print its ancestors.
         */
        @Override
        public String toString() {
            return "PathCollector.Node(branchType=" + this.getBranchType() +
                ", conditionCode=" + this.getConditionCode() +
                ", lineStart=" + this.getLineStart() +
                ", endRow=" + this.getEndRow() +
                ", columnStart=" + this.getColumnStart() +
                ", condition=" + this.getCondition() +
                ", element=" + this.getElement() +
                ", hasReturn=" + this.isHasReturn() +
                ", switchStatement=" + this.getSwitchStatement() +
                ", elseReturn=" + this.isElseReturn() +
                ", associatedParent=" + this.getAssociatedParent() +
                ", paths=" + this.getPaths() +
                ", prevSiblingCondition=" + this.getPrevSiblingCondition() +
                ", children=" + this.getChildren() +
                ")";
        }
    }
}
