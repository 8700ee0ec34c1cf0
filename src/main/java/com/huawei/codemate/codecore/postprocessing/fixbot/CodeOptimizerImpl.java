/*
 * Implements the CodeOptimizer hooks used around generated code snippets.
 * constructCodeOptimizerParas captures the file path, the document split at the caret, and the
 * caret's line and column. fixCode and reformatCode only log and return the snippet unchanged.
 * constructCodeFixRequest reads the tab width set through updateTabWidth and builds a JSON request
 * giving where the snippet lands and the full file text after insertion.
 */
package com.huawei.codemate.codecore.postprocessing.fixbot;

import com.google.gson.GsonBuilder;
import com.huawei.codemate.codecore.postprocessing.fixbot.client.CodeOptimizerParas;
import com.huawei.codemate.localcore.api.CodeOptimizer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Computable;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CodeOptimizerImpl
 *
 */
public class CodeOptimizerImpl implements CodeOptimizer {
    private static final Logger log = LoggerFactory.getLogger(CodeOptimizerImpl.class);

    private int tabWidth;

    @Override
    public void updateTabWidth(int tabWidth) {
        setTabWidth(tabWidth);
    }

    @Override
    public CodeOptimizerParas constructCodeOptimizerParas(Editor editor, String filePath, String aboveText,
                                                          String belowText) {
        // Runs in a read action because the IntelliJ platform requires the read lock to read the
        // caret and document outside the event thread. The text is split at the caret offset, so
        // for abcd with the caret at 2, above is ab and below is cd. Line and column come from the
        // zero-based logical position.
        return ApplicationManager.getApplication().runReadAction((Computable<CodeOptimizerParas>) () -> {
            int offset = editor.getCaretModel().getOffset();
            Caret caret = editor.getCaretModel().getCurrentCaret();
            int columnNumber = caret.getLogicalPosition().column;
            int lineNumber = caret.getLogicalPosition().line;
            String above = editor.getDocument().getText().substring(0, offset);
            String below = editor.getDocument().getText().substring(offset);
            return new CodeOptimizerParas(filePath, above, below, lineNumber, columnNumber);
        });
    }

    @Override
    public String fixCode(String generatedSnippet, CodeOptimizerParas codeOptimizerParas) {
        log.info("[CodeCheck&Fix]: Use codefix capabilities to fix code...");
        return generatedSnippet;
    }

    @Override
    public String reformatCode(String generatedSnippet, CodeOptimizerParas codeOptimizerParas) {
        log.info("[AutoReformat]: Use reformat capabilities to format code...");
        return generatedSnippet;
    }

    private String constructCodeFixRequest(String generatedMessage, CodeOptimizerParas paras) {
        // Tabs are expanded first, so the lengths below count spaces: with a tab width of 4, \tx
        // becomes five characters.
        generatedMessage = generatedMessage.replace("\t", " ".repeat(getTabWidth()));
        String fileMessage = paras.getAboveText().replace("\t", " ".repeat(getTabWidth()))
                             + generatedMessage + paras.getBelowText()
                                     .replace("\t", " ".repeat(getTabWidth()));
        // Path.toUri gives an absolute file URI, resolving a relative path against the current
        // directory.
        Path p = Paths.get(paras.getFilePath());
        String currentFileUri = p.toUri().toString();
        int endColumnNumber = 0;
        int endLineNumber = 0;
        String[] generateLines = generatedMessage.split("\n");
        if (generateLines.length == 1) {
            endLineNumber = paras.getStartLine();
            endColumnNumber = paras.getStartColumn() + generatedMessage.length();
        } else {
            endLineNumber = paras.getStartLine() + generateLines.length - 1;
            endColumnNumber = generateLines[generateLines.length - 1].length();
        }

        // Builds uri, targetSnippet holding range (start and end, each with line and character)
        // plus generatedContext, and fileAfterGenerate.
        HashMap<String, Object> singelGson = new HashMap<>();
        HashMap<String, Object> targetSnippet = new HashMap<>();
        HashMap<String, Object> range = new HashMap<>();
        HashMap<String, Object> start = new HashMap<>();
        HashMap<String, Object> end = new HashMap<>();

        start.put("line", paras.getStartLine());
        start.put("character", paras.getStartColumn());
        end.put("line", endLineNumber);
        end.put("character", endColumnNumber);
        range.put("start", start);
        range.put("end", end);
        targetSnippet.put("range", range);
        targetSnippet.put("generatedContext", generatedMessage);

        singelGson.put("uri", currentFileUri);
        singelGson.put("targetSnippet", targetSnippet);
        singelGson.put("fileAfterGenerate", fileMessage);

        GsonBuilder builder = new GsonBuilder();
        // Without this, Gson writes characters such as <, > and & as unicode escapes, which would
        // alter the code text.
        builder.disableHtmlEscaping();
        return builder.create().toJson(singelGson);
    }

    public int getTabWidth() {
        return tabWidth;
    }

    public void setTabWidth(int tabWidth) {
        this.tabWidth = tabWidth;
    }

}
