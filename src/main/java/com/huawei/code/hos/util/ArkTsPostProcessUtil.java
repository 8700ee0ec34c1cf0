/*
 * Cleans up generated ArkTS test code. The text is written to a temporary file next to the source
 * function and parsed into a syntax tree. A fixed chain of post-processors then runs over that
 * tree, and the result is reformatted and returned as text. The temporary file is deleted after
 * each attempt, and any failure returns the input text unchanged.
 */
package com.huawei.code.hos.util;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.postprocess.impl.AnnotationTypeFixPostProcessor;
import com.huawei.code.hos.postprocess.impl.BeforeEachEmptyFixPostProcessor;
import com.huawei.code.hos.postprocess.impl.BracketFixPostProcessor;
import com.huawei.code.hos.postprocess.impl.IgnoreMockFixPostProcessor;
import com.huawei.code.hos.postprocess.impl.ImportFixPostProcessor;
import com.huawei.code.hos.postprocess.impl.VerifyFixPostProcessor;
import com.huawei.code.hos.postprocess.impl.WhenFixPostProcessor;
import com.huawei.utcore.common.utils.FileUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTsPostProcessUtil {

    private static final Logger log = LoggerFactory.getLogger(ArkTsPostProcessUtil.class);

    /**
     * Processors run in this list order, each on the tree left by the previous one. Each class
     * needs a constructor taking a single ArktsUtFile.
     */
    private static final List<Class<? extends ArktsPostProcessor>> ARKTS_POST_PROCESSORS = new ArrayList<>();

    static {
        ARKTS_POST_PROCESSORS.add(WhenFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(IgnoreMockFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(AnnotationTypeFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(ImportFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(BeforeEachEmptyFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(VerifyFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(BracketFixPostProcessor.class);
    }

    /**
     * postprocess the generated arkts content
     *
     * @param llmGeneratedText input code
     * @param srcFunction      scr function
     * @return post process content
     */
    public static String postProcess(String llmGeneratedText, PsiElement srcFunction) {
        // Non-function sources and empty text return an empty string before any file is written.
        if (!(srcFunction instanceof JavaScriptFunction)) {
            return "";
        }

        if (StringUtils.isEmpty(llmGeneratedText)) {
            return "";
        }

        String filePath = filePath(srcFunction);
        try {
            // 1. create temp file
            PsiFile testFile = createParsedPsiFileFromText(srcFunction, llmGeneratedText, filePath);
            // When the temp file does not parse as an ArkTS file, the text is returned as is. The
            // finally block still deletes the file.
            if (!(testFile instanceof JavaScriptFile)) {
                return llmGeneratedText;
            }

            // 2. apply PostProcess to javascript file
            ArktsUtFile arktsUtFile = new ArktsUtFile((JavaScriptFile) testFile, (JavaScriptFunction) srcFunction);
            List<Object> initArgs = List.of(arktsUtFile);
            // A processor whose construction fails is dropped silently and the rest still run,
            // each through arktsPostProcessInWriteAction.
            ARKTS_POST_PROCESSORS.stream()
                    .map(cls -> ArkTSContextUtil.getInstance(cls, List.of(ArktsUtFile.class), initArgs))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(ArktsPostProcessor::arktsPostProcessInWriteAction);
            formatPsiFile(testFile);
            return testFile.getText();
        } catch (Exception e) {
            log.error("ArkTsPostProcessUtil postProcess error,llmGeneratedText is {}", llmGeneratedText);
        } finally {
            // Runs on every exit path, including the early return above, so deletion is attempted
            // each time.
            removeTempFile(filePath);
        }

        return llmGeneratedText;
    }

    /**
     * Skips reformatting when the file has no backing document. The true flag lets the formatter
     * change only whitespace.
     */
    private static void formatPsiFile(PsiFile psiFile) {
        Project project = psiFile.getProject();
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document == null) {
            return;
        }
        CodeStyleManager manager = CodeStyleManager.getInstance(project);
        manager.reformat(psiFile, true);
    }

    /**
     * Joins the source file's directory, temp_ and the test file name. For example,
     * /proj/src/Foo.ets holding class Foo gives /proj/src/temp_FooTest.ets.
     */
    public static String filePath(PsiElement srcFunction) {
        if (!(srcFunction instanceof JavaScriptFunction)) {
            return "";
        }
        String fileName = ArkTSContextUtil.getTestFileName((JavaScriptFunction) srcFunction);
        String dirPath = srcFunction.getContainingFile().getContainingDirectory().getVirtualFile().getPath();
        return dirPath + "/temp_" + fileName;
    }

    public static PsiFile createParsedPsiFileFromText(PsiElement srcFunction, String llmGeneratedText, String filePath) {
        Project project = srcFunction.getProject();
        File testFile = new File(filePath);
        FileUtils.writeFile(testFile, llmGeneratedText);

        // refresh the file system
        FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(testFile, true));

        VirtualFile virtualFile = FileUtils.getVirtualFile(new File(filePath), true);
        return PsiManager.getInstance(project).findFile(virtualFile);
    }

    public static void removeTempFile(String filePath) {
        File testFile = new File(filePath);
        FileUtil.delete(testFile);
    }
}
