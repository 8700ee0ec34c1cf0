/*
 * Finds Java PSI elements on a 1-based source line and classifies them as class, method or
 * variable, and prunes JUnit test methods that compiler or runtime errors point into. Each line
 * lookup turns the line into document offsets, walks the leaf elements with findElementAt, and
 * resolves references when the leaf is not itself a declaration. The pruning path maps error line
 * numbers onto test-method line ranges. It then either deletes the matching methods in one write
 * command or restores the stored original text (or deletes the file) when an error lies outside
 * every test method or every test method would go. The text before and after, the error text and
 * the number of removed cases are saved to the project's persistent state under a compile or
 * runtime group.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSON;
import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * PATTERN captures the digits after an "Errors:" label. ERROR_PATTERN captures a word, a dot, a
 * word and the digits after a colon, so ".../AutoTestCaseServiceTest.java:85:9" yields
 * "AutoTestCaseServiceTest", "java" and 85, and the column after the second colon is dropped.
 */
public class PsiFileUtil {

    /**
     * log_sample
     * Errors: 1
     */
    private static final Pattern PATTERN = Pattern.compile("Errors:\\s*(\\d+)", Pattern.DOTALL);

    /**
     * log_sample
     * Errors:
     * [ERROR] .../AutoTestCaseServiceTest.java:85:9
     * java: 找不到符号
     *   符号:   变量 kkk
     *   位置: 类 com.huawei.umloo.java.agent.service.impl.AutoTestCaseServiceTest
     */
    private static final Pattern ERROR_PATTERN = Pattern.compile("([a-zA-Z0-9_]+)\\.([a-zA-Z0-9_]+):(\\d+)"
            , Pattern.DOTALL);

    //获取项目模块位置
    public static String getModulePath(com.intellij.openapi.module.Module module) {
        // "." is the result when the module has no content roots; with several roots only the
        // first one is used.
        String modulePath = ".";
        ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
        VirtualFile[] contentRoots = rootManager.getContentRoots();
        if (contentRoots.length > 0) {
            modulePath = contentRoots[0].getPath();
        }
        return modulePath;
    }

    //根据引用，判断出类型
    public static String determineIdentifierType(String identifierName, int lineNum, PsiFile psiFile) {
        String psiTpye = "";
        Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
        if (document == null) {
            LogUtil.error("document is null");
            return "";
        }

        // lineNum is 1-based while Document lines are 0-based, so it must lie between 1 and the
        // document's line count.
        int lineStartOffset = document.getLineStartOffset(lineNum - 1);
        int lineEndOffset = document.getLineEndOffset(lineNum - 1);

        int offset = lineStartOffset;

        while (offset < lineEndOffset) {
            PsiElement elementAt = psiFile.findElementAt(offset);
            // No leaf at this offset, so the scan moves on by a single character.
            if (elementAt == null) {
                offset = offset + 1;
                continue;
            }
            // The next probe starts one character past the leaf's exclusive end, e.g. a leaf
            // covering offsets 10 to 14 sends the next probe to 15.
            offset = elementAt.getTextRange().getEndOffset() + 1;

            // A matching identifier is classified by its parent, which is the declaration or the
            // reference element holding it; only a non-empty kind ends the scan here.
            if (elementAt instanceof PsiIdentifier) {
                PsiIdentifier identifier = (PsiIdentifier) elementAt;
                if (identifierName.equals(identifier.getText())) {
                    PsiElement parent = identifier.getParent();
                    psiTpye = getElementType(parent);
                    if (StringUtils.isNotEmpty(psiTpye)) {
                        return psiTpye;
                    }
                }
            }

            // An identifier that matched above but whose parent gave no kind also reaches this
            // branch, so the first leaf whose text equals the name ends the scan, even when
            // resolution returns "".
            if (identifierName.equals(elementAt.getText()) && StringUtils.isEmpty(psiTpye)) {
                return resolveReferenceType(elementAt, identifierName);
            }
        }

        // Still "" when no leaf on the line carries the name.
        return psiTpye;

    }

