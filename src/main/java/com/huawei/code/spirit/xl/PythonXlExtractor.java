/*
 * Builds cross-file class context around a cursor offset in a Python file. It finds the function
 * under the cursor, resolves the classes its references point to, and renders each class as a
 * Context with its header, public fields, constructors and method signatures.
 * getDependencyPyClassContext drives this: it tries an optional cache first, falls back to
 * PythonResolveTool, and queues background resolution for cache misses. getFimSurroundText
 * separately splits the enclosing function's text at the cursor.
 */
package com.huawei.code.spirit.xl;

import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.model.FimText;
import com.huawei.localcore.common.xl.XlContextBackgroundQueue;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyReferenceExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonXlExtractor {
    private static final Logger log = LoggerFactory.getLogger(PythonXlExtractor.class);
    /**
     * Caps fields, constructors and methods per class at 20 each, and also serves as
     * PythonResolveTool's resolve limit.
     */
    private static final int MAX_CLASS_FIELD_NUM = 20;
    private static final char LINE_BREAK = '\n';
    private static final String KEY_CONTEXT_IN_DEPENDENCY = "contextInDependency";
    /**
     * Budget compared against the summed getContextLength of the selected contexts.
     */
    private static final int MAX_XL_CONTEXT_TOKEN_NUM = 13072;

    /**
     * Retrieve context for the target file
     *
     * @param project
     * @param psiFile
     * @param offset
     * @return
     */
    public static List<Pair<Context, List<String>>> getDependencyPyClassContext(
        Project project,
        PsiFile psiFile,
        int offset,
        XlContextFileCache cache
    ) {
        // Fetch current element that the cursor navigates to.
        PsiElement elementAtCursor = ReadAction.compute(() -> psiFile.findElementAt(offset - 1));

        // Find the function that contains the cursor.
        PyFunction currentFunction = ReadAction.compute(() -> findContainingFunction(elementAtCursor, psiFile));
        // A cursor outside any function yields no context.
        if (currentFunction == null) {
            return new ArrayList<>();
        }

        try {
            // The whole resolve-and-extract pass runs in one read action and yields contexts
            // deduplicated by class signature.
            List<Context> contextInDependencyList = ReadAction.compute(() ->
                getPyClassContext(currentFunction, project, psiFile, cache)
            );

            List<Pair<Context, List<String>>> candidates = new ArrayList<>();
            int xlContextLength = 0;

            for (Context context : contextInDependencyList) {
                // Greedy prefix: the loop stops at the first context that would overflow instead
                // of skipping it. With lengths 8000, 6000 and 1000, only the first is kept,
                // because 14000 exceeds 13072, and the 1000 is never tried.
                if (xlContextLength + context.getContextLength() > MAX_XL_CONTEXT_TOKEN_NUM) {
                    break;
                }

                candidates.add(new Pair<>(context, new ArrayList<>(List.of(KEY_CONTEXT_IN_DEPENDENCY))));
                xlContextLength += context.getContextLength();
            }

            // Reversed so the earliest-found context comes last.
            Collections.reverse(candidates);

            return candidates;
        } catch (Exception e) {
            log.error("Exception happened when extracting crossfile contexts:", e);
            return new ArrayList<>();
        }
    }

    public static FimText getFimSurroundText(PsiFile psiFile, int offset) {
        // Clamping to zero keeps an offset of 0 at a valid position.
        PsiElement elementAtCursor = ReadAction.compute(() -> psiFile.findElementAt(Math.max(0, offset - 1)));
        PyFunction currentFunction = ReadAction.compute(() -> findContainingFunction(elementAtCursor, psiFile));

        if (currentFunction == null) {
            return new FimText("", "");
        }

        // File text and function range are read in one action so the offsets match the text they
        // index.
        Pair<String, TextRange> snapshot = ReadAction.compute(() ->
            new Pair<>(psiFile.getText(), currentFunction.getTextRange())
        );
        String fullText = snapshot.first;
        String fimAbove = "";
        String fimBelow = "";

        int start = snapshot.second.getStartOffset();
        int end = snapshot.second.getEndOffset();

        // Example: with a function range of 100 to 180 and an offset of 130, 30 characters fall
        // above and 50 below. An offset at or before the start leaves the above part empty, and
        // one at or after the end leaves the below part empty.
        if (start < offset) {
            fimAbove = fullText.substring(start, offset);
        }

        if (offset < end) {
            fimBelow = fullText.substring(offset, end);
        }

        return new FimText(fimAbove, fimBelow);
    }

    private static PyFunction findContainingFunction(PsiElement element, PsiFile psiFile) {
        // A cursor in whitespace, such as the blank line after a function body, is moved to the
        // element just before that whitespace, so it still maps to the function it follows.
        if (element instanceof PsiWhiteSpace) {
            int newOffset = element.getTextRange().getStartOffset();
            // Check for newOffset validity
            if (newOffset >= 0) {
                element = psiFile.findElementAt(newOffset - 1);
            }
        }

        // Returns the first function met while climbing, so inside a nested def the innermost
        // function is chosen.
        while (element != null) {
            if (element instanceof PyFunction) {
                return (PyFunction) element;
            }
            element = element.getParent();
        }

        return null;
    }

    /**
     * Appends an indented pass statement after the given lines.
     *
     * @param str
     * @return
     */
    public static String indentNonSpaceLines(String str) {
        // Turns a bare signature into a closed body, so "def f(self):" becomes that line followed
        // by a line holding four spaces and pass, with no trailing break. String.split drops
        // trailing empty lines.
        StringBuilder result = new StringBuilder();
        String[] lines = str.split(String.valueOf(LINE_BREAK));
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            result.append(line);
            result.append(LINE_BREAK);
        }

        // Close the signature with a pass body.
        result.append("    pass");

        return result.toString();
    }

    /**
     * Each trimmed entry ends with a line break, the last one included; an empty set gives an
     * empty string.
     */
    public static String stringifyFieldSet(Set<String> strings) {
        if (strings.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        strings.forEach(str -> append(sb, str.trim()));

        return sb.toString();
    }

    public static String stringifyMethodsSet(Set<String> strings) {
        if (strings.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        strings.forEach(str -> append(sb, indentNonSpaceLines(str.trim())));

        return sb.toString();
    }

    private static void append(StringBuilder sb, String text) {
        sb.append(text).append('\n');
    }

    /**
     * Extrace class context
     *
     * @param psiClass
     * @return
     */
    public static Context extractClassContext(PyClass psiClass) {
        if (psiClass == null) {
            return null;
        }

        // Use a stack for iterative traversal
        Stack<PyClass> classStack = new Stack<>();
        // Depth-first walk over every nesting level; each class reached gets its own Context, and
        // the Contexts are linked afterwards.
        classStack.push(psiClass);
        Context rootContext = null;
        Map<PyClass, Context> classContextMap = new HashMap<>();

        // Iterate the traversal process
        while (!classStack.isEmpty()) {
            PyClass currentClass = classStack.pop();

            // Extract signature, field, constructor and method
            String classSignature = PyPsiUtils.parsePyClass(currentClass, true);
            // Passing true keeps docstrings. PyPsiUtils drops fields whose names start with an
            // underscore and methods with a single leading underscore, but keeps dunder methods
            // such as __init__.
            Set<String> fields = PyPsiUtils.parseClassFields(currentClass, true, MAX_CLASS_FIELD_NUM);
            String fieldSignatures = stringifyFieldSet(fields);
            Set<String> constructor = PyPsiUtils.parseConstructors(currentClass, true, MAX_CLASS_FIELD_NUM);
            String constructorSignatures = stringifyMethodsSet(constructor);
            Set<String> methods = PyPsiUtils.parseMethods(currentClass, true, MAX_CLASS_FIELD_NUM);
            String methodSignatures = stringifyMethodsSet(methods);

            // 创建当前类的Context
            String virtualFilePath = currentClass.getContainingFile().getVirtualFile().getPath();
            Context currentContext = new Context(
                classSignature,
                fieldSignatures,
                constructorSignatures,
                methodSignatures,
                virtualFilePath
            );

            // An identity check marks the starting class, which is popped exactly once.
            if (currentClass == psiClass) {
                rootContext = currentContext;
            }

            // Map PyClass to Context for later use
            classContextMap.put(currentClass, currentContext);

            // Push inner classes onto the stack
            List<PyClass> innerClasses = Arrays.asList(currentClass.getNestedClasses());
            if (!innerClasses.isEmpty()) {
                for (PyClass innerClass : innerClasses) {
                    classStack.push(innerClass);
                }
            }
        }

        // Deal with relations between classes
        for (Map.Entry<PyClass, Context> entry : classContextMap.entrySet()) {
            // Nested contexts can only be attached once all of them exist. Each entry sets only
            // its own list, so HashMap order does not matter; lists follow getNestedClasses order,
            // and classes without nesting are left untouched.
            PyClass currentClass = entry.getKey();
            Context currentContext = entry.getValue();

            // Get list of inner classes and convert to contexts
            List<PyClass> innerClasses = Arrays.asList(currentClass.getNestedClasses());
            if (!innerClasses.isEmpty()) {
                List<Context> innerClassContexts = new ArrayList<>();
                for (PyClass innerClass : innerClasses) {
                    Context innerContext = classContextMap.get(innerClass);
                    if (innerContext != null) {
                        innerClassContexts.add(innerContext);
                    }
                }
                currentContext.setInnerClasses(innerClassContexts);
            }
        }

        return rootContext;
    }

    private static boolean isProjectClass(PyClass pyClass) {
        PsiFile psiFile = ReadAction.compute(pyClass::getContainingFile);
        if (psiFile == null) {
            return false;
        }

        VirtualFile virtualFile = ReadAction.compute(psiFile::getVirtualFile);
        if (virtualFile == null) {
            return false;
        }

        return ModuleUtilCore.projectContainsFile(pyClass.getProject(), virtualFile, false);
    }

    /**
     * Collects Contexts for classes referenced inside the function, deduplicated on class
     * signature text, so two classes rendered with an identical header and docstring count once.
     * An exception ends the scan, is logged, and the contexts gathered so far are returned.
     */
    private static List<Context> getPyClassContext(
        PyFunction function,
        Project project,
        PsiFile file,
        XlContextFileCache cache
    ) {
        List<Context> contexts = new ArrayList<>();
        Set<String> resolvedClass = new HashSet<>();
        try {
            // A fresh tool per call, so its seen-set and attempt limit cover this function only.
            PythonResolveTool tool = new PythonResolveTool(file, project, MAX_CLASS_FIELD_NUM);
            Collection<PyReferenceExpression> referenceExpressions = PsiTreeUtil.findChildrenOfType(
                function,
                PyReferenceExpression.class
            );

            for (PyReferenceExpression singleExpression : referenceExpressions) {
                // A cache hit short-circuits: a cached null context is skipped without trying the
                // resolve tool, and hits do not count against the tool's limit.
                if (cache != null && cache.checkContains(singleExpression)) {
                    Context context = cache.getCacheContext(singleExpression);
                    if (context != null && !resolvedClass.contains(context.getClassSignature())) {
                        contexts.add(context);
                        resolvedClass.add(context.getClassSignature());
                    }
                    continue;
                }

                // Null unless the text matches an import element and resolves to a class in
                // another project file; extractClassContext passes that null through.
                PyClass singleClass = tool.resolve(singleExpression);
                Context context = PythonXlExtractor.extractClassContext(singleClass);
                if (context != null && !resolvedClass.contains(context.getClassSignature())) {
                    contexts.add(context);
                    resolvedClass.add(context.getClassSignature());
                }
                // Every cache miss is queued, including references the tool rejected or that
                // produced no context.
                if (cache != null) {
                    // 添加到异步缓存表中
                    XlContextBackgroundQueue.addResolveTask(cache, singleExpression, file, true);
                }
            }
        } catch (Exception e) {
            log.error("There are some problem when get PyClassContext: ", e);
        }
        return contexts;
    }
}
