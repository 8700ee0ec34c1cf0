/*
 * Wraps the plugin's calls to the MCP marketplace HTTP service, plus helpers that build and split
 * server keys and locate the project's MCP settings file. Each remote method takes the same path:
 * read the endpoint from EnvUtils, build a java.net.http request carrying a JSON content type and
 * the login token, and send it synchronously on a new client. It then checks the HTTP status
 * through OkHttpUtil and, once parsed, the envelope's own code, which must equal 200. Exceptions
 * inside these methods are caught and logged, then turned into an empty list, a null, a
 * MktResponseResult carrying the error, or a plain return. The class keeps no state between calls.
 */
package com.huawei.snap.mcp.marketplace.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.mcp.marketplace.model.MktCallCompleteRequest;
import com.huawei.snap.mcp.marketplace.model.MktCategoriesResponse;
import com.huawei.snap.mcp.marketplace.model.MktDetailRequest;
import com.huawei.snap.mcp.marketplace.model.MktDetailResponse;
import com.huawei.snap.mcp.marketplace.model.MktDownloadCompleteRequest;
import com.huawei.snap.mcp.marketplace.model.MktDownloadCompleteResponse;
import com.huawei.snap.mcp.marketplace.model.MktPublishersResponse;
import com.huawei.snap.mcp.marketplace.model.MktQueryRequest;
import com.huawei.snap.mcp.marketplace.model.MktQueryResponse;
import com.huawei.snap.mcp.marketplace.model.MktRankListResponse;
import com.huawei.snap.mcp.marketplace.model.MktResponseResult;
import com.huawei.snap.mcp.marketplace.model.MktServerCategory;
import com.huawei.snap.mcp.marketplace.model.MktServerData;
import com.huawei.snap.mcp.marketplace.model.MktServerDetail;
import com.huawei.snap.mcp.marketplace.model.MktServerPublisher;
import com.huawei.snap.mcp.marketplace.model.MktServerRank;
import com.huawei.snap.mcp.marketplace.model.MktServerTag;
import com.huawei.snap.mcp.marketplace.model.MktTagsResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marketplace服务工具类
 */
@Slf4j
public class MktServerUtil {

    /**
     * 根据ServerKey切割出manifestId和publisherId
     *
     * @param serverKey key
     * @return 切割后的数据
     */
    public static Pair<String, String> getIdsByKey(String serverKey) {
        // Splitting at the last dot keeps any dots inside the manifest ID: "a.b.42" gives ("a.b",
        // "42").
        int index = serverKey.lastIndexOf(".");
        // A key with no dot, or one ending in a dot such as "a.", yields Pair.empty() rather than
        // an empty publisher ID. A leading dot such as ".7" still splits, into ("", "7").
        if (index >= 0 && index < (serverKey.length() - 1)) {
            return Pair.create(
                serverKey.substring(0, index),
                serverKey.substring(index + 1)
            );
        }
        return Pair.empty();
    }

    /**
     * 根据manifestId和publisherId组装出ServerKey
     *
     * @param manifestId  服务ID
     * @param publisherId 发布者ID
     * @return ServerKey
     */
    public static String getServerKey(String manifestId, String publisherId) {
        // With no publisher the key is the bare manifest ID, which getIdsByKey cannot split back:
        // "a" gives Pair.empty(), and "a.b" gives ("a", "b"). The round trip holds only when
        // publisherId is non-empty and contains no dot.
        if (StringUtils.isEmpty(publisherId)) {
            return manifestId;
        }
        return manifestId + "." + publisherId;
    }

    /**
     * 获取mcp的配置文件
     *
     * @param project 当前项目
     * @return 配置文件
     */
    public static String getMcpSettingsFile(@NotNull Project project) {
        // Builds <base path>/<project-level root name>/mcp/mcp_settings.json with the platform
        // separator. Only the path string is computed; nothing here checks that the file or its
        // directories exist.
        String codemateDir = project.getBasePath() + File.separator + VersionUtil.getProjectLevelRootName();
        String mcpDir = codemateDir + File.separator + "mcp";

        return mcpDir + File.separator + "mcp_settings.json";
    }

