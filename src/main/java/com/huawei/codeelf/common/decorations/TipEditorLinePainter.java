/*
 * Adds gray hint text after the caret's line in the selected editor when that line is blank. The
 * hint lists shortcut keys for single-line and multi-line code generation, accepting content, and
 * inline chat. The IDE calls getLineExtensions once per painted line, and it returns null for
 * every line except the caret line. It also returns null when the static isCompleting flag is set
 * or when the stored CODE_GEN_SHORTCUTS or CODE_PROMPT settings turn the tips off.
 */
package com.huawei.codeelf.common.decorations;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorLinePainter;
import com.intellij.openapi.editor.LineExtensionInfo;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class TipEditorLinePainter extends EditorLinePainter {

    /**
     * Public, static and mutable, so setting it to true from any code hides the tips on every line
     * until it is set back to false.
     */
    public static boolean isCompleting = false;
    /**
     * Keys into the application-wide PropertiesComponent. A blank CODE_GEN_SHORTCUTS value counts
     * as off, so tips need that key set to something other than the disable value, while a missing
     * CODE_PROMPT value does not block them.
     */
    public static final String CODE_GEN_SHORTCUTS = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch";
    public static final String CODE_PROMPT = "com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt";

    @Override
    public @Nullable Collection<LineExtensionInfo> getLineExtensions(@org.jetbrains.annotations.NotNull Project project, @org.jetbrains.annotations.NotNull VirtualFile file, int lineNumber) {
        // Display shortcut key tips only when the switches allow it.
        if (isCompleting || StringUtils.isBlank(PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS)) ||
                CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS)) ||
                CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(CODE_PROMPT))) {
            return null;
        }
        // The caret line comes from whichever text editor is selected in the project, and with no
        // selected text editor no line gets tips.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            return null;
        }
        CaretModel caretModel = editor.getCaretModel();
        // The logical line is zero-based, like lineNumber, so the two can be compared directly.
        int focusedLineNumber = caretModel.getLogicalPosition().line;
        // Only handling of focus lines
        if (focusedLineNumber != lineNumber) {
            return null;
        }
        //Need one line and no write content.
        Document document = editor.getDocument();
        int lineStartOffset = document.getLineStartOffset(lineNumber);
        int lineEndOffset = document.getLineEndOffset(lineNumber);
        // Removing all whitespace turns a line such as "  \t" into "", which passes, while "  x"
        // becomes "x" and suppresses the hint.
        String currentLineText = new TextRange(lineStartOffset, lineEndOffset).substring(document.getText());
        currentLineText = currentLineText.replaceAll("\\s", "");
        if (!currentLineText.isEmpty()) {
            return null;
        }

        ArrayList<LineExtensionInfo> infoList = new ArrayList<>();
        // gray
        // Each tip is added only when its action has a formatted shortcut, so unbound actions are
        // left out.
        List<String> tips = new ArrayList<>(3);

        // Single-line code generation
        String proactivelyTriggerByLine = ShortcutsUtil.getShortCutFormatted("codespirit.proactivelyTriggerByLine");
        if (StringUtils.isNotBlank(proactivelyTriggerByLine)) {
            tips.add(proactivelyTriggerByLine + " " + I18nBundle.message("editor.tip.keybinding.code.mode.singleline"));
        }

        // Code generation mode
        String proactivelyTrigger = ShortcutsUtil.getShortCutFormatted("codespirit.proactivelyTrigger");
        if (StringUtils.isNotBlank(proactivelyTrigger)) {
            tips.add(proactivelyTrigger + " " + I18nBundle.message("editor.tip.keybinding.code.mode.mutipleline"));
        }

        // Code Accept
        String acceptContent = ShortcutsUtil.getShortCutFormatted("codespirit.applyInlays");
        if (StringUtils.isNotBlank(acceptContent)) {
            tips.add(acceptContent + " " + I18nBundle.message("editor.tip.keybinding.code.accept.content"));
        }

        // Code edit mode
        String inlineChat = ShortcutsUtil.getShortCutFormatted("code.chat.inline.edit");
        if (StringUtils.isNotBlank(inlineChat)) {
            tips.add(inlineChat + " " + I18nBundle.message("editor.tip.keybinding.inline.chat"));
        }
        // If no action has a bound shortcut, nothing is drawn rather than an empty hint.
        if (tips.isEmpty()) {
            return null;
        }
        // Tips are joined with " | ", so two bound actions give text like "keys1 label1 | keys2
        // label2", shown as a single plain gray extension.
        LineExtensionInfo lineExtensionInfo = new LineExtensionInfo(StringUtils.join(tips, " | "), JBColor.gray, null, null, Font.PLAIN);
        infoList.add(lineExtensionInfo);
        return infoList;
    }
}
