/*
 * Serves the skill market page in the webview: fetches the remote skill list and the total count
 * through authenticated POST requests and marks each listed skill with its local install state.
 * Both handlers run on the application executor pool and parse the query from the message's value
 * object or the messageValue string. Each handler answers through SkillSetting.sendMessage with a
 * success or an error message of the matching post type. For each remote skill, resolveInstall
 * looks for a skill.md in the project and user skill directories and compares the version in the
 * _skillmarket_meta.json beside it with the remote version. The total endpoint's body is passed
 * back as trimmed text without parsing.
 */
package com.huawei.snap.chat.skills;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.SkillOperateResult;
import com.huawei.snap.chat.skills.market.InstallResolveResult;
import com.huawei.snap.chat.skills.market.SkillCenterFilterBy;
import com.huawei.snap.chat.skills.market.SkillCenterRemoteSkill;
import com.huawei.snap.chat.skills.market.SkillCenterSearchData;
import com.huawei.snap.chat.skills.market.SkillCenterSearchRequest;
import com.huawei.snap.chat.skills.market.SkillCenterSortMetric;
import com.huawei.snap.chat.skills.market.SkillMarketInstallSourceType;
import com.huawei.snap.chat.skills.market.SkillMarketInstallStatus;
import com.huawei.snap.chat.skills.market.SkillMarketItemView;
import com.huawei.snap.chat.skills.market.SkillMarketQueryFromWebview;
import com.huawei.snap.chat.skills.market.SkillMetaFileContent;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skill 市场列表服务
 *
 * 调用远端接口获取 skill 市场列表，根据本地用户/项目 skill 目录区分安装位置，
 * 并本地读取 _skillmarket_meta.json 提供 installStatus。
 *
 */
public final class SkillMarketListService {

    private static final Logger log = LoggerFactory.getLogger(SkillMarketListService.class);

    /** Skill 市场搜索接口 URL 的配置项 key */
    private static final String CONFIG_KEY_SKILL_MARKET_LIST_URL = "hc.promptcenter.skill.market.list.url";

    /** Skill 市场总数接口 URL 的配置项 key */
    private static final String CONFIG_KEY_SKILL_MARKET_TOTAL_URL = "hc.promptcenter.skill.market.total.url";

    /** Skill 市场元文件名称，里面保存着版本号等信息 */
    private static final String META_FILE = "_skillmarket_meta.json";

    private SkillMarketListService() {
    }

    // ==================== WebView 消息处理入口 ====================

