/*
 * Extracts cross-file Java context for the platform's editor: text summaries of project classes
 * that the code at a caret offset depends on, and definitions of symbols used in a line range.
 * getContextInProject calls getDependencyContextV2, which picks classes through
 * getPsiClassesOfInterest and turns each one, plus its inner classes, into a Context via
 * getContextInClass. That list is then cut to a token budget and reversed. getDefinitionContext
 * walks the syntax tree across a line range, resolves types, references and constructor calls, and
 * serializes the definitions to JSON. Static helpers take files from editor state or commit
 * history and summarize their top-level classes, wrapping most tree reads in ReadAction.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.code.spirit.language.JavaStringUtil;
import com.huawei.codemate.codecore.preprocessing.xlcache.XlContextCacheService;
import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.util.GlobalConstants;
import com.huawei.localcore.common.utils.PsiUtils;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements XlExtractor for Java sources and keeps no per-instance state, so its public methods
 * can be called in any order.
 */
public class JavaXlExtractor implements XlExtractor {
    private static final Logger log = LoggerFactory.getLogger(JavaXlExtractor.class);

    /**
     * Tags attached to each returned context to record which source produced it;
     * getContextInProjectold adds the last three to an entry whose file also appears in an opened
     * or edited list.
     */
    private static final String KEY_CONTEXT_IN_DEPENDENCY = "contextInDependency";
    private static final String KEY_CONTEXT_IN_OTHER_WINDOW = "contextInOtherWindow";
    private static final String KEY_CONTEXT_IN_OPENED_WINDOW = "contextInOpened";
    private static final String KEY_CONTEXT_IN_EDITED = "contextInEdited";

    private static final String JAVA_FILE_EXTENSION = "java";

    /**
     * Top-level keys of the JSON object that getDefinitionContext returns; the reference key
     * always maps to an empty object.
     */
    private static final String DEFINITION_CONTEXT = "definition_context";
    private static final String REFERENCE_CONTEXT = "reference_context";

    /**
     * Caps on how many classes and members are gathered. The dependency cap bounds parseClasses,
     * and the member caps bound each parsed class summary.
     */
    private static final int MAX_DEPENDENCY_FILE_NUM = 30;
    private static final int MAX_CLASS_FIELD_NUM = 20;
    private static final int MAX_CLASS_METHOD_NUM = 20;
    private static final int MAX_CONSTRUCTOR_NUM = 5;
    private static final int MAX_LOCAL_VAR_TYPES_TO_COLLECT = 10;
    private static final int MAX_FIELD_TYPES_TO_COLLECT = 10;
    private static final int MAX_TYPES_TO_COLLECT_IN_OTHER_METHODS = 10;

    /**
     * Shared cap of ten: it limits the classes chosen in getDependencyContext and the files read
     * in getContextInFiles.
     */
    private static final int FILE_LIMIT_NUM = 10;

    /**
     * Character cap on the method text returned as a search query by buildJavaRagQuery.
     */
    private static final int QUERY_MAX_LEN = 3000;

    /**
     * Collects definitions for code in lines startLine..endLine, which the platform numbers from
     * zero. It returns JSON shaped as {"definition_context": {sourceText: definition},
     * "reference_context": {}}. includeBody, includeOtherFiles and includeLibrary are accepted but
     * never read. If the file has no document, the JSON still holds both keys with an empty
     * definition map.
     */
    public String getDefinitionContext(Project project,
                                       @NotNull PsiFile currentFile,
                                       int startLine,
                                       int endLine,
                                       boolean includeComment,
                                       boolean includeBody,
                                       boolean includeOtherFiles,
                                       boolean includeLibrary) {
        // The document maps between line numbers and character offsets; without it the range
        // cannot be located.
        Document document = PsiDocumentManager.getInstance(project).getDocument(currentFile);
        // HTML escaping is turned off so that characters such as <, > and = in generic code keep
        // their literal form in the JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Map<String, Object> ret = new LinkedHashMap<>();
        Map<String, Object> defMapping = new LinkedHashMap<>();
        if (document != null) {
            // Starts from the leaf element at the first character of startLine, which may be
            // whitespace or part of a larger statement.
            PsiElement currentElement = currentFile.findElementAt(document.getLineStartOffset(startLine));
            // Offset of the last character on endLine; descendants that start after it are
            // filtered out, because a sibling subtree can extend past the range.
            int endLineFinishOffset = document.getLineEndOffset(endLine);
            while (currentElement != null && currentElement.getTextRange() != null) {
                // Stops at the first sibling or ancestor-sibling that begins below endLine.
                // Elements are visited in offset order, so every later one would also fall outside
                // the range.
                if (document.getLineNumber(currentElement.getTextRange().getStartOffset()) > endLine) {
                    break;
                }
                // Whitespace has no type, reference or new-expression children, so it is skipped.
                if (!(currentElement instanceof PsiWhiteSpace)) {
                    // Each of the three passes searches the whole subtree of the current element.
                    // The results are merged into one map keyed by source text, so a later entry
                    // with the same text, such as a reference equal to a type name, replaces the
                    // earlier value and keeps its first position.
                    Collection<PsiTypeElement> typeElements = filterElements(PsiTreeUtil.findChildrenOfType(currentElement, PsiTypeElement.class), endLineFinishOffset);
                    Map<String, Context> typeDefinitions = handleTypeElements(typeElements, includeComment);
                    defMapping.putAll(typeDefinitions);

                    Collection<PsiReferenceExpression> referenceExpressions = filterElements(PsiTreeUtil.findChildrenOfType(currentElement, PsiReferenceExpression.class), endLineFinishOffset);
                    Map<String, DefinitionContext> referenceDefinitions = handleReferenceExpressions(referenceExpressions, currentFile, includeComment);
                    defMapping.putAll(referenceDefinitions);

                    Collection<PsiNewExpression> newExpressions = filterElements(PsiTreeUtil.findChildrenOfType(currentElement, PsiNewExpression.class), endLineFinishOffset);
                    Map<String, DefinitionContext> newExpressionDefinitions = handleNewExpression(newExpressions, includeComment);
                    defMapping.putAll(newExpressionDefinitions);
                }
                // When the element is the last child, the walk climbs to the nearest ancestor that
                // has a next sibling and continues from that sibling. Without this climb, a range
                // that starts inside a nested block would stop at the end of that block.
                if (currentElement.getNextSibling() == null) {
                    // back up to layer with sibling
                    PsiElement parentElement = currentElement.getParent();
                    while (parentElement != null && parentElement.getNextSibling() == null) {
                        parentElement = parentElement.getParent();
                    }
                    // Reaching the root with no sibling means the file is exhausted.
                    if (parentElement == null) {
                        break;
                    }
                    currentElement = parentElement;
                }
                currentElement = currentElement.getNextSibling();
            }
        }
        // Both keys are always present, so a consumer can read them without checking that they
        // exist.
        ret.put(DEFINITION_CONTEXT, defMapping);
        ret.put(REFERENCE_CONTEXT, new HashMap<>());

        return gson.toJson(ret);
    }

