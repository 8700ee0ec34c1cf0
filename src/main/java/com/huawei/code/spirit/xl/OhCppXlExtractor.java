/*
 * Gathers cross-file context for C/C++ completion and builds prompt text around a cursor offset.
 * getDependencyContext resolves each preprocessor directive in the current file, using the cache
 * or the C++ goto-declaration handler, and keeps only files inside the project. It then parses
 * each kept file into Context objects for classes, enums, and out-of-class fields and functions.
 * getContextInProject packs those contexts into JSON within a length budget. The instance field
 * maxEnumNumber is decremented by every parseEnum call and never reset, so one extractor emits at
 * most ten enum contexts over its lifetime.
 */
package com.huawei.code.spirit.xl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.code.spirit.language.OhCppLanguageSupport;
import com.huawei.code.spirit.util.OhCppPsiUtils;
import com.huawei.histudio.cpp.lsp.CppGotoDeclarationHandler;
import com.huawei.ideacpp.psi.CPPAccessSpecifier;
import com.huawei.ideacpp.psi.CPPCompoundStatement;
import com.huawei.ideacpp.psi.CPPEnumSpecifier;
import com.huawei.ideacpp.psi.CPPEnumerator;
import com.huawei.ideacpp.psi.CPPFunctionDeclarator;
import com.huawei.ideacpp.psi.CPPFunctionDefinition;
import com.huawei.ideacpp.psi.CPPIdentifier;
import com.huawei.ideacpp.psi.CPPParametersAndQualifiers;
import com.huawei.ideacpp.psi.CPPPpDirective;
import com.huawei.ideacpp.psi.CPPSimpleDeclaration;
import com.huawei.ideacpp.psi.CPPStructBody;
import com.huawei.ideacpp.psi.CPPStructDeclaration;
import com.huawei.ideacpp.psi.CPPStructDeclarator;
import com.huawei.ideacpp.psi.CPPStructSpecifier;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextBackgroundQueue;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Responsible for extract cross file context.
public class OhCppXlExtractor {
    private static final Logger log = LoggerFactory.getLogger(OhCppXlExtractor.class);
    /**
     * Tag attached to every candidate pair emitted by getContextInProject, marking the context as
     * coming from a dependency file.
     */
    private static final String KEY_CONTEXT_IN_DEPENDENCY = "contextInDependency";
    private static final String METHOD = "method";
    private static final String FIELD = "field";
    private static final String INNER_CLASS = "inner-class";
    private static final String ENUM = "enum";
    // query max text length to rag services
    private static final int QUERY_MAX_LEN = 3000;
    /**
     * Remaining enum budget shared by all parse calls on this instance, including enums nested in
     * classes; parseEnum returns null once it reaches zero.
     */
    private int maxEnumNumber = 10;

    /**
     * Gets context in project.
     *
     * @param project the project
     * @param currentFile the current file
     * @param offset the offset
     * @param xlContextTypeList the xl context type list
     * @param maxXlContextLength the max xl context length
     * @return the context in project
     */
    public String getContextInProject(Project project, @NotNull PsiFile currentFile, int offset,
            List<String> xlContextTypeList, int maxXlContextLength, XlContextFileCache cache) {
        try {
            List<Context> contextInDependencyList = getDependencyContext(project, currentFile, offset, true, cache);
            List<Pair<Context, List<String>>> candidates = new ArrayList<>();
            int xlContextLength = 0;
            for (Context context : contextInDependencyList) {
                // Greedy cut-off: packing stops at the first context that would overflow, and
                // later smaller contexts are not tried. With budget 100 and lengths 40, 50, 20,
                // the first two are taken (90) and the loop breaks at the third (110).
                if (xlContextLength + context.getContextLength() > maxXlContextLength) {
                    break;
                }

                candidates.add(new Pair<>(context, new ArrayList<>(List.of(KEY_CONTEXT_IN_DEPENDENCY))));
                xlContextLength += context.getContextLength();
            }

            // The JSON lists candidates in reverse discovery order, so the context from the first
            // resolved directive comes last.
            Collections.reverse(candidates);

            // HTML escaping is disabled so code characters such as <, > and & stay literal in the
            // JSON instead of becoming unicode escapes.
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            return gson.toJson(candidates);
        } catch (Exception e) {
            // Any failure during resolution or parsing degrades to an empty JSON array, so callers
            // always get valid JSON.
            log.info("[OhCppXlExtractor] Exception happened when extracting crossfile contexts: " + e);
            return "[]";
        }
    }

