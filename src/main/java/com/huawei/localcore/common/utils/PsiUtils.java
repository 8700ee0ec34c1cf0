package com.huawei.localcore.common.utils;

import com.huawei.localcore.common.xl.XlContextBackgroundQueue;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocCommentOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Java PSI helpers of the completion context: the class at an offset, the project classes a class or a method
 * body refers to, and the signatures (class declaration, fields, constructors, methods) that stand for a class in
 * a prompt.
 */
public class PsiUtils {
    /**
     * The innermost class around an offset of a file.
     *
     * @param psiFile file
     * @param offset offset
     * @return the class, null when the offset is in no class
     */
    public static PsiClass getPsiClass(PsiFile psiFile, int offset) {
        if (psiFile == null) {
            return null;
        }
        PsiElement element = psiFile.findElementAt(offset);
        // findElementAt gives null at the end of the file (offset equal to its length). Stepping
        // back one character lets a caret there still find its class. Offset 0 is not retried.
        if (element == null && offset > 0) {
            element = psiFile.findElementAt(offset - 1);
        }
        // strict is false, so an element that is itself a class counts; a null element gives null.
        return PsiTreeUtil.getParentOfType(element, PsiClass.class, false);
    }

    /**
     * The class of a type when it is defined in the project's own sources.
     *
     * @param psiType type
     * @return the class, empty for primitives, library classes and unresolved types
     */
    public static Optional<PsiClass> getProjectClass(PsiType psiType) {
        // Primitives, arrays and null are not class types.
        if (!(psiType instanceof PsiClassType)) {
            return Optional.empty();
        }
        PsiClass psiClass = PsiTypesUtil.getPsiClass(psiType);
        // getPsiClass gives null for an unresolved type.
        return psiClass != null && isProjectFileExcludeLib(psiClass) ? Optional.of(psiClass) : Optional.empty();
    }

    /**
     * Whether a class is defined in a source file of the project (not in a library or the JDK).
     *
     * @param psiClass class
     * @return true when it is
     */
    public static boolean isProjectFileExcludeLib(PsiClass psiClass) {
        if (psiClass == null || psiClass.getContainingFile() == null) {
            return false;
        }
        VirtualFile file = psiClass.getContainingFile().getVirtualFile();
        if (file == null) {
            return false;
        }
        // The false argument checks the file as project content, so classes from libraries and the
        // JDK give false.
        return ModuleUtilCore.projectContainsFile(psiClass.getProject(), file, false);
    }

    /**
     * The classes declared inside a class.
     *
     * @param psiClass class
     * @return its inner classes
     */
    public static Set<PsiClass> parseInnerClasses(PsiClass psiClass) {
        // Direct inner classes only, in declaration order; psiClass must not be null.
        return new LinkedHashSet<>(Arrays.asList(psiClass.getInnerClasses()));
    }

    /**
     * The project classes whose types a method body uses before an offset (local variables, casts, ...), at most
     * limit of them; each type element is also queued for the file's cross-file cache.
     *
     * @param method method
     * @param psiFile file of the method
     * @param offset offset the body is read up to
     * @param limit most classes
     * @param cache cross-file cache of the file (may be null)
     * @return the classes, in the order they appear
     */
    public static List<PsiClass> parseMethodBodyBeforeOffset(PsiMethod method, PsiFile psiFile, int offset, int limit,
        XlContextFileCache cache) {
        List<PsiClass> result = new ArrayList<>();
        // No method, or one without a body (abstract, interface, native), gives an empty list.
        PsiCodeBlock body = method == null ? null : method.getBody();
        if (body == null) {
            return result;
        }
        // Descendants come in text order, including lambdas and anonymous classes inside the body.
        for (PsiTypeElement typeElement : PsiTreeUtil.findChildrenOfType(body, PsiTypeElement.class)) {
            // Checked before each element, so a limit of zero or less gives an empty list.
            if (result.size() >= limit) {
                break;
            }
            // Only types that start before the offset count; one starting exactly at it is
            // skipped.
            if (typeElement.getTextRange().getStartOffset() >= offset) {
                continue;
            }
            PsiClass psiClass = null;
            // A cached entry is used as is; a cached value that is not a class means no class for
            // this type.
            if (cache != null && cache.checkContains(typeElement)) {
                PsiElement cached = cache.getCacheClass(typeElement);
                psiClass = cached instanceof PsiClass ? (PsiClass) cached : null;
            } else {
                // On a miss the type is resolved here, now, and also queued so the cache has it
                // next time.
                psiClass = getProjectClass(typeElement.getType()).orElse(null);
                if (cache != null) {
                    // Queued on each miss until the background task fills the cache, so one
                    // element may be queued more than once; the queue drops tasks when full.
                    XlContextBackgroundQueue.addResolveTask(cache, typeElement, psiFile, true);
                }
            }
            // Keeps each class once, at its first appearance.
            if (psiClass != null && !result.contains(psiClass)) {
                result.add(psiClass);
            }
        }
        return result;
    }

