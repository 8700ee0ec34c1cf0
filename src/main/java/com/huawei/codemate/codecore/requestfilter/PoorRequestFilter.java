/*
 * Decides whether a completion request at the cursor should be dropped as low-value, either after
 * a typing pause or after Enter. Both entry points split the whole document text at an offset into
 * above and below text. They then run a fixed chain of Utils checks, where the first match logs a
 * reason and returns true. Otherwise they hand off to a language-specific filter picked from the
 * file extension, falling back to GeneralSpecificFilter. Separate helpers test a file against
 * directory entries read from a classpath resource or against file-name fragments.
 */
package com.huawei.codemate.codecore.requestfilter;

import com.huawei.code.spirit.requestfilter.CppRequestFilter;
import com.huawei.codemate.codecore.requestfilter.languageSpecific.GeneralSpecificFilter;
import com.huawei.codemate.codecore.requestfilter.languageSpecific.JavaSpecificFilter;
import com.huawei.codemate.codecore.requestfilter.languageSpecific.VueSpecificFilter;
import com.huawei.codemate.codecore.service.OhCppReflectService;
import com.huawei.codemate.codecore.service.ReflectService;
import com.huawei.localcore.common.util.CommonUtil;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoorRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(PoorRequestFilter.class);

    /**
     * Splits at the selection end, so any selected text counts as above text. Because each check
     * returns immediately, order decides which reason gets logged when several would match.
     */
    public boolean isPoorRequestByPause(Editor editor, PsiFile psifile) {
        // 当前行及下文
        int offset = ReadAction.compute(() -> editor.getSelectionModel().getSelectionEnd());
        String aboveText = editor.getDocument().getText().substring(0, offset);
        String belowText = editor.getDocument().getText().substring(offset);

        // Both sides must be short after strip, e.g. above "int a" (5 chars) and below "" means
        // poor; if either side has 10 or more characters the chain continues.
        if (Utils.isPromptTooShort(aboveText) && Utils.isPromptTooShort(belowText)) {
            log.info("[LocalCore][PoorRequest]: Less than 10 characters for aboveText and belowText.");
            return true;
        }

        if (Utils.isStartWithPackage(belowText)) {
            log.info("[LocalCore][PoorRequest]: Start with package.");
            return true;
        }

        if (Utils.isMiddleOfImports(aboveText, belowText)) {
            log.info("[LocalCore][PoorRequest]: In the middle of imports, include, or require.");
            return true;
        }

        // 行内注释：// 或 #
        if (Utils.isMiddleOfLineComments(aboveText)) {
            log.info("[LocalCore][PoorRequest]: In the middle of line comments.");
            return true;
        }

        // Only Java files with the Java plugin enabled can match; every other file type gets false
        // from Utils here.
        if (Utils.isEndOfMethodOrClass(aboveText, psifile)) {
            log.info("[LocalCore][PoorRequest]: End of method or class.");
            return true;
        }
        // /**/
        if (Utils.isInBlockCommentOrString(aboveText)) {
            log.info("[LocalCore][PoorRequest]: In the middle of block comments or string.");
            return true;
        }

        // 当前文件是否隐藏文件
        if (Utils.isHiddenFile(editor)) {
            log.info("[LocalCore][PoorRequest]: Trigger in a hidden file.");
            return true;
        }

        // Pause-only check: aboveText must end in ';' exactly, so "a;" matches but "a; " does not.
        if (Utils.isAfterTerminator(aboveText)) {
            log.info("[LocalCore][PoorRequest]: After terminator");
            return true;
        }

        // Java and Vue need their plugins enabled. For c and cpp, supportOhos takes priority over
        // the plain C++ plugin, and with neither the general filter runs. The reflective ArkTS,
        // TypeScript and JavaScript filter is used only when it returns a value; an empty Optional
        // also falls through to the general filter.
        String language = Utils.getLanguage(editor);
        if ("java".equals(language) && CommonUtil.hasEnableJavaPlugin()) {
            return JavaSpecificFilter.JavaFilterPause(aboveText, belowText, psifile);
        } else if ("vue".equals(language) && CommonUtil.hasEnableVuePlugin()) {
            return new VueSpecificFilter(aboveText, belowText).filterByPause();
        } else if ("cpp".equals(language) || "c".equals(language)) {
            if (PluginInfoUtils.supportOhos()) {
                return ohCppRequestFilterPauseReflective(aboveText, belowText, psifile);
            } else if (CommonUtil.hasEnableCppPlugin()) {
                return new CppRequestFilter().cppFilterPause(aboveText, belowText, psifile);
            }
        } else if (PluginInfoUtils.supportArkTs()) {
            if ("arkts".equals(language) || "typescript".equals(language) || "javascript".equals(language)) {
                Optional<Boolean> resOptional =
                        ReflectService.getInstance().arkTSFilterPause(editor, aboveText, belowText, psifile);
                if (resOptional.isPresent()) {
                    return resOptional.get().booleanValue();
                }
            }
        }
        return new GeneralSpecificFilter(aboveText, belowText).filterByPause();
    }

    /**
     * Same flow as isPoorRequestByPause with four differences: it splits at the caret offset,
     * checks isEndOfReturns instead of the line-comment and terminator checks, and uses
     * filterByEnter for Vue and the general filter. Java, C/C++ and ArkTS still use their pause
     * filters.
     */
    public boolean isPoorRequestByNewLine(Editor editor, PsiFile psifile) {
        // 当前行及下文
        int offset = ReadAction.compute(() -> editor.getCaretModel().getOffset());
        String aboveText = editor.getDocument().getText().substring(0, offset);
        String belowText = editor.getDocument().getText().substring(offset);

        if (Utils.isPromptTooShort(aboveText) && Utils.isPromptTooShort(belowText)) {
            log.info("[LocalCore][PoorRequest]: Less than 10 characters for aboveText and belowText");
            return true;
        }

        if (Utils.isStartWithPackage(belowText)) {
            log.info("[LocalCore][PoorRequest]: Start with package.");
            return true;
        }

        if (Utils.isMiddleOfImports(aboveText, belowText)) {
            log.info("[LocalCore][PoorRequest]: In the middle of imports, include, or require.");
            return true;
        }

        // The last non-blank line above only has to start with return, break or continue; "return
        // x;" and "breakpoint()" both match.
        if (Utils.isEndOfReturns(aboveText)) {
            log.info("[LocalCore][PoorRequest]: End with return, break or continue.");
            return true;
        }

        if (Utils.isEndOfMethodOrClass(aboveText, psifile)) {
            log.info("[LocalCore][PoorRequest]: End of method or class.");
            return true;
        }

        // /**/
        if (Utils.isInBlockCommentOrString(aboveText)) {
            log.info("[LocalCore][PoorRequest]: In the middle of block comments.");
            return true;
        }

        // 当前文件是否隐藏文件
        if (Utils.isHiddenFile(editor)) {
            log.info("[LocalCore][PoorRequest]: Trigger in a hidden file.");
            return true;
        }

        String language = Utils.getLanguage(editor);

        if ("java".equals(language) && CommonUtil.hasEnableJavaPlugin()) {
            return JavaSpecificFilter.JavaFilterPause(aboveText, belowText, psifile);
        } else if ("vue".equals(language) && CommonUtil.hasEnableVuePlugin()) {
            return new VueSpecificFilter(aboveText, belowText).filterByEnter();
        } else if ("cpp".equals(language) || "c".equals(language)) {
            if (PluginInfoUtils.supportOhos()) {
                return ohCppRequestFilterPauseReflective(aboveText, belowText, psifile);
            } else if (CommonUtil.hasEnableCppPlugin()) {
                return new CppRequestFilter().cppFilterPause(aboveText, belowText, psifile);
            }
        } else if (PluginInfoUtils.supportArkTs()) {
            if ("arkts".equals(language) || "typescript".equals(language) || "javascript".equals(language)) {
                Optional<Boolean> resOptional =
                        ReflectService.getInstance().arkTSFilterPause(editor, aboveText, belowText, psifile);
                if (resOptional.isPresent()) {
                    return resOptional.get().booleanValue();
                }
            }
        }
        return new GeneralSpecificFilter(aboveText, belowText).filterByEnter();
    }

    /**
     * When the reflective service yields no result the request is reported as not poor, so a
     * lookup failure lets completion proceed rather than blocking it.
     */
    private boolean ohCppRequestFilterPauseReflective(String aboveText, String belowText, PsiFile psiFile) {
        OhCppReflectService ohCppReflectService = OhCppReflectService.getInstance();
        Optional<Boolean> ohCppFilterPauseOptional =
                ohCppReflectService.cppFilterPause(aboveText, belowText, psiFile);
        if (ohCppFilterPauseOptional.isPresent()) {
            return ohCppFilterPauseOptional.get().booleanValue();
        } else {
            log.info("[LocalCore][PoorRequest]: Failed to get ohCppFilterPause!");
            return false;
        }
    }

    /**
     * Actively triggered requests are never filtered; the editor is not consulted.
     */
    public boolean isPoorRequestByActive(Editor editor) {
        return false;
    }

    /**
     * Reads the resource named comparedFileName line by line as UTF-8 and considers only trimmed
     * lines ending in "/". Any other line is skipped. A match is a substring test, e.g. entry
     * "build/" matches "/proj/build/a.java" and also "/proj/mybuild/a.java" is not matched because
     * the leading "/" is required. An IOException is logged and gives false.
     */
    public Boolean isIgnored(PsiFile psifile, String comparedFileName) {

        String filePath = psifile.getVirtualFile().getCanonicalPath();

        try (InputStream inputStream = PoorRequestFilter.class.getClassLoader()
                .getResourceAsStream(comparedFileName)) {
            assert inputStream != null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String curLine = line.trim();
                    if (curLine.endsWith("/")) {
                        if (filePath != null && filePath.contains("/" + curLine)) {
                            return true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.info("[LocalCore][PoorRequest] Exception : {}", e.toString());
        }

        return false;
    }

    /**
     * 根据文件名屏蔽文件
     */
    public Boolean isIgnoredByFileName(PsiFile psifile, String[] fileNames) {
        // Plain substring test on the file name, e.g. fragment ".min." matches "app.min.js"; an
        // empty array gives false.
        String file = psifile.getVirtualFile().getName();
        for (String str : fileNames) {
            if (file.indexOf(str) > -1) {
                return true;
            }
        }
        return false;
    }
}
