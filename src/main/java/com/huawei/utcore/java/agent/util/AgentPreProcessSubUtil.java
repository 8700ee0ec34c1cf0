/*
 * Helpers that build JSON for the agent. They produce a file's context entry (its relative path
 * and document text), a comma-joined parameter list, and the public method signatures of the class
 * found at a file path together with those of its inner classes. PSI and document reads go through
 * ReadAction.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * agent pre 工具类
 * 提供给 agent pre 以及其 sub 逻辑时需要提供一些方法
 */
public class AgentPreProcessSubUtil {
    /**
     * 通过文件路径
     * 获取文件上下文, 通过 file_path 键值对存放
     */
    public static JSONObject getContexts(String filepath, Project project) {
        // The resulting entry has type "file", a path relative to the project base, the current
        // document text, and in_workspace set to true.
        VirtualFile virtualFile = FileUtil.getFileByPath(filepath, project);
        JSONObject file = new JSONObject();
        file.put("type", "file");
        String root = project.getBasePath();
        String filePath = "";
        if (root != null) {
            // The path is made relative to the project root with '/' separators. When the project
            // has no base path, file_path stays an empty string.
            filePath = com.intellij.openapi.util.io.FileUtil.getRelativePath(root, virtualFile.getPath(), '/');
        }
        file.put("file_path", filePath);
        // The document is fetched inside a read action, and its text, including any unsaved edits,
        // becomes the content.
        Document doc = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        String content = doc.getText();
        file.put("content", content);
        file.put("in_workspace", true);
        return file;
    }

    /**
     * 参数转换
     */
    public static String getParameterListString(JSONArray paramArray) {
        // Joins the array entries with ", " and adds no trailing separator. For example, ["int a",
        // "String b"] becomes "int a, String b", and an empty array gives "".
        StringBuilder result = new StringBuilder();
        for (int count = 0; count < paramArray.size(); count++) {
            result.append(paramArray.getString(count));
            if (count < paramArray.size() - 1) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    /**
     * 根据文件路径获取方法信息
     *
     * @param filePath 文件路径
     */
    public static JSONObject getMethodInfoByFilePath(String filePath, Project project) {
        LogUtil.info("getMethodInfoByFilePath{}", filePath);
        // When no class is found for the path, an empty JSON object is returned instead of null.
        PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
        if (psiClass == null) {
            LogUtil.error("getMethodInfoByFilePath psiClass is null");
            return new JSONObject();
        }
        List<PsiMethod> methods = PsiClassUtil.collectPublicMethods(psiClass);
        // A LinkedHashMap backing keeps signatures in insertion order: outer-class methods first,
        // then each inner class in the order getInnerClasses returns them.
        JSONObject methodObj = new JSONObject(new LinkedHashMap<>());
        PsiMethodUtil.getMethodSignature(methods, methodObj);
        // Only the direct inner classes are read here. Each one's public methods are added to the
        // same methodObj through getInnerMethodSignature.
        PsiClass[] innerClasses = ReadAction.compute(psiClass::getInnerClasses);
        // 内部类
        for (PsiClass innerClass : innerClasses) {
            List<PsiMethod> innerMethods = PsiClassUtil.collectPublicMethods(innerClass);
            PsiMethodUtil.getInnerMethodSignature(innerClass, innerMethods, methodObj);
        }
        LogUtil.info("return getMethodInfoByFilePath{}", methodObj);
        return methodObj;
    }
}
