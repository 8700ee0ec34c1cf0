package com.huawei.snap.codebasecore.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.codebasecore.dto.CodebaseInfoResponse;
import com.huawei.snap.codebasecore.dto.SearchTurboRequest;
import com.huawei.snap.codebasecore.dto.SearchTurboResponse;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local Kernel SearchTurbo service implementation.
 * Provides search and codebase info queries by communicating with local kernel service.
 */
public class LocalKernelSearchTurboService {

    private static final Logger log = LoggerFactory.getLogger(LocalKernelSearchTurboService.class);

    // search turbo endpoint
    private static final String SEARCH_TURBO_ENDPOINT = "/cag/codebase/v2/increment/searchTurbo";

    // codebaseInfo query endpoint
    private static final String CODEBASE_INFO_ENDPOINT = "/cag/codebase/v2/codebaseInfo";

    // content type for HTTP requests
    private static final String CONTENT_TYPE = "application/json";

    // user agent for HTTP requests
    private static final String USER_AGENT = "insomnia/11.1.0";

    /**
     * Perform a search using local kernel SearchTurbo service.
     *
     * @param projectRoot  the project root path to search in
     * @param query        the search query text
     * @return SearchTurboResponse containing search results
     */
    public SearchTurboResponse searchTurbo(String projectRoot, String query) {
        // Every failure is turned into an error response instead of being thrown; invalid
        // parameters, I/O errors and other errors each get their own message.
        try {
            // parameter validation
            validateParameters(projectRoot, query);

            log.info("[LocalKernelSearchTurbo] Search request started. projectRoot: {}, query: {}", projectRoot, query);

            // get local kernel HTTP server address
            String serverAddress = CodeBaseKernelUtil.getKernelServerAddress();

            // build headers
            Map<String, String> headers = buildRequestHeaders();

            // build request body
            SearchTurboRequest requestBody = new SearchTurboRequest(projectRoot, query);
            // The request body is serialized with fastjson, so its field names follow the
            // SearchTurboRequest getters.
            String requestBodyJson = JSONObject.toJSONString(requestBody);

            // send POST request to local kernel
            String response = OkHttpUtil.post(serverAddress + SEARCH_TURBO_ENDPOINT, headers,
                    RequestBody.create(requestBodyJson, MediaType.get("application/json")));

            // The full response body is logged at info level and may be large.
            log.info("[LocalKernelSearchTurbo] Search response received: {}", response);

            // parse response
            return parseResponse(response);

        } catch (IllegalArgumentException e) {
            // Only the validation message is logged here, without a stack trace, since the cause
            // is the caller's input.
            log.error("[LocalKernelSearchTurbo] Invalid parameters: {}", e.getMessage());
            return SearchTurboResponse.error(e.getMessage());
        } catch (IOException e) {
            log.error("[LocalKernelSearchTurbo] Service unavailable: ", e);
            return SearchTurboResponse.error("Service unavailable");
        } catch (Exception e) {
            log.error("[LocalKernelSearchTurbo] Search error: ", e);
            return SearchTurboResponse.error("Search error: " + e.getMessage());
        }
    }

    /**
     * Query codebase information using local kernel CodebaseInfo service.
     *
     * @param projectPath  the project path to query
     * @return CodebaseInfoResponse containing codebase information
     */
    public CodebaseInfoResponse getCodebaseInfo(String projectPath) {
        try {
            // parameter validation
            validateProjectPath(projectPath);

            log.info("[LocalKernelSearchTurbo] CodebaseInfo request started. projectPath: {}", projectPath);
            // get local kernel HTTP server address
            String serverAddress = CodeBaseKernelUtil.getKernelServerAddress();

            // build headers
            Map<String, String> headers = buildGetRequestHeaders();

            // build request URL with query parameters
            String encodedPath = OkHttpUtil.getEncodePath(projectPath);
            // The path is encoded so separators and spaces survive as one query parameter value.
            String url = serverAddress + CODEBASE_INFO_ENDPOINT + "?project_path=" + encodedPath;

            // send GET request to local kernel
            String response = OkHttpUtil.get(url, headers, null);

            log.info("[LocalKernelSearchTurbo] CodebaseInfo response received: {}", response);

            // parse response
            return parseCodebaseInfoResponse(response);

        } catch (IllegalArgumentException e) {
            log.error("[LocalKernelSearchTurbo] Invalid parameters: {}", e.getMessage());
            return CodebaseInfoResponse.error(e.getMessage());
        } catch (IOException e) {
            log.error("[LocalKernelSearchTurbo] Service unavailable: ", e);
            return CodebaseInfoResponse.error("Service unavailable");
        } catch (Exception e) {
            log.error("[LocalKernelSearchTurbo] CodebaseInfo query error: ", e);
            return CodebaseInfoResponse.error("Query error: " + e.getMessage());
        }
    }

