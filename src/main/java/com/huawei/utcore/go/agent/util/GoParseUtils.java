package com.huawei.utcore.go.agent.util;

import com.goide.GoLanguage;
import com.goide.psi.GoFile;
import com.goide.psi.GoFunctionDeclaration;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.goide.psi.GoMethodDeclaration;
import com.goide.psi.GoParameterDeclaration;
import com.goide.psi.GoReceiver;
import com.goide.psi.GoSignature;
import com.goide.psi.GoType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GoParseUtils {

    private static final Logger LOG = Logger.getInstance(GoParseUtils.class);

    /**
     * 获取文件
     * 
     * @param project 项目
     * @param path 文件路径
     * @return GoFile
     */
    public static GoFile getGoFileByFilePath(Project project, String path) {
        String basePath = project.getBasePath();
        if (StringUtils.isEmpty(basePath)) {
            return null;
        }

        // 尝试将绝对路径转换为相对路径
        String relativePath = path;
        // The path is treated as relative only when it starts with the base path followed by a
        // separator; for "/p/a.go" under "/p", the "+1" skips "/" and leaves "a.go".
        if (relativePath.startsWith(basePath) && relativePath.length() > basePath.length()
            && (relativePath.charAt(basePath.length()) == '/' || relativePath.charAt(basePath.length()) == '\\')) {
            relativePath = relativePath.substring(basePath.length() + 1); // +1 去掉分隔符
        }

        PsiFile psiFile = getFileFromRelativePath(project, relativePath);
        if (psiFile instanceof GoFile) {
            return (GoFile) psiFile;
        }
        return null;
    }

    /**
     * 从相对路径获取文件
     * 
     * @param project 项目
     * @param relativePath 相对路径
     * @return PsiFile
     */
    private static PsiFile getFileFromRelativePath(Project project, String relativePath) {
        // The relative path is resolved from the guessed project directory, which may differ from
        // project.getBasePath().
        VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
        if (baseDir == null) {
            return null;
        }

        VirtualFile virtualFile = baseDir.findFileByRelativePath(relativePath);
        if (virtualFile == null) {
            LOG.warn("Target file does not exist.");
            return null;
        }
        return PsiManager.getInstance(project).findFile(virtualFile);
    }

    /**
     * 根据文件路径获取方法/函数
     * 
     * @param project 项目
     * @param path 文件路径
     * @return Go方法/函数列表
     */
    public static List<GoFunctionOrMethodDeclaration> getFuncAndMethodsByFilePath(Project project, String path) {
        GoFile goFile = getGoFileByFilePath(project, path);
        // A null GoFile here is passed straight on to the tree search.
        return getAllFunctionsAndMethods(goFile);
    }

    /**
     * 获取所有函数
     * 
     * @param goFile Go文件
     * @return 函数列表
     */
    public static Collection<GoFunctionDeclaration> getAllFunctions(GoFile goFile) {
        return PsiTreeUtil.findChildrenOfType(goFile, GoFunctionDeclaration.class);
    }

    /**
     * 获取所有方法
     * 
     * @param goFile Go文件
     * @return 方法列表
     */
    public static Collection<GoMethodDeclaration> getAllMethods(GoFile goFile) {
        return PsiTreeUtil.findChildrenOfType(goFile, GoMethodDeclaration.class);
    }

    /**
     * 获取所有函数和方法
     * 
     * @param goFile Go文件
     * @return 函数和方法列表
     */
    public static List<GoFunctionOrMethodDeclaration> getAllFunctionsAndMethods(GoFile goFile) {
        Collection<GoFunctionOrMethodDeclaration> collection =
            PsiTreeUtil.findChildrenOfType(goFile, GoFunctionOrMethodDeclaration.class);
        // Functions and methods are copied together in tree order into a mutable list.
        return new ArrayList<>(collection);
    }

    /**
     * 获取接受者类型名称
     * 
     * @param receiver  接收者
     * @return 类型名称
     */
    public static String getReceiverTypeName(GoReceiver receiver) {
        GoType type = receiver.getType();
        if (type == null) {
            return "";
        }
        // The type text is kept as written, so a pointer receiver keeps its "*".
        return type.getText();
    }

    /**
     * 提取函数参数类型列表
     * 
     * @param signature 函数签名
     * @return 参数类型列表
     */
    public static List<String> extractParametersAsString(GoSignature signature) {
        List<String> paramsList = new ArrayList<>();
        List<GoParameterDeclaration> paramList = signature.getParameters().getParameterDeclarationList();

        // 检查是否为无参数情况
        if (paramList.isEmpty()) {
            return new ArrayList<>();
        }

        // 遍历每个参数并处理
        for (GoParameterDeclaration declaration : paramList) {

            // One entry is added per parameter name, so "a, b int" gives two "int" entries; an
            // unnamed parameter adds one entry, and a missing type adds "".
            GoType type = declaration.getType();
            String typeName = type != null ? type.getText() : "";

            // 添加参数类型到列表
            int count = Math.max(1, declaration.getParamDefinitionList().size());
            for (int i = 0; i < count; i++) {
                paramsList.add(typeName);
            }
        }

        return paramsList;
    }

    /**
     * 根据字符串创建文件
     * 
     * @param project 项目
     * @param text 字符串
     * @return  GoFile
     */
    public static GoFile createGoFileFromText(Project project, String text) {
        PsiFile psiFile =
            PsiFileFactory.getInstance(project).createFileFromText("", GoLanguage.INSTANCE, text);
        if (!(psiFile instanceof GoFile)) {
            return null;
        }
        return (GoFile) psiFile;
    }
}