    //确认引用对象的类型
    private static String resolveReferenceType(PsiElement element, String identifierName) {
        // Three resolution routes are tried in order: the token's own reference, its context's
        // reference, then a parent reference expression with the same name; the first non-null
        // target is classified and "" means none resolved.
        if (element instanceof PsiJavaToken) {
            PsiReference reference = element.getReference();
            if (reference != null) {
                PsiElement resolve = reference.resolve();
                if (resolve != null) {
                    return getElementType(resolve);
                }
            }
        }

        // For most PSI elements the context is the parent, so this resolves the reference element
        // that wraps the identifier leaf.
        if (element.getContext() != null && element.getContext().getReference() != null) {
            PsiElement resolve = element.getContext().getReference().resolve();

            if (resolve != null) {
                return getElementType(resolve);
            }
        }

        PsiElement parent = element.getParent();
        if (parent instanceof PsiReferenceExpression) {
            PsiReferenceExpression refExpr = (PsiReferenceExpression) parent;
            // The name check keeps a qualified expression such as a.b from resolving to b when the
            // identifier searched for is a.
            if (identifierName.equals(refExpr.getReferenceName())) {
                PsiElement resolve = refExpr.resolve();
                if (resolve != null) {
                    return getElementType(resolve);
                }
            }
        }

        return "";
    }

    //确认类型
    private static String getElementType(PsiElement element) {
        // Declarations map directly to their kind; the checks below handle reference elements that
        // were passed in unresolved.
        if (element instanceof PsiClass) {
            return "class";
        }
        if (element instanceof PsiMethod) {
            return "method";
        }
        if (element instanceof PsiVariable) {
            return "variable";
        }

        // A code reference inside a type element or an annotation names a type, e.g. the List in
        // "List x" gives "class".
        if (element instanceof PsiJavaCodeReferenceElement) {
            PsiJavaCodeReferenceElement refElement = (PsiJavaCodeReferenceElement) element;
            PsiElement parentP = refElement.getParent();
            if (parentP instanceof PsiTypeElement || parentP instanceof PsiAnnotation) {
                return "class";
            }
        }

        // For a reference expression the parent decides: either side of an assignment gives
        // "variable", and the method expression of a call gives "method"; an argument's parent is
        // the argument list, so it gives "".
        if (element instanceof PsiReferenceExpression) {
            PsiReferenceExpression refExpr = (PsiReferenceExpression) element;
            if (refExpr.getParent() instanceof PsiAssignmentExpression) {
                return "variable";
            }

            PsiElement parent = refExpr.getParent();
            if (parent instanceof PsiMethodCallExpression) {
                return "method";
            }
        }

        // "" means the kind is unknown, and callers treat an empty result as not determined.
        return "";
    }

    //查找方法对象
    public static Optional<PsiMethod> findMethod(PsiFile psiFile, Integer lineNum, String identifierName) {
        Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
        if (document == null) {
            return Optional.empty();
        }
        PsiMethod psiMethod = null;

        // Same 1-based line convention as determineIdentifierType.
        int lineStartOffset = document.getLineStartOffset(lineNum - 1);
        int lineEndOffset = document.getLineEndOffset(lineNum - 1);

        int offset = lineStartOffset;
        while (offset < lineEndOffset) {
            PsiElement elementAt = psiFile.findElementAt(offset);
            if (elementAt == null) {
                offset = offset + 1;
                continue;
            }

            // On a declaration line the identifier's parent is the PsiMethod itself; at a call
            // site the parent is a reference expression that must resolve to a method.
            if (elementAt instanceof PsiIdentifier && elementAt.getText().equals(identifierName)) {
                PsiElement parent = elementAt.getParent();
                if (parent instanceof PsiMethod) {
                    psiMethod = (PsiMethod) parent;
                    break;
                }
                if (parent instanceof PsiReferenceExpression) {
                    PsiReferenceExpression refExpr = (PsiReferenceExpression) parent;
                    PsiElement resolve = refExpr.resolve();
                    if (resolve instanceof PsiMethod) {
                        psiMethod = (PsiMethod) resolve;
                        break;
                    }
                }
            }

            // Only non-matching leaves reach this step, since a match breaks out of the loop
            // first.
            offset = elementAt.getTextRange().getEndOffset() + 1;
        }
        return Optional.ofNullable(psiMethod);
    }

    //查找类
    public static Optional<PsiClass> findClass(PsiFile psiFile, int lineNum, String identifierName) {
        Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
        if (document == null) {
            LogUtil.error("document is null");
            return Optional.empty();
        }
        PsiClass psiClass = null;

        int lineStartOffset = document.getLineStartOffset(lineNum - 1);
        int lineEndOffset = document.getLineEndOffset(lineNum - 1);

        int offset = lineStartOffset;

        while (offset < lineEndOffset) {
            PsiElement elementAt = psiFile.findElementAt(offset);
            // The identifier's context reference must resolve to a PsiClass; other matches with
            // the same name are skipped.
            if (elementAt instanceof PsiIdentifier && elementAt.getText().equals(identifierName)) {
                PsiElement resolve = null;
                if (elementAt.getContext() != null && elementAt.getContext().getReference() != null) {
                    resolve = elementAt.getContext().getReference().resolve();
                }

                if (resolve instanceof PsiClass) {
                    psiClass = (PsiClass) resolve;
                    break;
                }
            }

            // Steps by the leaf's text length from the probe offset, or by one character when no
            // leaf was found.
            offset = elementAt != null ? (offset + elementAt.getTextLength()) : offset + 1;
        }
        return Optional.ofNullable(psiClass);
    }