    /**
     * Validate search parameters.
     *
     * @param projectRoot the project root path
     * @param query       the search query text
     * @throws IllegalArgumentException if validation fails
     */
    private void validateParameters(String projectRoot, String query) {
        // Blank means null, empty or only whitespace; the project path is checked before the
        // query, so its message wins when both are blank.
        if (StringUtils.isBlank(projectRoot)) {
            throw new IllegalArgumentException("projectRoot cannot be empty");
        }
        if (StringUtils.isBlank(query)) {
            throw new IllegalArgumentException("query cannot be empty");
        }
    }

    /**
     * Validate project path parameter.
     *
     * @param projectPath the project path to validate
     * @throws IllegalArgumentException if validation fails
     */
    private void validateProjectPath(String projectPath) {
        if (StringUtils.isBlank(projectPath)) {
            throw new IllegalArgumentException("projectPath cannot be empty");
        }
    }

    /**
     * Build HTTP request headers for SearchTurbo API.
     *
     * @return map of request headers
     */
    private Map<String, String> buildRequestHeaders() {
        // The POST headers carry a JSON content type; each call gets a fresh trace id so kernel
        // logs can be matched to one request.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", CONTENT_TYPE);
        headers.put("User-Agent", USER_AGENT);
        headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        return headers;
    }

    /**
     * Build HTTP request headers for GET requests.
     *
     * @return map of request headers
     */
    private Map<String, String> buildGetRequestHeaders() {
        // GET requests have no body, so no content type is sent.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        return headers;
    }

    /**
     * Parse SearchTurbo response from JSON string.
     *
     * @param response the JSON response string
     * @return SearchTurboResponse object
     */
    private SearchTurboResponse parseResponse(String response) {
        try {
            // A null or non-JSON response throws here and is reported as a parse failure.
            JSONObject responseJson = JSONObject.parseObject(response);
            String status = responseJson.getString("status");

            // Status is compared without case; any other status, including a missing one, is
            // treated as an error with the response's error field.
            if ("ok".equalsIgnoreCase(status)) {
                Object result = responseJson.get("result");
                SearchTurboResponse searchTurboResponse = SearchTurboResponse.success(result);

                // extract file paths if available
                JSONArray filePathsArray = responseJson.getJSONArray("filePaths");
                // filePaths is optional; when absent the response keeps its default file paths.
                if (filePathsArray != null) {
                    List<String> filePaths = new ArrayList<>();
                    for (int i = 0; i < filePathsArray.size(); i++) {
                        filePaths.add(filePathsArray.getString(i));
                    }
                    searchTurboResponse.setFilePaths(filePaths);
                }

                return searchTurboResponse;

            } else {
                String error = responseJson.getString("error");
                return SearchTurboResponse.error(error);
            }

        } catch (Exception e) {
            log.error("[LocalKernelSearchTurbo] Failed to parse response: ", e);
            return SearchTurboResponse.error("Failed to parse response");
        }
    }

    /**
     * Parse CodebaseInfo response from JSON string.
     *
     * @param response the JSON response string
     * @return CodebaseInfoResponse object
     */
    private CodebaseInfoResponse parseCodebaseInfoResponse(String response) {
        try {
            JSONObject responseJson = JSONObject.parseObject(response);
            String status = responseJson.getString("status");

            if ("ok".equalsIgnoreCase(status)) {
                Object result = responseJson.get("result");
                return CodebaseInfoResponse.success(result);
            } else {
                String error = responseJson.getString("error");
                return CodebaseInfoResponse.error(error);
            }

        } catch (Exception e) {
            log.error("[LocalKernelSearchTurbo] Failed to parse CodebaseInfo response: ", e);
            return CodebaseInfoResponse.error("Failed to parse response");
        }
    }
}
