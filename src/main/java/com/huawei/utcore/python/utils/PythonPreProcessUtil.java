/*
 * Collects a Python function's context into a map of task parameters. The map holds fixed
 * language, IDE and scene tags, the function's source and name, its file path, and the file's
 * import statements. For a method it also holds the class name and an outline of the class.
 * parseTaskParameters runs the collection under a read action and turns a RuntimeException into an
 * empty map. classOutline cuts every other method down to its header.
 */
package com.huawei.utcore.python.utils;

import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.UTScene;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyImportStatementBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Python 被测函数的前置处理：收集被测函数、所在类、文件的 import 等上下文，作为云端任务参数
 */
public class PythonPreProcessUtil {
    private PythonPreProcessUtil() {
    }

    /**
     * 解析单个任务参数
     *
     * @param pyFunction 被测函数
     * @return 被测依赖上下文信息；解析失败时为空
     */
    public static Map<String, Object> parseTaskParameters(@NotNull PyFunction pyFunction) {
        // PSI is read inside ReadAction. On failure the map comes back empty, so callers must
        // treat an empty map as a failed parse.
        try {
            return ReadAction.compute(() -> parse(pyFunction));
        } catch (RuntimeException e) {
            LogUtil.error("parsePythonTaskParameters error", e);
            return new HashMap<>();
        }
    }

    private static Map<String, Object> parse(PyFunction pyFunction) {
        Map<String, Object> taskParameters = new HashMap<>();
        taskParameters.put("language", Language.PYTHON.getValue());
        taskParameters.put("ide", IdeNameEnum.PYCHARM.getName());
        taskParameters.put("ut_scene", UTScene.PYTHON_V1.name());
        taskParameters.put("code", pyFunction.getText());
        taskParameters.put("source_method_name", pyFunction.getName());
        PsiFile file = pyFunction.getContainingFile();
        // The path key is left out when the file has no virtual file.
        if (file != null && file.getVirtualFile() != null) {
            taskParameters.put("source_method_file_path", file.getVirtualFile().getPath());
        }
        List<String> imports = new ArrayList<>();
        // Descendants are searched at any depth, so imports nested in functions or classes are
        // listed too, each trimmed of surrounding whitespace.
        for (PyImportStatementBase importElement : PsiTreeUtil.findChildrenOfType(file, PyImportStatementBase.class)) {
            imports.add(importElement.getText().trim());
        }
        taskParameters.put("source_file_import_info", imports);
        PyClass pyClass = pyFunction.getContainingClass();
        if (pyClass != null) {
            taskParameters.put("cls", pyClass.getName());
            // 类定义去掉其他方法体，只保留类头、类属性和方法签名
            taskParameters.put("source_method_class", classOutline(pyClass, pyFunction));
        }
        return taskParameters;
    }

    /**
     * Copies the class text and replaces each method except target with its header plus " ...".
     * Method offsets are made relative to the class start, so they index into text.
     */
    private static String classOutline(PyClass pyClass, PyFunction target) {
        String text = pyClass.getText();
        int offset = pyClass.getTextRange().getStartOffset();
        StringBuilder outline = new StringBuilder();
        int from = 0;
        for (PyFunction method : pyClass.getMethods()) {
            // The target is matched by identity and kept whole, including its body.
            if (method == target) {
                continue;
            }
            int start = method.getTextRange().getStartOffset() - offset;
            int end = method.getTextRange().getEndOffset() - offset;
            String methodText = text.substring(start, end);
            // For "def f(self):\n    return 1" the first ":\n" ends the header, giving "def
            // f(self): ...". A one-line method with no ":\n" is kept as it is.
            int headerEnd = methodText.indexOf(":\n");
            // The text between the previous method's end and this one's start, such as the class
            // header, attributes and blank lines, is copied unchanged.
            outline.append(text, from, start)
                .append(headerEnd < 0 ? methodText : methodText.substring(0, headerEnd + 1) + " ...");
            from = end;
        }
        // Appends whatever follows the last method.
        outline.append(text.substring(from));
        return outline.toString();
    }
}