    //查找变量
    public static Optional<PsiVariable> findVariable(PsiFile psiFile, int lineNum, String identifierName) {
        Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
        if (document == null) {
            LogUtil.error("document is null");
            return Optional.empty();
        }
        PsiVariable psiVariable = null;

        int lineStartOffset = document.getLineStartOffset(lineNum - 1);
        int lineEndOffset = document.getLineEndOffset(lineNum - 1);

        int offset = lineStartOffset;

        while (offset < lineEndOffset) {
            PsiElement elementAt = psiFile.findElementAt(offset);
            // Covers declarations whose identifier parent is the variable (fields, locals,
            // parameters) and references that resolve to a variable.
            if (elementAt instanceof PsiIdentifier && elementAt.getText().equals(identifierName)) {
                PsiElement parent = elementAt.getParent();
                if (parent instanceof PsiVariable) {
                    psiVariable = (PsiVariable) parent;
                    break;
                }
                if (parent instanceof PsiReferenceExpression && parent.getReference() != null) {
                    PsiElement resolve = parent.getReference().resolve();
                    if (resolve instanceof PsiVariable) {
                        psiVariable = (PsiVariable) resolve;
                        break;
                    }
                }
            }

            offset = elementAt != null ? (offset + elementAt.getTextLength()) : offset + 1;
        }
        return Optional.ofNullable(psiVariable);
    }

    //编译阶段清理case
    public static void deleteTestMethods4Compile(Project project, PsiFile psiFile, List<UTFixErrorsMsg> errorMsgs) {
        // A null list is a no-op; an empty list reaches deleteTestMethods, which returns early.
        if (null == errorMsgs) {
            return;
        }
        // Each message contributes its start error line, and the whole list is stored as JSON for
        // the compile record.
        deleteTestMethods(project, psiFile, errorMsgs.stream().map(UTFixErrorsMsg::getStartErrorLineNum)
                .collect(Collectors.toList()), JSON.toJSONString(errorMsgs),"compile");
    }

    //运行时阶段，清理case
    public static void deleteTestMethods4Runtime( Project project, PsiFile psiFile, String errorMsgs) {
        if (StringUtils.isEmpty(errorMsgs)) {
            return;
        }
        // Only locations whose file part equals this file's name are kept, e.g.
        // "FooTest.java:12:5" gives 12 for FooTest.java; an empty result makes deleteTestMethods
        // return early.
        List<Integer> errorMessages = parseErrorMessages(errorMsgs, psiFile.getName());
        deleteTestMethods(project, psiFile, errorMessages, errorMsgs,"runtime");
    }

    //运行时阶段，回退
    public static void rollback4Runtime(Map<Integer, String> errorMsgMap, PsiFile psiFile,
                                        String oriFileContent, Project project) {
        // Two logs are needed, because the latest run is compared with the one before it.
        if (errorMsgMap == null || errorMsgMap.size() < 2){
            return;
        }
        // Keys are sorted ascending, so with keys {1, 2, 3} log 3 is compared against log 2.
        List<Integer> sortedKeys = new ArrayList<>(errorMsgMap.keySet());
        Collections.sort(sortedKeys);
        Integer latestKey = sortedKeys.get(sortedKeys.size() - 1);
        Integer previousKey = sortedKeys.get(sortedKeys.size() - 2);
        int latestErrorCount = parseErrorCountFromLog(errorMsgMap.get(latestKey));
        int previousErrorCount = parseErrorCountFromLog(errorMsgMap.get(previousKey));

        // Only a rise in the error count triggers the restore; an equal or lower count keeps the
        // current edits.
        if (latestErrorCount > previousErrorCount) {
            Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
            if (document != null) {
                WriteCommandAction.runWriteCommandAction(project, () -> {
                    document.setText(oriFileContent);
                    PsiDocumentManager.getInstance(project).commitDocument(document);
                });
            }
            // The latest log is replaced by the previous one, so the next comparison starts from
            // the lower count.
            errorMsgMap.put(latestKey, errorMsgMap.get(previousKey));
        }
    }

