/*
 * Gathers C++ declarations, as Context objects, from other project files that the function around
 * the caret refers to. getDependencyContext resolves the distinct reference texts in that
 * function, using the cache when it holds them, and keeps only targets in other project files.
 * Each target becomes either a function signature or, through parseSingleContext and
 * parseContents, a struct or namespace summary nested under its enclosing scopes.
 * getContextInProject then keeps contexts up to a length budget. Parsed structs and namespaces are
 * memoized in parseResult for the life of the instance.
 */
package com.huawei.code.spirit.language;

import com.google.gson.GsonBuilder;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextBackgroundQueue;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppXlExtractor {

    private static final Logger log = LoggerFactory.getLogger(CppXlExtractor.class);
    /**
     * Declarations longer than this many characters are left out of a class's field list.
     */
    private static final int MAX_FIELD_LENGTH = 1000;
    /**
     * Cap on the number of distinct reference texts resolved per request.
     */
    private static final int MAX_RESOLVE_NUMBER = 30;
    private static final String KEY_CONTEXT_IN_DEPENDENCY = "contextInDependency";
    /**
     * Budget for the summed getContextLength of the kept contexts.
     */
    private final static int maxXlContextLength = 15000;

    /**
     * Memo of parsed struct and namespace contexts, keyed by PSI element. Nothing in this class
     * removes entries.
     */
    private Map<PsiElement, Context> parseResult = new HashMap<>();

    public List<Pair<Context, List<String>>> getContextInProject(
            Project project, PsiFile currentFile, int offset, XlContextFileCache cache
    ) {
        try {
            List<Context> contextInDependencyList = getDependencyContext(project, currentFile, offset, cache);
            List<Pair<Context, List<String>>> candidates = new ArrayList<>();
            int xlContextLength = 0;
            for (Context context : contextInDependencyList) {
                // Stops at the first context that would overflow the budget, even if later,
                // shorter ones would fit. Example: with lengths 9000, 7000 and 100, only the first
                // is kept.
                if (xlContextLength + context.getContextLength() > maxXlContextLength) {
                    break;
                }
                candidates.add(new Pair<>(context, new ArrayList<>(List.of(KEY_CONTEXT_IN_DEPENDENCY))));
                xlContextLength += context.getContextLength();
            }
            // Reversed so the earliest-found contexts come last in the result.
            Collections.reverse(candidates);
            new GsonBuilder().disableHtmlEscaping().create();
            return candidates;
        } catch (Exception e) {
            // Any failure is logged and yields an empty list instead of propagating.
            log.info("[OhCppXlExtractor] Exception happened when extracting crossfile contexts: " + e);
        }
        return new ArrayList<>();
    }

    public List<Context> getDependencyContext(Project project, PsiFile psiFile, int offset, XlContextFileCache cache) {
        List<Context> contextInDependency = new ArrayList<>();
        OCFunctionDefinition currentFunction = getCurrentFunction(psiFile, offset);
        if (currentFunction == null) {
            return new ArrayList<>();
        }
        Collection<OCReferenceElement> referenceElements
                = PsiTreeUtil.findChildrenOfType(currentFunction, OCReferenceElement.class);
        Set<String> resolvedSet = new HashSet<>();
        List<PsiElement> needParse = new ArrayList<>();
        for (OCReferenceElement single : referenceElements) {
            // References without a PSI reference are skipped before the cap check, so they use up
            // none of the 30 slots. A repeated text is resolved only once.
            if (single.getReference() == null || resolvedSet.contains(single.getText())) {
                continue;
            }
            if (resolvedSet.size() >= MAX_RESOLVE_NUMBER) {
                break;
            }
            resolvedSet.add(single.getText());

            PsiElement resolve;
            // A cached target avoids resolving here. Otherwise the reference is resolved now and a
            // background task is queued for the cache.
            if (cache != null && cache.checkContains(single)) {
                resolve = cache.getCacheClass(single);
            } else {
                resolve = single.getReference().resolve();
                if (cache != null) {
                    XlContextBackgroundQueue.addResolveTask(cache, single, psiFile, true);
                }
            }
            if (resolve != null && isXlFile(resolve, psiFile, project)) {
                // A target inside a struct or namespace is summarized as that whole scope, even
                // when it sits in a member function.
                PsiElement element = getParseContext(resolve);
                if (element instanceof OCStruct || element instanceof OCCppNamespace) {
                    needParse.add(element);
                } else if (element instanceof OCFunctionDefinition) {
                    String signature = getFunctionSignature((OCFunctionDefinition) element);
                    contextInDependency.add(new Context("", "", "", signature, ""));
                }
            }
        }
        // Signature contexts come first, followed by the nested struct and namespace roots.
        contextInDependency.addAll(parseContents(needParse));
        return contextInDependency;
    }

    /**
     * Nests each parsed class under synthetic contexts for its enclosing classes and namespaces,
     * and returns only the outermost roots. A chain stops when it reaches a parent that is itself
     * requested in this call or one already created during this call.
     */
    private List<Context> parseContents(List<PsiElement> classes) {
        // Fills parseResult first so every requested element has a context to nest.
        for (PsiElement clazz : classes) {
            if (!parseResult.containsKey(clazz)) {
                parseSingleContext(clazz);
            }
        }
        HashMap<PsiElement, Context> extraClass = new HashMap<>();
        HashSet<Context> rootClass = new HashSet<>();

        for (PsiElement clazz : classes) {
            if (parseResult.containsKey(clazz)) {
                boolean hasParsed = false;
                Context context = parseResult.get(clazz);
                PsiElement parent = getParentClass(clazz);
                while (parent != null) {
                    // A requested parent ends the chain without adding anything to the roots. That
                    // parent's own chain is walked in its own iteration.
                    if (classes.contains(parent)) {
                        hasParsed = true;
                        break;
                    }
                    // The synthetic parent takes the file path of the first child that reaches it.
                    if (!extraClass.containsKey(parent)) {
                        extraClass.put(
                                parent,
                                new Context(
                                        getNamespaceOrClassName(parent),
                                        "",
                                        "",
                                        "",
                                        context.getVirtualFilePath()
                                )
                        );
                    } else {
                        // This parent was created by an earlier chain, which already walked on
                        // upward from it, so this chain attaches and stops.
                        hasParsed = true;
                    }
                    Context parentContext = extraClass.get(parent);
                    parentContext.getInnerClasses().add(context);
                    parent = getParentClass(parent);
                    // The parent now plays the child's role for the next level up.
                    context = parentContext;
                    if (hasParsed) {
                        break;
                    }
                }
                if (!hasParsed) {
                    rootClass.add(context);
                }
            }
        }
        // Returned in HashSet iteration order, not in the order of the input list.
        return new ArrayList<>(rootClass);
    }

    private PsiElement getParentClass(PsiElement element) {
        PsiElement parent = element.getParent();
        // Stops at the file, so a top-level element has no parent class.
        while (parent != null && !(parent instanceof PsiFile)) {
            if (parent instanceof OCStruct || parent instanceof OCCppNamespace) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public Context parseSingleContext(PsiElement cppClass) {
        // Memoized, so nested scopes reached again from another parent reuse one Context instance.
        if (parseResult.containsKey(cppClass)) {
            return parseResult.get(cppClass);
        }
        // The empty key collects members seen before any access label, which covers everything
        // inside a namespace.
        String access = "";
        Map<String, List<String>> fields = new HashMap<>();
        Map<String, List<String>> functions = new HashMap<>();
        fields.put(access, new ArrayList<>());
        functions.put(access, new ArrayList<>());
        List<Context> innerClasses = new ArrayList<>();
        List<String> childStr = new ArrayList<>();

        PsiElement[] children = PsiTreeUtil.getChildrenOfType(cppClass, PsiElement.class);
        for (PsiElement child : children) {
            childStr.add(child.getText());
            // Access labels are direct leaf tokens, and each later member is filed under the most
            // recent label.
            if (child instanceof LeafPsiElement) {
                String leafText = child.getText();
                if ("public".equals(leafText) || "protected".equals(leafText)
                        || "private".equals(leafText)) {
                    access = leafText;
                    if (!fields.containsKey(access)) {
                        fields.put(access, new ArrayList<>());
                    }
                    if (!functions.containsKey(access)) {
                        functions.put(access, new ArrayList<>());
                    }
                }
            } else if (child instanceof OCFunctionDefinition) {
                functions.get(access).add(getFunctionSignature((OCFunctionDefinition) child));
            } else if (child instanceof OCCppNamespace) {
                innerClasses.add(parseSingleContext(child));
            } else if (child instanceof OCFunctionDeclaration) {
                functions.get(access).add(child.getText());
            } else if (child instanceof OCDeclaration) {
                // A declaration that contains a struct anywhere beneath it is treated as an inner
                // class rather than as a field.
                PsiElement innerClass = PsiTreeUtil.findChildOfType(child, OCStruct.class);
                if (innerClass != null) {
                    innerClasses.add(parseSingleContext(innerClass));
                } else {
                    if (child.getText().length() <= MAX_FIELD_LENGTH) {
                        fields.get(access).add(child.getText());
                    }
                }
            }
        }
        String className = getNamespaceOrClassName(cppClass);
        String virtualFilePath = cppClass.getContainingFile().getVirtualFile().getPath();
        // Fields fill the second slot and functions the fourth, each flattened by addAccess.
        Context parsed = new Context(className, addAccess(fields), "", addAccess(functions), virtualFilePath);
        parsed.setInnerClasses(innerClasses);
        parseResult.put(cppClass, parsed);
        return parsed;
    }

    private String addAccess(Map<String, List<String>> fields) {
        // parseSingleContext always seeds the empty key. So whenever a private label was seen,
        // this drops both the unlabeled members and the private members.
        if (fields.containsKey("") && fields.containsKey("private")) {
            fields.remove("");
            fields.remove("private");
        }
        List<String> ret = new ArrayList<>();
        // Example: public mapped to [int x;] becomes the two lines public: and int x;. Group order
        // follows the HashMap, and an empty group adds nothing.
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (!key.equals("") && !values.isEmpty()) {
                ret.add(key + ":");
            }
            ret.addAll(values);
        }
        return String.join("\n", ret);
    }

    public String getFunctionSignature(OCFunctionDefinition function) {
        OCBlockStatement body = function.getBody();
        if (body != null) {
            // Example: int f(int a) { return a; } becomes int f(int a); by cutting at the body's
            // offset within the function text.
            return function.getText().substring(
                    0,
                    body.getTextRange().getStartOffset() - function.getTextRange().getStartOffset()
            ).trim() + ";";
        } else {
            // Without a body, the full text is returned unchanged, with no semicolon added.
            return function.getText();
        }
    }

    private String getNamespaceOrClassName(PsiElement cppClass) {
        LeafPsiElement[] leafElements = PsiTreeUtil.getChildrenOfType(cppClass, LeafPsiElement.class);
        for (LeafPsiElement leafElement : leafElements) {
            // Returns the text before the first direct { leaf, trimmed, so the keyword stays:
            // namespace foo { ... } gives namespace foo. Without such a leaf, the name is empty.
            if (leafElement.getText().equals("{")) {
                return cppClass.getText().substring(
                        0,
                        leafElement.getTextRange().getStartOffset() - cppClass.getTextRange().getStartOffset()
                ).trim();
            }
        }
        return "";
    }

    public PsiElement getParseContext(PsiElement element) {
        PsiElement currentFunction = null;
        // Returns the nearest struct or namespace, even past a function. Failing that,
        // currentFunction is overwritten on each match, so the outermost function definition is
        // returned.
        while (element != null && !(element instanceof PsiFile)) {
            if (element instanceof OCStruct || element instanceof OCCppNamespace) {
                return element;
            }
            if (element instanceof OCFunctionDefinition) {
                currentFunction = element;
            }
            element = element.getParent();
        }
        return currentFunction;
    }

    private OCFunctionDefinition getCurrentFunction(PsiFile psiFile, int offset) {
        // Finds the innermost function around the character before the caret. Unlike
        // getCurrentBlock, this does no read action of its own.
        PsiElement element = psiFile.findElementAt(offset - 1);
        while (element != null && !(element instanceof PsiFile)) {
            if (element instanceof OCFunctionDefinition) {
                return (OCFunctionDefinition) element;
            }
            element = element.getParent();
        }
        return null;
    }

    private static boolean isXlFile(PsiElement element, PsiFile currentFile, Project project) {
        PsiFile psiFile = ReadAction.compute(element::getContainingFile);
        if (psiFile == null) {
            return false;
        }
        VirtualFile virtualFile = ReadAction.compute(psiFile::getVirtualFile);
        if (virtualFile == null) {
            return false;
        }
        // The false argument excludes library files, and the current file never counts as another
        // file.
        return (
                psiFile != currentFile &&
                        ModuleUtilCore.projectContainsFile(project, virtualFile, false)
        );
    }
}
