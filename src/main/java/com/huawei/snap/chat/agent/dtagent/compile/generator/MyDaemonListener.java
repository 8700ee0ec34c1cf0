/*
 * Waits for the IDE's code analysis of a file to finish, then runs the next workflow step chosen
 * by a status string. createMyDaemonListener connects to the project message bus and subscribes a
 * listener holding the project, message and status. It then restarts highlighting for the file
 * once indexing allows. daemonFinished later dispatches on the status on the UI thread and
 * disposes the connection. The steps share WorkFlowContext: the generated test text saved after
 * accept becomes the left side of the diff shown when the enhanced fix finishes.
 */
package com.huawei.snap.chat.agent.dtagent.compile.generator;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.util.DTLogUtils;
import com.huawei.utcore.java.agent.util.RollbackUtil;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.huawei.utcore.java.utils.BuildUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MyDaemonListener implements DaemonCodeAnalyzer.DaemonListener {
    private static final Logger log = LoggerFactory.getLogger(MyDaemonListener.class);
    private Project project;
    private JSONObject messageObj;
    private MessageBusConnection connection;
    /**
     * Selects the branch in daemonFinished; a value that matches none of them does nothing except
     * dispose the connection.
     */
    private String status;

    public MyDaemonListener(Project project, JSONObject messageObj, MessageBusConnection connection, String status) {
        this.project = project;
        this.messageObj = messageObj;
        this.connection = connection;
        this.status = status;
    }

    @Override
    public void daemonFinished() {
        //保证在ui线程执行
        ApplicationManager.getApplication().invokeLater(() -> {
            log.info("enter daemonFinished {}", status);
            try {
                WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
                // Snapshot of the test file text as generated, taken before compiling it, so the
                // enhanced-fix branch can later diff it against the repaired file.
                if ("GET_COMPILE_MESSAGE_AFTER_ACCEPT".equals(status)) {

                    FileUtil.getTestFile(workFlowContext.getSourceMethod().getContainingClass())
                        .filter(File::exists).ifPresent(file -> {
                            PsiFile testFile = FileUtils.getPsiFile(file, project);
                            workFlowContext.setGenTestFile(testFile.getText());
                        });

                    Workflow.compileGeneratorV2(messageObj, project);
                } else if ("LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT".equals(status)) {
                    Workflow.fixAndCompileByUserExtend(project);
                } else if ("MODEL_FIX_GET_COMPILE_MESSAGE".equals(status)) {
                    Workflow.modelFix(messageObj, project);
                } else if ("MODEL_FIX_ENHANCED".equals(status)) {
                    Workflow.nextModelFix(project);
                } else if ("NEXT_MODEL_FIX_ENHANCED".equals(status)) {
                    // Re-reads the test file into the context so the error check below sees its
                    // current PSI; if the file does not exist, the PsiFile stored earlier is used.
                    FileUtil.getTestFile(workFlowContext.getSourceMethod().getContainingClass())
                        .filter(File::exists).ifPresent(file -> {
                            PsiFile testFile = FileUtils.getPsiFile(file, project);
                            workFlowContext.setTestFile(testFile);
                        });
                    PsiFile testFile = workFlowContext.getTestFile();
                    String errorMsg = BuildUtil.getErrorMsg(testFile);
                    // Non-blank error text triggers another enhanced model fix using the stored
                    // message; blank text finishes the task.
                    if (StringUtils.isNotBlank(errorMsg)) {
                        workFlowContext.setErrorMsg(errorMsg);
                        workFlowContext.setEnhancedFixMode(true);
                        Workflow.nextModelFix(project);
                    } else {
                        workFlowContext.setEnhancedFixMode(true);
                        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                        instance.setTaskEndProcess(DTEndStatus.ENHANCED_MODEL_FIXED.getName());
                        String rightContent = workFlowContext.getTestFile().getText();
                        String leftContent = workFlowContext.getGenTestFile();
                        String testFilePath = workFlowContext.getTestFile().getVirtualFile().getPath();
                        // Left is the generated text saved in the GET_COMPILE_MESSAGE_AFTER_ACCEPT
                        // branch and right is the current test file text, keyed by its path.
                        Consumers.SHOW_DIFF.accept(project, leftContent, testFilePath, rightContent);
                        SendMessageUtil.sendCompleteMessage(project, testFilePath);
                    }
                } else if ("ACCEPT_DOTTING".equals(status)) {
                    Workflow.doAcceptSave(messageObj, project);
                } else if ("FINAL_DOTTING".equals(status)) {
                    Workflow.responseDoneFunction(project);
                } else if ("FINAL_ROLLBACK".equals(status)) {
                    RollbackUtil.finalRollback(messageObj, project);
                }
            } catch (Exception e) {
                log.error("daemonFinished: ", e);
            } finally {
                // Disposing in finally ends the subscription whether the branch succeeded, threw
                // or matched no status, so later analysis passes no longer reach this listener.
                connection.dispose();
            }
        });
    }

    public static void createMyDaemonListener(Project project, VirtualFile virtualFile, JSONObject message,
        String status) {
        log.info("enter createMyDaemonListener: {}", status);
        DTLogUtils.printTimeLog("enter " + status);
        try {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            // Subscribing before restarting analysis means the finish event of that restart cannot
            // be missed.
            MessageBusConnection connection = project.getMessageBus().connect();
            MyDaemonListener myDaemonListener = new MyDaemonListener(project, message, connection, status);

            connection.subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, myDaemonListener);
            log.info("createMyDaemonListener:: enter createMyDaemonListener");
            // runReadActionInSmartMode waits until indexing ends, and the restart itself is posted
            // to the UI thread. A null PsiFile skips the restart but leaves the subscription
            // active.
            DumbService.getInstance(project).runReadActionInSmartMode(() -> {
                log.info("createMyDaemonListener:: enter smartInvokeLater");
                if (psiFile != null) {
                    ApplicationManager.getApplication()
                        .invokeLater(() -> DaemonCodeAnalyzer.getInstance(project).restart(psiFile));
                }
                log.info("createMyDaemonListener:: exit smartInvokeLater");
            });
            log.info("createMyDaemonListener:: exit createMyDaemonListener");
        } catch (Exception e) {
            log.error("createMyDaemonListener: ", e);
        }
        DTLogUtils.printTimeLog("exit " + status);
        log.info("exit createMyDaemonListener");
    }
}