    /**
     * Always returns null, so Java files supply no text-below pair for function completion.
     */
    @Override
    public Pair<String, String> getBelowTextForFunctionCompletion(@NotNull PsiFile psiFile, int offset) {
        return null;
    }

    /**
     * Keeps elements that start at or before the end of endLine. An element that starts inside the
     * range but ends after it is kept.
     */
    private <T extends PsiElement> Collection<T> filterElements(Collection<T> elements, int endLineFinishOffset) {
        return elements.stream().filter(psiElement -> psiElement.getTextRange().getStartOffset() <= endLineFinishOffset).collect(Collectors.toList());
    }

    /**
     * Maps each type's source text, for example "List<Order>", to a summary of the class that
     * PsiUtils.getProjectClass finds for that type. Types for which it returns empty are dropped.
     */
    private Map<String, Context> handleTypeElements(Collection<PsiTypeElement> typeElements, boolean includeComment) {
        Map<String, Context> resultMapping = new LinkedHashMap<>();
        for (PsiTypeElement typeElement : typeElements) {
            Optional<PsiClass> psiClassOpt = PsiUtils.getProjectClass(typeElement.getType());
            if (psiClassOpt.isEmpty()) {
                continue;
            }
            Context contextInClass = getContextInClass(psiClassOpt.get(), includeComment);
            // The whole class summary is stored under the written type text, so two spellings of
            // one type produce two entries.
            resultMapping.put(typeElement.getText(), contextInClass);
        }
        return resultMapping;
    }

    /**
     * Resolves each reference and records its definition under the reference text. Methods come
     * from project classes, fields must be declared in another file inside a project class, and
     * other variables must be declared in another file and have a project-class type. References
     * that do not resolve are ignored.
     */
    private Map<String, DefinitionContext> handleReferenceExpressions(Collection<PsiReferenceExpression> referenceExpressions, PsiFile currentFile, boolean isIncludeComment) {
        Map<String, DefinitionContext> resultMapping = new LinkedHashMap<>();
        for (PsiReferenceExpression referenceExpression : referenceExpressions) {
            DefinitionContext context;
            PsiElement resolvedElement = referenceExpression.resolve();
            // The field branch has to stay before the PsiVariable branch, because a PsiField is
            // also a PsiVariable and would otherwise be treated under the variable rules.
            if (resolvedElement instanceof PsiMethod) {
                PsiMethod resolvedMethod = (PsiMethod) resolvedElement;
                context = getPsiMethodContextInfo(resolvedElement, resolvedMethod, isIncludeComment);
                if (context != null) {
                    resultMapping.put(referenceExpression.getText(), context);
                }
            } else if (resolvedElement instanceof PsiField) {
                PsiField resolvedField = (PsiField) resolvedElement;
                // if not in current document
                if (resolvedField.getContainingFile().equals(currentFile)) {
                    continue;
                }
                // if not in sdk
                PsiClass containingClass = resolvedField.getContainingClass();
                // A field is kept only when its class passes isProjectFileExcludeLib, which
                // excludes library and SDK classes. Fields with no containing class are dropped.
                if (containingClass != null && PsiUtils.isProjectFileExcludeLib(containingClass)) {
                    context = getVariableContextInfo(resolvedField, isIncludeComment);
                    resultMapping.put(referenceExpression.getText(), context);
                }
            } else if (resolvedElement instanceof PsiVariable) {
                PsiVariable resolvedVariable = (PsiVariable) resolvedElement;
                // if not in current document
                if (resolvedVariable.getContainingFile().equals(currentFile)) {
                    continue;
                }
                // if not in sdk
                Optional<PsiClass> varTypeClass = PsiUtils.getProjectClass((resolvedVariable).getType());
                if (varTypeClass.isEmpty()) {
                    continue;
                }
                context = getVariableContextInfo(resolvedVariable, isIncludeComment);
                resultMapping.put(referenceExpression.getText(), context);
            }
        }
        return resultMapping;
    }

    /**
     * Builds a signature, full code and doc comment for a method whose class passes
     * isProjectFileExcludeLib. It returns null for other methods, and every caller skips a null
     * result. Both callers pass the same object as both arguments.
     */
    public DefinitionContext getPsiMethodContextInfo(PsiElement resolvedElement, PsiMethod resolvedMethod, boolean isIncludeComment) {
        PsiClass containingClass = resolvedMethod.getContainingClass();
        if (containingClass == null || !PsiUtils.isProjectFileExcludeLib(containingClass)) {
            return null;
        }
        // The indent comes from the text before the method and is prefixed only to the start of
        // each string. JavaStringUtil returns the later lines with their original indentation.
        String indentSpaces = getIndentSpaces(resolvedMethod);
        String signature = indentSpaces + JavaStringUtil.findSignatureTextWithoutBracket(resolvedMethod, isIncludeComment);
        String methodCode = indentSpaces + JavaStringUtil.findCodeString(resolvedMethod, isIncludeComment);
        // The doc comment is read separately from resolvedElement, and the indent is added only
        // when a comment exists, so an empty comment stays empty.
        String commentStr = JavaStringUtil.findDocComment(resolvedElement);
        if (!StringUtils.isEmpty(commentStr)) {
            commentStr = indentSpaces + commentStr;
        }
        return new DefinitionContext(methodCode, commentStr, signature);
    }

    /**
     * Same approach as the method case, but it produces only a definition and a comment, without a
     * signature. The comment comes from findCommentStr rather than findDocComment.
     */
    public DefinitionContext getVariableContextInfo(PsiElement resolvedElement, boolean isIncludeComment) {
        String indentSpaces = getIndentSpaces(resolvedElement);
        String definition = indentSpaces + JavaStringUtil.findCodeString(resolvedElement, isIncludeComment);
        // Uses findCommentStr, so comments of any style attached to a variable can be picked up,
        // not only Javadoc.
        String commentStr = JavaStringUtil.findCommentStr(resolvedElement);
        if (!StringUtils.isEmpty(commentStr)) {
            commentStr = indentSpaces + commentStr;
        }
        return new DefinitionContext(definition, commentStr);
    }

