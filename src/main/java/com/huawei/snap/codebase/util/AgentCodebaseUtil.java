/*
 * Helpers for agent-mode codebase features. isCodebaseParsed asks a remote codebase service
 * whether the project's default git repository has parse data. It builds the URL and JSON body,
 * sends them through sendParseStatusRequest, and reads `success` and `data` from the reply. The
 * other methods supply the embedding endpoint, model id and login token, and isEnabled combines
 * the endpoint and the token into one check.
 */
package com.huawei.snap.codebase.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent模式代码库工具类
 *
 */
public class AgentCodebaseUtil {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseUtil.class);

    /**
     * 代码库解析进度接口
     */
    private static final String CODEBASE_PARSE_STATUS_PATH = "/parsetaskmgt/api/v1/groupRepoBranch/queryBranchTreeV2";

    /**
     * 验证代码库是否解析过
     *
     * @param project 当前项目
     * @return 代码库是否解析过
     */
    public static boolean isCodebaseParsed(Project project) {
        // Every failure path returns false, including exceptions from git lookup, the network or
        // JSON parsing, so false means either "not parsed" or "could not check".
        try {
            String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
            if (StringUtils.isEmpty(baseUrl)) {
                log.error("Codebase parse status URL is not configured");
                return false;
            }

            // Plain concatenation: a base URL that ends with "/" yields a double slash before the
            // path.
            String url = baseUrl + CODEBASE_PARSE_STATUS_PATH;

            // 获取当前项目的git地址
            String gitUrl = GitUtils.getDefaultGitUrl(project);

            // 构建请求参数
            JSONObject requestBody = new JSONObject();
            // Under fastjson's default serialization a null gitUrl leaves the key out of the body
            // instead of sending null.
            requestBody.put("gitUrl", gitUrl);
            requestBody.put("isFilterParsed", true);

            // 发送请求
            String response = sendParseStatusRequest(url, requestBody.toJSONString());
            // sendParseStatusRequest returns "" for a non-2xx status, so this check catches both
            // that case and an empty body.
            if (StringUtils.isEmpty(response)) {
                log.error("Failed to get response from codebase parse status API");
                return false;
            }

            // 解析响应结果
            JSONObject jsonResponse = JSON.parseObject(response);
            // getBooleanValue gives false when "success" is missing or null, so a reply without it
            // counts as failure.
            boolean success = jsonResponse.getBooleanValue("success");
            if (!success) {
                log.error("Codebase parse status API returned failure: {}", response);
                return false;
            }

            // 检查data字段
            JSONArray data = jsonResponse.getJSONArray("data");
            // Any non-empty data array means parsed; its entries are not inspected. A non-array
            // value makes getJSONArray throw, which the catch turns into false.
            if (data == null || data.isEmpty()) {
                log.warn("No data returned from codebase parse status API");
                return false;
            }

            return true;
        } catch (Exception e) {
            log.error("Failed to check codebase parse status", e);
            return false;
        }
    }

    /**
     * 向量化模型，与对话检索使用的模型相同
     */
    private static final String EMBEDDING_MODEL_ID = "PanguEmbedding_m1.0";

    /**
     * 向量化接口地址，未配置时为null
     *
     * @return 向量化接口地址
     */
    public static String getEmbeddingUrl() {
        String url = TsBotServiceUtil.getChatEmbeddingsRetrievalUrl();
        // Blank or whitespace-only URLs become null, so callers such as isEnabled only need a null
        // check.
        return StringUtils.isBlank(url) ? null : url;
    }

    /**
     * 向量化模型ID，模型变化时索引重建
     *
     * @return 模型ID
     */
    public static String getModelId() {
        // A fixed id; getModelId always returns this same value.
        return EMBEDDING_MODEL_ID;
    }

    /**
     * 向量化接口鉴权信息：当前登录用户的token
     *
     * @return token，未登录时为null
     */
    public static String getApiKey() {
        // Read on each call, so it follows logins and logouts.
        return LoginService.getInstance().getToken();
    }

    /**
     * 是否可以建立代码库向量索引：向量化接口已配置且用户已登录
     *
     * @return 是否启用
     */
    public static boolean isEnabled() {
        // Needs both an embedding URL and a non-blank token; a token of "" or " " counts as logged
        // out.
        return getEmbeddingUrl() != null && StringUtils.isNotBlank(getApiKey());
    }

    /**
     * 发送解析状态查询请求
     */
    private static String sendParseStatusRequest(String url, String json) throws IOException {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, json);

        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        // These puts change the map returned by getHeaders, so that map must accept additions.
        headers.put("Content-Type", "application/json");
        headers.put("x-current-user", LoginService.getInstance().getUserName());

        Pair<Integer, String> pair = OkHttpUtil.postWithCode(url, headers, body);
        // Success is the half-open range from the SUCCESS code up to, but not including, the
        // MULTIPLE_CHOICES code; with the usual HTTP values 200 and 300, a 204 passes and a 300
        // fails.
        if (pair.getFirst() >= HttpStatusCode.SUCCESS.getCode() && pair.getFirst() < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
            return pair.getSecond();
        } else {
            log.error("Codebase parse status API returned error code: {}, message: {}", pair.getFirst(), pair.getSecond());
            // Returns "" rather than null, so the caller's isEmpty check covers this case together
            // with an empty body.
            return "";
        }
    }
}
