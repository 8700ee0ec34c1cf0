/*
 * Keeps whichever version of the test file has fewer compile errors across repair rounds, using
 * the RepairResult cached in the project's DTAgentPersistentState as the baseline.
 * rollbackRepairResult compares a new compile result with the cached one. If the new one is worse,
 * it writes the cached content back to the file; otherwise it caches the new content and result
 * through updateRepairResult. finalRollback applies this to the file at the persisted path and
 * then passes the given message to the context's addQuestion callback.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.RepairResult;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;

import java.util.function.BiConsumer;

public class RollbackUtil {
    /**
     * final rollback operation
     *
     * @param message message
     * @param project project
     */
    public static void finalRollback(JSONObject message, Project project) {
        LogUtil.info("enter finalRollback");
        DTLogUtils.printTimeLog("enter finalRollback");
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // A failure while compiling or rolling back is only logged; the message is still handed to
        // addQuestion afterwards.
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            FileParam fileParam = new FileParam(project, filePath);
            CompileResult compileResult = CompileResult
                    .collectCompileResult(fileParam.getTestVirtualFile(), project, fileParam.getTestFileContent());
            RollbackUtil.rollbackRepairResult(fileParam.getTestFileContent(), compileResult, project);
        } catch (Exception e) {
            LogUtil.error("finalRollback ", e);
        }
        LogUtil.info("finalRollback to accept {}", message);
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        // addQuestion must have been set on the context; the message is passed as JSON text.
        addQuestion.accept(project, message.toJSONString());
        DTLogUtils.printTimeLog("exit finalRollback");
        LogUtil.info("exit finalRollback");
    }

    /**
     * Rollback repair results
     *
     * @param newTestFileContent newTestFileContent
     * @param newCompileResult   newCompileResult
     * @param project            project
     * @return CompileResult
     */
    public static CompileResult rollbackRepairResult(String newTestFileContent, CompileResult newCompileResult,
                                                     Project project) {
        LogUtil.info("enter rollbackRepairResult");
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        try {
            // A cached RepairResult with a compile result is required; if either is missing, the
            // exception is logged and the new result is returned without updating the cache.
            RepairResult repairResult = instance.getRepairResult();
            CompileResult compileResult = repairResult.getCompileResult();
            // Only a strictly larger new error count rolls back. Cached 2 and new 5 restores the
            // cached content and returns the cached result; cached 2 and new 2 keeps the new
            // content and makes it the baseline.
            if (compileResult.getCompileErrorCount() < newCompileResult.getCompileErrorCount()) {
                String filePath = instance.getFilePath();
                ContentUtil.saveDocumentContentByOriRelativePath(filePath, repairResult.getTestFileContent(), project);
                LogUtil.info("rollback number:: {} =======> {}", newCompileResult.getCompileErrorCount(),
                        compileResult.getCompileErrorCount());
                return compileResult;
            }
            updateRepairResult(newTestFileContent, newCompileResult, project);
            LogUtil.info("rollback number:: {} =======> {}", compileResult.getCompileErrorCount(),
                    newCompileResult.getCompileErrorCount());
            return newCompileResult;
        } catch (Exception e) {
            LogUtil.error("rollbackRepairResult ", e);
            return newCompileResult;
        } finally {
            // The state is read again here so the log shows the cached task process after any
            // update made above.
            DTAgentPersistentState finalInstance = DTAgentPersistentState.getInstance(project);
            String taskProcess = finalInstance.getTaskEndProcess();
            RepairResult repairResult = finalInstance.getRepairResult();
            LogUtil.info("rollback status:: {} =======> {}", taskProcess,
                    repairResult == null ? null : repairResult.getTaskProcess());
        }
    }

    /**
     * update repair result cache
     *
     * @param testFileContent content of test file
     * @param compileResult   result of compile
     * @param project         project
     */
    public static void updateRepairResult(String testFileContent, CompileResult compileResult, Project project) {
        LogUtil.info("enter updateRepairResult");
        // A new RepairResult replaces the cached one and is stamped with the state's current task
        // end process.
        RepairResult repairResult = new RepairResult();
        repairResult.setTestFileContent(testFileContent);
        repairResult.setCompileResult(compileResult);
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        String taskProcess = instance.getTaskEndProcess();
        repairResult.setTaskProcess(taskProcess);
        instance.setRepairResult(repairResult);
    }
}
