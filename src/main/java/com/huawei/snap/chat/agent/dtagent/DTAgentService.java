/*
 * Per-project service that steers DT-Agent model replies through the staged workflow kept in
 * WorkFlowContext, covering the generate, review, fix and report stages. Static helpers choose
 * between the GoLand and IntelliJ preprocessing for value maps, task parameters and test case
 * counts. While a reply streams, isDTAgentContinue and executeDTAgentFunction look at the reply's
 * tags (<fix_dt>, <write_to_file>, <plan>, <attempt_completion>). They record model and prompt IDs
 * and token counts, run tools and update the dotting record, and store the captured fix text in
 * this instance's fix field. When the reply ends, done reads that field together with the workflow
 * stage to pick the next step: a model repair, report collection, the next global request or a
 * compile run.
 */
package com.huawei.snap.chat.agent.dtagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTDotUtils;
import com.huawei.snap.chat.agent.gtscodeagent.GTSCodeAgentService;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.go.agent.util.DataPreprocessUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.util.AgentPreProcessUtil;
import com.huawei.utcore.java.agent.util.CodeReviewParserUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.ConvertUtil;
import com.huawei.utcore.java.agent.util.ReportUtil;
import com.huawei.utcore.java.agent.util.RequestUtil;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DT-Agent 服务类
 */
public class DTAgentService {
    private static final Logger log = LoggerFactory.getLogger(DTAgentService.class);

    /**
     * 获取 DT-Agent 服务实例
     *
     * @param project 当前项目
     * @return {@link DTAgentService}
     */
    public static DTAgentService getInstance(@NotNull Project project) {
        // The service is looked up per project, so the fix field and the other instance state are
        // kept separately for each open project.
        return project.getService(DTAgentService.class);
    }

    Project project;
    /**
     * Last fix reply text, written by isDTAgentContinue and read by done. It starts empty, so done
     * skips its fix branch until a reply has been recorded; null is treated the same way.
     */
    String fix = "";

    /**
     * 构造函数
     *
     * @param project 当前项目
     */
    public DTAgentService(Project project) {
        this.project = project;
    }

    /**
     * 设置 valueMap 值
     *
     * @param valueMap          valueMap
     * @param jsonObjectMessage ide参数
     * @param project           当前项目
     */
    public static void setDTAgentValueMap(Map<String, Object> valueMap, @NotNull JSONObject jsonObjectMessage, Project project) {
        // Only one branch runs; in an IDE that is neither GoLand nor IntelliJ, valueMap is left
        // unchanged.
        if (CommonUtil.isInGoLand()) {
            DataPreprocessUtils.setValueMap(valueMap, jsonObjectMessage);
        } else if (CommonUtil.isInIntellij()) {
            AgentPreProcessUtil.setValueMap(valueMap, jsonObjectMessage, project);
        }
    }

    /**
     * 设置任务参数
     *
     * @param taskParameters 任务参数
     * @param valueMap       valueMap
     * @param project        当前项目
     */
    public static void setDTAgentTaskParameters(Map<String, Object> taskParameters, @NotNull Map<String, Object> valueMap, @NotNull Project project) {
        // The GoLand path also adds Go context to the same map after copying values from valueMap,
        // so the two calls must stay in this order.
        if (CommonUtil.isInGoLand()) {
            DataPreprocessUtils.setTaskParameters(taskParameters, valueMap);
            DataPreprocessUtils.addGoContextToTaskParameters(project, taskParameters);
        } else if (CommonUtil.isInIntellij()) {
            AgentPreProcessUtil.setTaskParameters(taskParameters, valueMap, project);
        }
    }

    /**
     * 获取用例数
     *
     * @param messageObj      ide参数
     * @param project         项目
     * @param testFileContent 测试代码
     * @return 测试用例数
     */
    public static int countGenCaseNums(JSONObject messageObj, Project project, String testFileContent) {
        if (CommonUtil.isInGoLand()) {
            return DataPreprocessUtils.countGoFunctionsAndMethods(project, messageObj, testFileContent);
        } else if (CommonUtil.isInIntellij()) {
            // Any IDE other than these two falls through and reports 0 cases.
            return AnalyzeUtil.countNumOfTestCases("java", testFileContent, project);
        }
        return 0;
    }

