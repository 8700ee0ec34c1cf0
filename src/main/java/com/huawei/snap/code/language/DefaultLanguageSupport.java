/*
 * Builds a completion trigger point for an editor when no language-specific support is used.
 * canTrigger runs canTriggerDefault inside a read action. That method needs a project and a PSI
 * file for the document, splits the document text at the selection end, and returns a rawtext-mode
 * TriggerPoint unless the new-line switch is disabled.
 */
package com.huawei.snap.code.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLanguageSupport {
    private static final Logger log = LoggerFactory.getLogger(DefaultLanguageSupport.class);

    private static final String NEWLINE = "\n";

    /**
     * Looked up as an application-level service, so all projects share one instance.
     */
    public static DefaultLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(DefaultLanguageSupport.class);
    }

    public Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset, int newLineOffset,
                                             boolean proactivelyTrigger, String newLineSwitch) {
        // ReadAction.compute holds the read lock while the PSI file and document text are read.
        return ReadAction.compute(() -> canTriggerDefault(editor, preLineEndOffset, newLineOffset,
                proactivelyTrigger, newLineSwitch));
    }

    public Optional<TriggerPoint> canTriggerDefault(Editor editor, int preLineEndOffset, int newLineOffset,
                                                    boolean proactivelyTrigger, String newLineSwitch) {
        log.info("DefaultLanguageSupport canTrigger");
        if (editor.getProject() == null) { // 确认下会不会为null
            return Optional.empty();
        }

        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return Optional.empty();
        }

        //Editor content
        int end = editor.getSelectionModel().getSelectionEnd();
        // Both pieces are cut at the selection end: document "abcdef" with end 3 gives "abc" above
        // and "def" following.
        String aboveText = editor.getDocument().getText().substring(0, end);
        String followingText = editor.getDocument().getText().substring(end);

        //Always rawtext
        String mode = "rawtext";

        // A newline is appended to the above-text only for non-proactive triggers.
        if (!proactivelyTrigger) {
            aboveText += NEWLINE;
        }

        // prompt trigger的开关
        if (newLineSwitch.equals(CommonSwitchEnum.disable.value)) {
            // A disabled switch returns empty even though the document text has already been read
            // and split.
            return Optional.empty();
        }

        // The trigger offset is one past newLineOffset, and the four empty strings fill the
        // remaining TriggerPoint fields.
        TriggerPoint request = new TriggerPoint(
               newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText,"", "", "","",mode);
        return Optional.of(request);
    }
}