    /**
     * The project classes a class refers to through the types of its fields, method parameters, return types and
     * code, at most max of them (the class itself not counted).
     *
     * @param psiClass class
     * @param max most classes
     * @return the classes
     */
    public static Set<PsiClass> parseClasses(PsiClass psiClass, int max) {
        // Insertion order, so classes keep the order of their first use.
        Set<PsiClass> result = new LinkedHashSet<>();
        Collection<PsiTypeElement> typeElements = PsiTreeUtil.findChildrenOfType(psiClass, PsiTypeElement.class);
        for (PsiTypeElement typeElement : typeElements) {
            // Duplicates do not add to the count; a max of zero or less gives an empty set.
            if (result.size() >= max) {
                break;
            }
            getProjectClass(typeElement.getType())
                .filter(found -> !found.equals(psiClass) && !PsiTreeUtil.isAncestor(psiClass, found, true))
                .ifPresent(result::add);
        }
        return result;
    }

    /**
     * The declaration of a class: its modifiers, kind, name, type parameters, extends and implements lists, and its
     * doc comment when asked.
     *
     * @param psiClass class
     * @param includeComments whether to put the doc comment first
     * @return the declaration, ending in " {"
     */
    public static String parseClass(PsiClass psiClass, boolean includeComments) {
        StringBuilder sb = new StringBuilder();
        // The doc comment goes first when asked, and is then kept out of the header below.
        appendDocComment(sb, psiClass, includeComments);
        PsiElement lBrace = psiClass.getLBrace();
        PsiElement start = psiClass.getModifierList() != null ? psiClass.getModifierList() : psiClass.getFirstChild();
        // The header starts at the first non-whitespace sibling after the doc comment, so the
        // comment is never repeated.
        if (psiClass.getDocComment() != null) {
            start = PsiTreeUtil.skipSiblingsForward(psiClass.getDocComment(), com.intellij.psi.PsiWhiteSpace.class);
        }
        if (lBrace != null && start != null) {
            // Offsets are relative to the class's own text. Example: class text "public class A {"
            // at file offset 100, modifier list also at 100, brace at 115 gives from 0 and to 15,
            // so "public class A " and then "{".
            int from = start.getTextRange().getStartOffset() - psiClass.getTextRange().getStartOffset();
            int to = lBrace.getTextRange().getStartOffset() - psiClass.getTextRange().getStartOffset();
            // max() keeps from at least 0; a brace before the start gives an empty slice rather
            // than a reversed range.
            sb.append(psiClass.getText(), Math.max(0, from), Math.max(from, to)).append("{");
        } else {
            // Without a brace in incomplete source the kind is not kept: interfaces and enums also
            // read "class Name {".
            sb.append("class ").append(psiClass.getName()).append(" {");
        }
        // Each line break, with the spaces and tabs around it, becomes one space, in the doc
        // comment too. "@Deprecated\n    public class A\n        extends B {" gives "@Deprecated
        // public class A extends B {".
        return sb.toString().replaceAll("[ \\t]*\\R[ \\t]*", " ").trim();
    }

