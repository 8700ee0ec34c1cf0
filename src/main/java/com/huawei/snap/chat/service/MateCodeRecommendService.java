package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.snap.chat.agent.gtscodeagent.HttpClient;
import com.huawei.snap.chat.model.CommonResponse;
import com.huawei.snap.chat.model.ContextPromptDto;
import com.huawei.snap.chat.model.MethodChainPrompt;
import com.huawei.snap.chat.model.PromptElementRequest;
import com.huawei.snap.chat.model.ReqSearchResponse;
import com.huawei.snap.chat.model.RuleSearchRequest;
import com.huawei.snap.chat.model.RuleSearchResponse;
import com.huawei.snap.chat.util.AICodeConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MateCodeRecommendService {
    private static final Logger log = LoggerFactory.getLogger(MateCodeRecommendService.class);

    /**
     * These named subclasses keep the generic type arguments available at runtime, so fastjson can
     * build CommonResponse with a typed data field instead of a raw map.
     */
    private static class TypeResponseRuleSearchResponse extends TypeReference<CommonResponse<RuleSearchResponse>> {
    }

    private static class TypeResponseReqSearchResponse extends TypeReference<CommonResponse<ReqSearchResponse>> {
    }

    private static class TypeResponseListStr extends TypeReference<CommonResponse<List<String>>> {
    }

    private static class TypeResponseJSONObjectResponse extends TypeReference<CommonResponse<JSONObject>> {
    }

    private static class TypeResponseStringResponse extends TypeReference<CommonResponse<String>> {
    }

    private static class TypeResponseContextPromptDtoResponse extends TypeReference<CommonResponse<ContextPromptDto>> {
    }

    /**
     * The String-valued form is for the ssl and httpPost helpers. buildObjectHeaders carries the
     * same two entries for helpers that take Object values. Both read the current login on every
     * call, so a changed login is picked up on the next request.
     */
    private static HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-CURRENT-USER", LoginService.getInstance().getUserName());
        headers.put("X-Auth-Token", LoginService.getInstance().getToken());
        return headers;
    }
    private static HashMap<String, Object> buildObjectHeaders() {
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("X-CURRENT-USER", LoginService.getInstance().getUserName());
        headers.put("X-Auth-Token", LoginService.getInstance().getToken());
        return headers;
    }


    /**
     * Failures are not signalled by an empty Optional: on any exception the Optional holds the
     * exception message string, and on success it holds whatever the parsed JSON is. Callers must
     * check the contained type to tell the two apart. A null body is sent as an empty string.
     */
    public static Optional<Object> sendHttpMessage(String url, String body, Map<String, Object> params,
                                                   Map<String, Object> headers, String method, int timeout) {
        try {
            log.info("[sendHttpMessage]  Time Consumed start ==> {}", System.currentTimeMillis());
            log.debug("[sendHttpMessage] request ==> {}", LogConfigUtil.getPrettyStrFromStr(body));
            String response = HttpClient.httpRequest(url, body == null ? "" : body, params, headers, method, timeout);
            log.debug("[sendHttpMessage] response ==> {}", LogConfigUtil.getPrettyStrFromStr(response));
            return Optional.ofNullable(JSONObject.parse(response));
        } catch (Exception ex) {
            log.error("[sendHttpMessage] error ==> ", ex);
            return Optional.ofNullable(ex.getMessage());
        } finally {
            log.info("[sendHttpMessage]  Time Consumed end ==> {}", System.currentTimeMillis());
        }
    }

    /**
     * Same result contract as sendHttpMessage. On success the Optional holds the parsed response.
     * On any exception it holds the exception message.
     */
    public static Optional<Object> sendUpLoadMessage(String url, String body,
                                                   Map<String, Object> headers, int timeout) {
        try {
            log.info("[sendUpLoadMessage]  Time Consumed start ==> {}", System.currentTimeMillis());
            log.debug("[sendUpLoadMessage] request ==> {}", LogConfigUtil.getPrettyStrFromStr(body));
            String response = "";
            // A blank or null body never reaches the upload call. The fixed placeholder text takes
            // the place of the response and goes through the same parse step below.
            if (StringUtils.isNotBlank(body)) {
                response = HttpClient.httpUploadReport(url, body == null ? ""
                        : body, headers, timeout);
            } else {
                response = "fileBody is null";
            }
            log.debug("[sendUpLoadMessage] response ==> {}", LogConfigUtil.getPrettyStrFromStr(response));
            return Optional.ofNullable(JSONObject.parse(response));
        } catch (Exception ex) {
            log.error("[sendUpLoadMessage] error ==> ", ex);
            return Optional.ofNullable(ex.getMessage());
        } finally {
            log.info("[sendUpLoadMessage]  Time Consumed end ==> {}", System.currentTimeMillis());
        }
    }

    public static Optional<RuleSearchResponse> getDisplayRuleList(RuleSearchRequest ruleSearchRequest) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.display.rules");
            HashMap<String, String> headers = buildHeaders();
            String body = JSONObject.toJSONString(ruleSearchRequest);
            // The request is logged at info level in full, including every field of the rule
            // search request.
            log.info("[getPrompt] request ==> {}", JSONObject.toJSONString(ruleSearchRequest, true));
            String response = HttpClient.sslPostRequest(reportUrl, body, headers);
            CommonResponse<RuleSearchResponse> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseRuleSearchResponse());
            // All three conditions must hold for a result: code exactly 200, success true, and
            // non-empty data. Anything else is logged and treated as no result.
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[getDisplayRuleList] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }
            log.debug("[getDisplayRuleList] response ==> {}", JSON.toJSONString(commonResponse, true));
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[getDisplayRuleList] error ==> ", ex);
            return Optional.empty();
        }
    }

    public static Optional<ReqSearchResponse> getDisplayReqsList(JSONObject param) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.display.reqs");
            HashMap<String, Object> headers = buildObjectHeaders();
            log.info("[getDisplayReqsList] request ==> {}", JSONObject.toJSONString(param, true));
            // This is a GET with an empty body. The query comes from param as URL parameters, and
            // the timeout is 30000 ms, i.e. 30 seconds.
            String response = HttpClient.httpRequest(reportUrl, "", param, headers, "GET", 30000);
            CommonResponse<ReqSearchResponse> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseReqSearchResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[getDisplayReqsList] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }
            log.debug("[getDisplayReqsList] response ==> {}", JSON.toJSONString(commonResponse, true));
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[getDisplayReqsList] error ==> ", ex);
            return Optional.empty();
        }
    }

    /**
     * Returns an empty list on a failed reply, on empty data, or on any exception. Null is never
     * returned from these paths, but the list may be the immutable Collections.emptyList().
     */
    public static List<String> queryReqSource() {
        try {
            String reportUrl = AICodeConfig.getUrl("query.req.source");
            HashMap<String, Object> headers = buildObjectHeaders();
            String response = HttpClient.httpRequest(reportUrl, "", null, headers, "GET", 30000);
            log.debug("[queryReqSource] response ==> {}", response);
            CommonResponse<List<String>> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseListStr());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                // Unlike the query methods above, a failed reply here is not logged. Only
                // exceptions are.
                return Collections.emptyList();
            }
            return commonResponse.getData();
        } catch (Exception ex) {
            log.error("[queryReqSource] error ==> ", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Returns "" on any failure. If the reply succeeds but data lacks a "regex" key, the result is
     * whatever getString returns for a missing key.
     */
    public static String queryFileRegex() {
        try {
            String reportUrl = AICodeConfig.getUrl("query.file.regex");
            HashMap<String, Object> headers = buildObjectHeaders();
            String response = HttpClient.httpRequest(reportUrl, "", null, headers, "GET", 30000);
            log.debug("[queryFileRegex] response ==> {}", response);
            CommonResponse<JSONObject> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseJSONObjectResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                return "";
            }
            return commonResponse.getData().getString("regex");
        } catch (Exception ex) {
            log.error("[queryFileRegex] error ==> ", ex);
            return "";
        }
    }



    /**
     * The start and end times are logged on every path, including the exception path, so each call
     * produces a matching pair of timing lines.
     */
    public static Optional<String> queryPromptByScene(PromptElementRequest promptElementRequest) {
        try {
            log.info("[queryPromptByScene]  Time Consumed start ==> {}", System.currentTimeMillis());
            String reportUrl = AICodeConfig.getUrl("query.merge.prompt");
            String body = JSONObject.toJSONString(promptElementRequest);
            log.info("[queryPromptByScene] request ==> {}", body);
            Map<String, String> headers = buildHeaders();
            String response = HttpClient.httpPost(reportUrl, body, headers);
            log.info("[queryPromptByScene] response ==> {}", response);
            CommonResponse<String> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseStringResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                // The end time is logged before each return because this method has no finally
                // block.
                log.info("[queryPromptByScene]  Time Consumed end ==> {}", System.currentTimeMillis());
                return Optional.empty();
            }
            log.info("[queryPromptByScene]  Time Consumed end ==> {}", System.currentTimeMillis());
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[queryPromptByScene] error ==> ", ex);
            log.info("[queryPromptByScene]  Time Consumed end ==> {}", System.currentTimeMillis());
            return Optional.empty();
        }
    }

    /**
     * Same flow and contract as queryPromptByScene, but the data is mapped into ContextPromptDto.
     */
    public static Optional<ContextPromptDto> queryMergeContext(PromptElementRequest promptElementRequest) {
        try {
            log.info("[queryMergeContext]  Time Consumed start ==> {}", System.currentTimeMillis());
            String reportUrl = AICodeConfig.getUrl("query.merge.context");
            String body = JSONObject.toJSONString(promptElementRequest);
            log.info("[queryMergeContext] request ==> {}", body);
            Map<String, String> headers = buildHeaders();
            String response = HttpClient.httpPost(reportUrl, body, headers);
            log.info("[queryMergeContext] response ==> {}", response);
            CommonResponse<ContextPromptDto> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseContextPromptDtoResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.info("[queryMergeContext]  Time Consumed end ==> {}", System.currentTimeMillis());
                return Optional.empty();
            }
            log.info("[queryMergeContext]  Time Consumed end ==> {}", System.currentTimeMillis());
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[queryMergeContext] error ==> ", ex);
            log.info("[queryMergeContext]  Time Consumed end ==> {}", System.currentTimeMillis());
            return Optional.empty();
        }
    }

    /**
     * 根据方法调用链获取提示词；失败或无数据时为空
     */
    public static Optional<String> getFunctionChainPrompt(MethodChainPrompt methodChainPrompt) {
        return postForData("query.function.chain.prompt", JSONObject.toJSONString(methodChainPrompt),
                new TypeResponseStringResponse(), "getFunctionChainPrompt");
    }

    /**
     * 根据问题和代码仓上下文获取提示词（data 中含 prompt 与 contexts）；失败或无数据时为空
     */
    public static Optional<JSONObject> queryCodeBasePrompt(JSONObject param) {
        return postForData("query.codebase.prompt", param.toJSONString(), new TypeResponseJSONObjectResponse(),
                "queryCodeBasePrompt");
    }

    /**
     * 按问题在代码仓（git 地址与分支）中查找相关文件；失败或无数据时为空
     */
    public static Optional<String> queryFileByCodeBase(Map<String, String> findFileRequest) {
        return postForData("query.file.by.codebase", JSONObject.toJSONString(findFileRequest),
                new TypeResponseStringResponse(), "queryFileByCodeBase");
    }

    /**
     * POSTs the JSON body to the configured URL and returns the data of a successful reply (code 200, success true,
     * non-empty data); anything else, including an exception, gives an empty Optional.
     */
    private static <T> Optional<T> postForData(String urlKey, String body, TypeReference<CommonResponse<T>> type,
            String name) {
        try {
            String reportUrl = AICodeConfig.getUrl(urlKey);
            log.info("[{}] request ==> {}", name, body);
            String response = HttpClient.httpPost(reportUrl, body, buildHeaders());
            log.debug("[{}] response ==> {}", name, response);
            CommonResponse<T> commonResponse = JSONObject.parseObject(response).toJavaObject(type);
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[{}] response error ==> {}", name, JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[{}] error ==> ", name, ex);
            return Optional.empty();
        }
    }

    /**
     * Map.of rejects a null value, so a null reqId throws here. The catch then turns that into an
     * empty list.
     */
    public static List<Object> queryFunctionPoints(String reqId) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.function.points");
            HashMap<String, Object> headers = buildObjectHeaders();
            Map<String, Object> params = Map.of("reqId", reqId);
            String response = HttpClient.httpRequest(reportUrl, "", params, headers, "GET", 30000);
            log.debug("[queryFunctionPoints] response ==> {}", response);
            CommonResponse<JSONObject> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseJSONObjectResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                return Collections.emptyList();
            }
            // The result is the "functionPoints" array as a JSONArray. If the key is absent, the
            // result is whatever getJSONArray returns for a missing key, not necessarily an empty
            // list.
            return commonResponse.getData().getJSONArray("functionPoints");
        } catch (Exception ex) {
            log.error("[queryFunctionPoints] error ==> ", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Map.of makes a null functionPointId throw, and the catch turns that into "". An empty prompt
     * string in the reply also gives "", because isEmpty treats it as no data.
     */
    public static String queryFunctionPointPrompt(String functionPointId) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.function.point.prompt");
            HashMap<String, Object> headers = buildObjectHeaders();
            Map<String, Object> params = Map.of("functionPointId", functionPointId);
            String response = HttpClient.httpRequest(reportUrl, "", params, headers, "GET", 30000);
            log.debug("[queryFunctionPointPrompt] response ==> {}", response);
            CommonResponse<String> commonResponse = JSONObject
                    .parseObject(response)
                    .toJavaObject(new TypeResponseStringResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess() || ObjectUtils.isEmpty(commonResponse.getData())) {
                return "";
            }
            return commonResponse.getData();
        } catch (Exception ex) {
            log.error("[queryFunctionPointPrompt] error ==> ", ex);
            return "";
        }
    }

    /**
     * 获取当前用户的widget列表
     *
     * @return 响应中的data字段，失败时为空串，异常时为空JSON数组
     */
    public static String getWidgetList() {
        // This runs outside the try block, so an exception while building the URL propagates to
        // the caller instead of producing the "[]" fallback. Every "{userId}" occurrence is
        // replaced with the logged-in user's id.
        String reportUrl = AICodeConfig.getUrl("get.widgets.list.http.url").
                replace("{userId}", LoginService.getInstance().getId());
        try {
            String data = "";
            HashMap<String, String> headers = buildHeaders();
            String response = HttpClient.sslGetRequest(reportUrl, headers);
            JSONObject jsonObject = JSONObject.parseObject(response);
            // The code is compared as the string "200", so a numeric 200 also matches once it is
            // read back as a string. The blank check on "success" runs before getBoolean, so a
            // missing flag takes the error branch instead of being unboxed.
            if (StringUtils.isNotBlank(jsonObject.getString("code"))
                    && jsonObject.getString("code").equals("200")
                    && StringUtils.isNotBlank(jsonObject.getString("success"))
                    && jsonObject.getBoolean("success")) {
                data = jsonObject.getString("data");
            } else {
                log.error("[getWidgetsList] result error ==> {}", JSONObject.toJSONString(jsonObject, true));
            }
            // A non-success reply yields "", which differs from the "[]" returned on exceptions.
            // Callers see two distinct empty forms.
            return data;
        } catch (Exception ex) {
            log.error("getWidgetsList error...", ex);
            return JSONArray.toJSONString(new ArrayList<>());
        }
    }
}
