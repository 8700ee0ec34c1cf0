package com.huawei.codeelf.common.model;

import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Code the user picked: the selected text, the whole lines around it, where it is and its language.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TextDetail {
    private String text;

    private String completeText;

    private TextPosition position;

    private String language;

    /**
     * The file itself: its whole text (as its document holds it) is the text picked.
     */
    public TextDetail(VirtualFile virtualFile) {
        // The file must have a document. getDocument returns null for files without one, such as
        // binary files.
        this.text = FileDocumentManager.getInstance().getDocument(virtualFile).getText();
        this.completeText = text;
        // An all-zero position for a pick of the whole file.
        this.position = new TextPosition(virtualFile, 0, 0, 0, 0, 0, 0);
        // getExtension is null for a name without a dot.
        this.language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
    }
}