    /**
     * 返回成功无代码生成前端信息
     *
     * @param project 当前项目
     */
    public static void sendResponseToFrontend(Project project) {
        String displayContent = "当前方法的测试用例生成已结束，请重新添加文件生成新的测试用例";
        // The message uses the same attempt_completion/result tag form as a model completion
        // reply. In the Java source, "\\n" puts a literal backslash followed by n into the string,
        // not a newline.
        String text = String.format("<attempt_completion>\\n<result>%s</result>\\n</attempt_completion>", displayContent);
        ModelOutPut modelOutPut = new ModelOutPut();
        modelOutPut.setType("function_call");
        modelOutPut.setName("attempt_completion");
        // The function_call output carries the same result text, so the frontend gets both the
        // tagged value and a structured attempt_completion call.
        modelOutPut.getArguments().put("result", displayContent);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setAgentId("DT-Agent");
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setValue(text);
        chatMessage.setHideCopy(true);
        chatMessage.setHideAnswerBtn(true);
        chatMessage.setHideShare(true);
        chatMessage.setMenuTask("dt-generate");
        chatMessage.setOutput(List.of(modelOutPut));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // Stopping the answer right after sending ends the current turn, so nothing further
        // streams below this closing message.
        ChatMessageService.getInstance().stopAnswer(project, false);
    }

    /**
     * 处理 dt-agent 完成后调用的代码
     *
     * @param project 当前项目
     */
    public static void dtAgentResponseDone(Project project) {
        // 获取workflow的当前阶段，如果是 Review, 则完成 dt-agent
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // Only the REVIEW stage moves on to REPORT; in any other stage this call does nothing.
        if (workFlowContext.getStage() == Stage.REVIEW) {
            workFlowContext.setStage(Stage.REPORT);
            ReportUtil.startCollectReport(project);
        }
    }