    /**
     * Gets dependency context.
     *
     * @param project the project
     * @param psiFile the psi file
     * @return the dependency context
     */
    public List<Context> getDependencyContext(@NotNull Project project, @NotNull PsiFile psiFile, int offset,
            boolean includeComments, XlContextFileCache cache) {
        List<Context> contextInDependency = new ArrayList<>();
        // Every preprocessor directive node at any depth is a candidate, not only includes; those
        // that resolve to nothing are skipped in the loop below.
        Collection<CPPPpDirective> imports = PsiTreeUtil.findChildrenOfType(psiFile, CPPPpDirective.class);
        CppGotoDeclarationHandler cppGotoDeclarationHandler = (CppGotoDeclarationHandler) GotoDeclarationHandler.EP_NAME
                .findExtension(CppGotoDeclarationHandler.class);
        // Without the registered C++ handler nothing can be resolved, so the result is an empty
        // list rather than an exception.
        if (cppGotoDeclarationHandler == null) {
            log.info("[OhCppXlExtractor]: Unable to find CppGotoDeclarationHandler extension from GotoDeclarationHandler extension point list!");
            return new ArrayList<>();
        }
        List<PsiFile> filesOfInterest = new ArrayList<>();
        for (CPPPpDirective importStmt : imports) {
            PsiElement getDefinitijonTargetResult;
            // Cache has higher priority
            if (cache != null && cache.checkContains(importStmt)) {
                getDefinitijonTargetResult = cache.getCacheClass(importStmt);
            } else {
                // This gives you the code referenced for imports
                getDefinitijonTargetResult = cppGotoDeclarationHandler.getDefinitionTarget(importStmt);
                // Queue an asynchronous resolve task for the cache
                if (cache != null) {
                    XlContextBackgroundQueue.addResolveTask(cache, importStmt, psiFile, true);
                }
            }
            if (getDefinitijonTargetResult == null) {
                log.info("[OhCppXlExtractor]: Unable to find definition of " + importStmt.getText() + ". SKIP!");
                continue;
            }
            PsiFile containingFile = getDefinitijonTargetResult.getContainingFile();
            if (containingFile == null) {
                log.info("[OhCppXlExtractor]: Unable to find containing file of " + importStmt.getText() + ". SKIP!");
                continue;
            }
            // Targets outside the project's own modules, such as system or SDK headers, are
            // dropped so only project code becomes context.
            if (!OhCppPsiUtils.isProjectSelfContainedModule(project, containingFile.getVirtualFile())) {
                log.info("[OhCppXlExtractor]: File " + containingFile.getName() + " does not belong to the project. SKIP!");
                continue;
            }
            filesOfInterest.add(containingFile);
        }

        for (PsiFile fileOfInterest : filesOfInterest) {
            log.info("[OhCppXlExtractor]: files of interest: " + fileOfInterest.getVirtualFile().getPath());
            // Files are parsed in directive order, and each file's contexts are appended in the
            // order parseFile returns them.
            contextInDependency.addAll(parseFile(fileOfInterest));
        }
        return contextInDependency;
    }

    private List<Context> getDependencyContextInFile(@NotNull Project project, @NotNull PsiFile psiFile,
            boolean includeComments) {
        return null;
    }

    /**
     * Checks run in a fixed precedence: a nested struct specifier anywhere under the declaration
     * wins, then an enum specifier, then a parameter list marks a method. Anything else counts as
     * a field, so a declaration holding both a struct body and a parameter list is classified as
     * an inner class.
     */
    private String getStructDeclarationType(PsiElement declaration) {
        CPPStructSpecifier innerClass = PsiTreeUtil.findChildOfType(declaration, CPPStructSpecifier.class);
        if (innerClass != null) {
            return INNER_CLASS;
        }
        CPPEnumSpecifier enumClass = PsiTreeUtil.findChildOfType(declaration, CPPEnumSpecifier.class);
        if (enumClass != null) {
            return ENUM;
        }

        CPPParametersAndQualifiers params = PsiTreeUtil.findChildOfType(declaration, CPPParametersAndQualifiers.class);
        if (params != null) {
            return METHOD;
        }
        return FIELD;
    }

