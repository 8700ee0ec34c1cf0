/*
 * Input for an extension's preprocess hook. It adds no state of its own and only forwards to
 * ExtensionRequest through three constructors, one for each way a caller can describe the request.
 */
package com.huawei.codemate.localcore.extension.request;

import com.huawei.codemate.localcore.extension.ExtensionRequest;
import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.codemate.localcore.extension.ExtensionTaskMode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;

public class ExtensionPreprocessRequest extends ExtensionRequest {

    /**
     * Editor-context form: it names a template by id and keys, and carries the project, editor and
     * trigger type.
     */
    public ExtensionPreprocessRequest(
            String extensionId, String extensionVersion, ExtensionTask task, String requestId,
            String templateId, List<String> templateKeys,
            Project project, Editor editor, String triggerType) {
        super(extensionId, extensionVersion, task, requestId, templateId, templateKeys, project, editor, triggerType);
    }

    /**
     * Form without IDE objects: it carries a task mode plus the user, prompt, model and response
     * strings instead of a project or editor.
     */
    public ExtensionPreprocessRequest(
            String extensionId, String extensionVersion, ExtensionTask task, ExtensionTaskMode extensionTaskMode,
            String requestId, String userId, String userDept,
            String response, String prompt, String promptId, String modelId) {
        super(extensionId, extensionVersion, task, extensionTaskMode, requestId, userId, userDept, response, prompt, promptId, modelId);
    }

    /**
     * Extends the editor-context form with the user's query, the selected code and a map of
     * selected context.
     */
    public ExtensionPreprocessRequest(
            String extensionId, String extensionVersion, ExtensionTask task, String requestId,
            String templateId, List<String> templateKeys,
            Project project, Editor editor, String triggerType, String userQuery,
            String selectedCode, Map<String, Object> selectedContext) {
        super(extensionId, extensionVersion, task, requestId, templateId, templateKeys, project, editor, triggerType, userQuery,
                selectedCode, selectedContext);
    }
}
