/*
 * Manages rules kept in two places and reports every outcome to the chat front end. Project rules
 * are stored as a JSON list under the projectExpert key of ProjectExpertState, and each rule's
 * text lives in its own .mdc file under the configured folder. Server rules are read and written
 * over HTTP at the kernel server's /cag/rules endpoint. Each entry point either edits the stored
 * list and files or calls the server, and then replies through sendMessage. The static
 * cloudFormRule list is shared by the cached and uncached listing paths and by team-rule toggling.
 * Local edits always re-read the whole stored list and write it back whole.
 */
package com.huawei.snap.chat.rule;

import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.FormInfo;
import com.huawei.snap.chat.model.RuleOperateResult;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则设置相关
 *
 */
public class RuleSetting {
    private static final Logger log = LoggerFactory.getLogger(RuleSetting.class);

    // 文件名非法字符的正则表达式
    private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[\\\\/:*?\"<>|]");
    /**
     * One shared Jackson mapper serves two jobs: reading the stored rule list in getLocalRuleInfo
     * and serializing every RuleOperateResult in sendMessage.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Key under which ProjectExpertState holds the JSON array of local rule metadata; every read
     * and write of local rules goes through this one key.
     */
    private static final String PROJECT_RULE_KEY = "projectExpert";
    private static final Integer FILE_NAME_MAX_LENGTH = 64; // 文件名长度限制
    /**
     * Shared, mutable list of cloud rules. getCloudRuleInfo returns it unchanged when caching is
     * requested and otherwise passes it to RuleSettingService.getCloudUserInfo.
     * handleUpdateGroupRule flips flags on its entries in place, so later cached listings show
     * those changes.
     */
    private static List<FormInfo> cloudFormRule = new ArrayList<>();