    /**
     * 根据检索条件获取MCP服务列表
     *
     * @param requestBody 请求体
     * @return (total, serverList)
     */
    public static Pair<MktResponseResult, List<MktServerData>> queryFromMarketplace(
        MktQueryRequest requestBody) {
        // On failure the first element takes one of three forms and the list is empty: the HTTP
        // status with an empty message, the envelope's code and message, or a null code with the
        // exception message.
        try {
            // 如果有标签查询条件，则需要特殊处理：每个标签单独成组
            List<String> tagIdList = requestBody.getTagIdList();
            // Each selected tag becomes its own one-element group, so ["t1", "t2"] becomes
            // [["t1"], ["t2"]]. The groups are written into requestBody itself, so the caller's
            // object is changed before it is serialized.
            if (ObjectUtils.isNotEmpty(tagIdList)) {
                List<List<String>> advancedTagQuery = new ArrayList<>();
                tagIdList.forEach(tagId -> {
                    List<String> advancedTag = new ArrayList<>(1);
                    advancedTag.add(tagId);
                    advancedTagQuery.add(advancedTag);
                });
                requestBody.setAdvancedTagQuery(advancedTagQuery);
            }
            // The token is read from LoginService on every call, so a changed login is picked up
            // on the next request.
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_QUERY_URL)))
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .POST(HttpRequest.BodyPublishers.ofString(JSONObject.toJSONString(requestBody),
                    StandardCharsets.UTF_8))
                .build();

            // A new client is built per call. The 20-second limit bounds only connection setup,
            // not the wait for the reply.
            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            // Blocks the calling thread until the whole body has arrived as a string.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            // The URL is read from EnvUtils again for the log, and the body is pretty-printed, now
            // including the tag groups added above.
            log.info("[MCP Marketplace] Get servers from MCP Marketplace.\nurl={},\nrequestBody={},\nstatusCode={}",
                EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_QUERY_URL),
                JSONObject.toJSONString(requestBody, true),
                statusCode
            );

            // Statuses that OkHttpUtil.checkResponseCode rejects stop here before any parsing,
            // returning the status code with an empty message.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return Pair.create(new MktResponseResult(statusCode, ""), Collections.emptyList());
            }

            MktQueryResponse queryResponse = JSONObject.parseObject(response.body(), MktQueryResponse.class);
            log.info("[MCP Marketplace] Get servers from MCP Marketplace. code={}, message={}",
                queryResponse.getCode(), queryResponse.getMessage());
            // A reply that passes the HTTP check but whose envelope code is not 200 still counts
            // as a failure, and the envelope's code and message are passed back.
            if (queryResponse.getCode() != 200) {
                return Pair.create(
                    new MktResponseResult(queryResponse.getCode(), queryResponse.getMessage()),
                    Collections.emptyList()
                );
            }
            // If the envelope has no data object or list, these size() calls throw a
            // NullPointerException, which the catch turns into a null-code result.
            log.info("[MCP Marketplace] Get {} servers from MCP Marketplace. Total is {}",
                queryResponse.getData().getData().size(), queryResponse.getData().getTotal()
            );
            log.debug("[MCP Marketplace] Get servers from MCP Marketplace. data={}", queryResponse.getData());
            // On success the result holds only the total reported by the server, kept separate
            // from the list, whose size is logged above.
            return Pair.create(
                new MktResponseResult(queryResponse.getData().getTotal()),
                queryResponse.getData().getData()
            );
        } catch (Exception e) {
            // Only the exception message is logged and returned, so the stack trace is lost.
            log.error("[MCP Marketplace] Failed to search MCP servers from Marketplace. e={}", e.getMessage());
            return Pair.create(new MktResponseResult(null, e.getMessage()), Collections.emptyList());
        }
    }

    /**
     * 获取榜单推荐服务列表
     *
     * @param count         最多返回个数[3-10]
     * @param tagId         主题详情推荐用的标签id
     * @param rankRangeEnum 推荐的范围
     * @return (response, serverRank)
     */
    public static Pair<MktResponseResult, List<MktServerRank>> getRankList(@Nullable Integer count,
        @Nullable Integer tagId, MktServerRank.RankRangeEnum rankRangeEnum) {
        // DEFAULT selects the index ranking URL. Any other range, including null, selects the
        // "more" URL, because DEFAULT.equals(null) is false.
        String url = MktServerRank.RankRangeEnum.DEFAULT.equals(rankRangeEnum)
            ? EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_RANKLIST_INDEX_URL)
            : EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_RANKLIST_MORE_URL);
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            // count is sent only from 3 to 10. A null count or a value such as 12 is left off the
            // query entirely rather than clamped.
            if (count != null && count >= 3 && count <= 10) {
                uriBuilder.addParameter("count", String.valueOf(count));
            }
            // tagId is appended only when given, narrowing the ranking to that tag's topic detail.
            if (tagId != null) {
                uriBuilder.addParameter("tagId", String.valueOf(tagId));
            }
            // Parameter values are encoded by URIBuilder. A malformed configured URL throws here
            // and ends in the catch.
            URI uri = uriBuilder.build();

            HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .GET()
                .build();

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            log.info("[MCP Marketplace] Get rankList from MCP Marketplace.\nurl={},\nstatusCode={}",
                uri.toString(),
                statusCode
            );

            // The failure results match queryFromMarketplace: status with empty message, envelope
            // code and message, or null code with the exception message.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return Pair.create(new MktResponseResult(statusCode, ""), Collections.emptyList());
            }

            MktRankListResponse rankResponse = JSONObject.parseObject(response.body(), MktRankListResponse.class);
            log.info("[MCP Marketplace] Get rankList from MCP Marketplace. code={}, message={}",
                rankResponse.getCode(), rankResponse.getMessage());
            if (rankResponse.getCode() != 200) {
                return Pair.create(
                    new MktResponseResult(rankResponse.getCode(), rankResponse.getMessage()),
                    Collections.emptyList()
                );
            }
            log.info("[MCP Marketplace] Get {} rankList from MCP Marketplace.", rankResponse.getData().size());
            log.debug("[MCP Marketplace] Get rankList from MCP Marketplace. data={}", rankResponse.getData());
            // On success the first element is null rather than a MktResponseResult, so callers
            // must treat a null first element as success and a non-null one as an error.
            return Pair.create(null, rankResponse.getData());
        } catch (Exception e) {
            log.error("[MCP Marketplace] Failed to get rankList from Marketplace. e={}", e.getMessage());
            return Pair.create(new MktResponseResult(null, e.getMessage()), Collections.emptyList());
        }
    }

    /**
     * 获取所有的分类
     *
     * @return 分类列表
     */
    public static List<MktServerCategory> getCategories() {
        // Every failure, whether HTTP, envelope or exception, collapses to an empty list, so a
        // caller cannot tell an error from a marketplace with no categories.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_CATEGORIES_URL)))
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .GET()
                .build();

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            log.info("[MCP Marketplace] Get categories from MCP Marketplace.\nurl={}, statusCode={}",
                EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_CATEGORIES_URL),
                statusCode
            );

            // A rejected status returns the immutable Collections.emptyList(), which callers must
            // not add to.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return Collections.emptyList();
            }

            MktCategoriesResponse categoriesResponse = JSONObject.parseObject(
                response.body(),
                MktCategoriesResponse.class
            );
            log.info("[MCP Marketplace] Get categories from MCP Marketplace. code={}, message={}",
                categoriesResponse.getCode(), categoriesResponse.getMessage());
            // A 2xx reply whose envelope code is not 200 is also reported as no categories.
            if (categoriesResponse.getCode() != 200) {
                return Collections.emptyList();
            }
            log.info("[MCP Marketplace] Get {} categories from MCP Marketplace.", categoriesResponse.getData().size());
            log.debug("[MCP Marketplace] Get categories from MCP Marketplace. data={}", categoriesResponse.getData());
            // The parsed list is returned as-is, in the server's order.
            return categoriesResponse.getData();
        } catch (Exception e) {
            log.error("[MCP Marketplace] Failed to get categories from Marketplace. e={}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 获取所有的标签
     *
     * @return 标签列表
     */
    public static List<MktServerTag> getTags() {
        // Same flow as getCategories against the tags URL; every failure again becomes an empty
        // immutable list.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_TAGS_URL)))
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .GET()
                .build();

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            log.info("[MCP Marketplace] Get tags from MCP Marketplace.\nurl={}, statusCode={}",
                EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_TAGS_URL),
                statusCode
            );

            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return Collections.emptyList();
            }

            MktTagsResponse tagsResponse = JSONObject.parseObject(response.body(), MktTagsResponse.class);
            log.info("[MCP Marketplace] Get tags from MCP Marketplace. code={}, message={}",
                tagsResponse.getCode(), tagsResponse.getMessage());
            // The envelope code must be exactly 200. Other success-like codes are treated as
            // failure.
            if (tagsResponse.getCode() != 200) {
                return Collections.emptyList();
            }
            log.info("[MCP Marketplace] Get {} tags from MCP Marketplace.", tagsResponse.getData().size());
            log.debug("[MCP Marketplace] Get tags from MCP Marketplace. data={}", tagsResponse.getData());
            return tagsResponse.getData();
        } catch (Exception e) {
            log.error("[MCP Marketplace] Failed to get tags from Marketplace. e={}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 获取所有的发布者
     *
     * @return 发布者列表
     */
    public static List<MktServerPublisher> getPublishers() {
        // Same flow as getCategories against the publishers URL, with errors visible only in the
        // log.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_PUBLISHERS_URL)))
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .GET()
                .build();

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            log.info("[MCP Marketplace] Get publishers from MCP Marketplace.\nurl={}, statusCode={}",
                EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_PUBLISHERS_URL),
                statusCode
            );

            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return Collections.emptyList();
            }

            MktPublishersResponse publishersResponse = JSONObject.parseObject(
                response.body(),
                MktPublishersResponse.class
            );
            log.info("[MCP Marketplace] Get publishers from MCP Marketplace. code={}, message={}",
                publishersResponse.getCode(), publishersResponse.getMessage());
            if (publishersResponse.getCode() != 200) {
                return Collections.emptyList();
            }
            // If data is absent this size() call throws, and the catch turns that into an empty
            // list.
            log.info("[MCP Marketplace] Get {} publishers from MCP Marketplace.",
                publishersResponse.getData().size());
            log.debug("[MCP Marketplace] Get publishers from MCP Marketplace. data={}",
                publishersResponse.getData());
            return publishersResponse.getData();
        } catch (Exception e) {
            log.error("[MCP Marketplace] Failed to get publishers from Marketplace. e={}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 获取服务详情
     *
     * @param manifestId  服务ID
     * @param requestBody 请求体
     * @return 服务详情
     */
    @Nullable
    public static MktServerDetail getDetail(String manifestId, MktDetailRequest requestBody) {
        try {
            // The manifest ID replaces the literal "{manifestId}" placeholder in the configured
            // URL without encoding, then version and publisherId from requestBody are added as
            // encoded query parameters. For example, manifestId "m1" with version "1.0" gives the
            // template path with m1 plus "?version=1.0&publisherId=…". An ID with characters
            // invalid in a URI makes the URIBuilder constructor throw, which ends in the catch and
            // a null result.
            URI uri = new URIBuilder(
                EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_SERVER_DETAIL_URL)
                    .replace("{manifestId}", manifestId)
            ).addParameter("version", requestBody.getVersion())
                .addParameter("publisherId", requestBody.getPublisherId())
                .build();
            HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .PUT(HttpRequest.BodyPublishers.ofString(JSONObject.toJSONString(requestBody),
                    StandardCharsets.UTF_8))
                .GET()
                .build();

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            // The log shows the full URI with its query parameters, which identifies the server
            // and version requested.
            log.info("[MCP Marketplace] Get server detail from MCP Marketplace.\nurl={},\nstatusCode={}",
                uri.toString(),
                statusCode
            );

            // Every failure path (rejected status, envelope code other than 200, or exception)
            // returns null, which is why the method is @Nullable.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return null;
            }

            MktDetailResponse detailResponse = JSONObject.parseObject(response.body(), MktDetailResponse.class);
            log.info("[MCP Marketplace] Get server detail from MCP Marketplace. code={}, message={}",
                detailResponse.getCode(), detailResponse.getMessage());
            if (detailResponse.getCode() != 200) {
                return null;
            }
            log.debug("[MCP Marketplace] Get server detail from MCP Marketplace. data={}", detailResponse.getData());
            // Returns the envelope's data, which can itself be null even when the code is 200.
            return detailResponse.getData();
        } catch (Exception e) {
            log.error("[MCP Marketplace] Failed to get server detail from Marketplace. e={}", e.getMessage());
            return null;
        }
    }

    /**
     * 上报下载完成的数据
     *
     * @param requestBody 请求体
     */
    public static void downloadComplete(MktDownloadCompleteRequest requestBody) {
        // Reports a finished download. Nothing is returned and every failure is only logged, so a
        // lost report never reaches or interrupts the caller.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_SERVER_DOWNLOAD_COMPLETE)))
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .POST(HttpRequest.BodyPublishers.ofString(JSONObject.toJSONString(requestBody),
                    StandardCharsets.UTF_8))
                .build();

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            log.info(
                "[MCP Marketplace] Post download complete data to MCP Marketplace.\nurl={},\nrequestBody={},\nstatusCode={}",
                EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_SERVER_DOWNLOAD_COMPLETE),
                JSONObject.toJSONString(requestBody, true),
                statusCode
            );

            // A rejected status ends the method silently after the log line above.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return;
            }

            MktDownloadCompleteResponse completeResponse = JSONObject.parseObject(
                response.body(),
                MktDownloadCompleteResponse.class
            );
            log.info("[MCP Marketplace] Post download complete data to MCP Marketplace. code={}, message={}",
                completeResponse.getCode(), completeResponse.getMessage());
            // An envelope code other than 200 also just returns. Its message appears only in the
            // info log.
            if (completeResponse.getCode() != 200) {
                return;
            }
            // The payload read through isData() is only logged at debug level and affects nothing
            // else.
            log.debug("[MCP Marketplace] Post download complete data to MCP Marketplace. data={}",
                completeResponse.isData());
        } catch (Exception e) {
            log.error("[MCP Marketplace] Failed to post download complete data to Marketplace. e={}", e.getMessage());
        }
    }

    /**
     * 上报调用完成的数据
     *
     * @param requestBody 请求体
     */
    public static void callComplete(MktCallCompleteRequest requestBody) {
        // Reports a finished call with the same flow as downloadComplete, against the
        // call-complete URL. The reply is parsed as MktDownloadCompleteResponse, so the same code,
        // message and data envelope is assumed.
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_SERVER_CALL_COMPLETE)))
                .header("Content-Type", "application/json")
                .header("X-Auth-Token", LoginService.getInstance().getToken())
                .POST(HttpRequest.BodyPublishers.ofString(JSONObject.toJSONString(requestBody),
                    StandardCharsets.UTF_8))
                .build();

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 请求状态
            int statusCode = response.statusCode();
            log.info(
                "[MCP Marketplace] Post call complete data to MCP Marketplace.\nurl={},\nrequestBody={},\nstatusCode={}",
                EnvUtils.getProperty(EnvPropertiesKey.MCP_MARKETPLACE_SERVER_CALL_COMPLETE),
                JSONObject.toJSONString(requestBody, true),
                statusCode
            );

            // Failures here are logged and dropped, like the download report, so the caller learns
            // nothing of them.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                return;
            }

            MktDownloadCompleteResponse completeResponse = JSONObject.parseObject(
                response.body(),
                MktDownloadCompleteResponse.class
            );
            log.info("[MCP Marketplace] Post call complete data to MCP Marketplace. code={}, message={}",
                completeResponse.getCode(), completeResponse.getMessage());
            // Only an envelope code of exactly 200 reaches the debug log of the payload.
            if (completeResponse.getCode() != 200) {
                return;
            }
            log.debug("[MCP Marketplace] Post call complete data to MCP Marketplace. data={}",
                completeResponse.isData());
        } catch (Exception e) {
            log.error("[MCP Marketplace] Failed to post call complete data to Marketplace. e={}", e.getMessage());
        }
    }
}
