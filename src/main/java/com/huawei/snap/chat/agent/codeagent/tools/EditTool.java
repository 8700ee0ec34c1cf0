/*
 * Applies an old_string/new_string edit from the model to one file. preview shows a replacement
 * diff in the project's DiffView and records the absolute file path in the dotting parameters.
 * replaceCodeLine builds the new file text by replacing the first match and passes the old and new
 * text to the DiffView. execute sends a report, queues dotting and the edit itself on pooled
 * threads, sends the edit result to the model, and closes the diff without waiting for those
 * threads.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huaweicloud.devspore.tools.jetbrains.EditFileTool;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit code tool, which is used to edit a small piece of code in a file.
 */
public class EditTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(EditTool.class);

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project,
                        RequestDottingInfoBuilder requestDottingInfo) {
        // preview goes on only when the caller put a diffView key in toolParams, but the DiffView
        // it uses comes from CodeAgentService, not from toolParams.
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("replace in file tool, no diffView instance pass in");
            return;
        }

        JSONObject arguments = toolUse.getArguments();
        if (arguments == null || arguments.isEmpty()) {
            log.debug("replace in file tool, no argument");
            return;
        }
        String search = arguments.getString("old_string");
        String replace = arguments.getString("new_string");
        String filePath = arguments.getString("file_path");
        // An empty new_string is accepted, so a plain deletion can be previewed; a null new_string
        // or an empty old_string stops the preview.
        if (StringUtils.isEmpty(search) || replace == null) {
            log.warn("The value of search cannot be null.");
            return;
        }
        ReplaceBlock replaceBlock = new ReplaceBlock(search, replace);
        DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
        diffView.showReplaceDiffDialog(filePath,List.of(replaceBlock), requestDottingInfo);
        requestDottingInfo.getAgentParams()
            .compute("writeFilePath", (k, v) -> FileUtils.getAbsolutePath(filePath, project));
    }
    
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        JSONObject arguments = toolResult.getJSONObject("arguments");
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        EditFileTool.EditFileRequest request = JSON.parseObject(
            arguments.toJSONString(),
            EditFileTool.EditFileRequest.class);
        request.setUseTemp(true);
        String chatId = messageObj.getString("chatId");
        CodeHubMsgReportHelper.sendCodeHubReport(messageObj, project, request.getFilePath(), request.getNewString());
        // The dotting task and the edit task are submitted separately to the pool, so neither one
        // waits for the other.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, request.getNewString(), project, false);
        });

        AppExecutorUtil.getAppExecutorService().submit(() -> {
            log.info("edit tool start");
            String result = EditFileTool.editFile(request, project);
            log.info("edit tool over");
            sendExeResult(project, toolResult, result, requestBody, chatId);
        });
        // Runs right away, usually before the queued edit has finished.
        closeDiff(project);
        return "";
    }

    public void replaceCodeLine(ModelOutPut item, Project myProject, RequestDottingInfoBuilder requestDottingInfo) {
        JSONObject arguments = item.getArguments();
        String originFilePath = arguments.getString("file_path");
        String search = arguments.getString("old_string");
        String replaceContent = arguments.getString("new_string");
        // Unlike preview, this method also needs a non-empty new_string, so a deletion produces no
        // updated diff output here.
        if (StringUtils.isEmpty(originFilePath) || StringUtils.isEmpty(search) || StringUtils.isEmpty(replaceContent)) {
            return;
        }

        VirtualFile srcFile = FileUtils.getFileByPath(originFilePath, myProject);
        if (srcFile == null) {
            return;
        }

        Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
        if (originDocument == null) {
            return;
        }

        String targetText = originDocument.getText();

        // 非html文件还原转义的尖括号，再替换第一处匹配
        if (!originFilePath.endsWith(".html")) {
            // Literal entity patterns: "&lt;div&gt;" becomes "<div>". Files ending in .html keep
            // the entities as they are.
            replaceContent = replaceContent.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        }

        if (targetText.isEmpty()) {
            // For an empty document the replacement text becomes the whole content, and search is
            // not used.
            targetText = replaceContent;
        } else {
            // Only the first occurrence is replaced; if search is not found, the text stays
            // unchanged.
            targetText = StringUtils.replace(targetText, search, replaceContent, 1);
        }

        DiffView diffView = CodeAgentService.getInstance(myProject).getDiffView();
        // The old side of the diff is read through FileUtils.getFileContent, not taken from the
        // document text used above.
        String fileContent = FileUtils.getFileContent(srcFile, myProject);
        diffView.updateAgentOutputInfo(requestDottingInfo, fileContent, targetText);
    }
    
    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }
}