    /**
     * Returns the text of the element's previous sibling with its leading line breaks removed. For
     * a sibling "\n    " the result is four spaces. If there is no previous sibling, the result is
     * the empty string.
     */
    public String getIndentSpaces(PsiElement element) {
        PsiElement sibling = element.getPrevSibling();
        String indentSpaces;
        if (sibling != null) {
            // stripStart removes only leading \r and \n characters, so spaces or tabs after the
            // final line break remain as the indent.
            indentSpaces = sibling.getText();
            indentSpaces = StringUtils.stripStart(indentSpaces, "\n\r");
        } else {
            indentSpaces = "";
        }
        return indentSpaces;
    }

    /**
     * Maps the class reference text of each new expression, for example "Order" in new Order(id),
     * to the definition of the constructor it resolves to. The expression is skipped when no
     * constructor resolves, when the constructor's class fails the project check, or when there is
     * no class reference.
     */
    public Map<String, DefinitionContext> handleNewExpression(Collection<PsiNewExpression> newExpressions, boolean isIncludeComment) {
        Map<String, DefinitionContext> resultMapping = new LinkedHashMap<>();
        for (PsiNewExpression newExpression : newExpressions) {
            // resolveConstructor yields a PsiMethod, so getPsiMethodContextInfo can apply the same
            // project check and formatting as for method calls.
            PsiMethod resolvedElement = newExpression.resolveConstructor();
            if (resolvedElement == null) {
                continue;
            }
            DefinitionContext context = getPsiMethodContextInfo(resolvedElement, resolvedElement, isIncludeComment);
            if (context == null) {
                continue;
            }
            PsiJavaCodeReferenceElement newExpressionClass = newExpression.getClassReference();
            if (newExpressionClass == null) {
                continue;
            }
            // Several new expressions of one class share a key, so the last one processed provides
            // the stored constructor.
            resultMapping.put(newExpressionClass.getText(), context);
        }
        return resultMapping;
    }

    /**
     * Returns dependency contexts, each tagged contextInDependency, trimmed to the global token
     * budget. contextTypeList and cache are not consulted. Any exception is logged and turned into
     * an empty list, so callers never see a failure.
     */
    @Override
    public List<Pair<Context, List<String>>> getContextInProject(Project project,
                                                           @NotNull PsiFile currentFile,
                                                           int offset,
                                                           TaskCharacteristics characteristics,
                                                           List<String> contextTypeList,
                                                           XlContextFileCache cache) {
        try {
            List<Context> contextInDependencyList;
            // Called outside a read action because getDependencyContextV2 takes its own short read
            // actions for each step.
            contextInDependencyList = this.getDependencyContextV2(project, currentFile, characteristics, offset, true);
            // Context lengths are read under a read action, and the result is returned from it.
            return ApplicationManager.getApplication().runReadAction((Computable<List<Pair<Context, List<String>>>>) () -> {
                List<Pair<Context, List<String>>> candidates = new ArrayList<>();
                int xlContextLength = 0;
                for (Context context : contextInDependencyList) {
                    // Adds contexts in priority order and stops at the first one that would exceed
                    // the budget; it does not skip that one and try smaller ones. With a budget of
                    // 100 and lengths 40, 50, 30, the first two are kept for a total of 90, and
                    // the third would make 120, so the loop stops.
                    if (xlContextLength + context.getContextLength() > GlobalConstants.getMaxXlContextTokenNum()) {
                        break;
                    }
                    candidates.add(new Pair<>(context, new ArrayList<>(List.of(KEY_CONTEXT_IN_DEPENDENCY))));
                    xlContextLength += context.getContextLength();
                }
                // After the reversal the highest-priority context comes last. In the example above
                // the result is [second, first].
                Collections.reverse(candidates);
                return candidates;
            });
        } catch (Exception e) {
            log.info("Exception happened when extracting crossfile contexts:", e);
            return new ArrayList<>();
        }
    }

    /**
     * Earlier JSON-returning variant. It gathers dependency contexts along with the files they
     * came from, keeps as many as fit the token budget keyed by file path, and tags each kept
     * entry with the editor lists that also contain its file. On any exception it returns "[]".
     */
    public String getContextInProjectold(Project project,
                                         @NotNull PsiFile currentFile,
                                         int offset,
                                         List<String> contextTypeList) {
        boolean includeComments = false;
        try {
            List<Context> contextInDependencyList = new ArrayList<>();
            LinkedHashMap<String, VirtualFile[]> openedEditedFileList = new LinkedHashMap<>();
            List<VirtualFile> analyzedDependencyFiles = new ArrayList<>();

            // Each requested type string is mapped through XlContextType. Unknown strings, and
            // enum values without a case, are logged and skipped.
            for (String contextTypeStr : contextTypeList) {
                Optional<XlContextType> contextType = XlContextType.from(contextTypeStr);
                contextType.ifPresentOrElse(xlContextType -> {
                    switch (contextType.get()) {
                        // getDependencyContext will return two results
                        case CONTEXTINDEPENDENCY -> {
                            // getDependencyContext returns parallel lists: the contexts and the
                            // virtual files they were built from.
                            Pair<List<Context>, List<VirtualFile>> result = getDependencyContext(project, currentFile, offset, includeComments);
                            contextInDependencyList.addAll(result.getFirst());
                            analyzedDependencyFiles.addAll(result.getSecond());
                        }
                        case CONTEXTINOTHERWINDOW -> openedEditedFileList.put(KEY_CONTEXT_IN_OTHER_WINDOW, getOpenedInactiveFiles(project));
                        case CONTEXTINOPENED -> openedEditedFileList.put(KEY_CONTEXT_IN_OPENED_WINDOW, getOpenedActivatedFiles(project));
                        case CONTEXTINEDITED -> openedEditedFileList.put(KEY_CONTEXT_IN_EDITED, getRecentlyEditedFiles(project));
                        default -> log.info("context type {} is not supported!", contextType.get().value);
                    }
                }, () -> log.info("context type {} is not supported!", contextTypeStr));
            }

            // use virtualFilePath as the key, to make sure it is unique
            Map<String, Pair<Context, List<String>>> clsNameContextMap = new LinkedHashMap<>();

            // The token budget works as in getContextInProject, but the order is not reversed
            // here.
            int xlContextLength = 0;
            if (!contextInDependencyList.isEmpty()) {
                for (Context context : contextInDependencyList) {
                    if (xlContextLength + context.getContextLength() > GlobalConstants.getMaxXlContextTokenNum()) {
                        break;
                    }
                    // The path key keeps one entry per file. When a second class from the same
                    // file is added, it replaces the first entry, while its length is still added
                    // to the running total.
                    clsNameContextMap.put(context.getVirtualFilePath(), new Pair<>(context, new ArrayList<>(List.of(KEY_CONTEXT_IN_DEPENDENCY))));
                    xlContextLength += context.getContextLength();
                }
                // Tagging runs only when there are dependency contexts. A file that is opened or
                // edited but has no dependency entry is not added.
                for (Map.Entry<String, VirtualFile[]> entry : openedEditedFileList.entrySet()) {
                    String listName = entry.getKey();
                    VirtualFile[] virtualFileList = entry.getValue();
                    for (VirtualFile f : virtualFileList) {
                        // The file must be both among the analyzed dependency files and kept under
                        // the budget. The second condition is checked through the null test on the
                        // map lookup.
                        if (analyzedDependencyFiles.contains(f)) {
                            Pair<Context, List<String>> value = clsNameContextMap.get(f.getPath());
                            if (value != null) {
                                value.second.add(listName);
                            }
                        }
                    }
                }
            }
            // Gson serializes each platform Pair by its fields, so the JSON shape depends on the
            // Pair and Context classes.
            List<Pair<Context, List<String>>> resultList = new ArrayList<>(clsNameContextMap.values());
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            return gson.toJson(resultList);
        } catch (Exception e) {
            log.error("Exception happened when extracting crossfile contexts:", e);
            // Returns an empty JSON array on failure so that callers can still parse the result.
            return "[]";
        }
    }