    /**
     * Turns a definition into a declaration-like line by dropping the body child and joining the
     * rest with spaces plus a trailing semicolon. With children `int` and `add(int a, int b)` in
     * namespace `math`, the result is `int math::add(int a, int b);`.
     */
    private String parseFunction(CPPFunctionDefinition function) {
        List<String> functionSignature = new ArrayList<>();
        for (PsiElement child : function.getChildren()) {
            if (child instanceof CPPCompoundStatement) {
                continue;
            }
            // Only the declarator child gets the namespace prefix, so the return type stays
            // unqualified.
            if (child instanceof CPPFunctionDeclarator && function.getNamespace().size() != 0) {
                String namespace = function.getNamespace().getFullName() + "::";
                functionSignature.add(namespace + child.getText());
            } else {
                functionSignature.add(child.getText());
            }
        }
        return String.join(" ", functionSignature) + ";";
    }

    private String parseField(CPPSimpleDeclaration field) {
        return field.getText();
    }

    /**
     * parse the file, collecting the fields and functions outside of classes
     * into one separate context. Classes and enums are parsed into their own
     * contexts in the inClassContext list
     * @param file the PsiFile that corresponds to cpp code or header file
     * @return a list of context, which covers the classes, enums, fields and
     *     functions in this file. Classes, enums, functions and declarations
     *     are handled directly, other elements are searched recursively
     */
    public List<Context> parseFile(PsiFile file) {
        // Free fields and free functions from the whole tree gather in these two lists and are
        // merged into one context at the end, while each class and enum gets its own context.
        List<String> outClassFields = new ArrayList<>();
        List<String> outClassFunctions = new ArrayList<>();
        List<Context> inClassContext = new ArrayList<>();
        parseElement(file, outClassFields, outClassFunctions, inClassContext);
        // merge out class fields and functions as an independent context
        if (outClassFields.size() != 0 || outClassFunctions.size() != 0) {
            // The merged context has an empty signature and is appended after all class and enum
            // contexts; it is omitted when the file has no free fields or functions.
            Context outClassContext = new Context("",
                    String.join("\n", outClassFields), " ",
                    String.join("\n", outClassFunctions), "");
            inClassContext.add(outClassContext);
        }
        return inClassContext;
    }

    /**
     * Recursive walk that stops at each handled node, so members inside a class or a function body
     * are never revisited here. Only unhandled nodes have their children searched.
     */
    private void parseElement(PsiElement element, List<String> outClassFields,
            List<String> outClassFunctions, List<Context> inClassContext) {
        String signature;
        if (element instanceof CPPStructSpecifier) {
            Context context = parseClass((CPPStructSpecifier) element);
            if (context != null) {
                inClassContext.add(context);
            }
            return;
        }
        if (element instanceof CPPFunctionDefinition) {
            signature = parseFunction((CPPFunctionDefinition) element);
            if (signature != null) {
                outClassFunctions.add(signature);
            }
            return;
        }
        // A simple declaration classified as an inner class or enum returns nothing here and falls
        // through to the child loop, which reaches the nested struct or enum specifier through
        // recursion.
        if (element instanceof CPPSimpleDeclaration) {
            String type = getStructDeclarationType(element);
            if (FIELD.equals(type)) {
                signature = parseField((CPPSimpleDeclaration) element);
                if (signature != null) {
                    outClassFields.add(signature);
                }
                return;
            }
            if (METHOD.equals(type)) {
                // Out-of-class method declarations are namespace-qualified token by token, unlike
                // definitions, which go through parseFunction.
                signature = replaceNameByNamespace((CPPSimpleDeclaration) element);
                if (signature != null) {
                    outClassFunctions.add(signature);
                }
                return;
            }
        }
        else if (element instanceof CPPEnumSpecifier) {
            Context context = parseEnum((CPPEnumSpecifier) element);
            if (context != null) {
                inClassContext.add(context);
            }
            return;
        }
        for (PsiElement child : element.getChildren()) {
            parseElement(child, outClassFields, outClassFunctions, inClassContext);
        }
    }

    /**
     * Joins every child except the body with spaces and always prepends the word "class", even for
     * a struct or union. The result ends with a space.
     */
    private String getClassSignature(CPPStructSpecifier clazz) {
        List<String> signature = new ArrayList<>();
        String name = clazz.getName();
        for (PsiElement child : clazz.getChildren()) {
            // signature excludes the body
            if (child instanceof CPPStructBody) {
                continue;
            }
            // if name and namespace both exist, add namespace and name
            if (child.getText().equals(name) && clazz.getNamespace().size() != 0) {
                String namespace = clazz.getNamespace().getFullName() + "::";
                signature.add(namespace + child.getText());
            } else {
                signature.add(child.getText());
            }
        }
        return "class " + String.join(" ", signature) + " ";
    }

