/*
 * Builds and sends telemetry records for next-edit suggestions. It sends a request record when a
 * single-line edit suggestion or a multi-line rewrite is produced, and an accept record when the
 * user takes one. Request paths fill a RequestInfo and an extraParams JSON object, then pass both
 * through dotRequest and addRequestInfo. Those add timing and trigger data from NextEditData and,
 * when the project's DottingService holds a code-completion request, its model, language and some
 * extra fields. Accept paths build an AcceptInfo whose request id is the same NextEditData id used
 * for the request record. Every record carries a sceneMapping object.
 */
package com.huawei.snap.nes.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NextEditDottingUtil {
    private static final Logger log = LoggerFactory.getLogger(NextEditDottingUtil.class);

    /**
     * Card type for single-line suggestions, used both as the RequestInfo card type and as the
     * sceneMapping secondary and cardtype values.
     */
    private static final String EDIT_SUGGESTION = "edit-suggestion";

    /**
     * Card type for multi-line rewrites, used the same way as EDIT_SUGGESTION.
     */
    private static final String CODE_REWRITE = "code-rewrite";

    /**
     * 下一次编辑补全请求打点上报
     *
     * @param project 项目
     * @param nextEditData 下一次编辑补全数据
     */
    public static void editSuggestionRequest(@NotNull Project project, NextEditData nextEditData) {
        // An edit suggestion is always reported as one output line.
        RequestInfo requestInfo = RequestInfo.builder()
            .cardType(EDIT_SUGGESTION)
            .modelOutput(nextEditData.getEditSuggestion())
            .outputLines("1")
            .build();

        JSONObject extraParams = new JSONObject();
        // renderTime is the wall-clock time of this call, not the suggestion's creation time,
        // which goes into firstTokenTime instead.
        extraParams.put("renderTime", String.valueOf(System.currentTimeMillis()));
        extraParams.put("sceneMapping", getSceneMapping(EDIT_SUGGESTION));
        dotRequest(project, nextEditData, extraParams, requestInfo);
    }

    /**
     * 高阶补全（即重写）请求打点上报
     *
     * @param project 项目
     * @param nextEditData 下一次编辑补全数据
     */
    public static void codeRewriteRequest(@NotNull Project project, NextEditData nextEditData) {
        // getCodeRewrite must not return null; its size becomes outputLines, so a three-element
        // list is reported as "3".
        List<String> rewriteList = nextEditData.getCodeRewrite();
        RequestInfo requestInfo = RequestInfo.builder()
            .cardType(CODE_REWRITE)
            .modelOutput(nextEditData.getCodeRewriteStr())
            .outputLines(String.valueOf(rewriteList.size()))
            .build();

        JSONObject extraParams = new JSONObject();
        extraParams.put("renderTime", String.valueOf(System.currentTimeMillis()));
        extraParams.put("sceneMapping", getSceneMapping(CODE_REWRITE));
        // Only rewrite records carry the diff information.
        extraParams.put("diffInfo", nextEditData.getDiffInfos());
        dotRequest(project, nextEditData, extraParams, requestInfo);
    }

    /**
     * addRequestInfo must run first, because it serializes extraParams into requestInfo; anything
     * put into extraParams after it would not be sent.
     */
    private static void dotRequest(@NotNull Project project, NextEditData nextEditData, JSONObject extraParams,
            RequestInfo requestInfo) {
        addRequestInfo(project, nextEditData, extraParams, requestInfo);
        DottingService.getInstance(project).dotRequest(requestInfo, false, false);
    }

    /**
     * Fills the shared request fields, then serializes extraParams into requestInfo on both exit
     * paths. The code-completion request info is an optional source of model, language and extra
     * fields.
     */
    private static void addRequestInfo(
            @NotNull Project project, NextEditData nextEditData, JSONObject extraParams, RequestInfo requestInfo) {
        requestInfo.setRequestId(nextEditData.getId());
        requestInfo.setRequestStatus(RequestStatusType.SUCCESS.getValue());
        // Start and end are both the creation timestamp, so the recorded response duration is
        // zero.
        requestInfo.setRespStartTime(String.valueOf(nextEditData.getCreatedTimestamp()));
        requestInfo.setRespEndTime(String.valueOf(nextEditData.getCreatedTimestamp()));
        extraParams.put("firstTokenTime", String.valueOf(nextEditData.getCreatedTimestamp()));
        extraParams.put("feedbackTime", String.valueOf(System.currentTimeMillis()));
        extraParams.put("originModelOutput", nextEditData.getModelOutput());

        requestInfo.setRequestType(RequestType.EDITOR.name());
        requestInfo.setTrigger(nextEditData.getTrigger());
        RequestInfo codeRequestInfo = DottingService.getInstance(project).getCodeRequestInfo();
        // With no code-completion request, model and language stay unset, but extraParams is still
        // serialized before returning.
        if (ObjectUtils.isEmpty(codeRequestInfo)) {
            requestInfo.setExtraParams(extraParams.toJSONString());
            return;
        }
        requestInfo.setModelId(codeRequestInfo.getModelId());
        requestInfo.setLanguage(codeRequestInfo.getLanguage());
        // 从代码补全请求信息中获取属性到当前的请求信息中
        JSONObject codeExtraParams = JSONObject.parseObject(codeRequestInfo.getExtraParams());
        if (codeExtraParams != null) {
            extraParams.put("attemptNumber", codeExtraParams.get("attemptNumber"));
            extraParams.put("isKia", codeExtraParams.get("isKia"));
            // inferenceTime is added only inside this branch, so it is missing when the code
            // request has no parsable extra params.
            extraParams.put("inferenceTime", nextEditData.getInferenceTime());
        }
        requestInfo.setExtraParams(extraParams.toJSONString());
    }

    /**
     * 接受下一次编辑补全上报
     *
     * @param project 项目
     * @param nextEditData 下一次编辑补全数据
     */
    public static void editSuggestionAccept(@NotNull Project project, NextEditData nextEditData) {
        // The accept line count matches the request's fixed "1".
        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(nextEditData.getId())
            .acceptType(AcceptType.EDIT_SUGGESTION_ACCEPT.name())
            .acceptContent(nextEditData.getEditSuggestion())
            .acceptLines("1")
            .build();
        JSONObject extraParams = new JSONObject();
        extraParams.put("sceneMapping", getSceneMapping(EDIT_SUGGESTION));
        acceptInfo.setExtraParams(extraParams.toJSONString());
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    /**
     * 接受高阶补全（即重写）上报
     *
     * @param project 项目
     * @param nextEditData 下一次编辑补全数据
     */
    public static void codeRewriteAccept(@NotNull Project project, NextEditData nextEditData) {
        // acceptLines uses the same list size as the rewrite request's outputLines, so both
        // records agree on the line count.
        List<String> rewriteList = nextEditData.getCodeRewrite();
        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(nextEditData.getId())
            .acceptType(AcceptType.CODE_REWRITE_ACCEPT.name())
            .acceptContent(nextEditData.getCodeRewriteStr())
            .acceptLines(String.valueOf(rewriteList.size()))
            .build();
        JSONObject extraParams = new JSONObject();
        extraParams.put("sceneMapping", getSceneMapping(CODE_REWRITE));
        extraParams.put("diffInfo", nextEditData.getDiffInfos());
        acceptInfo.setExtraParams(extraParams.toJSONString());
        // After this dot is sent, the accepted rewrite is recorded later through invokeLater. The
        // current edit file is therefore read when that task runs, not at the moment of
        // acceptance.
        DottingService.getInstance(project).dotAccept(acceptInfo);
        // 记录接受的内容
        ApplicationManager.getApplication().invokeLater(() -> CodeHubTelemetryAcceptService.getInstance(project)
                .addAcceptContent(nextEditData.getId(), nextEditData.getCodeRewriteStr(),
                        FileUtil.getCurrentEditFile(project), nextEditData.getDiffInfos()));
    }

    /**
     * Builds a new object on each call. Only secondary and cardtype vary with the card type;
     * primary, scene and source are fixed.
     */
    private static JSONObject getSceneMapping(String cardType) {
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("primary", "code-completion");
        sceneMapping.put("secondary", cardType);
        sceneMapping.put("cardtype", cardType);
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("source", "云计算BU/云服务产品部/数字化平台部/软件开发生产线开发部");
        return sceneMapping;
    }
}