    /**
     * Summarizes the top-level classes of open Java files, excluding currentFile, and reads at
     * most the last ten files.
     */
    public static List<Context> getOpenedFilesContext(Project project, PsiFile currentFile, boolean includeComments) {
        VirtualFile[] openedFiles = getOpenedActivatedFiles(project);
        return getContextInFiles(project, currentFile, openedFiles, includeComments);
    }

    /**
     * All files open in editors, reduced to those with a lowercase java extension.
     */
    public static VirtualFile[] getOpenedActivatedFiles(Project project) {
        return filterOutNonJavaFiles(FileEditorManager.getInstance(project).getOpenFiles());
    }


    /**
     * Same as the open-files variant, but it draws on the editor history, so files that were
     * opened earlier and later closed can be included.
     */
    public static List<Context> getRecentlyEditedFilesContext(Project project, PsiFile currentFile, boolean includeComments) {
        VirtualFile[] recentlyEditedFiles = getRecentlyEditedFiles(project);
        return getContextInFiles(project, currentFile, recentlyEditedFiles, includeComments);
    }

    /**
     * The history list comes from EditorHistoryManager, reduced to Java files.
     */
    public static VirtualFile[] getRecentlyEditedFiles(Project project) {
        return filterOutNonJavaFiles(EditorHistoryManager.getInstance(project).getFiles());
    }

    /**
     * Builds contexts from the files that getOpenedInactiveFiles returns.
     */
    public static List<Context> getOtherWindowsFileContext(Project project, PsiFile currentFile, boolean includeComments) {
        VirtualFile[] openedInactiveFiles = getOpenedInactiveFiles(project);
        return getContextInFiles(project, currentFile, openedInactiveFiles, includeComments);
    }

    /**
     * Uses the editor manager's selected files, meaning the file currently shown in each editor
     * window.
     */
    public static VirtualFile[] getOpenedInactiveFiles(Project project) {
        return filterOutNonJavaFiles(FileEditorManager.getInstance(project).getSelectedFiles());
    }

    /**
     * The extension comparison is case-sensitive, so "A.JAVA" is dropped. A file with no extension
     * is also dropped, because equals is called on the constant and receives null.
     */
    public static VirtualFile[] filterOutNonJavaFiles(VirtualFile[] fileList) {
        return Arrays.stream(fileList).filter(virtualFile -> JAVA_FILE_EXTENSION.equals(virtualFile.getExtension())).toArray(VirtualFile[]::new);
    }

    /**
     * Case-sensitive check; returns false for null or "JAVA".
     */
    public static boolean isJavaFile(String ext) {
        return JAVA_FILE_EXTENSION.equals(ext);
    }

    /**
     * Builds Contexts for classes related to the method at offset. It returns an empty list when
     * the offset lies outside any class or method. Each read of the syntax tree runs in its own
     * ReadAction, so this method must not be called while the caller already requires a single
     * consistent snapshot across the steps.
     */
    public List<Context> getDependencyContextV2(@NotNull Project project,
                                             @NotNull PsiFile psiFile,
                                             TaskCharacteristics characteristics,
                                             int offset, boolean includeComments) {
        List<Context> contextInDependency = new ArrayList<>();
        // PsiUtils.getPsiClass decides which class encloses the offset. A null result is logged
        // and ends the extraction.
        PsiClass psiClass = ReadAction.compute(() -> PsiUtils.getPsiClass(psiFile, offset));
        if (psiClass == null) {
            log.info("Failed to locate psiclass in file {} according to the offset {}",
                    psiFile.getName(),
                    offset);
            return contextInDependency;
        }
        // The offset must also be inside a method, because local-variable and other-method
        // analysis depend on it.
        Optional<PsiMethod> offsetMethodOptional = ReadAction.compute(() -> getOffsetMethod(psiFile, offset));
        if (offsetMethodOptional.isEmpty()) {
            log.info("Failed to locate a psimethod in file {} according to the offset {}",
                    psiFile.getName(),
                    offset);
            return contextInDependency;
        }
        // to collect task related context
        List<Context> taskRelatedContext = ReadAction.compute(() -> getTaskRelatedContexts(characteristics));
        contextInDependency.addAll(taskRelatedContext);

        // The Optional is known to be present here after the isEmpty check above.
        PsiMethod offsetMethod = ReadAction.compute(() -> offsetMethodOptional.get());
        // The result is ordered and deduplicated, and it may contain classes from unused imports
        // when that property is enabled.
        List<PsiClass> classesOfInterest = ReadAction.compute(() -> getPsiClassesOfInterest(project, psiFile, psiClass, offsetMethod, offset));
        for (PsiClass refClass : classesOfInterest) {
            if (refClass == null) {
                continue;
            }
            Context contextInClass = getContextInClass(refClass, includeComments);
            // handle inner classes
            Set<PsiClass> innerClasses = ReadAction.compute(() -> PsiUtils.parseInnerClasses(refClass));
            List<Context> contextInInnerClasses = new ArrayList<>();
            for (PsiClass innerClass : innerClasses) {
                contextInInnerClasses.add(getContextInClass(innerClass, includeComments));
            }
            contextInClass.setInnerClasses(contextInInnerClasses);
            // add classes' context to list
            if (!contextInDependency.contains(contextInClass)) {
                contextInDependency.add(contextInClass);
            }
        }
        return contextInDependency;
    }