    /**
     * Unlike parseFunction, this keeps all children and adds no trailing semicolon. Only the
     * declarator child is namespace-qualified.
     */
    private String getMethodSignature(CPPStructDeclaration declaration) {
        List<String> signature = new ArrayList<>();
        for (PsiElement child : declaration.getChildren()) {
            if (child instanceof CPPStructDeclarator && declaration.getNamespace().size() != 0) {
                String namespace = declaration.getNamespace().getFullName() + "::";
                signature.add(namespace + child.getText());
            } else {
                signature.add(child.getText());
            }
        }
        return String.join(" ", signature);
    }

    /**
     * Without a namespace the declaration text is returned unchanged. Otherwise it is rebuilt from
     * its leaf tokens, prefixing any leaf whose text contains the first identifier's text.
     */
    private String replaceNameByNamespace(CPPSimpleDeclaration declaration) {
        if (declaration.getNamespace().size() == 0) {
            return declaration.getText();
        }
        CPPIdentifier nameElement = PsiTreeUtil
                .findChildOfType(declaration, CPPIdentifier.class);
        if (nameElement != null) {
            List<String> ret = new ArrayList<>();
            String name = nameElement.getText();
            Collection<LeafPsiElement> leafs = PsiTreeUtil
                    .findChildrenOfType(declaration, LeafPsiElement.class);
            for (LeafPsiElement leaf : leafs) {
                if (leaf.getText().contains(name)) {
                    String namespace = declaration.getNamespace().getFullName();
                    ret.add(namespace + "::" + leaf.getText());
                } else {
                    ret.add(leaf.getText());
                }
            }
            // Leaves are joined with no separator, so spacing comes only from whitespace leaves in
            // the tree. For example, `void init();` in namespace `net` becomes `void
            // net::init();`.
            return String.join("", ret);
        }
        return declaration.getText();
    }

    private Context parseEnum(CPPEnumSpecifier enumClass) {
        // The budget is checked and decremented before any parsing, so each call that passes
        // counts, whether the enum is top-level or nested in a class.
        if (maxEnumNumber <= 0) {
            return null;
        }
        maxEnumNumber--;

        String enumName = enumClass.getName();
        List<String> enumSignatureList = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        Collection<LeafPsiElement> leafs = PsiTreeUtil
                .findChildrenOfType(enumClass, LeafPsiElement.class);
        // Header tokens are collected up to the opening brace. The name check runs first so a
        // namespaced name is qualified, and the brace stops the loop so enumerator tokens stay out
        // of the signature.
        for (LeafPsiElement child : leafs) {
            // if name and namespace both exist, add namespace and name
            if (child.getText().equals(enumName) && enumClass.getNamespace().size() != 0) {
                String namespace = enumClass.getNamespace().getFullName() + "::";
                enumSignatureList.add(namespace + child.getText());
            } else {
                if (child.getText().equals("{")) {
                    break;
                } else {
                    enumSignatureList.add(child.getText());
                }
            }
        }

        // Tokens are concatenated without separators, so the signature keeps the original spacing
        // only through whitespace leaves.
        String signature = String.join("", enumSignatureList);

        // Only direct children are scanned: each enumerator's text, plus any comment of at most 50
        // characters, becomes one line of the field block.
        for (PsiElement child: enumClass.getChildren()) {
            if (child instanceof CPPEnumerator) {
                fields.add(child.getText());
            } else if (child instanceof PsiComment) {
                if (child.getText().length() <= 50) {
                    fields.add(child.getText());
                }
            }
        }
        return new Context(signature, String.join("\n", fields), "", "", "");
    }