    /**
     * 处理获取 skill 市场列表消息，异步调用远端并回传结果到 webview。
     *
     * @param project             IntelliJ 项目
     * @param jsonObjectMessage   webview 传入的完整消息
     * @param messageValue messageValue 字段字符串（兼容）
     */
    public static void handleGetSkillMarketListMessage(Project project,
                                                       JSONObject jsonObjectMessage,
                                                       String messageValue) {
        // Work runs off the calling thread so network and file access do not block it; an
        // exception from parsing the query or from fetching ends in an error reply, so the webview
        // still gets an answer.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                SkillMarketQueryFromWebview query =
                        parseQueryFromWebview(jsonObjectMessage, messageValue);
                fetchAndReply(project, query);
            } catch (Exception e) {
                log.error("getSkillMarketList failed", e);
                replyError(project, I18nBundle.message("skill.market.get.list.failed"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_LIST);
            }
        });
    }

    /**
     * 处理获取 skill 市场 total 消息
     */
    public static void handleGetSkillMarketTotalMessage(Project project,
                                                        JSONObject jsonObjectMessage,
                                                        String messageValue) {
        // Same pattern as the list handler, but with the total error text and
        // RETURN_SKILL_MARKET_TOTAL.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                SkillMarketQueryFromWebview query =
                        parseQueryFromWebview(jsonObjectMessage, messageValue);
                fetchTotalAndReply(project, query);
            } catch (Exception e) {
                log.error("getSkillMarketTotal failed", e);
                replyError(project, I18nBundle.message("skill.market.get.total.failed"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_TOTAL);
            }
        });
    }

    /**
     * 从 webview 消息中解析查询参数，兼容 value 对象和 messageValue 字符串两种格式。
     */
    private static SkillMarketQueryFromWebview parseQueryFromWebview(JSONObject jsonObjectMessage,
                                                                     String messageValue) {
        // Precedence: a value object in the message, then the messageValue string, then an empty
        // query whose fields fall back to defaults in buildSearchRequest; a malformed messageValue
        // throws, which the handlers turn into an error reply.
        if (jsonObjectMessage == null) {
            return new SkillMarketQueryFromWebview();
        }
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        if (value != null) {
            return value.toJavaObject(SkillMarketQueryFromWebview.class);
        }
        if (StringUtils.isNotBlank(messageValue)) {
            return JSONObject.parseObject(messageValue, SkillMarketQueryFromWebview.class);
        }
        return new SkillMarketQueryFromWebview();
    }

    // ==================== 市场列表获取 ====================

    /**
     * 获取 skill 市场列表的核心方法。
     *
     * <p>构建搜索请求，调用后端 API 获取 skill 列表数据。
     * 对每个 remote skill 解析本地安装状态。
     */
    public static void fetchAndReply(Project project, SkillMarketQueryFromWebview query) {
        try {
            // A null query is treated like an empty one, so direct callers of this public method
            // get the first page of ten.
            if (query == null) {
                query = new SkillMarketQueryFromWebview();
            }
            // The search URL comes from configuration; when it is blank the webview gets the
            // url-not-exist message and no request is made.
            String url = buildSkillMarketSearchUrl();
            if (StringUtils.isBlank(url)) {
                replyError(project, I18nBundle.message("skill.market.url.not.exist"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_LIST);
                return;
            }
            SkillCenterSearchRequest requestBody = buildSearchRequest(query);
            String requestJson = JSON.toJSONString(requestBody);
            log.info("skill market search, url = {}, body = {}", url, requestJson);
            // Posts with a fresh trace id through the login service as the prompt center agent; an
            // empty Optional means no response came back.
            Optional<HttpResponse> opResponse =
                    LoginService.getInstance().applySyncPost(
                            TsBotServiceUtil.getNewTraceId(), url, requestJson, null, AgentType.PROMPT_CENTER);
            if (opResponse.isEmpty()) {
                log.error("skill market search failed, response is empty!");
                replyError(project, I18nBundle.message("skill.market.get.list.failed"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_LIST);
                return;
            }
            String response = opResponse.get().getBodyAsString();
            if (StringUtils.isBlank(response)) {
                replyError(project, I18nBundle.message("skill.market.get.list.failed"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_LIST);
                return;
            }
            // The body is mapped straight onto SkillCenterSearchData; fastjson ignores unknown
            // fields, and a JSON null body gives null.
            SkillCenterSearchData data = JSON.parseObject(response, SkillCenterSearchData.class);
            if (data == null) {
                replyError(project, I18nBundle.message("skill.market.get.list.failed"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_LIST);
                return;
            }
            // A missing skills list is treated as an empty market, which still sends a success
            // with an empty list.
            List<SkillCenterRemoteSkill> skills =
                    data != null && data.getSkills() != null
                            ? data.getSkills()
                            : Collections.emptyList();
            List<SkillMarketItemView> items = new ArrayList<>(skills.size());
            for (SkillCenterRemoteSkill remote : skills) {
                if (remote == null) {
                    continue;
                }
                // The local folder name is skillName when it is non-empty, else nameEn;
                // resolveInstall looks up that name on disk.
                String skillName = StringUtils.isNotEmpty(remote.getSkillName()) ? remote.getSkillName() : remote.getNameEn();
                InstallResolveResult install = resolveInstall(project, skillName, remote.getVersion());
                items.add(SkillMarketItemView.fromRemote(remote, install.getStatus(), install.getSourceType()));
            }
            // Items keep the remote order, minus null entries.
            SkillSetting.sendMessage(project,
                    SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_MARKET_LIST.getType(), items));
        } catch (Exception e) {
            log.error("fetch skill market list failed", e);
            replyError(project, I18nBundle.message("skill.market.get.list.failed"),
                    ChatMessagePostType.RETURN_SKILL_MARKET_LIST);
        }
    }

    private static void fetchTotalAndReply(Project project, SkillMarketQueryFromWebview query) {
        try {
            if (query == null) {
                query = new SkillMarketQueryFromWebview();
            }
            String url = buildSkillMarketTotalUrl();
            if (StringUtils.isBlank(url)) {
                replyError(project, I18nBundle.message("skill.market.url.not.exist"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_TOTAL);
                return;
            }
            // The total request always sends an empty JSON object as its body.
            String requestJson = "{}";
            log.info("skill market total, url = {}, body = {}", url, requestJson);
            Optional<HttpResponse> opResponse =
                    LoginService.getInstance().applySyncPost(
                            TsBotServiceUtil.getNewTraceId(), url, requestJson, null, AgentType.PROMPT_CENTER);
            if (opResponse.isEmpty()) {
                log.error("skill market total failed, response is empty!");
                replyError(project, I18nBundle.message("skill.market.get.total.failed"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_TOTAL);
                return;
            }
            String response = opResponse.get().getBodyAsString();
            if (StringUtils.isBlank(response)) {
                replyError(project, I18nBundle.message("skill.market.get.total.failed"),
                        ChatMessagePostType.RETURN_SKILL_MARKET_TOTAL);
                return;
            }
            // The response is sent back as trimmed text rather than parsed, so the webview
            // receives the server's JSON as a string.
            String passthrough = response.trim();
            SkillSetting.sendMessage(project,
                    SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_MARKET_TOTAL.getType(), passthrough));
        } catch (Exception e) {
            log.error("fetch skill market total failed", e);
            replyError(project, I18nBundle.message("skill.market.get.total.failed"),
                    ChatMessagePostType.RETURN_SKILL_MARKET_TOTAL);
        }
    }

    /**
     * Single point for error replies; the post type decides which webview callback receives the
     * message.
     */
    private static void replyError(Project project, String message, ChatMessagePostType postType) {
        SkillSetting.sendMessage(project,
                SkillOperateResult.error(postType.getType(), message));
    }

    /**
     * 根据查询参数构建 {@link SkillCenterSearchRequest} 请求体，用于 skill 市场搜索 API。
     *
     * <p>对分页参数做默认值兜底和范围钳制（最大分页 100 条）。
     */
    private static SkillCenterSearchRequest buildSearchRequest(SkillMarketQueryFromWebview value) {
        // Examples: pageSize "500" becomes 100, "0" or "-3" becomes 1 and "abc" becomes 10;
        // pageNum "0" becomes 1.
        int pageNum = parsePositiveInt(value.getPageNum(), 1);
        int pageSize = parsePositiveInt(value.getPageSize(), 10);
        pageSize = Math.min(100, Math.max(1, pageSize));
        pageNum = Math.max(1, pageNum);
        // Without a source no filterBy is sent; with one, it is sent as a one-element list of its
        // decimal string, e.g. 2 becomes ["2"].
        SkillCenterFilterBy filterBy = null;
        Integer source = value.getSource();
        if (source != null) {
            filterBy = SkillCenterFilterBy.builder()
                    .source(Collections.singletonList(String.valueOf(source)))
                    .build();
        }
        // Exactly one sort entry is always sent, even when the metric is null; the order defaults
        // to asc.
        SkillCenterSortMetric sort = SkillCenterSortMetric.builder()
                .metric(value.getSortMetric())
                .order(parseSortOrder(value.getSortOrder()))
                .build();
        // A null keyword is sent as an empty string.
        String keyword = value.getSearchKeyword() == null ? "" : value.getSearchKeyword();
        return SkillCenterSearchRequest.builder()
                .pageNum(pageNum)
                .pageSize(pageSize)
                .filterBy(filterBy)
                .sortBy(Collections.singletonList(sort))
                .searchKeyword(keyword)
                .build();
    }

    /**
     * 解析排序方向字符串，包含 "desc" 则返回 "desc"，否则默认 "asc"。
     */
    private static String parseSortOrder(String sortByRaw) {
        // Any value containing "desc" in any case counts as descending, e.g. "DESC", "descending"
        // or "createTime_desc"; everything else, including blank, is ascending.
        if (StringUtils.isBlank(sortByRaw)) {
            return "asc";
        }
        String lower = sortByRaw.toLowerCase(Locale.ROOT);
        if (lower.contains("desc")) {
            return "desc";
        }
        return "asc";
    }

    /**
     * 解析字符串为整数，解析失败或 null/空返回默认值。
     */
    private static int parsePositiveInt(String raw, int defaultVal) {
        // Zero and negative numbers are returned as parsed, and the caller clamps them;
        // surrounding whitespace is trimmed, so " 5 " gives 5.
        if (StringUtils.isBlank(raw)) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    // ==================== URL 构建 ====================

    /**
     * 获取 skill 市场搜索接口的 URL
     */
    private static String buildSkillMarketSearchUrl() {
        // A blank result makes the caller reply with the url-not-exist message.
        return AICodeConfig.getUrl(CONFIG_KEY_SKILL_MARKET_LIST_URL);
    }

    /**
     * 获取 skill 市场 total 接口的 URL
     */
    private static String buildSkillMarketTotalUrl() {
        return AICodeConfig.getUrl(CONFIG_KEY_SKILL_MARKET_TOTAL_URL);
    }

    // ==================== 安装状态解析 ====================

    /**
     * 根据远程名称/版本以及本地路径解析安装状态。
     *
     * @param project       当前 IDEA 项目
     * @param nameEn        技能名
     * @param remoteVersion 远程版本号
     */
    public static InstallResolveResult resolveInstall(Project project, String nameEn,
                                                       String remoteVersion) {
        // A blank name cannot map to a folder, so it is reported as not installed with no source
        // type.
        if (StringUtils.isBlank(nameEn)) {
            return new InstallResolveResult(SkillMarketInstallStatus.NOT_INSTALLED, null);
        }
        // The same name is looked up under both the user and the project skill roots.
        Path userRoot = SkillApplicationService.getUserSkillPath();
        Path projectRoot = SkillProjectService.getProjectSkillPath(project);
        Path userSkill = userRoot.resolve(nameEn);
        Path projSkill = projectRoot.resolve(nameEn);
        // A folder counts as installed only if it directly contains a skill.md file; a folder
        // without one is treated as absent.
        boolean userSkillExists = isSkillMdFileExists(userSkill);
        boolean projSkillExists = isSkillMdFileExists(projSkill);
        if (!userSkillExists && !projSkillExists) {
            return new InstallResolveResult(SkillMarketInstallStatus.NOT_INSTALLED, null);
        }
        SkillMarketInstallSourceType sourceType;
        Path metaPath = null;
        // When both exist the project copy wins, so its meta file and PROJECT are used even if
        // only the user copy matches the remote version.
        if (projSkillExists) {
            Path p = projSkill.resolve(META_FILE);
            if (Files.isRegularFile(p)) {
                metaPath = p;
            }
            sourceType = SkillMarketInstallSourceType.PROJECT;
        } else {
            Path u = userSkill.resolve(META_FILE);
            if (Files.isRegularFile(u)) {
                metaPath = u;
            }
            sourceType = SkillMarketInstallSourceType.USER;
        }
        // A missing or unreadable meta file, or a meta without version, leaves localVersion null.
        String localVersion = null;
        if (metaPath != null) {
            try {
                String content = Files.readString(metaPath, StandardCharsets.UTF_8);
                SkillMetaFileContent meta = JSON.parseObject(content, SkillMetaFileContent.class);
                localVersion = meta == null ? null : meta.getVersion();
            } catch (IOException e) {
                log.debug("read {} failed: {}", META_FILE, metaPath, e);
            }
        }
        // Objects.equals treats two nulls as equal: a copy without a meta version counts as
        // installed when the remote version is also null and as pending update otherwise. Versions
        // are compared as exact strings, so "1.0" and "1.0.0" differ and a newer local version
        // also reads as pending update.
        if (Objects.equals(localVersion, remoteVersion)) {
            return new InstallResolveResult(SkillMarketInstallStatus.INSTALLED, sourceType);
        }
        return new InstallResolveResult(SkillMarketInstallStatus.PENDING_UPDATE, sourceType);
    }

    /**
     * 检查 skill 目录下是否存在 skill.md 文件（大小写不敏感）。
     */
    private static boolean isSkillMdFileExists(Path skillPath) {
        // Missing paths and plain files give false without listing.
        if (!Files.isDirectory(skillPath)) {
            return false;
        }
        // Only direct children are checked, by name ignoring case, so SKILL.md or Skill.MD match;
        // try-with-resources closes the listing stream, and a listing error counts as not found.
        try (Stream<Path> files = Files.list(skillPath)) {
            return files.anyMatch(file -> {
                String fileName = file.getFileName().toString();
                return "skill.md".equalsIgnoreCase(fileName);
            });
        } catch (IOException e) {
            log.debug("check skill.md exists failed: {}", skillPath, e);
            return false;
        }
    }

}