    /**
     * Returns a new empty list, so task-related contexts contribute nothing at present.
     */
    public List<Context> getTaskRelatedContexts(TaskCharacteristics characteristics) {
        return new ArrayList<>();
    }

    /**
     * Merges candidate classes in fixed priority order: unused imports, if enabled, then types of
     * local variables before the offset, then field types, then types in the other methods of the
     * class. Each class is added only at its first appearance, and every addition after the import
     * stage is logged with the stage it came from.
     */
    public List<PsiClass> getPsiClassesOfInterest(Project project, PsiFile psiFile, PsiClass psiClass, PsiMethod offsetMethod, int offset) {
        // 1: handle not used import
        List<PsiClass> unusedImportContexts;
        // The property is parsed with Boolean.parseBoolean, so a missing value or any text other
        // than "true" (in any case) disables the unused-import stage.
        if (Boolean.parseBoolean(XlExtractionBehaviorManager.getProperty("xl.contextextraction.enableunused"))) {
            unusedImportContexts = getUnusedImportContext(project, psiFile, psiClass);
        } else {
            unusedImportContexts = new ArrayList<>();
        }
        // 2 :handle used import
        XlContextFileCache cache = XlContextCacheService.getInstance(project).getCache(psiFile);

        // Each stage has its own cap of ten. After merging and removing duplicates, the list can
        // hold up to thirty classes plus any unused-import classes.
        List<PsiClass> localVarTypeClasses = analyzeLocalVarType(offsetMethod, psiFile, offset, MAX_LOCAL_VAR_TYPES_TO_COLLECT, cache);
        // Field types are given in reverse declaration order and may repeat; the contains check
        // below removes the repeats.
        List<PsiClass> classFieldTypeClasses = analyzeClassFieldType(psiClass, project, MAX_FIELD_TYPES_TO_COLLECT);
        // Methods other than the one at offset are scanned over their whole bodies, with the
        // shared cache passed to PsiUtils.
        List<PsiClass> crossFileTypesOfOtherMethods = analyzeOtherMethodsInClass(offsetMethod, psiClass, psiFile, MAX_TYPES_TO_COLLECT_IN_OTHER_METHODS, cache);

        // The list starts with the unused-import classes, so those come first when the property is
        // enabled.
        List<PsiClass> classesOfInterest = new ArrayList<>(unusedImportContexts);
        localVarTypeClasses.forEach(typeClass -> {
            if (!classesOfInterest.contains(typeClass)) {
                classesOfInterest.add(typeClass);
                log.info("[getDependencyContextV2][current method]: {}", typeClass.getName());
            }
        });
        classFieldTypeClasses.forEach(typeClass -> {
            if (!classesOfInterest.contains(typeClass)) {
                classesOfInterest.add(typeClass);
                log.info("[getDependencyContextV2][class field]: {}", typeClass.getName());
            }
        });
        crossFileTypesOfOtherMethods.forEach(typeClass -> {
            if (!classesOfInterest.contains(typeClass)) {
                classesOfInterest.add(typeClass);
                log.info("[getDependencyContextV2][other methods]: {}", typeClass.getName());
            }
        });
        return classesOfInterest;
    }

    /**
     * Returns project classes named by imports that the code style manager reports as redundant.
     * It casts psiFile to PsiJavaFile, so it must only be given Java files.
     */
    private static List<PsiClass> getUnusedImportContext(Project project, PsiFile psiFile, PsiClass psiClass) {
        JavaCodeStyleManager javaCodeStyleManager = JavaCodeStyleManager.getInstance(project);
        // findRedundantImports may return null, which is handled below as an empty result.
        Collection<PsiImportStatementBase> redundantImports = javaCodeStyleManager.findRedundantImports((PsiJavaFile) psiFile);
        Set<PsiClass> unusedCrossFileClasses = new HashSet<>();
        if (redundantImports == null) {
            return new ArrayList<>();
        }
        for (PsiImportStatementBase importStatementBase : redundantImports) {
            PsiElement psiElement = importStatementBase.resolve();
            if (psiElement == null) {
                log.info("[getUnusedImport] Unable to resolve import statement: {}!", importStatementBase.getText());
                continue;
            }
            // Imports that resolve to packages, static members or classes outside the project are
            // logged and skipped.
            if (psiElement instanceof PsiClass && PsiUtils.isProjectFileExcludeLib((PsiClass) psiElement)) {
                unusedCrossFileClasses.add((PsiClass) psiElement);
            } else {
                log.info("[getUnusedImport] current import is not related to a class: {}!SKIP!", importStatementBase.getText());
            }
        }
        // A HashSet removes duplicate classes, but the order of the returned list is then not tied
        // to import order.
        return new ArrayList<>(unusedCrossFileClasses);
    }