    private Context parseClass(CPPStructSpecifier clazz) {
        // Members before any access specifier take the default access: public in a struct or
        // union, non-public in a class.
        boolean access = !"class".equals(clazz.getFirstChild().getText());
        String classSignature = getClassSignature(clazz);
        CPPStructBody body = clazz.getStructBody();
        // A forward declaration has no body and yields no context; callers drop the null.
        if (body == null) {
            // declaration without body, e.g. class GetUrl;
            return null;
        }
        List<String> methods = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        String signature;
        List<Context> innerClasses = new ArrayList<>();

        for (PsiElement child : body.getChildren()) {
            // only get public members
            if (child.getFirstChild() instanceof CPPAccessSpecifier) {
                if ("public".equals(child.getFirstChild().getText())) {
                    access = true;
                } else {
                    access = false;
                }
                continue;
            }
            // Members are collected only while access is true. Methods and fields go into their
            // own lists, while nested classes and enums become child contexts, each parsed with
            // its own default access.
            if (child instanceof CPPStructDeclaration && access) {
                String type = getStructDeclarationType(child);
                if (METHOD.equals(type)) {
                    signature = getMethodSignature((CPPStructDeclaration) child);
                    methods.add(signature);
                } else if (FIELD.equals(type)) {
                    String field = child.getText();
                    fields.add(field);
                } else if (INNER_CLASS.equals(type)) {
                    CPPStructSpecifier innerClass = PsiTreeUtil
                            .findChildOfType(child, CPPStructSpecifier.class);
                    if (innerClass != null) {
                        Context classContext = parseClass(innerClass);
                        if (classContext != null) {
                            innerClasses.add(classContext);
                        }
                    }
                } else if (ENUM.equals(type)) {
                    CPPEnumSpecifier enumClass = PsiTreeUtil
                            .findChildOfType(child, CPPEnumSpecifier.class);
                    if (enumClass != null) {
                        // Nested enums draw on the same shared enum budget, so a class can lose
                        // its inner enum contexts if earlier enums used it up.
                        Context classContext = parseEnum(enumClass);
                        if (classContext != null) {
                            innerClasses.add(classContext);
                        }
                    }
                }
            }
            // Inline member definitions inside the class body are reduced to declaration lines and
            // added alongside the declared methods.
            if (child instanceof CPPFunctionDefinition && access) {
                String function = parseFunction((CPPFunctionDefinition) child);
                if (function != null) {
                    methods.add(function);
                }
            }
        }
        // Fields and methods are newline-joined in body order, and nested contexts hang off the
        // class context instead of being flattened into the file list.
        Context ret = new Context(classSignature,
                String.join("\n", fields), " ",
                String.join("\n", methods), "");
        ret.setInnerClasses(innerClasses);
        return ret;
    }

    /**
     * Returns a <FIM prefix content, FIM suffix content> tuple that surrouds
     * given cursor @offset in @psiFile.
     */
    public Pair<String, String> extractFimSurroundingText(@NotNull PsiFile psiFile, int offset) {
        // Without an enclosing function definition there is no split, and null is returned.
        Optional<CPPFunctionDefinition> functionDefinitionOptional =
                OhCppLanguageSupport.getFunctionDefinitionByOffSet(psiFile, offset);
        if (functionDefinitionOptional.isEmpty()) {
            log.info("[OhCppXlExtractor]: no function def found and no FIM SURROUNDING TEXT extracted!");
            return null;
        }

        CPPFunctionDefinition funcDef = functionDefinitionOptional.get();
        // The file offset is made relative to the function start. With the function starting at
        // 120 and offset 150, the prefix is the first 30 characters of the function text and the
        // suffix is the rest. The relative value must lie between 0 and the text length, or
        // substring throws.
        int startOffSet = funcDef.getTextRange().getStartOffset();
        String funcContent = funcDef.getText();
        return Pair.create(
                funcContent.substring(0, offset - startOffSet),
                funcContent.substring(offset - startOffSet));
    }

    /**
     * Returns a query string that is intended to be fired towards the remote
     * code search server to query any potential relevant cross file or project
     * wide code snippets.
     */
    public static String extractRemoteCodeSearchQuery(@NotNull PsiFile psiFile, int offset) {
        // The query is the text of the function around the offset, or null when the offset lies in
        // no function definition.
        Optional<CPPFunctionDefinition> functionDefinitionOptional =
                OhCppLanguageSupport.getFunctionDefinitionByOffSet(psiFile, offset);
        if (functionDefinitionOptional.isEmpty()) {
            log.info("[OhCppXlExtractor]: no function def found and no REMOTE CODE SEARCH QUERY extracted!");
            return null;
        }

        CPPFunctionDefinition funcDef = functionDefinitionOptional.get();
        return buildRagQuery(funcDef);
    }

    private static String buildRagQuery(CPPFunctionDefinition functionDefinition) {
        String funcContent = functionDefinition.getText();
        int funcLen = funcContent.length();
        // Text longer than the limit is cut to its first 3000 characters: a 4500-character
        // function keeps only its head. Text of exactly 3000 characters is returned whole.
        if (funcLen > QUERY_MAX_LEN) {
            return funcContent.substring(0, QUERY_MAX_LEN);
        }
        return funcContent;
    }
}
