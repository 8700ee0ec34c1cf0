/*
 * Reads Go PSI trees to list imports, find function and method declarations, describe receivers
 * and packages, and locate the Go SDK root. Most lookups use PsiTreeUtil.findChildrenOfType, which
 * walks every descendant of the file. Several methods build on others here:
 * findFunctionAndMethodByName on the editor-based getAllFunctions, getFunctionsByFuncNames on the
 * project-based getAllFunctions, and findTargetFuncOrMethodContent on findTargetFuncOrMethod. Only
 * getPackageName takes a read action itself; the other methods acquire none.
 */
package com.huawei.utcore.go.agent.util;

import com.goide.psi.GoFile;
import com.goide.psi.GoFunctionDeclaration;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.goide.psi.GoImportSpec;
import com.goide.psi.GoMethodDeclaration;
import com.goide.psi.GoPointerType;
import com.goide.psi.GoType;
import com.goide.sdk.GoSdk;
import com.goide.sdk.GoSdkService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class GoAstUtils {
    private static final Logger LOG = Logger.getInstance(GoAstUtils.class);

    /**
     * 获取import
     *
     * @param goFile  GoFile
     * @return importStr
     */
    public static String parseImports(GoFile goFile) {
        // Each import spec's source text is kept as written, so an aliased import keeps its alias.
        // A file with no imports yields an empty string.
        List<String> importLists = new LinkedList<>();
        List<GoImportSpec> imports = goFile.getImports();
        for (GoImportSpec e : imports) {
            importLists.add(e.getText());
        }
        return String.join("\n", importLists);
    }

    /**
     * Get the receiver of method
     *
     * @param declaration function or method
     * @return If it is a method, return receiver, else empty string
     */
    public static String parseReceiver(GoFunctionOrMethodDeclaration declaration) {
        // Plain functions get "". A pointer receiver returns only the pointee type text, so
        // "*Service" becomes "Service". A value receiver returns the whole receiver element text
        // rather than just its type.
        if (declaration instanceof GoMethodDeclaration) {
            GoMethodDeclaration method = (GoMethodDeclaration) declaration;
            GoType type = method.getReceiver().getType();
            if (type instanceof GoPointerType) {
                GoPointerType pointerType = (GoPointerType) type;
                return pointerType.getType().getText();
            }
            return method.getReceiver().getText();
        }
        return "";
    }

    /**
     * 获取go 标准库根目录路径
     */
    public static String getGoRootPath(Project project) {
        GoSdkService sdkService = GoSdkService.getInstance(project);
        // The SDK is read with a null module; when no SDK or home URL is configured, null is
        // returned.
        GoSdk sdk = sdkService.getSdk(null);
        String homeUrl = sdk == null ? null : sdk.getHomeUrl();
        if (homeUrl == null) {
            return null;
        }
        String prefix = "file://";
        return homeUrl.substring(prefix.length()).trim();
    }

    /**
     * 判断指定路径的文件是否是Go标准库的文件
     */
    public static boolean isFromStandardLibrary(String path, String goRootPath) {
        // This is a plain string-prefix test, and a null root always gives false. For example,
        // "/usr/local/go/src/fmt/print.go" with root "/usr/local/go" gives true.
        return goRootPath != null && path.startsWith(goRootPath);
    }

    /**
     * Returns the first exact name match from getAllFunctions(editor). That list puts functions
     * before methods, so a function wins over a method with the same name. A null editor or blank
     * name gives null.
     */
    public static GoFunctionOrMethodDeclaration findFunctionAndMethodByName(Editor editor, String functionName) {
        if (editor == null || StringUtils.isBlank(functionName)) {
            return null;
        }
        List<GoFunctionOrMethodDeclaration> allFunctions = getAllFunctions(editor);
        for (GoFunctionOrMethodDeclaration function : allFunctions) {
            if (functionName.equals(function.getName())) {
                return function;
            }
        }
        return null;

    }

    /**
     * 获取文件中的所有方法和函数
     */
    public static List<GoFunctionOrMethodDeclaration> getAllFunctions(Editor editor) {
        // Every early return hands back this empty, mutable list, so callers never receive null.
        List<GoFunctionOrMethodDeclaration> functions = new ArrayList<>();
        if (editor == null) {
            return functions;
        }

        Project project = editor.getProject();
        if (project == null) {
            return functions;
        }

        // The PSI file comes from the editor's document. A non-Go document, such as a text file,
        // yields the empty list.
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (!(psiFile instanceof GoFile)) {
            return functions;
        }

        GoFile goFile = (GoFile) psiFile;

        // Functions are added first and methods second. Order inside each group is tree order, and
        // grouping does not follow source position.
        Collection<GoFunctionDeclaration> functionDeclarations = PsiTreeUtil.findChildrenOfType(goFile,
                GoFunctionDeclaration.class);
        functions.addAll(functionDeclarations);

        Collection<GoMethodDeclaration> methodDeclarations = PsiTreeUtil.findChildrenOfType(goFile,
                GoMethodDeclaration.class);
        functions.addAll(methodDeclarations);
        return functions;
    }

    public static String getPackageName(GoFunctionOrMethodDeclaration declaration) {
        // The lambda needs an effectively final holder for its result. runReadAction runs
        // synchronously, so the value is set before it is read below. A non-Go containing file
        // leaves the default "".
        AtomicReference<String> result = new AtomicReference<>("");
        // The containing file and its package name are both read under the read lock.
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiFile file = declaration.getContainingFile();
            if (file instanceof GoFile) {
                result.set(((GoFile) file).getPackageName());
            }
        });
        return result.get();
    }

    /**
     * get all function names
     */
    public static List<String> getAllFunctionNames(GoFile goFile) {
        // Only plain functions are collected; methods are left out. Names are sorted
        // alphabetically, not kept in source order.
        List<String> funcNames = new ArrayList<>();
        Collection<GoFunctionDeclaration> functions = PsiTreeUtil.findChildrenOfType(goFile,
                GoFunctionDeclaration.class);
        for (GoFunctionDeclaration e : functions) {
            funcNames.add(e.getName());
        }
        Collections.sort(funcNames);
        return funcNames;
    }

    /**
     * 获取所有函数名和PsiElement
     */
    public static Map<String, GoFunctionDeclaration> getAllFunctions(Project project, VirtualFile virtualFile) {
        // Keys are function names and methods are excluded. If two declarations share a name, the
        // one visited later replaces the earlier one.
        Map<String, GoFunctionDeclaration> map = new HashMap<>();
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        Collection<GoFunctionDeclaration> declarations = PsiTreeUtil.findChildrenOfType(psiFile,
                GoFunctionDeclaration.class);
        for (GoFunctionDeclaration func : declarations) {
            map.put(func.getName(), func);
        }
        return map;
    }

    /**
     * 根据方法名，获取PsiElement
     *
     * @param project     当前项目
     * @param virtualFile 文件VirtualFile
     * @param funcNames   函数名列表
     */
    public static List<GoFunctionDeclaration> getFunctionsByFuncNames(Project project, VirtualFile virtualFile,
                                                                      List<String> funcNames) {
        Map<String, GoFunctionDeclaration> allFuncsMap = getAllFunctions(project, virtualFile);
        List<GoFunctionDeclaration> funcList = new ArrayList<>();
        // A name with no match adds a null entry, so the result keeps the same size and order as
        // funcNames.
        for (String funcName : funcNames) {
            funcList.add(allFuncsMap.get(funcName));
        }
        return funcList;
    }

    /**
     * 根据psiElement获取文件路径
     *
     * @param element psiElement
     * @return 绝对路径
     */
    public static String getFilePathByPsiElement(PsiElement element) {
        // Returns null when the element has no containing file, or when that file has no
        // VirtualFile, as with an in-memory PSI file.
        PsiFile containingFile = element.getContainingFile();
        if (containingFile == null) {
            return null;
        }
        VirtualFile virtualFile = containingFile.getVirtualFile();
        if (virtualFile == null) {
            return null;
        }
        return virtualFile.getPath();
    }

    /**
     * get current select method or function
     */
    public static GoFunctionOrMethodDeclaration getGoFunctionOrMethodBySelection(Editor editor,
                                                                                 GoFile goFile) {
        SelectionModel selectionModel = editor.getSelectionModel();
        // Only the selection start is used. Without a selection, this is the caret offset.
        int startOffset = selectionModel.getSelectionStart();
        PsiElement element = goFile.findElementAt(startOffset);
        if (element == null) {
            return null;
        }
        // Walks up from the leaf at the offset to the nearest enclosing declaration. An offset
        // outside every declaration, such as inside the import block, gives null.
        return PsiTreeUtil.getParentOfType(element,
                GoFunctionOrMethodDeclaration.class);
    }

    /**
     * virtualFile转Psi
     */
    public static GoFile virtualFileToGoFile(Project project, VirtualFile virtualFile) {
        if (virtualFile == null || project == null) {
            return null;
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        // A file that exists but is not Go, or a file PsiManager cannot find, returns null.
        if (psiFile instanceof GoFile) {
            return ((GoFile) psiFile);
        }
        return null;
    }

    /**
     * 根据函数名称（含Test函数），获取对应的函数/方法PsiElement
     *
     * @param goFile  GoFile
     * @param content 函数名（TestSub）
     * @return PSIElement
     */
    public static GoFunctionOrMethodDeclaration findTargetFuncOrMethod(GoFile goFile, String content) {
        Collection<GoFunctionOrMethodDeclaration> functions = PsiTreeUtil.findChildrenOfType(
                goFile, GoFunctionOrMethodDeclaration.class);
        for (GoFunctionOrMethodDeclaration function : functions) {
            String functionName = function.getName();
            // This is a substring match, not an equality test. Content "Sub" matches both "Sub"
            // and "TestSub", and whichever comes first in tree order is returned.
            if (functionName != null && functionName.contains(content)) {
                return function;
            }
        }
        return null;
    }

    /**
     * 根据函数名称（含Test函数），获取对应的函数/方法
     *
     * @param goFile  GoFile
     * @param content 函数名（TestSub）
     * @return String
     */
    public static String findTargetFuncOrMethodContent(GoFile goFile, String content) {
        GoFunctionOrMethodDeclaration declaration = findTargetFuncOrMethod(goFile, content);
        // Returns the full declaration text, including signature and body, or "" when nothing
        // matches.
        return declaration == null ? "" : declaration.getText();
    }
}