    /*
     *********** sub-method to analyze local var type***************
     * */
    private static List<PsiClass> analyzeLocalVarType(PsiMethod targetMethod, PsiFile psiFile, int offset, int limit, XlContextFileCache cache) {
        // Delegates the scan of targetMethod's body up to offset, with a cap of limit classes, to
        // PsiUtils.parseMethodBodyBeforeOffset.
        return PsiUtils.parseMethodBodyBeforeOffset(targetMethod, psiFile, offset, limit, cache);
    }
    /**
     * Collects distinct cross-file classes from every method of currentClass except currentMethod,
     * in method order. It stops as soon as limit classes are gathered, so later methods may not be
     * read at all.
     */
    private static List<PsiClass> analyzeOtherMethodsInClass(PsiMethod currentMethod, PsiClass currentClass, PsiFile psiFile, int limit, XlContextFileCache cache) {
        List<PsiClass> ret = new ArrayList<>();
        PsiMethod[] methods = currentClass.getMethods();
        for (PsiMethod method: methods) {
            // skip the current method, it is analyzed separately
            if (method.equals(currentMethod)) {
                continue;
            }
            // Passing the method's end offset makes the "before offset" scan cover the whole
            // method body.
            List<PsiClass> crossFileTypeClasses = PsiUtils.parseMethodBodyBeforeOffset(
                    method,
                    psiFile,
                    method.getTextRange().getEndOffset(),
                    limit,
                    cache
                    );
            for (PsiClass clazz : crossFileTypeClasses) {
                if (!ret.contains(clazz)) {
                    ret.add(clazz);
                }
                // The size is checked after each class is handled, so the result never goes past
                // limit. With limit 10, the tenth distinct class returns at once, even in the
                // middle of a method.
                if (ret.size() == limit) {
                    return ret;
                }
            }
        }
        return ret;
    }


    /*
     ****************analyze method input para typeclass***********
     * */
    private static List<PsiClass> analyzeMethodInputParaType(PsiMethod targetMethod, Project project) {
        // Collects the project classes of the parameter types once each, in declaration order.
        // Types that findPsiClassByPsiType cannot find, or that fail the project check, are
        // skipped.
        PsiParameter[] parameters = targetMethod.getParameterList().getParameters();
        List<PsiClass> psiClassList = new ArrayList<>();
        Arrays.stream(parameters).forEachOrdered(psiParameter -> {
            PsiClass paraTypeClass = findPsiClassByPsiType(project, psiParameter.getType());
            if (paraTypeClass != null && PsiUtils.isProjectFileExcludeLib(paraTypeClass) && !psiClassList.contains(paraTypeClass)) {
                psiClassList.add(paraTypeClass);
            }
        });
        // The list is reversed so that the last parameter comes first: for (A a, B b) the result
        // is [B, A].
        Collections.reverse(psiClassList);
        return psiClassList;
    }

    /**
     * Returns the return type's class only when it is found and passes the project check.
     * Constructors have a null return type and therefore give an empty result.
     */
    private static Optional<PsiClass> analyzeMethodReturnType(PsiMethod targetMethod, Project project) {
        PsiType methodReturnType = targetMethod.getReturnType();
        if (methodReturnType != null) {
            PsiClass returnTypeClass = findPsiClassByPsiType(project, methodReturnType);
            if (returnTypeClass != null && PsiUtils.isProjectFileExcludeLib(returnTypeClass)) {
                return Optional.of(returnTypeClass);
            }
        }

        return Optional.empty();
    }
    /*
     *******************analyze class field type*************************
     * */
    private static List<PsiClass> analyzeClassFieldType(PsiClass psiClass, Project project, int limit) {
        // Keeps the first limit entries of the reversed field-type list, so fields declared near
        // the end of the class take priority.
        return getInterestedPsiClassesByClassFields(psiClass.getFields(), project).stream().limit(limit).collect(Collectors.toList());
    }

    /**
     * Older static variant that returns parallel lists of class Contexts and their files for up to
     * ten classes related to the class at offset. It returns two empty lists if no class encloses
     * the offset or if parseClasses finds no referenced classes.
     */
    public static Pair<List<Context>, List<VirtualFile>> getDependencyContext(@NotNull Project project,
                                                                              @NotNull PsiFile psiFile,
                                                                              int offset,
                                                                              boolean includeComments) {
        List<Context> contextInDependency = new ArrayList<>();
        List<VirtualFile> analyzedFiles = new ArrayList<>();
        // Unlike V2, this variant runs without ReadAction wrappers, so the caller must already
        // hold read access except where getContextInClass takes its own.
        PsiClass psiClass = PsiUtils.getPsiClass(psiFile, offset);
        if (psiClass == null) {
            return Pair.create(contextInDependency, analyzedFiles);
        }
        // Referenced classes are collected first, and their absence ends the method even if method
        // or field types could have produced candidates.
        Set<PsiClass> refClasses = PsiUtils.parseClasses(psiClass, MAX_DEPENDENCY_FILE_NUM);
        if (refClasses.isEmpty()) {
            return Pair.create(contextInDependency, analyzedFiles);
        }
        // Closely related classes, from the method signature and then the fields, fill the ten
        // slots first.
        Set<PsiClass> classesOfInterest = getCloselyRelatedPsiClasses(psiFile, psiClass, project, offset, FILE_LIMIT_NUM);
        // Referenced classes not already chosen fill the remaining slots. With seven closely
        // related classes, at most three more are taken. The set is a LinkedHashSet, so the
        // insertion order is kept.
        if (classesOfInterest.size() < FILE_LIMIT_NUM) {
            classesOfInterest.addAll(refClasses.stream()
                    .filter(clazz -> !classesOfInterest.contains(clazz))
                    .limit(FILE_LIMIT_NUM - classesOfInterest.size())
                    .collect(Collectors.toList()));
        }

        // contextInDependency and analyzedFiles are filled in step for each class, so the entries
        // at the same index refer to the same class.
        for (PsiClass refClass : classesOfInterest) {
            if (refClass == null) {
                continue;
            }
            Context contextInClass = getContextInClass(refClass, includeComments);
            // handle inner classes
            Set<PsiClass> innerClasses = PsiUtils.parseInnerClasses(refClass);
            List<Context> contextInInnerClasses = new ArrayList<>();
            for (PsiClass innerClass : innerClasses) {
                contextInInnerClasses.add(getContextInClass(innerClass, includeComments));
            }
            contextInClass.setInnerClasses(contextInInnerClasses);
            // add classes' context to list
            contextInDependency.add(contextInClass);
            // add current class's corresponding file to the analyzed list
            analyzedFiles.add(refClass.getContainingFile().getVirtualFile());
        }
        // Pair.create keeps the contexts in position one and the files in position two, which
        // getContextInProjectold reads through getFirst and getSecond.
        return Pair.create(contextInDependency, analyzedFiles);
    }