    //获取编译错误数
    private static int parseErrorCountFromLog(String log) {
        if (log == null || log.isEmpty()) {
            return 0;
        }

        // The last match wins, e.g. "Errors: 2 ... Errors: 5" gives 5; null, empty or unmatched
        // logs give 0.
        Matcher matcher = PATTERN.matcher(log);
        int totalErrors = 0;
        while (matcher.find()) {
            totalErrors = Integer.parseInt(matcher.group(1));
        }
        return totalErrors;
    }

    //获取编译错误发生位置
    private static List<Integer> parseErrorMessages(String logContent) {
        List<Integer> errorMsgs = new ArrayList<>();

        // Keeps every location's line number whatever file it names.
        Matcher matcher = ERROR_PATTERN.matcher(logContent);
        while (matcher.find()) {
            int lineNum = Integer.parseInt(matcher.group(3));
            errorMsgs.add(lineNum);
        }
        return errorMsgs;
    }

    //获取指定文件中的错误发生位置
    private static List<Integer> parseErrorMessages(String logContent, String fileName) {
        List<Integer> errorMsgs = new ArrayList<>();
        Matcher matcher = ERROR_PATTERN.matcher(logContent);
        while (matcher.find()) {
            // Rebuilds name.extension from the first two groups so that it compares with
            // PsiFile.getName().
            if ((matcher.group(1) + "." + matcher.group(2)).equals(fileName)) {
                errorMsgs.add(Integer.parseInt(matcher.group(3)));
            }
        }
        return errorMsgs;
    }

    //删除报错case
    private static void deleteTestMethods(Project project, PsiFile psiFile, List<Integer> errorMsgs,
                                         String errorStr, String cardType) {
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        // Returns early with nothing recorded when there is no document or no error line.
        if (document == null || errorMsgs == null || errorMsgs.isEmpty()) {
            return;
        }

        // Taken before any change and stored as the "before" content of this card type.
        String beforeContent = document.getText();
        // Keys are test methods only; values are 1-based inclusive start and end lines.
        Map<PsiMethod, int[]> methodLineMap = getMethodLineMap(psiFile, document);
        Set<PsiMethod> toDelete = new HashSet<>();

        boolean rollbackFlag = false;
        // Each error line goes to the first test method whose range contains it, and the set
        // removes repeats when several errors fall in one method.
        for (Integer errorLine : errorMsgs) {
            boolean errorMatched = false;
            for (Map.Entry<PsiMethod, int[]> entry : methodLineMap.entrySet()) {
                int[] range = entry.getValue();
                if (errorLine >= range[0] && errorLine <= range[1]) {
                    toDelete.add(entry.getKey());
                    errorMatched = true;
                    break;
                }
            }
            // An error outside every test method, such as on an import or helper method, forces a
            // rollback and ends the scan.
            if (!errorMatched) {
                rollbackFlag = true;
                break;
            }
        }

        String afterContent = "";
        int deleteCount = 0;
        String oriFileContent = DTAgentPersistentState.getInstance(project).getOriTestFileContent();
        String existDocument = WorkFlowContext.getInstance(project).getExistDocument();
        LogUtil.info("deleteTestMethods existDocument:" + existDocument);
        LogUtil.info("deleteTestMethods rollbackFlag:" + rollbackFlag);
        LogUtil.info("deleteTestMethods cardType:" + cardType);

        if (rollbackFlag) {
            // On rollback every test method counts as deleted.
            afterContent = rollBack(project, psiFile, oriFileContent, existDocument);
            deleteCount = methodLineMap.size();
        } else {
            LogUtil.info("toDelete size: {} and methodLineMap size: {}", toDelete.size(), methodLineMap.size());
            // The sizes match only when each test method holds an error, so the file is rolled
            // back instead of left with an empty class.
            if (toDelete.size() == methodLineMap.size()) {
                afterContent = rollBack(project, psiFile, oriFileContent, existDocument);
                deleteCount = methodLineMap.size();
            } else {
                String fileContent = DTAgentPersistentState.getInstance(project).getWriteToFileContent();
                // Only methods whose name occurs in the stored written content are deleted, and
                // the match is a plain substring check.
                List<PsiMethod> methodList = toDelete.stream().filter(method -> fileContent.contains(method.getName()))
                        .collect(Collectors.toList());
                WriteCommandAction.runWriteCommandAction(project, () -> {
                    for (PsiMethod method : methodList) {
                        // Skips methods whose PSI is no longer valid, so a stale element is not
                        // deleted.
                        if (method.isValid()) {
                            method.delete();
                        }
                    }

                    // Reformat and commit run inside the same write command, so document.getText()
                    // below reflects the deletions.
                    CodeStyleManager.getInstance(project).reformat(psiFile);
                    PsiDocumentManager.getInstance(project).commitDocument(document);
                });
                afterContent = document.getText();
                deleteCount = methodList.size();
            }
        }
        LogUtil.info("deleteTestMethods errorStr:" + errorStr);
        // cardType chooses which group of persisted fields is written; any other value records
        // nothing.
        if ("compile".equals(cardType)) {
            DTAgentPersistentState.getInstance(project).setBeforeDeleteCompileErrorCasesFileContent(beforeContent);
            DTAgentPersistentState.getInstance(project).setAfterDeleteCompileErrorCasesFileContent(afterContent);
            DTAgentPersistentState.getInstance(project).setLastCompileFixErrorMsg(errorStr);
            DTAgentPersistentState.getInstance(project).setCompileFixDeleteCaseNums(deleteCount);
        }
        if ("runtime".equals(cardType)) {
            DTAgentPersistentState.getInstance(project).setBeforeDeleteRuntimeErrorCasesFileContent(beforeContent);
            DTAgentPersistentState.getInstance(project).setAfterDeleteRuntimeErrorCasesFileContent(afterContent);
            DTAgentPersistentState.getInstance(project).setLastRuntimeFixErrorMsg(errorStr);
            DTAgentPersistentState.getInstance(project).setRuntimeFixDeleteCaseNums(deleteCount);
        }
    }

