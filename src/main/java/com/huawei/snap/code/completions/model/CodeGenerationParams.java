/*
 * Mutable holder for everything one code-generation request needs: the question body, the editor,
 * the editor request, the progress indicator and the Flow subscriber that receives
 * ReformatCompletion items. Lombok @Data adds getters, setters, equals, hashCode and toString over
 * all five fields. The reset method lets a single instance be refilled for a new request instead
 * of constructing another one.
 */
package com.huawei.snap.code.completions.model;

import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;

import lombok.Data;

import java.util.concurrent.Flow;

@Data
public class CodeGenerationParams {
    QuestionBody questionBody;
    Editor editor;
    EditorRequest editorRequest;
    ProgressIndicator indicator;
    Flow.Subscriber<ReformatCompletion> subscriber;

    public CodeGenerationParams(QuestionBody questionBody, Editor editor, EditorRequest editorRequest, ProgressIndicator indicator, Flow.Subscriber<ReformatCompletion> subscriber) {
        this.questionBody = questionBody;
        this.editor = editor;
        this.editorRequest = editorRequest;
        this.indicator = indicator;
        this.subscriber = subscriber;
    }

    /**
     * Overwrites every field in the constructor's order, so nothing from the previous request
     * survives; null arguments are stored as given, without checks.
     */
    public void reset(QuestionBody questionBody, Editor editor, EditorRequest editorRequest, ProgressIndicator indicator, Flow.Subscriber<ReformatCompletion> subscriber) {
        this.questionBody = questionBody;
        this.editor = editor;
        this.editorRequest = editorRequest;
        this.indicator = indicator;
        this.subscriber = subscriber;
    }
}