    /**
     * 处理 dt-agent 返回后的代码
     *
     * @param project       当前项目
     * @param parameters    统一会话输入参数
     * @param chatMessage   会话消息
     */
    public static void dtAgentProcess(Project project, ChatInStreamParameters parameters, ChatMessage chatMessage) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        if (workFlowContext.getStage() == Stage.REVIEW) {
            // In REVIEW the raw model text is parsed as a code review and sent through
            // Consumers.SEND_MESSAGE; the chatMessage argument is not used on this path.
            String value = parameters.lastestChatMessage.getValue();
            String codeReviewResult = CodeReviewParserUtil.parseCodeReview(value, false);
            Consumers.SEND_MESSAGE.accept(project, codeReviewResult);
        } else {
            // 非 Review 阶段直接渲染前端
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), true, false);
        }
    }

    /**
     * dt-agent 是否回复完成
     *
     * @param project                 项目
     * @param chatMessage             会话消息
     * @param inline                  是否为 Inline dt-agent
     * @param parameters              统一会话输入参数
     * @param body                    DT 输入参数
     * @param response                模型输出
     * @param diffView                节点
     * @return 如果已完成则返回false，可能未完成或异常情况则返回true
     */
    public static boolean isDTAgentContinue(Project project, ChatMessage chatMessage, boolean inline, ChatInStreamParameters parameters,
                                            QuestionBodyData body, ChatStreamResponse response, DiffView diffView) {
        // Filled by executeDTAgentFunction, which puts the reply text under the key "fix" only for
        // fix-tagged replies.
        Map<String, String> fixResult = new HashMap<>();
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        Stage stage = workFlowContext.getStage();
        // Branch order matters: enhanced fix mode is checked first, then a V2 completion, then
        // tool execution. A true result means the caller keeps handling the stream through this
        // agent.
        String responseText = response.getText();
        // 增强修复模式下的 fix 和 review 阶段，记录模型返回并直接渲染
        if (workFlowContext.isEnhancedFixMode() && (stage == Stage.FIX || stage == Stage.REVIEW)) {
            // In enhanced fix mode every FIX or REVIEW reply overwrites fix, so done later works
            // on the last complete text.
            getInstance(project).setFix(response.getText());
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), true, false);
            return true;
        } else if (workFlowContext.getWorkFlowVersion() == WorkFlowVersion.V2 && responseText.contains("<attempt_completion")) {
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), true, false);
            return true;
        } else if (getInstance(project).executeDTAgentFunction(diffView, response, body.getTaskParameters(),
            chatMessage, fixResult, inline, parameters)) {
            // For <write_to_file> replies no "fix" key is put, so fix becomes null here; done
            // treats null like an empty string and skips its fix branch.
            getInstance(project).setFix(fixResult.get("fix"));
            return true;
        }
        return false;
    }

    /**
     * dt-agent 发送消息
     *
     * @param project           项目
     * @param chatMessageManager    会话消息管理
     * @param parameters            统一会话输入参数
     */
    public static void dtAgentSendChatMsg(Project project, ChatMessageManager chatMessageManager, ChatInStreamParameters parameters) {
        // Fix 阶段不在此处渲染
        if (WorkFlowContext.getInstance(project).getStage() != Stage.FIX) {
            chatMessageManager.sendChatMessage(JSON.toJSONString(parameters.lastestChatMessage), true, false);
        }
    }

    /**
     * DT-Agent 初始化函数
     *
     * @param jsonObject          ide中传递的参数
     * @param project 当前项目
     */
    public static void dtAgentInit(JSONObject jsonObject, Project project) {
        // Persistent method state is updated before the workflow parameters are set, and the
        // workflow setup runs only in IntelliJ.
        DTAgentPersistentState.updateMethod(jsonObject, project); // 更新全局存储信息

        // 设置workflow相关内容
        if (CommonUtil.isInIntellij()) {
            AgentPreProcessUtil.setWorkFlowParameters(jsonObject, project);
        }
    }

    /**
     * 模型回复完毕
     * @param agentId agentId
     * @param text 回复信息
     */
    public void done(String agentId, String text) {
        // Replies from other agents are ignored, so none of the workflow state below changes for
        // them.
        if (!AgentUtil.isDTAgent(agentId)) {
            return;
        }
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // A reply to an older task whose end state is LOCAL_FIXED must be exactly the three-tag
        // sequence that checkMsgFormat expects. Any other text, including null, switches the
        // workflow to enhanced mode and hands over to a model repair of the test file.
        if (isV1Fix() && !checkMsgFormat(text)) {
            workFlowContext.setEnhancedFixMode(true);
            workFlowContext.setErrorMsg("Fix序列格式错误，将直接进行v2修复。");
            // PSI access needs a read lock, so the containing class of the source method is read
            // inside ReadAction.
            PsiClass psiClass = ReadAction.compute(() -> workFlowContext.getSourceMethod().getContainingClass());
            // The test file is set only when the file exists on disk; otherwise the context keeps
            // its earlier test file.
            FileUtil.getTestFile(psiClass).filter(File::exists).ifPresent(file -> {
                PsiFile testFile = FileUtils.getPsiFile(file, project);
                workFlowContext.setTestFile(testFile);
            });
            Workflow.nextModelFix(project);
            return;
        }
        // Reaching the end of a reply in REVIEW finishes the review, marks it over and starts
        // report collection; nothing else in this method runs afterwards.
        if (workFlowContext.getStage() == Stage.REVIEW) {
            workFlowContext.setStage(Stage.REPORT);
            workFlowContext.setReviewOver(true);
            ReportUtil.startCollectReport(project);
            return;
        }
        // A non-blank V2 GENERATE reply is stored as the generated XML, and the next global
        // request is triggered from it instead of using fix.
        if (workFlowContext.getWorkFlowVersion() == WorkFlowVersion.V2 && workFlowContext.getStage() == Stage.GENERATE && StringUtils.isNotBlank(text)) {
            workFlowContext.setGenXmlText(text);
            RequestUtil.nextGlobalRequest(project);
        } else if (this.fix != null && !this.fix.equals("")) {
            if (workFlowContext.isEnhancedFixMode()) {
                // In enhanced mode the stored fix text becomes the XML for the next model repair
                // round.
                workFlowContext.setXmlText(fix);
                Workflow.nextModelFix(project);
            } else {
                // The value is copied into a local so that the later invokeLater run uses the text
                // as it is now, even if fix is overwritten first.
                String fixContent = this.fix;
                ApplicationManager.getApplication().invokeLater(() -> Workflow.compileByModel(project, fixContent));
            }
        }

    }

    /**
     * 之前存在的v1 fix流程，可能还在执行，这里需要区分开
     */
    private boolean isV1Fix() {
        String state = DTAgentPersistentState.getInstance(project).getTaskEndProcess();
        // Comparing from the constant side means a null persistent state gives false.
        return DTEndStatus.LOCAL_FIXED.getName().equals(state);
    }

    private boolean checkMsgFormat(String text) {
        //   <fix_dt>1</fix_dt><fix_time>1</fix_time><file_path>xxx</file_path>
        String regex = "^<fix_dt>(.*?)</fix_dt><fix_time>(.*?)</fix_time><file_path>(.*?)</file_path>$";
        Pattern pattern = Pattern.compile(regex);
        if (text == null) {
            // A null reply counts as badly formatted, so in done it leads to enhanced mode.
            return false;
        }
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * 执行 DT-Agent 工具函数
     * @param diffView diffView
     * @param response 模型返回
     * @param taskParameters 任务参数
     * @param chatMessage 消息体
     * @param fixResult fix结果
     * @param inline 是否融合
     * @param parameters 输入参数
     * @return boolean
     */
    public boolean executeDTAgentFunction(DiffView diffView, ChatStreamResponse response, Map<String, Object> taskParameters,
                                          ChatMessage chatMessage, Map<String, String> fixResult, boolean inline, ChatInStreamParameters parameters) {
        List<ModelOutPut> output = response.getOutput();
        // With no model output nothing is inspected and the method returns false.
        if (CollectionUtils.isNotEmpty(output)) {
            String responseText = response.getText();
            // 只有当返回xml且是刚开始的时候，不执行，避免节点报错
            if (responseText.contains("<") && !responseText.contains(">")) {
                return true;
            }
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            int completionTokens = response.getCompletionTokens();
            RequestDottingInfoBuilder requestDottingInfo = parameters.requestDottingInfo;
            DTAgentPersistentState persistentState = DTAgentPersistentState.getInstance(project);
            // startsWith("<fix") also catches a reply whose first tag name has not finished
            // streaming.
            if (responseText.contains("<fix_dt>") || responseText.startsWith("<fix")) {
                try {
                    persistentState.setFixCodeModelId(parameters.modelId);
                    persistentState.setFixCodePromptId(parameters.promptId);
                    // Tokens are recorded under the FIRST_MODEL_FIXED end status, and the model
                    // and prompt IDs are kept for the fix step.
                    DTAgentPersistentState.updateCompletionTokens(completionTokens, DTEndStatus.FIRST_MODEL_FIXED.getName(), project);
                    // This is the only place that fills fixResult; isDTAgentContinue copies it
                    // into the fix field.
                    fixResult.put("fix", responseText);
                    List<ModelOutPut> modelOutPutList = new ArrayList<>();
                    Consumer<JSONObject> consumer = Consumers.getModelOutPutConsumer(modelOutPutList, chatMessage);
                    ContentUtil.getCompileFixOutPut(responseText, project, consumer);
                    String fixTime = ContentUtil.getFixTime(responseText);
                    // 发送fix消息，走自动化水平计算的流程
                    if (CollectionUtils.isEmpty(modelOutPutList)) {
                        // If task parameters have no "fix_time" entry, String.valueOf gives the
                        // text "null".
                        String fixTimeNow = String.valueOf(taskParameters.get("fix_time"));
                        JSONObject dtMessage = new JSONObject();
                        dtMessage.put("fixTime", fixTimeNow);
                        SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(6, dtMessage), ContentUtil.getFixDtContent(responseText));
                    }
                    if (PostProcessUtil.shouldRenderStream(parameters.chatStreamProcessType)
                        && !inline && responseText.endsWith("</file_path>") && Integer.parseInt(fixTime) >= Constant.FIX_TIME) {
                        parameters.lastestChatMessage = chatMessage;
                    }
                    DTDotUtils.updateFixDotInfo(requestDottingInfo, taskParameters);
                    // The dotting record is updated with the token count and reply text under
                    // CANCEL status and stored for this request.
                    DottingUtil.updateRequestDottingInfo(requestDottingInfo, completionTokens, responseText, RequestStatusType.CANCEL);
                    DottingService.getInstance(project).setRequestInfo(requestDottingInfo, inline);
                } catch (Exception e) {
                    // Any exception is logged at info level and swallowed, so the fix branch
                    // always returns true.
                    log.info("<fix_dt> ", e);
                }
                return true;
            } else if (responseText.contains("<write_to_file>") || responseText.startsWith("<wri")) {
                try {
                    persistentState.setCodeGenerateModelId(parameters.modelId);
                    persistentState.setCodeGeneratePrompt(parameters.prompt);
                    persistentState.setCodeGeneratePromptId(parameters.promptId);
                    // Tokens are recorded under FIRST_GEN_MERGED, together with the prompt text
                    // and the model and prompt IDs used for code generation.
                    DTAgentPersistentState.updateCompletionTokens(completionTokens, DTEndStatus.FIRST_GEN_MERGED.getName(), project);
                    if (CollectionUtils.isNotEmpty(output)) {
                        // Output is non-empty at this point, so the chat message always takes the
                        // model output and the ADD_RESPONSE type.
                        chatMessage.setOutput(output);
                        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                    }
                    List<ModelOutPut> modelOutPutList = new ArrayList<>();
                    Consumer<JSONObject> consumer = Consumers.getModelOutPutConsumer(modelOutPutList);
                    // GoLand 下不进行融合修改
                    boolean isMerge;
                    if (CommonUtil.isInGoLand()) {
                        isMerge = false;
                    } else {
                        // Returns whether merging applies, and passes any parsed tool calls to the
                        // consumer, which fills modelOutPutList.
                        isMerge = ContentUtil.getCodeGenerationOutPut(responseText, project, consumer);
                    }
                    // 执行融合工具调用, 如果没有融合成功再进行其他工具调用
                    if (isMerge) {
                        // A merge runs the model's own output, marked as complete; the output line
                        // count is then read back from persistent state.
                        AgentService.getInstance(project).executeTool(output, true, diffView, requestDottingInfo);
                        requestDottingInfo.setOutputLines(persistentState.getWriteToFileLine());
                    } else if (CollectionUtils.isNotEmpty(modelOutPutList)) {
                        // Without a merge, the parsed calls run, with a flag telling whether the
                        // closing write_to_file tag has arrived.
                        AgentService.getInstance(project).executeTool(modelOutPutList, responseText.contains("</write_to_file>"),
                            diffView, requestDottingInfo);
                        requestDottingInfo.setOutputLines(persistentState.getWriteToFileLine());
                    }
                    if (PostProcessUtil.shouldRenderStream(parameters.chatStreamProcessType) && !inline) {
                        parameters.lastestChatMessage = chatMessage;
                        chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), true, false);
                    }
                    requestDottingInfo.setCardType("dt-agent-code");
                    DottingUtil.updateRequestDottingInfo(requestDottingInfo, completionTokens, responseText, RequestStatusType.CANCEL);
                    DottingService.getInstance(project).setRequestInfo(requestDottingInfo, inline);
                } catch (Throwable e) {
                    log.info("<write_to_file> ", e);
                }
                return true;
            } else if (responseText.contains("<plan>")) {
                persistentState.setPlanGenerateModelId(parameters.modelId);
                persistentState.setPlanGeneratePromptId(parameters.promptId);
                DTAgentPersistentState.updateCompletionTokens(completionTokens, DTEndStatus.PLAN.getName(), project);
                // Example: "<plan>Step A</plan>" becomes "Step A", which is set both as the
                // message value and as the last output's text.
                String questionTextStr = responseText
                    .replace("<plan>", "")
                    .replace("</plan>", "");
                chatMessage.setValue(questionTextStr);
                ModelOutPut outPut = output.get(output.size() - 1);
                outPut.setText(questionTextStr);
                // With more than one output, the first one gets the text that ContentUtil.getPlan
                // extracts from the raw reply.
                if (output.size() > 1) {
                    ModelOutPut planOutput = output.get(0);
                    String plan = ContentUtil.getPlan(responseText);
                    planOutput.setText(plan);
                }
                requestDottingInfo.setCardType("dt-agent-plan");
            }
            // This check also runs after the plan branch or when no tag matched, and it changes
            // only the button flags.
            if (responseText.contains("<attempt_completion>")) {
                // 用例已生成的返回，隐藏复制和回答按钮
                chatMessage.setHideCopy(true);
                chatMessage.setHideAnswerBtn(true);
            }
        }
        return false;
    }

    /**
     * 构造GTS的Agent参数
     * @param valueMap 参数map
     * @return Map
     */
    public Map<String, Object> buildAgentParameters(@NotNull Map<String, Object> valueMap) {
        // Delegates to the shared GTS code agent service, passing this service's project.
        return GTSCodeAgentService.getInstance().buildAgentParameters(project, valueMap);
    }

    /**
     * 构造write to file需要的额外参数
     * @param extraParams 额外参数
     * @param requestDottingInfo 打点构造器
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        // 设置编译信息
        extraParams.put("compileMessage", requestDottingInfo.getCompileMessage());
        // 设置编译错误数
        extraParams.put("compileErrorCount", requestDottingInfo.getCompileErrorCount());
        // 设置编译错误用例数
        extraParams.put("compileErrorCaseCount", requestDottingInfo.getCompileErrorCaseCount());
    }

    public String getFix() {
        return fix;
    }

    public void setFix(String fix) {
        // Null is accepted; done treats a null fix the same as an empty one.
        this.fix = fix;
    }
}