    private static String rollBack(Project project, PsiFile psiFile, String oriFileContent, String existDocument) {
        String afterContent;
        // Boolean.parseBoolean accepts only "true" in any case, so null or other text takes the
        // deletion branch.
        if (Boolean.parseBoolean(existDocument)){
            rollbackFileContent(project, psiFile);
            // oriFileContent is returned even when rollbackFileContent returns without change
            // because the stored content is empty.
            afterContent = oriFileContent;
        } else {
            afterContent = "";
            // The file is removed in a write command and the "after" content is "", since the file
            // no longer exists.
            WriteCommandAction.runWriteCommandAction(project, () -> {
                try {
                    VirtualFile virtualFile  = psiFile.getVirtualFile();
                    if (virtualFile != null && virtualFile.exists()) {
                        virtualFile.delete(PsiFileUtil.class);
                    }
                } catch (IOException e) {
                    // A failed delete is only logged, and the caller still receives "".
                    LogUtil.error("Failed to delete new file during rollback: " + e.getMessage());
                }
            });
        }
        return afterContent;
    }

    private static Map<PsiMethod, int[]> getMethodLineMap(PsiFile psiFile, Document document) {
        Map<PsiMethod, int[]> methodLineMap = new HashMap<>();
        // PSI reads need read access, so the tree walk runs in a ReadAction; findChildrenOfType
        // also returns methods of nested classes.
        Collection<PsiMethod> allMethods = ReadAction.compute(() ->
                PsiTreeUtil.findChildrenOfType(psiFile, PsiMethod.class)
        );
        for (PsiMethod method : allMethods) {
            if (isTestMethod(method)) {
                TextRange range = ReadAction.compute(method::getTextRange);
                int start = document.getLineNumber(range.getStartOffset()) + 1;
                int end = document.getLineNumber(range.getEndOffset()) + 1;
                methodLineMap.put(method, new int[]{start, end});
            }
        }
        return methodLineMap;
    }

    private static void rollbackFileContent(Project project, PsiFile psiFile) {
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document != null) {
            String fileContent = DTAgentPersistentState.getInstance(project).getOriTestFileContent();
            // Empty stored content leaves the document untouched, so the file is never blanked.
            if (StringUtils.isEmpty(fileContent)){
                LogUtil.info("rollbackFileContent fileContent is null");
                return;
            }
            // setText needs a write command, and the commit brings the PSI tree in line with the
            // new text.
            WriteCommandAction.runWriteCommandAction(project, () -> {
                document.setText(fileContent);
                PsiDocumentManager.getInstance(project).commitDocument(document);
            });
        }
    }

    private static boolean isTestMethod(PsiMethod method) {
        // Only JUnit 4 and JUnit 5 @Test annotations count; methods with other test annotations
        // are neither mapped nor deleted.
        return ReadAction.compute(() -> method.hasAnnotation("org.junit.Test"))
                ||
                ReadAction.compute(() -> method.hasAnnotation("org.junit.jupiter.api.Test"));
    }

}
