/*
 * Post-processes model-generated ArkTS test code by parsing it as a real file next to the code
 * under test and letting a fixed chain of PSI editors repair it. postProcess first rewrites the
 * text's header through processImports, then writes the result to a uniquely named temporary file,
 * refreshes it into the virtual file system and gets its PsiFile. Each post-processor class in
 * ARKTS_POST_PROCESSORS is then built around one shared ArkTsUTFile and run in list order, so
 * later processors see earlier edits. The temporary file is deleted in every case, and on any
 * failure the caller gets the unmodified model text back.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.arkts.postprocess.AnnotationTypeFixPostProcessor;
import com.huawei.utcore.arkts.postprocess.ArkTsPostProcessor;
import com.huawei.utcore.arkts.postprocess.BeforeEachEmptyFixPostProcessor;
import com.huawei.utcore.arkts.postprocess.BracketFixPostProcessor;
import com.huawei.utcore.arkts.postprocess.ErrorExpectFixPostProcessor;
import com.huawei.utcore.arkts.postprocess.IgnoreMockFixPostProcessor;
import com.huawei.utcore.arkts.postprocess.ImportFixPostProcessor;
import com.huawei.utcore.arkts.postprocess.VerifyFixPostProcessor;
import com.huawei.utcore.arkts.postprocess.WhenFixPostProcessor;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.codeStyle.CodeStyleManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 鸿蒙测试用例后置处理工具类
 */
public class ArkTsPostProcessUtil {
    /**
     * Post-processor classes, run in this order. Each needs a constructor taking a single
     * ArkTsUTFile, since postProcess instantiates them with exactly that argument type.
     */
    private static final List<Class<? extends ArkTsPostProcessor>> ARKTS_POST_PROCESSORS = new ArrayList<>();