    /**
     * Gathers classes from the signature of the method at offset (return type first, then
     * parameters from last to first), up to maxFileNumber, then fills the rest from field types.
     * Without an enclosing method, only field types are used.
     */
    public static Set<PsiClass> getCloselyRelatedPsiClasses(PsiFile psiFile, PsiClass psiClass, Project project, int offset, int maxFileNumber) {
        Set<PsiClass> classesOfInterest = new LinkedHashSet<>();
        // getOffsetMethod climbs from the leaf at offset, so an offset outside any method gives an
        // empty Optional and skips the signature stage.
        Optional<PsiMethod> offsetMethodOptional = getOffsetMethod(psiFile, offset);
        offsetMethodOptional.ifPresent(psiMethod -> classesOfInterest.addAll(getInterestedPsiClassesByOffsetMethod(psiMethod, project).stream().limit(maxFileNumber).collect(Collectors.toList())));
        // Any gap is filled from field types. Field classes already in the set are not added
        // again, but they still use up part of the stream limit, so fewer than maxFileNumber
        // classes may result.
        if (classesOfInterest.size() < maxFileNumber) {
            classesOfInterest.addAll(getInterestedPsiClassesByClassFields(psiClass.getFields(), project).stream().limit(maxFileNumber - classesOfInterest.size()).collect(Collectors.toList()));
        }
        return  classesOfInterest;
    }

    /**
     * Maps each field's type to a project class and returns the results in reverse field order. A
     * type shared by several fields appears once for each such field.
     */
    public static List<PsiClass> getInterestedPsiClassesByClassFields(PsiField[] psiFields, Project project)  {
        List<PsiClass> classesOfInterest =  new LinkedList<>();
        Arrays.stream(psiFields).forEach(psiField -> {
            PsiClass fieldTypeClass = findPsiClassByPsiType(project, psiField.getType());
            if (fieldTypeClass != null && PsiUtils.isProjectFileExcludeLib(fieldTypeClass)) {
                classesOfInterest.add(fieldTypeClass);
            }
        });
        // The reversal puts the last declared field first, for example fields (A a, B b, A c) give
        // [A, B, A].
        Collections.reverse(classesOfInterest);
        return classesOfInterest;
    }

    /**
     * The return type comes first, then the parameter classes; the LinkedHashSet keeps that order
     * and drops a parameter class that equals the return class.
     */
    public static Set<PsiClass> getInterestedPsiClassesByOffsetMethod(PsiMethod offsetMethod, Project project) {
        Set<PsiClass> classesOfInterest =  new LinkedHashSet<>();
        // 1: analyze the return of the current method
        analyzeMethodReturnType(offsetMethod, project).ifPresent(classesOfInterest::add);
        // 2: analyze offsetMethod's parameter type
        classesOfInterest.addAll(analyzeMethodInputParaType(offsetMethod, project));
        return classesOfInterest;
    }
    /**
     * Looks up a class by the type's canonical text across all scopes, including libraries, so
     * callers still check the project status of the result.
     */
    public static PsiClass findPsiClassByPsiType(Project project, PsiType psiType) {
        String typeName = psiType.getCanonicalText();
        return JavaPsiFacade.getInstance(project).findClass(typeName, GlobalSearchScope.allScope(project));
    }

    /**
     * Returns the innermost method that encloses offSet, found by walking parents from the leaf
     * element. The result is empty when there is no element at the offset or no enclosing method.
     */
    public static Optional<PsiMethod> getOffsetMethod(PsiFile psiFile, int offSet) {
        PsiElement elementAtOffSet = psiFile.findElementAt(offSet);

        // For code in a lambda or anonymous class inside a method, the nearest PsiMethod ancestor
        // is returned, which can be a method of the anonymous class.
        while (elementAtOffSet != null) {
            if (elementAtOffSet instanceof PsiMethod) {
                return Optional.of((PsiMethod) elementAtOffSet);
            }
            elementAtOffSet = elementAtOffSet.getParent();
        }
        return Optional.empty();
    }

    // get commit history information in this project, and extract context from files that are related to the current file.
    public static List<Context> getRelatedFilesContext(Project project, PsiFile currentFile, boolean includeComments) {
        // get all commits in this project that contain the current file
        List<List<VirtualFile>> commitsContainCurrentFile =
                GitInfoManager.gitInfoCache.getOrDefault(project, new HashMap<>())
                        .getOrDefault(currentFile.getVirtualFile(), new ArrayList<>());
        // get top files that appear most frequently in these commits, the first number is the maximal number of files to return
        VirtualFile[] mostRelatedFiles = findMostFrequent(commitsContainCurrentFile, 3, 2);
        // The commit lists come from GitInfoManager's cache, keyed by project and then by file,
        // and default to empty. findMostFrequent(…, 3, 2) keeps up to three non-test Java files
        // that appear in at least two of those commits.
        return getContextInFiles(project, currentFile, mostRelatedFiles, includeComments);
    }

    /**
     * Counts how often each file appears across all lists and returns at most maxReturnNum files,
     * sorted by count in descending order, that reach minOccurrence. With lists
     * [[A,B],[A,C],[A,B]], the counts are A=3, B=2, C=1, and with max 3 and min 2 the result is
     * [A,B].
     */
    public static VirtualFile[] findMostFrequent(List<List<VirtualFile>> list, int maxReturnNum, int minOccurrence, boolean withInTest) {
        Map<VirtualFile, Integer> map = new HashMap<>();
        for (List<VirtualFile> innerList : list) {
            for (VirtualFile s : innerList) {
                // pass test files
                if (!withInTest && s.getName().toLowerCase(Locale.ROOT).contains("test")) {
                    continue;
                }
                // Each occurrence counts, so a file listed twice in one inner list adds two to its
                // count.
                map.put(s, map.getOrDefault(s, 0) + 1);
            }
        }

        List<Map.Entry<VirtualFile, Integer>> entries = new ArrayList<>(map.entrySet());
        // Files with equal counts stay in HashMap iteration order, because the sort is stable, so
        // ties are not ordered by name or path.
        entries.sort(Map.Entry.<VirtualFile, Integer>comparingByValue().reversed());
        List<VirtualFile> result = new ArrayList<>();
        // The loop stops at the first entry below minOccurrence, which is correct because the
        // entries are sorted in descending order.
        for (int i = 0; i < maxReturnNum && i < entries.size() && entries.get(i).getValue() >= minOccurrence; i++) {
            result.add(entries.get(i).getKey());
        }

        return result.toArray(new VirtualFile[0]);
    }

    /**
     * Java filtering happens after the top entries are chosen, so non-Java winners are removed
     * rather than replaced, and fewer than maxReturnNum files can result.
     */
    public static VirtualFile[] findMostFrequent(List<List<VirtualFile>> list, int maxReturnNum, int minOccurrence) {
        return filterOutNonJavaFiles(findMostFrequent(list, maxReturnNum, minOccurrence, false));
    }

