/*
 * Describes generated text that replaces a selected region of a source file. It derives its own
 * file name and temporary path from the request id and index, which are not kept as fields.
 */
package com.huawei.codeelf.common.diff.model;

import com.huawei.codeelf.common.diff.util.GeneratedFileUtil;
import com.huawei.codeelf.common.model.TextPosition;

import lombok.Data;

/**
 * generated file
 *
 */
@Data
public class GeneratedFile {
    private String fileName;
    private String path;
    private TextPosition sourceTextPosition;
    private String selectedContent;
    private String generatedContent;

    public GeneratedFile(
            String requestId,
            int index,
            TextPosition textPosition,
            String selectedContent,
            String generatedContent
    ) {
        sourceTextPosition = textPosition;
        this.selectedContent = selectedContent;
        this.generatedContent = generatedContent;
        fileName = GeneratedFileUtil.getFileName(requestId, index);
        // The extension comes from the source file's type, so the output shares it. textPosition
        // must be non-null here, since its file path is read.
        path = GeneratedFileUtil.getGeneratedFilePath(requestId, index, textPosition.getFilePath());
    }
}