    static {
        ARKTS_POST_PROCESSORS.add(BracketFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(WhenFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(IgnoreMockFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(AnnotationTypeFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add((BeforeEachEmptyFixPostProcessor.class));
        ARKTS_POST_PROCESSORS.add(ImportFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(VerifyFixPostProcessor.class);
        ARKTS_POST_PROCESSORS.add(ErrorExpectFixPostProcessor.class);
    }

    /**
     * arkTS后置处理方法
     *
     * @param llmGeneratedText 模型生成的测试代码
     * @param srcFunction      被测方法
     * @return String后置处理后的测试代码
     */
    public static String postProcess(String llmGeneratedText, PsiElement srcFunction) {
        // Only functions and field definitions are supported; any other element, or empty text,
        // yields an empty string rather than the original text.
        if (!(srcFunction instanceof JavaScriptFunction) && !(srcFunction instanceof JavaScriptFieldDefinition)) {
            return "";
        }
        if (StringUtils.isEmpty(llmGeneratedText)) {
            return "";
        }
        // The path holds a random UUID, so concurrent calls for the same function do not collide
        // on disk.
        String filePath = ReadAction.compute(() -> getTempTestFilePath(srcFunction));
        try {
            PsiFile testFile = createParsedPsiFileFromText(srcFunction, processImports(llmGeneratedText, srcFunction),
                    filePath);
            // A null or non-JavaScript PsiFile means the text could not be parsed as expected, so
            // the model text is returned unchanged.
            if (!(testFile instanceof JavaScriptFile jsFile)) {
                return llmGeneratedText;
            }
            ArkTsUTFile arktsUtFile;
            // ArkTsUTFile gets exactly one non-null source: the function or the field definition,
            // matching the branch taken.
            if (srcFunction instanceof JavaScriptFunction) {
                arktsUtFile = ReadAction.compute(() -> new ArkTsUTFile(jsFile, (JavaScriptFunction) srcFunction, null));
            } else {
                arktsUtFile = ReadAction.compute(() -> new ArkTsUTFile(jsFile, null,
                        (JavaScriptFieldDefinition) srcFunction));
            }
            List<Object> initArgs = List.of(arktsUtFile);
            // Classes that cannot be instantiated produce an empty Optional and are skipped
            // silently, so one broken processor does not stop the others.
            ARKTS_POST_PROCESSORS.stream()
                    .map(cls -> ArkTsContextUtil.getInstance(cls, List.of(ArkTsUTFile.class),
                            initArgs))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(ArkTsPostProcessor::arktsPostProcessInWriteAction);
            // The result is read from the PSI after all processors have edited it, not from the
            // text that was written to disk.
            return testFile.getText();
        } catch (Exception e) {
            LogUtil.error("ArkTsPostProcessUtil postProcess error,llmGeneratedText is" + llmGeneratedText, e);
            return llmGeneratedText;
        } finally {
            // Runs after a successful return and after a caught exception alike, so no temp_ file
            // is left beside the source file.
            FileUtils.deleteFile(filePath);
        }
    }

    /**
     * Replaces everything up to and including the first line containing "describe(" with a
     * generated header: context imports, the hypium test-framework import, the component import,
     * and the test function and suite declarations. The lines after that line follow the header,
     * appended directly without an added newline. For example, with five lines and "describe(" on
     * the third, only the last two lines are kept. If no such line exists, or it is the last line,
     * the text is returned unchanged, as it is for field definitions.
     */
    private static String processImports(String llmGeneratedText, PsiElement srcFunction) {
        if (srcFunction instanceof JavaScriptFunction function) {
            String[] lines = llmGeneratedText.split("\n");
            int index = -1;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].contains("describe(")) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return llmGeneratedText;
            }
            if (index + 1 >= lines.length) {
                return llmGeneratedText;
            }
            // The header is built inside a read action because the ArkTsContextUtil calls read the
            // PSI of the function under test.
            return ReadAction.compute(() -> ArkTsContextUtil.getImportInformation(function)
                    + "\nimport { describe, beforeAll, beforeEach, afterEach, afterAll, it, expect, MockKit, when, " +
                    "ArgumentMatchers } from '@ohos/hypium';\n"
                    + ArkTsContextUtil.getOriginalComponentImport(function)
                    + "\n"
                    + ArkTsContextUtil.getTestFunctionDeclaration(function)
                    + ArkTsContextUtil.getTestSuiteDeclaration(function)) + Arrays.stream(lines)
                    .skip(index + 1)
                    .collect(Collectors.joining("\n"));
        } else {
            return llmGeneratedText;
        }
    }

    /**
     * Reformats the whole file in a write action with the project's code style. It stops early if
     * no Document backs the file, because reformatting works on the document text.
     */
    private static void formatPsiFile(PsiFile psiFile) {
        Project project = psiFile.getProject();
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document == null) {
            return;
        }
        CodeStyleManager codeStyleManager = CodeStyleManagerImpl.getInstance(project);
        WriteAction.run(() -> codeStyleManager.reformat(psiFile, true));
    }

    /**
     * 获取临时测试用例文件的位置：被测文件所在目录/temp_uuid加测试文件名
     *
     * @param srcFunction 被测方法
     * @return 临时测试用例文件的位置
     */
    public static String getTempTestFilePath(PsiElement srcFunction) {
        // Unsupported elements give an empty path instead of a location next to the source.
        if (!(srcFunction instanceof JavaScriptFunction) && !(srcFunction instanceof JavaScriptFieldDefinition)) {
            return "";
        }
        String fileName = ArkTsContextUtil.getTestFileName(srcFunction);
        String dirPath = ReadAction.compute(() -> srcFunction.getContainingFile()
                .getContainingDirectory()
                .getVirtualFile()
                .getPath()
        );
        // Produces "<source directory>/temp_<uuid><test file name>", with no separator between the
        // UUID and the name. The temporary test therefore sits in the same directory as the
        // source, so relative imports resolve as they would for a real test.
        return dirPath + "/temp_" + UUID.randomUUID() + fileName;
    }

    /**
     * 将模型生成的测试代码写入临时文件并返回psi
     *
     * @param srcFunction      被测方法
     * @param llmGeneratedText 模型生成的测试代码
     * @param filePath         临时测试用例文件的位置
     * @return 临时测试用例文件对应的PsiFile
     */
    public static PsiFile createParsedPsiFileFromText(PsiElement srcFunction,
                                                      String llmGeneratedText, String filePath) {
        Project project = srcFunction.getProject();
        File testFile = new File(filePath);
        // The text is written to disk first. The forced synchronous refresh makes the virtual file
        // system see the new file before the PSI lookup below; without it, findFile could miss the
        // file or see stale content.
        FileUtils.writeFile(testFile, llmGeneratedText);
        FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(testFile, true));
        VirtualFile virtualFile = FileUtils.getVirtualFile(new File(filePath), true);
        // findFile can return null, which postProcess treats as unparseable text.
        return ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
    }
}
