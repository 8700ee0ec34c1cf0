/*
 * Renders the IDE's internal "Class" file template for a given name and package, parses the text
 * into a Java PSI file, and keeps the template's comments so callers can reuse them. All the work
 * runs in the constructor: it merges the template text, then createClass parses it, finds the main
 * class, and records the first comment inside that class and the first separate comment of the
 * file. The two getters afterwards return those texts, or null when the template produced no such
 * comment.
 */
package com.huawei.utcore.java.codegen;

import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiFileUtil;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClassLoaderUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class CodeCommentHandler {
    private static final String TEMPLATE_NAME = "Class";
    private PsiClass psiClass;
    private String fileComment;
    private String classComment;

    public CodeCommentHandler(Project project, String fileName, String packageName) {
        Map<String, Object> propsMap = new HashMap<>();
        // Starts from the project's default template properties so that template variables other
        // than NAME and PACKAGE_NAME still resolve.
        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();
        FileTemplateUtil.putAll(propsMap, properties);
        propsMap.put("NAME", fileName);
        // With one argument, isNoneBlank behaves like isNotBlank, so a null, empty or
        // whitespace-only package name is simply not put into the map.
        if (StringUtils.isNoneBlank(packageName)) {
            propsMap.put("PACKAGE_NAME", packageName);
        }
        FileTemplate template = FileTemplateManager.getInstance(project).getInternalTemplate(TEMPLATE_NAME);
        String mergedText = "";
        try {
            // Merges the template under FileTemplateUtil's class loader. On IOException the error
            // is logged and mergedText stays empty, and that empty text still goes on to
            // createClass.
            mergedText = ClassLoaderUtil.computeWithClassLoader(FileTemplateUtil.class.getClassLoader(),
                    () -> template.getText(propsMap));
        } catch (IOException e) {
            LogUtil.error("mergeText error", e);
        }
        String templateText = StringUtil.convertLineSeparators(mergedText);
        createClass(project, templateText, fileName);
    }

    private void createClass(Project project, String content, String fileName) throws IncorrectOperationException {
        PsiFile psiFile = PsiFileUtil.createPsiJavaFile(project, fileName, content);
        Optional<PsiJavaFile> javaFile = FileUtil.getOptionalJavaFile(psiFile);
        Optional<PsiClass> optionalClass = javaFile.flatMap(PsiClassUtil::getMainClass);

        // Fails when the parsed text is not a Java file or holds no main class; the message
        // includes the parsed text so the template output can be inspected.
        if (javaFile.isEmpty() || optionalClass.isEmpty()) {
            throw new IncorrectOperationException(
                    "This template did not produce a Java class or an interface\n" + psiFile.getText());
        }
        PsiJavaFile psiJavaFile = javaFile.get();
        // Reformatting is only queued for later, so the comment texts read below come from the
        // file as parsed, before any reformat.
        ApplicationUtil.invokeLater(() -> CodeStyleManager.getInstance(project)
                .scheduleReformatWhenSettingsComputed(psiJavaFile));
        psiClass = optionalClass.get();
        // findChildOfType does a depth-first search under the class, so a doc comment attached to
        // the class is found before any comment in its body.
        PsiComment psiClassComment = PsiTreeUtil.findChildOfType(psiClass, PsiComment.class);
        if (psiClassComment != null) {
            classComment = psiClassComment.getText();
        }

        PsiComment psiFileComment = PsiTreeUtil.findChildOfType(psiJavaFile, PsiComment.class);
        // When the template has no header before the class, the file's first comment is that same
        // class comment. The identity check then keeps fileComment null, so the text is not
        // reported twice.
        if (psiFileComment != null && psiFileComment != psiClassComment) {
            fileComment = psiFileComment.getText();
        }
    }

    public String getFileComment() {
        return fileComment;
    }

    public String getClassComment() {
        return classComment;
    }
}