    /**
     * Publishes the merged local-plus-cloud list as RETURN_RULE_LIST. When isCache is true, the
     * cloud part comes from cloudFormRule without a service call. Any exception in gathering turns
     * into a single localized failure message, so the front end always gets a reply of this type.
     */
    public static void getRuleList(Project project, boolean isCache) {
        try {
            List<FormInfo> formInfoList = getRuleInfos(project, isCache);
            formInfoList.stream().forEach(info -> {
                // The front end receives an empty string rather than a missing description.
                if (null == info.getDescription()) {
                    info.setDescription("");
                }
                // Rules without an id get a random 32-character hex id (a UUID with its dashes
                // removed). The new id is only on the returned object and is not written back to
                // storage.
                if (null == info.getId()) {
                    info.setId(UUID.randomUUID().toString().replace("-", ""));
                }
            });
            sendMessage(project, RuleOperateResult.success(
                    ChatMessagePostType.RETURN_RULE_LIST.getType(), formInfoList));
        } catch (Exception e) {
            log.error("Failed to get rules list for project: {}", project.getName(), e);
            sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_RULE_LIST.getType(),
                I18nBundle.message("rule.select.failed")));
        }
    }

    /**
     * Queries the server for one page of rules, echoes the result to the front end, and returns
     * the parsed rules. On any failure it sends an error message and returns an empty list.
     * Defaults are page size 20 and page 1. For example, {"pageSize":10,"name":"a b"} yields
     * "?pageSize=10&pageNum=1&refresh=false&name=a+b".
     */
    public static List<FormInfo> getRuleList(Project project, String messageValue) {
        log.info("getRuleList messageValue: {}", messageValue);
        // If the message parses to null, the defaults below stand and only the base query is sent.
        JSONObject queryObj = JSONObject.parseObject(messageValue);
        Map<String, String> header = getHeader(project);
        Integer pageSizeObj;
        int pageSize = 20;
        Integer pageNumObj;
        int pageNumber = 1;
        String name = "";
        String triggerType = "";
        String source = "";
        // refresh is two-state and defaults to false. reload is kept nullable so that an absent
        // flag is left out of the query instead of being sent as false.
        Boolean refresh = false;
        Boolean reload = null;
        if (Objects.nonNull(queryObj)) {
            pageSizeObj = queryObj.getInteger("pageSize");
            pageSize = pageSizeObj == null ? 20 : pageSizeObj;
            pageNumObj = queryObj.getInteger("pageNum");
            pageNumber = pageNumObj == null ? 1 : pageNumObj;
            name = queryObj.getString("name");
            triggerType = queryObj.getString("triggerType");
            Boolean refreshObj = queryObj.getBoolean("refresh");
            reload = queryObj.getBoolean("reload");
            // refresh becomes true only when the message explicitly carries true; a missing or
            // null value counts as false.
            refresh = refreshObj != null && refreshObj;
            source = queryObj.getString("source");
        }
        // Only name is URL-encoded. triggerType and source are appended exactly as received.
        String queryParam = "?pageSize=" + pageSize + "&pageNum=" + pageNumber + "&refresh=" + refresh;
        if (StringUtils.isNotBlank(name)) {
            queryParam += "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        }
        if (StringUtils.isNotBlank(triggerType)) {
            queryParam += "&triggerType=" + triggerType;
        }
        if (StringUtils.isNotBlank(source)) {
            queryParam += "&source=" + source;
        }
        // reload is sent whenever the message contained it, including an explicit false.
        if (reload != null) {
            queryParam += "&reload=" + reload;
        }
        log.info("getRuleList queryParam: {}", queryParam);
        JSONObject respObj = new JSONObject();
        try {
            // GET with the shared header set. The body is read once into resp, so it must not be
            // read again from response.
            Response response = OkHttpUtil
                    .getWithResponse(CodeAgentKernelService.getKernelServerAddress() + "/cag/rules" + queryParam, header, null);
            String resp = response.body().string();
            int code = response.code();
            String message = response.message();
            JSONObject parsedObj = JSONObject.parseObject(resp);
            // A body that parses to null is replaced by an empty object, so the echoed fields
            // below can still be attached.
            respObj = parsedObj == null ? new JSONObject() : parsedObj;
            // source and refresh are copied into the reply so the front end can tell which query
            // this answer belongs to, on success and on server error alike.
            respObj.put("source", source);
            respObj.put("refresh", refresh);
            // Success means a status from SUCCESS up to but not including MULTIPLE_CHOICES. Any
            // other code is reported as a failure that still carries the echoed object.
            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                log.info("getRuleList to Server success: code={}, message={}, responseBody={}", code, message, resp);
                sendMessage(project, RuleOperateResult.success(
                    ChatMessagePostType.RETURN_RULE_LIST.getType(), respObj));
                // The same object sent to the front end supplies the returned list, taken from its
                // "rules" array.
                JSONArray rules = respObj.getJSONArray("rules");
                return rules.toJavaList(FormInfo.class);
            } else {
                log.error("error when getRuleList to Server: code={}, message={}, responseBody={}", code, message, resp);
                sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_RULE_LIST.getType(),
                    I18nBundle.message("rule.select.failed"), respObj));
            }
        } catch (IOException | JSONException e) {
            log.error("error when getRuleList to Server, msg: {}", e.getMessage());
            respObj.put("refresh", refresh);
            sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_RULE_LIST.getType(),
                I18nBundle.message("rule.select.failed"), respObj));
        }
        // 返回空列表作为 fallback
        return new ArrayList<>();
    }

    /**
     * Publishes only the local project rules, with their file contents, as
     * RETURN_PROJECT_RULE_LIST. No server or cloud lookup is involved.
     */
    public static void getProjectRuleList(Project project) {
        try {
            List<FormInfo> formInfoList = getLocalRuleInfo(project, true);
            formInfoList.stream().forEach(info -> {
                if (null == info.getDescription()) {
                    info.setDescription("");
                }
            });
            sendMessage(project, RuleOperateResult.success(
                    ChatMessagePostType.RETURN_PROJECT_RULE_LIST.getType(), formInfoList));
        } catch (Exception e) {
            log.error("Failed to get rules list for project: {}", project.getName(), e);
            sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_PROJECT_RULE_LIST.getType(),
                I18nBundle.message("rule.select.failed")));
        }
    }

    /**
     * 获取本地的规则，从规则文件中读取
     *
     * @param myProject    项目信息
     * @param needContent  是否读取规则文件内容
     * @return {@link List}
     */
    private static List<FormInfo> getLocalRuleInfo(Project myProject, boolean needContent) {
        // 刷新本地文件系统
        LocalFileSystem.getInstance().refresh(true);
        // Reads the stored metadata list; an empty or missing value yields an empty list. When
        // needContent is false, entries carry no file text, and callers that save the list back
        // therefore keep content out of storage.
        String value = ProjectExpertState.getInstance(myProject).getValue(PROJECT_RULE_KEY);
        List<FormInfo> formInfoList = new ArrayList<>();
        if (!StringUtils.isEmpty(value)) {
            try {
                // Jackson maps the stored JSON array to FormInfo objects. A parse failure is
                // logged and leaves the result empty rather than throwing.
                List<FormInfo> formInfoListNew = OBJECT_MAPPER.readValue(value, new TypeReference<List<FormInfo>>() {});
                // 更新formInfoList为从文件中读取的最新内容
                if (needContent) {
                    for (FormInfo formInfo : formInfoListNew) {
                        String content;
                        try {
                            // The path is plain concatenation of the base path and the stored
                            // relative path, so stored paths must begin with a separator, as
                            // getFilePath produces them. An unreadable file gives the rule empty
                            // content rather than removing it from the list.
                            content = Files.readString(Paths.get(myProject.getBasePath() + formInfo.getFilePath()), StandardCharsets.UTF_8);
                        } catch (IOException e) {
                            log.error("Failed to read the rule content", e);
                            content = "";
                        }
                        formInfo.setContent(content);
                        // 如果没有ID，生成一个
                        if (formInfo.getId() == null) {
                            formInfo.setId(UUID.randomUUID().toString().replace("-", ""));
                        }
                    }
                }
                formInfoList.addAll(formInfoListNew);
            } catch (JsonProcessingException e) {
                log.error("parse rule settings  error", e);
            } catch (IOException e) {
                log.error("Failed to read the rule content", e);
            }
        }
        return formInfoList;
    }

    /**
     * 获取规则信息
     *
     * @param myProject 项目信息
     * @param isCache   是否使用缓存的云端规则
     * @return {@link List }<{@link FormInfo }>
     */
    public static List<FormInfo> getRuleInfos(Project myProject, boolean isCache) {
        // Local rules come first, then cloud rules, and this order is what the front end lists.
        // The list returned by getLocalRuleInfo is new for each call, so appending to it leaves
        // cloudFormRule unchanged.
        List<FormInfo> formInfoList = getLocalRuleInfo(myProject, true);
        List<FormInfo> cloudFormInfo = getCloudRuleInfo(isCache, myProject);
        formInfoList.addAll(cloudFormInfo);
        return formInfoList;
    }

    /**
     * 处理规则设置操作
     *
     * @param messageValue 消息JSON字符串
     * @param project      项目信息
     */
    public static void handleOperateRule(String messageValue, Project project) {
        // Dispatches one front-end rule action by its operateType and then records a telemetry
        // event for it.
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        String operateType = jsonObject.getString("operateType");
        FormInfo ruleInfo = null;
        try {
            // A malformed ruleInfo is only logged. The null check below then decides whether the
            // action can continue.
            ruleInfo = jsonObject.getObject("ruleInfo", FormInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse rule settings JSON {}", e);
        }
        // Only refreshRule may run without ruleInfo. Every other action stops here with an error
        // whose type is always RETURN_ADD_RULE_RESULT, whatever the requested action.
        if (ruleInfo == null && !ChatMessageGetType.REFRESH_RULE.getType().equals(operateType)) {
            log.error("RuleInfo is null");
            sendMessage(project, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                I18nBundle.message("rule.info.is.null")));
            return;
        }
        // An operateType that is not listed throws IllegalArgumentException to the caller, so no
        // reply message and no telemetry are produced for it.
        switch (operateType) {
            case "add"-> handleAddRule(ruleInfo, project);
            case "delete" -> handleDeleteRule(ruleInfo, project);
            case "update" -> handleUpdateRule(ruleInfo, project);
            case "jumpToRuleFile" -> handleJumpToRuleFile(ruleInfo, project);
            case "updateTeamRule" -> handleUpdateGroupRule(ruleInfo, project);
            case "addUserRule" -> handleAddUserRule(ruleInfo, project);
            case "updateUserRule" -> handleUpdateUserRule(ruleInfo, project);
            case "deleteUserRule" -> handleDeleteUserRule(ruleInfo, project);
           // isCache false forces a fresh cloud lookup through RuleSettingService before the list
           // is republished.
           case "refreshRule" -> refreshRule(project,false);
            default -> throw new IllegalArgumentException("Rule中使用了不支持的操作类型: " + operateType);
        }
        // Reached after refreshRule, which needs no ruleInfo, so telemetry is skipped for that
        // action.
        if (ruleInfo == null) {
            log.error("OT rule is null");
            return;
        }
        // setting_scope is a plain concatenation with no separator. For example, "update",
        // "PROJECT" and "Manual" give "updatePROJECTManual".
        AttributesBuilder attributes = Attributes.builder()
                .put("extension_name", ruleInfo.getName())
                .put("extension_type", "rules")
                .put("setting_scope", operateType + ruleInfo.getSource() + ruleInfo.getTriggerType());
        // The event name follows the rule's open flag at the time of the action, not the kind of
        // action taken.
        OtlpService.instance(project).logRecord(ruleInfo.isOpen() ? "extension_enable" : "extension_disable", attributes);
    }

    /**
     * User-level rules are handled entirely by RuleSettingService, which also receives the
     * project.
     */
    private static void handleAddUserRule(FormInfo ruleInfo, Project myProject) {
        RuleSettingService.getInstance().addUserRule(ruleInfo, myProject);
    }

    private static void handleUpdateUserRule(FormInfo ruleInfo, Project myProject) {
        RuleSettingService.getInstance().updateUserRule(ruleInfo, myProject);
    }

    /**
     * Only the id is handed on, so deleting a user rule needs ruleInfo to carry an id.
     */
    private static void handleDeleteUserRule(FormInfo ruleInfo, Project myProject) {
        RuleSettingService.getInstance().deleteUserRule(ruleInfo.getId(), myProject);
    }

    /**
     * With isCache true, the shared list is returned as is, and it stays empty until an uncached
     * call has run. Otherwise RuleSettingService.getCloudUserInfo receives that same shared list
     * and supplies the result.
     */
    public static List<FormInfo> getCloudRuleInfo(boolean isCache, Project myProject) {
        if (isCache) {
            return cloudFormRule;
        }
        return RuleSettingService.getInstance().getCloudUserInfo(cloudFormRule, myProject);
    }

    /**
     * 处理更新规则
     *
     * @param ruleInfo 规则信息
     * @param project  项目信息
     */
    public static void handleUpdateGroupRule(FormInfo ruleInfo, Project project) {
        // Toggles a team rule by its id. ruleInfo must carry a non-null id. Every cached entry
        // with that id gets the new open flag, and its trigger type is set to Always when open and
        // Manual when closed.
        for (FormInfo formInfo : cloudFormRule) {
            if (ruleInfo.getId().equals(formInfo.getId())) {
                formInfo.setOpen(ruleInfo.isOpen());
                formInfo.setTriggerType(ruleInfo.isOpen() ? "Always" : "Manual");
            }
        }

        // The open flag is also kept in the application-wide state, keyed by rule id. The list is
        // then republished from the cache, so no server call is made.
        CodeElfPersistentState.getInstance().ruleOpenMapper.put(ruleInfo.getId(), ruleInfo.isOpen());
        getRuleList(project, true);
    }


    /**
     * 处理添加规则
     *
     * @param ruleInfo  规则数据
     * @param myProject 项目对象
     */
    private static void handleAddRule(FormInfo ruleInfo, Project myProject) {
        String name = ruleInfo.getName();
        // isInvalidName sends its own error message, so this method just returns.
        if (isInvalidName(myProject, name)) return;
        // Entries are loaded without content, because only their names and paths matter here and
        // the list is saved back below.
        List<FormInfo> formInfos = getLocalRuleInfo(myProject, false);
        if (formInfos != null && !formInfos.isEmpty()) {
            // Duplicate names are found by exact, case-sensitive comparison. "Demo" and "demo" are
            // therefore treated as different rules, even though their file names would differ only
            // by case.
            boolean nameExists = formInfos.stream().anyMatch(info -> info.getName().equals(name));
            if (nameExists) {
                sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                    I18nBundle.message("rule.name.is.already.used")));
                return;
            }
        }
        if (formInfos == null) {
            formInfos = new ArrayList<>();
        }
        // A new rule gets a random 32-character hex id unless the front end already supplied one.
        if (ruleInfo.getId() == null) {
            ruleInfo.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        // The stored path is the folder path with the name and ".mdc" appended, normalized to
        // forward slashes. For example, a folder path of /rules/ and the name demo give
        // /rules/demo.mdc.
        ruleInfo.setFilePath(getFilePath(myProject, ruleInfo.getName()));
        formInfos.add(ruleInfo);
        // createAndOpenFile must run before the content is cleared on the next line, because its
        // write reads the text from this same object.
        createAndOpenFile(myProject, ruleInfo);
        // 内容已写入文件，配置中不保存规则内容
        ruleInfo.setContent("");
        // The whole list is stored again with the new rule's content blanked. The success reply is
        // sent only after an asynchronous, recursive refresh of all local roots, so the front end
        // hears back once the new file is visible to the IDE.
        ProjectExpertState.getInstance(myProject).setValue(PROJECT_RULE_KEY, JSONObject.toJSONString(formInfos));
        // 发送回调
        RefreshQueue.getInstance().refresh(true, true, () -> sendMessage(myProject, RuleOperateResult.success(
                ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                I18nBundle.message("rule.successfully.saved"))), ManagingFS.getInstance().getLocalRoots());
        log.info("Successfully added rule: {}", ruleInfo.getName());
    }

    /**
     * 处理删除规则
     *
     * @param ruleInfo  规则数据
     * @param myProject 项目对象
     */
    private static void handleDeleteRule(FormInfo ruleInfo, Project myProject) {
        // Deletes the file first and then the stored entry. Every outcome is reported only after
        // an asynchronous refresh of the local file roots.
        try {
            Path basePath = Paths.get(myProject.getBasePath()).toAbsolutePath().normalize();
            Path filePath = Paths.get(myProject.getBasePath(), ruleInfo.getFilePath()).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized, so a stored path that climbs out is
            // caught here. For example, "/../x.mdc" normalizes to a sibling of the project, fails
            // this check, and takes the error branch without deleting anything.
            if (!filePath.startsWith(basePath)) {
                throw new IOException("Rule file is outside the project: " + ruleInfo.getFilePath());
            }
            // A missing file is not an error. The stored entry is still removed, which lets stale
            // entries be cleared from the front end.
            if (Files.exists(filePath)) {
                Files.delete(filePath);
            } else {
                log.info("Rule file not found : {}", ruleInfo.getFilePath());
            }
            List<FormInfo> formInfos = getLocalRuleInfo(myProject, false);
            if (formInfos != null) {
                // Entries are matched by stored path, and every matching entry is removed, not
                // just the first.
                boolean removed = formInfos.removeIf(info -> info.getFilePath() != null
                    && info.getFilePath().equals(ruleInfo.getFilePath()));
                // Storage is rewritten only when an entry was actually removed.
                if (removed) {
                    // 保存更新后的配置到项目设置中
                    ProjectExpertState.getInstance(myProject)
                        .setValue(PROJECT_RULE_KEY, JSONObject.toJSONString(formInfos));
                    log.info("Removed rule from project config: {}", ruleInfo.getFilePath());
                }
            }
            // 发送成功回调
            RefreshQueue.getInstance().refresh(true, true, () -> sendMessage(myProject, RuleOperateResult.success(
                    ChatMessagePostType.RETURN_DELETE_RULE_RESULT.getType(),
                    I18nBundle.message("rule.successfully.deleted"))), ManagingFS.getInstance().getLocalRoots());
        } catch (Exception e) {
            // Any failure, including the path check above, is reported as a deletion failure. The
            // stored list is left untouched if the failure happened before the rewrite.
            log.warn("Failed to delete rule file: {}", ruleInfo.getFilePath(), e);
            RefreshQueue.getInstance().refresh(true, true, () -> sendMessage(myProject, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_DELETE_RULE_RESULT.getType(),
                    I18nBundle.message("rule.deletion.failed"))), ManagingFS.getInstance().getLocalRoots());
        }
    }

    /**
     * 更新规则
     *
     * @param ruleInfo  规则数据
     * @param myProject 项目对象
     */
    private static void handleUpdateRule(FormInfo ruleInfo, Project myProject) {
        // 处理更新逻辑
        String fileName = ruleInfo.getName();
        // A rejected name is reported with the add-result message type, because isInvalidName
        // always uses that type.
        if (isInvalidName(myProject, fileName)) {
            return;
        }
        // The incoming ruleInfo must still carry the old file path. That path identifies the entry
        // here and locates the file in fileUpdateAndOpen.
        List<FormInfo> formInfos = getLocalRuleInfo(myProject, false);
        if (formInfos == null) {
            formInfos = new ArrayList<>();
        }
        // 检查是否存在同名的其他文件
        boolean nameExists =
            formInfos.stream().filter(info -> !ruleInfo.getFilePath().equals(info.getFilePath()))
                .anyMatch(info -> info.getName().equals(fileName));

        // The entry being edited is left out of the duplicate check, so saving a rule under its
        // current name succeeds.
        if (nameExists) {
            sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_UPDATE_RULE_RESULT.getType(),
                I18nBundle.message("rule.name.is.already.used")));
            return;
        }
        // The matched entry gets the new name and a path rebuilt from it. For example, renaming
        // "a" to "b" changes /rules/a.mdc to /rules/b.mdc, using the folder path current at this
        // moment.
        formInfos.stream().filter(info -> info.getFilePath().equals(ruleInfo.getFilePath())).forEach(rule -> {
            rule.setName(ruleInfo.getName());
            rule.setFilePath(getFilePath(myProject, fileName));
            rule.setTriggerType(ruleInfo.getTriggerType());
            rule.setDescription(ruleInfo.getDescription());
        });
        // Storage is updated before the file is renamed, so the saved path already names the new
        // file.
        ProjectExpertState.getInstance(myProject).setValue(PROJECT_RULE_KEY, JSONObject.toJSONString(formInfos));
        // 更新文件名和内容并打开文件
        fileUpdateAndOpen(ruleInfo, myProject);
        // Success is sent whatever happens in fileUpdateAndOpen, which only logs its own failures.
        sendMessage(myProject, RuleOperateResult.success(ChatMessagePostType.RETURN_UPDATE_RULE_RESULT.getType(),
            I18nBundle.message("rule.successfully.saved")));
    }

    /**
     * 处理跳转到规则文件
     *
     * @param ruleInfo  规则数据
     * @param myProject 项目对象
     */
    private static void handleJumpToRuleFile(FormInfo ruleInfo, Project myProject) {
        // Quietly ignores calls that lack a rule or a project.
        if (ruleInfo == null || myProject == null) {
            return;
        }
        try {
            // 获取规则文件的完整路径
            String fullPath = Paths.get(myProject.getBasePath(), ruleInfo.getFilePath()).toString();
            // 刷新文件系统，确保文件列表是最新的
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(fullPath);
            // The VFS lookup refreshes first, so a file created outside the IDE is still found. A
            // file that cannot be found gets a message asking the user to save the rule first.
            if (virtualFile != null && virtualFile.exists()) {
                // 在EDT线程中执行文件打开操作
                ApplicationManager.getApplication().invokeLater(() -> {
                    // Opening runs later on the event thread, so the project may have been closed
                    // in the meantime.
                    if (!myProject.isDisposed()) {
                        FileTypeManager fileTypeManager = FileTypeManager.getInstance();
                        FileType fileType = fileTypeManager.getFileTypeByFileName(virtualFile.getName());
                        // When the IDE has no type for the file's name, every *.mdc name is
                        // associated with plain text inside a write action. This changes the
                        // global mapping once, and later rule files then open as text.
                        if ("UNKNOWN".equals(fileType.getName())) {
                            ApplicationManager.getApplication().runWriteAction(() -> {
                                fileTypeManager.associatePattern(PlainTextFileType.INSTANCE, "*.mdc");
                            });
                        }
                        // The second argument asks the editor to take focus.
                        FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                    }
                });
            } else {
                sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_JUMP_TO_RULE_FILE_RESULT.getType(),
                    I18nBundle.message("please.save.rule.first")));
            }
        } catch (Exception e) {
            // Failures to open are logged and nothing is sent to the front end.
            log.warn("Failed to delete file: {}", ruleInfo.getFilePath(), e);
        }
    }

    /**
     * 更新文件内容
     *
     * @param ruleInfo  规则数据
     * @param myProject 项目
     */
    private static void fileUpdateAndOpen(FormInfo ruleInfo, Project myProject) {
        // 通过VirtualFileManager查找规则文件
        VirtualFile file = VirtualFileManager
            .getInstance()
            .findFileByUrl("file://" + myProject.getBasePath() + ruleInfo.getFilePath());
        // 判断找到文件是否为null
        if (file != null) {
            // 更新文件名，从 formInfo 中获取新的文件名
            String newFileName = ruleInfo.getName() + ".mdc";
            // The renamed file stays in the same directory. Only its name changes, to the rule
            // name plus ".mdc".
            String newFilePath = Paths.get(file.getParent().getPath()).resolve(newFileName).toString(); // 使用 Path API 构建路径
            // 如果文件名发生了变化，重命名文件
            WriteCommandAction.runWriteCommandAction(myProject, () -> {
                try {
                    // The file is renamed only when the name differs. The null first argument is
                    // the rename requestor.
                    if (!file.getName().equals(newFileName)) {
                        file.rename(null, newFileName);
                    }
                    // 刷新文件系统，确保文件列表是最新的
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(newFilePath);
                    // The file is looked up again under its new path, because the rename changes
                    // where it can be found.
                    if (virtualFile != null && virtualFile.exists()) {
                        // Blank content leaves the file's current text as it is. Only non-blank
                        // text overwrites it, as UTF-8 bytes.
                        if (StringUtils.isNotBlank(ruleInfo.getContent())) {
                            WriteCommandAction.runWriteCommandAction(myProject, () -> {
                                try {
                                    String content = ruleInfo.getContent();
                                    byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
                                    virtualFile.setBinaryContent(contentBytes);
                                    log.info("Successfully wrote content to rule file: {}", newFilePath);
                                } catch (Exception e) {
                                    log.warn("Error writing content to rule file: {}", newFilePath, e);
                                }
                            });
                        }
                        // 在EDT线程中执行文件打开操作
                        ApplicationManager.getApplication().invokeLater(() -> {
                            FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                        });
                    }
                } catch (Exception e) {
                    log.warn("Error updating rule file", e);
                }
            });
        } else {
            // With no file under the old path, nothing is renamed or written. The stored entry has
            // still been updated by the caller.
            log.error("Cannot find the rule file: {}", ruleInfo.getFilePath());
        }
    }

    /**
     * 创建规则文件并打开
     *
     * @param myProject 项目信息
     * @param ruleInfo  规则数据
     */
    private static void createAndOpenFile(Project myProject, FormInfo ruleInfo) {
        // The raw name becomes the file name. isInvalidName has already rejected path separators
        // and other characters that cannot appear in file names.
        String fileName = ruleInfo.getName();
        // 创建文件夹
        String absoluteFolderPath = myProject.getBasePath() + ProjectExpertState.getInstance(myProject).getFolderPath();
        // Missing folders are created with all their parents. The result of mkdirs is not checked,
        // so a failure shows up later as a file that cannot be found.
        File directory = new File(absoluteFolderPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // 拼接文件路径
        String filePath = absoluteFolderPath + File.separator + fileName + ".mdc";
        // An existing file with this name is reused. Its text is replaced only when the rule
        // brings non-blank content.
        File file = new File(filePath);
        // 检查文件是否存在，如果不存在则创建
        if (!file.exists()) {
            // A failed create is only logged. The lookup below then finds nothing, and no file is
            // opened.
            try {
                file.createNewFile();
            } catch (IOException e) {
                log.error("create file error", e);
            }
        }
        // The lookup refreshes first so the IDE sees a file that was just created through java.io.
        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
        if (virtualFile != null && virtualFile.exists()) {
            // Blank content leaves the file as created or as it was, and the write runs as an
            // undoable command.
            if (StringUtils.isNotBlank(ruleInfo.getContent())) {
                WriteCommandAction.runWriteCommandAction(myProject, () -> {
                    try {
                        String content = ruleInfo.getContent();
                        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
                        virtualFile.setBinaryContent(contentBytes);
                        log.info("Successfully wrote content to rule file: {}", absoluteFolderPath);
                    } catch (Exception e) {
                        log.warn("Error writing content to rule file: {}", absoluteFolderPath, e);
                    }
                });
            }
            // 在EDT线程中执行文件打开操作
            ApplicationManager.getApplication().invokeLater(() -> {
                // The file is opened on the event thread whether or not content was written.
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
            });
        }
    }

    /**
     * 根据项目公共规则路径拼接名字得到规则文件名
     *
     * @param myProject 项目
     * @param fileName  文件名
     * @return 规则文件名
     */
    private static String getFilePath(Project myProject, String fileName) {
        // 拼接规则目录、文件名和扩展名，并规范化路径
        Path normalizedPath =
            Paths.get(ProjectExpertState.getInstance(myProject).getFolderPath() + fileName + ".mdc").normalize();
        // 将所有反斜杠\替换为正斜杠/
        return normalizedPath.toString().replace("\\", "/");
    }

    /**
     * 判断名称是否合法
     *
     * @param myProject 项目
     * @param name      名称
     * @return false:合法 true:不合法
     */
    private static boolean isInvalidName(Project myProject, String name) {
        // A null or empty name is rejected. A name made only of spaces passes this check because
        // it is not empty.
        if (StringUtils.isEmpty(name)) {
            sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                I18nBundle.message("rule.name.cannot.be.empty")));
            return true;
        }
        // 使用单独的正则表达式处理文件名非法字符
        if (INVALID_CHARS_PATTERN.matcher(name).find()) {
            // A name containing any of \ / : * ? " < > | is rejected, which keeps path separators
            // out of generated file names.
            sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                I18nBundle.message("rule.name.cannot.contain.symbols")));
            return true;
        }
        // The limit counts Java chars, so a 64-character name passes and a 65-character name is
        // rejected. Every rejection in this method uses the add-result message type.
        if (name.length() > FILE_NAME_MAX_LENGTH) {
            sendMessage(myProject, RuleOperateResult.error(ChatMessagePostType.RETURN_ADD_RULE_RESULT.getType(),
                I18nBundle.message("rule.name.cannot.exceed.64.characters")));
            return true;
        }
        return false;
    }

    /**
     * 发送消息到前端
     *
     * @param project       项目
     * @param operateResult 操作结果
     */
    public static void sendMessage(Project project, RuleOperateResult operateResult) {
        try {
            // The result is serialized to JSON with Jackson and pushed to the project's chat
            // panel. If serialization fails, the failure is logged and nothing is sent.
            String jsonString = OBJECT_MAPPER.writeValueAsString(operateResult);
            ChatMessageManager.getInstance(project).sendChatMessage(jsonString, false, false);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize RuleOperateResult to JSON", e);
        }
    }

    /**
     * 检查本地文件夹下的规则文件，比对配置文件中的规则，进行补充
     *
     * @param project 项目
     */
    public static void checkProjectRule(Project project) {
        // Brings the stored list in line with the folder. Any .mdc file without an entry is added,
        // and any entry whose file is gone is dropped. Backslashes are turned into slashes so the
        // folder path matches stored paths.
        String folderPath = ProjectExpertState.getInstance(project).getFolderPath().replace("\\", "/");
        String fullPath = Paths.get(project.getBasePath(), folderPath).toString();
        File folder = new File(fullPath);
        // 获取文件夹下所有的.mdc文件名
        List<String> existingMdcFiles = new ArrayList<>();
        // Only direct children ending in ".mdc" are collected; subfolders are not searched.
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".mdc"));
            if (files != null) {
                for (File file : files) {
                    existingMdcFiles.add(file.getName());
                }
            }
        }
        List<FormInfo> formInfoList = getLocalRuleInfo(project, false);
        if (formInfoList == null) {
            formInfoList = new ArrayList<>();
        }
        // 获取配置文件中已配置的规则名
        List<String> configuredRuleNames = new ArrayList<>();
        // Stored entries are matched to files by the last "/" segment of their path. Entries whose
        // path has no "/" are not counted as configured.
        for (FormInfo formInfo : formInfoList) {
            String filePath = formInfo.getFilePath();
            if (filePath != null && filePath.contains("/")) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                configuredRuleNames.add(fileName);
            }
        }
        // 找出存在但未配置的文件
        for (String mdcFileName : existingMdcFiles) {
            // For example, an unlisted "style.mdc" becomes a rule named "style" with path
            // folderPath + "style.mdc", trigger Manual and source PROJECT. It gets no id until a
            // read with content assigns one.
            if (!configuredRuleNames.contains(mdcFileName)) {
                // 创建新的FormInfo对象并添加到配置中
                FormInfo newRule = new FormInfo();
                String ruleName = mdcFileName.replace(".mdc", "");
                newRule.setName(ruleName);
                newRule.setFilePath(folderPath + mdcFileName);
                newRule.setTriggerType("Manual"); // 默认触发类型
                newRule.setSource("PROJECT"); // 默认数据源
                formInfoList.add(newRule);
                log.info("Added missing rule to config: {}", ruleName);
            }
        }
        // 清除配置文件中指向不存在文件的规则
        List<FormInfo> validFormInfoList = new ArrayList<>();
        // Every entry, including the ones just added, is kept only if its file exists under the
        // project base path. The filtered list is then always saved, even when nothing changed.
        for (FormInfo formInfo : formInfoList) {
            String fullRulePath = Paths.get(project.getBasePath(), formInfo.getFilePath()).toString();
            if (Files.exists(Paths.get(fullRulePath))) {
                validFormInfoList.add(formInfo);
            } else {
                log.info("Removed rule from config as file does not exist: {}", formInfo.getFilePath());
            }
        }
        // 将更新后的规则配置保存到项目设置
        ProjectExpertState.getInstance(project).setValue(PROJECT_RULE_KEY, JSONObject.toJSONString(validFormInfoList));
    }

    /**
     * Republishes the rule list first and then confirms the refresh, so the front end receives the
     * list before the success notice.
     */
    public static void refreshRule(Project project, boolean isCache) {
        getRuleList(project, isCache);
        sendMessage(project, RuleOperateResult.success(ChatMessagePostType.RETURN_REFRESH_RULE_RESULT.getType(),
            I18nBundle.message("refresh.rule.successfully")));
    }

    public static void addRull(String messageValue, Project project) {
        log.info("handleAddRule messageValue {}", messageValue);
        // The whole parsed object is later sent as the request body. Only name and source are read
        // separately.
        JSONObject rullInfoObj = JSONObject.parseObject(messageValue);
        String name = rullInfoObj.getString("name");
        // The name is checked before any network call. A rejected name is reported with the
        // add-result type, not the create-result type.
        if (isInvalidName(project, name)) {
            return;
        }
        Map<String, String> header = getHeader(project);
        String source = rullInfoObj.getString("source");
        // data holds only the source and is attached to every reply, so the front end can tell
        // which rule group the result belongs to.
        HashMap<Object, Object> data = getData(source);
        try {
            log.info("addRull rullInfoObj {}", rullInfoObj);
            // The rule is created with a POST of the whole object. The callback receives the body,
            // status code and status message.
            OkHttpUtil.httpByFuncWithReturn(
                    CodeAgentKernelService.getKernelServerAddress() + "/cag/rules",
                    header,
                "POST",
                OkHttpUtil.getRequestBody(rullInfoObj),
                (responseBody, code, message) -> {
                    String respStr = responseBody.string();
                    if (code >= HttpStatusCode.SUCCESS.getCode()
                        && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("addRull to Server: code={}, message={}, responseBody={}, rule name: {}",
                                code, message, respStr, rullInfoObj.getString("name"));
                        // A status in the success range can still carry status ERROR in its body.
                        // That case is reported as a failure, using the server's message or a
                        // localized fallback.
                        JSONObject resp = JSONObject.parseObject(respStr);
                        if ("ERROR".equalsIgnoreCase(resp.getString("status"))) {
                            String msg = resp.getString("message");
                            if (StringUtils.isBlank(msg)) {
                                msg = I18nBundle.message("rule.failed.saved");
                            }
                            sendMessage(project, RuleOperateResult.error(
                                ChatMessagePostType.RETURN_CREATE_RULE_RESULT.getType(),
                                msg, data));
                            return;
                        }
                        // Success is sent after an asynchronous refresh of the local roots.
                        // Telemetry is then recorded and the new file is opened.
                        RefreshQueue.getInstance().refresh(true, true, 
                            () -> sendMessage(project, RuleOperateResult.success(
                                ChatMessagePostType.RETURN_CREATE_RULE_RESULT.getType(),
                                I18nBundle.message("rule.successfully.saved"), data)), ManagingFS.getInstance().getLocalRoots());
                        log.info("Successfully added rule: {}", rullInfoObj.getString("name"));
                        otLog(project, name, source, rullInfoObj.getString("triggerType"), ChatMessageGetType.GREATE_RULE.getType());
                        // Project rules are opened at the base path joined with the folder-based
                        // rule path. All other sources are opened at the user-level rules path.
                        // Nothing is opened if the file does not exist.
                        ApplicationManager.getApplication().invokeLater(() -> {
                            String filePath;
                            if ("project".equals(source)) {
                                filePath = Paths.get(project.getBasePath(), getFilePath(project, name))
                                    .normalize().toString();
                            } else {
                                filePath = getUserRulePath(name);
                            }
                            VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                            if (fileByPath != null && fileByPath.exists()) {
                                log.info("open file {} after save generate content", filePath);
                                FileEditorManager.getInstance(project).openFile(fileByPath, true);
                            }
                        });
                    } else {
                        sendMessage(project, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_CREATE_RULE_RESULT.getType(),
                            I18nBundle.message("rule.failed.saved"), data));
                        log.error("error when addRull to Server: code={}, message={}, responseBody={}",
                                code, message, respStr);
                    }
                }
            );
        } catch (IOException e) {
            sendMessage(project, RuleOperateResult.error(
                ChatMessagePostType.RETURN_CREATE_RULE_RESULT.getType(),
                I18nBundle.message("rule.failed.saved"), data));
            log.error("error when addRull to Server, msg: {}", e.getMessage());
        }
    }

    /**
     * Builds the user-level rule path as the user's home directory, then the root name from
     * VersionUtil, then "rules", then the name plus ".mdc".
     */
    private static String getUserRulePath(String fileName) {
        return Path.of(System.getProperty("user.home"))
                .resolve(VersionUtil.getUserLevelRootName())
                .resolve("rules")
                .resolve(fileName + ".mdc")
                .toString();
    }

    /**
     * Sends one or more rule edits in a single PUT. An empty or unparsable array returns at once
     * without any reply to the front end.
     */
    public static void udateRules(String messageValue, Project project) {
        log.info("udateRull req: {}", messageValue);
        List<JSONObject> rules = JSONArray.parseArray(messageValue, JSONObject.class);
        if (rules == null || rules.isEmpty()) {
            return;
        }
        StringBuilder ruleName = new StringBuilder();
        // originName defaults to oldName when present, otherwise to name. For example,
        // {"name":"b","oldName":"a"} gets originName "a", and {"name":"b"} gets "b".
        rules.forEach(ruleInfo -> {
            String name = ruleInfo.getString("name");
            if (StringUtils.isBlank(ruleInfo.getString("originName"))) {
                ruleInfo.put("originName", ruleInfo.getString("oldName") != null
                    ? ruleInfo.getString("oldName") : name);
            }
            // The names are joined for telemetry, giving "a;b;" for two rules. The trailing
            // separator is cut off later.
            ruleName.append(name).append(";");
        });
        Map<String, String> header = getHeader(project);
        // The first rule's source and trigger type stand for the whole batch in replies and
        // telemetry.
        JSONObject rule = rules.get(0);
        String source = rule.getString("source");
        HashMap<Object, Object> data = getData(source);
        log.info("udateRules body: {}", rules);
        try {
            OkHttpUtil.httpByFuncWithReturn(
                    CodeAgentKernelService.getKernelServerAddress() + "/cag/rules",
                    header,
                "PUT",
                OkHttpUtil.getRequestBody(rules),
                (responseBody, code, message) -> {
                    String resp = responseBody.string();
                    if (code >= HttpStatusCode.SUCCESS.getCode()
                        && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("udateRules to Server code={}, message={}, responseBody={}",
                                code, message, resp);
                        // source is attached to the server's object so it travels back with either
                        // reply.
                        JSONObject respObj = JSONObject.parseObject(resp);
                        respObj.put("source", source);
                        String status = respObj.getString("status");
                        // A partial success is reported the same way as an error. The message
                        // shown comes from the first entry in results, or a localized fallback
                        // when that is blank.
                        if ("ERROR".equalsIgnoreCase(status) || "PARTIAL_SUCCESS".equalsIgnoreCase(status)) {
                            String msg = null;
                            JSONArray results = respObj.getJSONArray("results");
                            if (results != null && !results.isEmpty()) {
                                JSONObject result = results.getJSONObject(0);
                                if (Objects.nonNull(result)) {
                                    msg = result.getString("message");
                                }
                            }
                            if (StringUtils.isBlank(msg)) {
                                msg = I18nBundle.message("rule.failed.saved");
                            }
                            // An effectively final copy is needed because the reply is sent from a
                            // lambda after the refresh.
                            String finalMsg = msg;
                            RefreshQueue.getInstance().refresh(true, true, 
                                () -> sendMessage(project, RuleOperateResult.error(
                                    ChatMessagePostType.RETURN_MODIFY_RULE_RESULT.getType(),
                                    finalMsg, respObj)), ManagingFS.getInstance().getLocalRoots());
                            return;
                        }
                        RefreshQueue.getInstance().refresh(true, true, 
                            () -> sendMessage(project, RuleOperateResult.success(
                                ChatMessagePostType.RETURN_MODIFY_RULE_RESULT.getType(),
                                I18nBundle.message("rule.successfully.saved"), respObj)), ManagingFS.getInstance().getLocalRoots());
                        // The final ";" is removed, turning "a;b;" into "a;b".
                        otLog(project, ruleName.substring(0, ruleName.length() - 1), source,
                            rule.getString("triggerType"), ChatMessageGetType.UPDATE_RULE.getType());
                        // The file is opened only for a single-rule update, at the filePath the
                        // request supplied. A blank path skips opening.
                        if (rules.size() == 1) {
                            rule.getString("name");
                            ApplicationManager.getApplication().invokeLater(() -> {
                                String filePath = rule.getString("filePath");
                                if (StringUtils.isBlank(filePath)) {
                                    return;
                                }
                                VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                                if (fileByPath != null && fileByPath.exists()) {
                                    log.info("open file {} after save generate content", filePath);
                                    FileEditorManager.getInstance(project).openFile(fileByPath, true);
                                }
                            });
                        }
                    } else {
                        // A status outside the success range gets the generic failure text with
                        // only the source attached.
                        log.error("error when udateRules to Server: code={}, message={}, responseBody={}",
                                code, message, resp);
                        sendMessage(project, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_MODIFY_RULE_RESULT.getType(),
                            I18nBundle.message("rule.failed.saved"), data));
                    }
                }
            );
        } catch (IOException e) {
            log.error("error when udateRules to Server, msg: {}", e.getMessage());
            sendMessage(project, RuleOperateResult.error(
                ChatMessagePostType.RETURN_MODIFY_RULE_RESULT.getType(),
                I18nBundle.message("rule.failed.saved"), data));
        }
    }

    /**
     * Deletes one server rule identified by source and name. Every outcome, including parse
     * failure, is reported after an asynchronous refresh of the local roots.
     */
    public static void deleteRull(String messageValue, Project project) {
        log.info("deleteRull req: {}", messageValue);
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        FormInfo ruleInfo = null;
        try {
            ruleInfo = jsonObject.toJavaObject(FormInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse rule settings JSON", e);
        }
        if (ruleInfo == null) {
            log.error("Failed to parse rule settings JSON");
            // 发送失败回调
            RefreshQueue.getInstance().refresh(true, true, () -> sendMessage(project, RuleOperateResult.error(
                ChatMessagePostType.RETURN_RULE_DELETE_RESULT.getType(),
                I18nBundle.message("rule.deletion.failed"))), ManagingFS.getInstance().getLocalRoots());
            return;
        }
        String name = ruleInfo.getName();
        String source = ruleInfo.getSource();
        Map<String, String> header = getHeader(project);
        // Only the name is URL-encoded. For example, source "user" and name "my rule" give
        // "?source=user&name=my+rule".
        String urlParm = "?source=" + source + "&name="
            + (name == null ? null : URLEncoder.encode(name, StandardCharsets.UTF_8));
        log.info("deleteRull urlParm: {}", urlParm);
        HashMap<Object, Object> data = getData(source);
        try {
            // deleteWithCode returns the status code first and the response body second.
            Pair<Integer, String> resp = OkHttpUtil.deleteWithCode(
                CodeAgentKernelService.getKernelServerAddress() + "/cag/rules" + urlParm,
                header,
                null);
            int code = resp.getFirst();
            String responseBody = resp.getSecond();
            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                log.info("deleteRull to Server code={}, responseBody={}",
                        code, responseBody);
                JSONObject respObj = JSONObject.parseObject(responseBody);
                // A success status whose body says ERROR is reported as a failure, using the
                // server's message or a localized fallback.
                if ("ERROR".equalsIgnoreCase(respObj.getString("status"))) {
                    String message = respObj.getString("message");
                    if (StringUtils.isBlank(message)) {
                        message = I18nBundle.message("rule.deletion.failed");
                    }
                    String finalMessage = message;
                    RefreshQueue.getInstance().refresh(true, true, 
                        () -> sendMessage(project, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_RULE_DELETE_RESULT.getType(),
                            finalMessage, data)), ManagingFS.getInstance().getLocalRoots());
                    return;
                }
                RefreshQueue.getInstance().refresh(true, true, 
                    () -> sendMessage(project, RuleOperateResult.success(
                        ChatMessagePostType.RETURN_RULE_DELETE_RESULT.getType(),
                        I18nBundle.message("rule.successfully.deleted"), data)), ManagingFS.getInstance().getLocalRoots());
                // Telemetry is recorded only after a confirmed deletion, with the trigger type
                // taken from the request.
                otLog(project, name, source, ruleInfo.getTriggerType(), ChatMessageGetType.DELETE_RULE.getType());
            } else {
                log.error("error when deleteRull to Server: code={}, responseBody={}",
                        code, responseBody);
                RefreshQueue.getInstance().refresh(true, true, () -> sendMessage(project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_RULE_DELETE_RESULT.getType(),
                    I18nBundle.message("rule.deletion.failed"), data)), ManagingFS.getInstance().getLocalRoots());
            }
        } catch (IOException e) {
            log.error("error when deleteRull to Server, msg: {}", e.getMessage());
            RefreshQueue.getInstance().refresh(true, true, () -> sendMessage(project, RuleOperateResult.error(
                ChatMessagePostType.RETURN_RULE_DELETE_RESULT.getType(),
                I18nBundle.message("rule.deletion.failed"), data)), ManagingFS.getInstance().getLocalRoots());
        }
    }

    /**
     * Uses the same attribute layout as handleOperateRule, with setting_scope concatenated from
     * operateType, source and trigger type, but always under the event name "operate_rule".
     */
    private static void otLog(Project project, String name, String source, String triggerType, String operateType) {
        AttributesBuilder attributes = Attributes.builder()
            .put("extension_name", name)
            .put("extension_type", "rules")
            .put("setting_scope", operateType + source + triggerType);
        OtlpService.instance(project).logRecord("operate_rule", attributes);
    }

    @NotNull
    private static Map<String, String> getHeader(Project project) {
        // Every server request carries these fixed headers. The project path is passed in encoded
        // form, and the Authorization value comes from OkHttpUtil's base64 user credentials.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("rule-dir-name", "rules");
        header.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));
        header.put("Authorization", OkHttpUtil.getBase64UserNamePwd());
        return header;
    }

    private static HashMap<Object, Object> getData(String source) {
        // A fresh map each time, holding only the source, so replies never share mutable state.
        HashMap<Object, Object> data = new HashMap<>();
        data.put("source", source);
        return data;
    }
}
