/*
 * Answers a getErrorMessage tool request by looking up a file's compile errors and passing a
 * string built from a result map to the consumer. Each path shown calls the consumer once: missing
 * parameters, a file that does not resolve to a PSI file, and an error lookup that succeeds or
 * throws. The map carries tool_name and the session id, plus tool_result and, on success,
 * errorCount.
 */
package com.huawei.snap.chat.agent.codeagent.tools.dt;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * KernelGetErrorMessageTool
 * 获取文件编译错误信息的工具（内核通过 WebSocket 请求）
 */
public class KernelGetErrorMessageTool {
    private static final String TOOL_NAME = "getErrorMessage";

    /**
     * Parameter help appended to both error replies so the model can retry with a correct absolute
     * path; the trailing backslash ends the text block without a final newline.
     */
    private static final String FILE_PATH_DESC = """
            filePath: The absolute path of the file whose compile errors are requested.
            This parameter MUST be specified as an absolute path, for example
            /home/user/project/src/test/java/com/example/UserServiceTest.java\
            """;

    /**
     * 获取指定文件的编译错误信息，结果通过 consumer 返回
     *
     * @param project IDEA工程
     * @param arguments 参数
     * @param consumer 工具结果异步输出
     * @param sessionId 会话ID
     */
    public static void execute(Project project, JSONObject arguments, Consumer<String> consumer, String sessionId) {
        Map<String, String> toolResult = new HashMap<>();
        toolResult.put("tool_name", TOOL_NAME);
        toolResult.put("seesionId", sessionId);
        // filePath is preferred, a blank one falls back to testFilePath, and null arguments give a
        // null path.
        String filePath = Objects.isNull(arguments) ? null
            : StringUtils.defaultIfBlank(arguments.getString("filePath"), arguments.getString("testFilePath"));
        if (project == null || StringUtils.isBlank(filePath)) {
            toolResult.put("tool_result", "The parameters of the getErrorMessage tool are incomplete. "
                + "You must complete the following parameters:\n\n" + FILE_PATH_DESC);
            consumer.accept(DTAgentUtil.map2String(toolResult));
            return;
        }
        Path path = Paths.get(filePath);
        // A relative path is resolved against the project base path, e.g. src/A.java under /work/p
        // becomes /work/p/src/A.java; with no base path it stays relative.
        if (!path.isAbsolute() && project.getBasePath() != null) {
            filePath = Paths.get(project.getBasePath(), filePath).toString();
        }
        // a missing file has no virtual file, which the PSI lookup cannot take
        VirtualFile virtualFile = FileUtils.getVirtualFile(new File(filePath), true);
        PsiFile psiFile = virtualFile == null ? null : FileUtils.getPsiFile(virtualFile, project);
        // A file that is missing, or that the project cannot open as a PSI file, gets the same
        // retry message.
        if (psiFile == null) {
            toolResult.put("tool_result", "The filePath parameter of the getErrorMessage tool does not exist or is "
                + "incorrect. Provide the parameter as required.\n\n" + FILE_PATH_DESC);
            consumer.accept(DTAgentUtil.map2String(toolResult));
            return;
        }
        try {
            List<UTErrorMsg> errors = CompileUtil.getErrors(psiFile);
            String errorMsg = CompileUtil.buildErrorMsg(errors);
            // A blank message means no errors, so the model gets an explicit "No compile errors."
            // instead of empty text; errorCount is the list size as a string.
            toolResult.put("tool_result", StringUtils.isBlank(errorMsg) ? "No compile errors." : errorMsg);
            toolResult.put("errorCount", String.valueOf(errors.size()));
        } catch (Exception e) {
            // Any exception is reported to the model in tool_result instead of propagating, so the
            // consumer still gets a reply; errorCount is not set in that case.
            toolResult.put("tool_result", "The getErrorMessage tool fails to run. The following error information "
                + "is displayed:\n\n" + e);
        }
        consumer.accept(DTAgentUtil.map2String(toolResult));
    }
}