    /**
     * Summarizes the top-level classes of the last ten files in the array. It skips null or
     * invalid files, files with no syntax tree, and currentFile itself.
     */
    public static List<Context> getContextInFiles(Project project, PsiFile currentFile, VirtualFile[] files, boolean includeComments) {
        List<Context> contextInFiles = new ArrayList<>();
        PsiManager psiManager = PsiManager.getInstance(project);
        // take last ten elements
        VirtualFile[] lastFiles = files;
        // Only the tail of the array is kept, because the editor lists end with the most recent
        // entries. With 14 files, indices 4 to 13 are read.
        if (files.length > FILE_LIMIT_NUM) {
            lastFiles = new VirtualFile[FILE_LIMIT_NUM];
            System.arraycopy(files, files.length - FILE_LIMIT_NUM, lastFiles, 0, FILE_LIMIT_NUM);
        }

        for (VirtualFile file : lastFiles) {
            if (file == null || !file.isValid()) {
                continue;
            }
            PsiFile psiFile = psiManager.findFile(file);
            // The current file is matched by reference identity against the PsiFile that the
            // manager returns for each virtual file.
            if (psiFile == null || psiFile == currentFile) {
                continue;
            }
            contextInFiles.addAll(getContextInFile(psiFile, includeComments));
        }

        return contextInFiles;
    }

    /**
     * Only the direct children of the file are checked, so this returns one Context for each
     * top-level class. Nested classes are not summarized separately here.
     */
    public static List<Context> getContextInFile(PsiFile psiFile, boolean includeComments) {
        List<Context> contextInFile = new ArrayList<>();
        PsiElement[] elements = psiFile.getChildren();
        for (PsiElement element : elements) {
            if (element instanceof PsiClass) {
                PsiClass psiClass = (PsiClass) element;
                contextInFile.add(getContextInClass(psiClass, includeComments));
            }
        }
        return contextInFile;
    }

    /**
     * Returns the text of every comment in the file, in depth-first document order, by using a
     * visitor that recurses into all children.
     */
    public static List<String> getCommentsInFile(PsiFile psiFile) {
        List<String> commentsInFile = new ArrayList<>();
        psiFile.accept(new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                if (element instanceof PsiComment) {
                    PsiComment comment = (PsiComment) element;
                    commentsInFile.add(comment.getText());
                }
                // The visitor calls accept on each child itself, because the base visitElement
                // does not descend. The recursion depth therefore follows the tree depth.
                for (PsiElement child : element.getChildren()) {
                    child.accept(this);
                }
            }
        });
        return commentsInFile;
    }

    /**
     * Builds one Context from a class's declaration, fields (up to 20), constructors (up to 5) and
     * methods (up to 20), each flattened into newline-separated text together with the file path.
     * Every PsiUtils call runs in its own ReadAction, so callers do not need read access.
     */
    public static Context getContextInClass(PsiClass psiClass, boolean includeComments) {
        String classDeclaration = ReadAction.compute(() -> PsiUtils.parseClass(psiClass, includeComments));
        Set<String> fields = ReadAction.compute(() -> PsiUtils.parseFields(psiClass, includeComments,MAX_CLASS_FIELD_NUM));
        Set<String> constructors = ReadAction.compute(() ->PsiUtils.parseConstructors(psiClass, includeComments, MAX_CONSTRUCTOR_NUM));
        Set<String> methods = ReadAction.compute(() -> PsiUtils.parseMethods(psiClass, includeComments, MAX_CLASS_METHOD_NUM));
        // Removes method strings that exactly equal a constructor string, so that a constructor
        // that parseMethods also returns is shown only once.
        methods.removeIf(constructors::contains);
        // The path is read inside a read action, and the Context stores it as the key that
        // getContextInProjectold uses.
        return ReadAction.compute(() -> new Context(
                classDeclaration,
                stringifySet(fields),
                stringifySet(constructors),
                stringifySet(methods),
                psiClass.getContainingFile().getVirtualFile().getPath()
        ));
    }

    /**
     * Joins the strings into one block, one entry after another, each ending with a newline and
     * stripped of the indentation on every line. "  int a;\n    int b;" becomes "int a;\nint
     * b;\n". An empty set gives "".
     */
    public static String stringifySet(Set<String> strings) {
        if (strings.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The order follows the set's iteration order, so the order of members matches the order
        // in which PsiUtils inserted them.
        strings.forEach(string -> append(sb, stripAllIndent(string).trim()));
        return sb.toString();
    }

    private static void append(StringBuilder sb, String text) {
        sb.append(text).append('\n');
    }

    /**
     * Removes leading whitespace from every line while keeping the line breaks. Splitting drops
     * trailing empty lines, so a trailing newline is lost.
     */
    public static String stripAllIndent(String content) {
        return Arrays.stream(content.split(String.valueOf('\n')))
                .map(String::stripLeading)
                .collect(Collectors.joining(String.valueOf('\n')));
    }

    /**
     * Returns the text of the method that encloses offset, cut to 3000 characters, for use as a
     * search query. It returns "" and logs when the offset has no element or is not inside a
     * method.
     */
    public static String extractRemoteCodeSearchQuery(PsiFile psiFile, int offset) {
        PsiElement currElement = psiFile.findElementAt(offset);
        if (currElement == null) {
            log.info("[JavaXlExtractor]: currentElement is null, no search query extracted");
            return "";
        }
        // getParentOfType looks only at the element's ancestors. Here the element is a leaf token,
        // so this finds the nearest enclosing method.
        PsiMethod functionProperty = PsiTreeUtil.getParentOfType(currElement, PsiMethod.class);

        if (functionProperty != null) {
            return buildJavaRagQuery(functionProperty);
        } else {
            log.info("[JavaXLExtractor]: not in a function!");
            return "";
        }
    }

    private static String buildJavaRagQuery(PsiMethod functionProperty) {
        String funcContent = functionProperty.getText();
        int funcLen = funcContent.length();
        // Longer methods are cut to their first 3000 characters: a 4500-character method yields
        // characters 0 to 2999, which includes the signature and the start of the body.
        if (funcLen > QUERY_MAX_LEN) {
            return funcContent.substring(0, QUERY_MAX_LEN);
        } else {
            return funcContent;
        }
    }
}
