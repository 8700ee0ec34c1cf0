/*
 * Handles a model request to write a whole file. preview shows the proposed content in the
 * project's diff view and tags the tool call with whether the target already resolves to a project
 * file. execute writes the content on a pool thread and sends back the result. replaceCodeLine
 * passes the file's current text and the new content to the diff view. All three read the same two
 * argument keys, file_path and content, from the tool call.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huaweicloud.devspore.tools.jetbrains.WriteFileTool;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(WriteTool.class);

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, RequestDottingInfoBuilder requestDottingInfo) {
        // With a null or empty argument object there is nothing to preview, so the method returns
        // without touching the diff view.
        JSONObject params = toolUse.getArguments();
        if (params == null || params.isEmpty()) {
            log.debug("write to file tool, no argument");
            return;
        }
        Boolean isWorkSpace = null;
        if (params != null) {
            String filePath = params.getString("file_path");
            String content = params.getString("content");
            // Both keys must be non-empty; a partially streamed call with only one of them is
            // ignored.
            if (StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)) {
                return;
            }

            // 判断是否是html,处理html内容展示
            if (!filePath.endsWith(".html")) {
                // 将内容中的转义字符替换 <、>
                if (content.contains("&lt;")) {
                    // For non-HTML files, escaped angle brackets are turned back into literal
                    // ones, so "List&lt;String&gt;" becomes "List<String>". HTML files keep their
                    // entities as written. The patterns contain no regex metacharacters, so
                    // replaceAll matches them literally.
                    content = content.replaceAll("&lt;", "<");
                }
                if (content.contains("&gt;")) {
                    content = content.replaceAll("&gt;", ">");
                }
            }

            if (isWorkSpace == null) {
                VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                // True only when the path resolves to a VirtualFile through FileUtils. A file the
                // model is about to create yields false.
                isWorkSpace = fileByPath != null;
            }

            JSONObject arguments = toolUse.getArguments();
            // This is the same object read at the top of the method, so the in_workspace flag
            // travels with the tool call itself.
            arguments.put("in_workspace", isWorkSpace);

            DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
            diffView.showWriteDiffDialog(filePath, content);
            // compute overwrites any earlier writeFilePath, so only the most recent previewed
            // file's absolute path is kept.
            requestDottingInfo.getAgentParams().compute("writeFilePath", (k, v) -> FileUtils.getAbsolutePath(filePath, project));
        }
    }

    /**
     * A path starting with a drive letter and a colon, or with "/", is returned unchanged.
     * Anything else gets the project base path and "/" prepended. For example, "src/A.java" with
     * base "/home/p" gives "/home/p/src/A.java".
     */
    public String ensureAbsoluteWindowsPath(String filePath,Project project) {
        // 检查是否已经是绝对路径 (Windows)
        if (filePath.matches("^[A-Za-z]:.*")) {
            return filePath; // 已经是绝对路径
        }

        if (filePath.startsWith("/")) { //Mac
            return filePath; // 已经是绝对路径
        }

        // 如果不是绝对路径，设置为基准路径
        return project.getBasePath() + "/" + filePath;
    }

    @Override
    public String execute(JSONObject messageObj, Project project,JSONObject toolResult) {
        //tool arguments
        JSONObject arguments=toolResult.getJSONObject("arguments");
        JSONObject requestBody=messageObj.getJSONObject("requestBody");

        String content=arguments.getString("content");
        String filePath=arguments.getString("file_path");
        // Relative paths are resolved against the project base before the write request is built.
        filePath=ensureAbsoluteWindowsPath(filePath,project);
        String chatId=messageObj.getString("chatId");

        WriteFileTool.WriteFileRequest writeFileRequest=new WriteFileTool.WriteFileRequest(filePath,content);

        // The report is sent on the calling thread, before either pool task is submitted.
        CodeHubMsgReportHelper.sendCodeHubReport(messageObj,project,filePath,content);
        // Runs as its own pool task with no ordering against the write task below.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            dotSave(messageObj, content, project, false);
        });

        // 在后台线程中写文件并回传执行结果
        AppExecutorUtil.getAppExecutorService().submit(()->{

            log.info("write tool start");
            String result=WriteFileTool.writeFile(writeFileRequest,project);
            log.info("write tool over");

            // The writeFile result string is forwarded together with the tool result, request body
            // and chat id captured before submission.
            sendExeResult(project,toolResult,result,requestBody,chatId);
        });



        //关闭diff
        closeDiff(project);
        // The caller always gets an empty string immediately; the real outcome arrives only
        // through sendExeResult.
        return "";
    }

    @Override
    public Boolean isDefaultExecute(){
        return false;
    }

    /**
     * 代码替换
     */
    public void replaceCodeLine(ModelOutPut item, RequestDottingInfoBuilder requestDottingInfo, Project myProject) {
        JSONObject arguments = item.getArguments();
        String content = arguments.getString("content");
        String filePath = arguments.getString("file_path");
        /**
         * 校验编辑动作完整性, 当前规范传递的字段完整才做展示
         */
        if (StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)) {
            log.error("replaceCodeLine, content is null");
            return;
        }

        // 获取原始文件的内容，作为原始代码
        String targetText = "";
        // targetText stays empty when the path does not resolve or has no document, so a new file
        // is compared against an empty original.
        VirtualFile srcFile = FileUtils.getFileByPath(filePath, myProject);
        if (srcFile != null) {
            // Document lookup is wrapped in ReadAction because it needs read access from whatever
            // thread calls this.
            Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
            if (originDocument != null) {
                targetText = originDocument.getText();
            }
        }
        // The earlier isEmpty check passes whitespace-only content; isBlank rejects that case as
        // well.
        if (StringUtils.isBlank(content)) {
            log.error("replaceCodeLine, modelOutputContent is null");
            return;
        }
        DiffView diffView = CodeAgentService.getInstance(myProject).getDiffView();
        diffView.updateAgentOutputInfo(requestDottingInfo, targetText, content);
        return;
    }


}