    /**
     * The fields of a class as written (with their initialisers), at most max of them.
     *
     * @param psiClass class
     * @param includeComments whether to put each field's doc comment first
     * @param max most fields
     * @return the fields
     */
    public static Set<String> parseFields(PsiClass psiClass, boolean includeComments, int max) {
        Set<String> result = new LinkedHashSet<>();
        for (PsiField field : psiClass.getFields()) {
            // Equal texts collapse into one entry and do not count toward max; a max of zero or
            // less gives an empty set.
            if (result.size() >= max) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            appendDocComment(sb, field, includeComments);
            // The field's text after its doc comment: annotations, modifiers, type, name and
            // initialiser.
            sb.append(textWithoutDoc(field));
            result.add(sb.toString());
        }
        return result;
    }

    /**
     * The constructor signatures of a class, at most max of them.
     *
     * @param psiClass class
     * @param includeComments whether to put each doc comment first
     * @param max most constructors
     * @return the signatures
     */
    public static Set<String> parseConstructors(PsiClass psiClass, boolean includeComments, int max) {
        Set<String> result = new LinkedHashSet<>();
        for (PsiMethod constructor : psiClass.getConstructors()) {
            if (result.size() >= max) {
                break;
            }
            result.add(getMethodSignature(constructor, includeComments));
        }
        return result;
    }

    /**
     * The method signatures of a class (constructors among them), at most max of them.
     *
     * @param psiClass class
     * @param includeComments whether to put each doc comment first
     * @param max most methods
     * @return the signatures
     */
    public static Set<String> parseMethods(PsiClass psiClass, boolean includeComments, int max) {
        Set<String> result = new LinkedHashSet<>();
        // getMethods gives only the methods declared in this class, not inherited ones.
        for (PsiMethod method : psiClass.getMethods()) {
            if (result.size() >= max) {
                break;
            }
            result.add(getMethodSignature(method, includeComments));
        }
        return result;
    }

    /**
     * A method's signature as written, without its body: annotations, modifiers, type parameters, return type,
     * name, parameters and throws list, ending in ";".
     *
     * @param method method
     * @param includeComments whether to put the doc comment first
     * @return the signature
     */
    public static String getMethodSignature(PsiMethod method, boolean includeComments) {
        StringBuilder sb = new StringBuilder();
        appendDocComment(sb, method, includeComments);
        String text = textWithoutDoc(method);
        PsiCodeBlock body = method.getBody();
        // Without a body (abstract or interface methods) the text is kept whole, with its own ";".
        if (body != null) {
            int bodyStart = body.getTextRange().getStartOffset() - method.getTextRange().getStartOffset();
            // docLength is the doc comment plus the whitespace after it, which textWithoutDoc cut
            // off.
            int docLength = method.getText().length() - text.length();
            text = text.substring(0, Math.max(0, bodyStart - docLength)).stripTrailing() + ";";
        }
        return sb.append(text).toString();
    }

    private static void appendDocComment(StringBuilder sb, PsiDocCommentOwner owner, boolean includeComments) {
        PsiDocComment docComment = owner.getDocComment();
        // Nothing is added when not asked or when there is no doc comment; the newline keeps the
        // comment apart from what follows.
        if (includeComments && docComment != null) {
            sb.append(docComment.getText()).append('\n');
        }
    }

    private static String textWithoutDoc(PsiDocCommentOwner owner) {
        String text = owner.getText();
        PsiDocComment docComment = owner.getDocComment();
        if (docComment == null) {
            return text.trim();
        }
        // End of the doc comment, relative to the owner's text; min() keeps the cut inside the
        // text.
        int end = docComment.getTextRange().getEndOffset() - owner.getTextRange().getStartOffset();
        return text.substring(Math.min(end, text.length())).trim();
    }
}
