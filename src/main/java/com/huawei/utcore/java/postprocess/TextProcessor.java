/*
 * Repairs the raw text of the generated test file. HTML4 entities such as &lt; are decoded and, if
 * the text changed, written to the file's document, committed to the PSI and saved. Then
 * no-argument void method names containing spaces are joined, rewriting the document after each
 * name.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class TextProcessor extends PostProcessor {
    /**
     * Group 1 starts with a letter or underscore, may hold word characters and spaces, and ends
     * with a word character: void should add user () captures should add user.
     */
    private static final Pattern TEST_NAME = Pattern.compile("void +([a-zA-Z_][\\w ]*\\w) *\\( *\\)");

    public TextProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        String text = testFile.getText();
        VirtualFile oldVf = FileUtils.getVirtualFile(testFile);
        final Document document = FileDocumentManager.getInstance().getDocument(oldVf);
        String replacedEscape = StringEscapeUtils.unescapeHtml4(text);
        if (!text.equals(replacedEscape)) {
            LogUtil.info("unescapeHtml4 for text");
            ApplicationUtil.runWriteAction(() -> {
                // Without a document for the file no write happens.
                if (document == null) {
                    return;
                }
                document.setText(replacedEscape);
                PsiDocumentManager.getInstance(project).commitDocument(document);
                FileDocumentManager.getInstance().saveDocument(document);
            });
        }
        // Names are searched in the text before unescaping, but the replacements apply to the
        // unescaped text.
        Matcher matcher = TEST_NAME.matcher(text);
        List<String> replaceList = new ArrayList<>();
        while (matcher.find()) {
            String group = matcher.group(1);
            if (group.contains(" ")) {
                replaceList.add(group);
            }
        }
        String replaced = replacedEscape;
        for (String replace : replaceList) {
            // The name is quoted so it is matched literally. Only the first occurrence of each name
            // is changed.
            replaced = replaced.replaceFirst(Pattern.quote(replace), Matcher.quoteReplacement(replace.replaceAll(" ", "")));
            // Each pass writes the whole accumulated text, so the document ends with every name
            // joined, e.g. shouldadduser.
            String finalReplaced = replaced;
            ApplicationUtil.runWriteAction(() -> {
                if (document == null) {
                    return;
                }
                document.setText(finalReplaced);
                PsiDocumentManager.getInstance(project).commitDocument(document);
                FileDocumentManager.getInstance().saveDocument(document);
            });
        }
    }
}
