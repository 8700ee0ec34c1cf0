/*
 * Handles skill requests from the chat UI for one IDE project: listing, creating, renaming,
 * deleting, toggling, importing zips, and opening skill files or folders. Each public entry point
 * takes a JSON message string and ends by posting a SkillOperateResult through sendMessage. When
 * VersionUtil.isHc() is true, most requests go to HTTP endpoints on the kernel server from
 * CodeAgentKernelService. Otherwise the code edits SKILL.md folders on disk, the shared caches in
 * SkillApplicationService and per-scope status files. Many success replies are sent from the
 * callback of an asynchronous VFS refresh, so the UI hears back only after the IDE sees the
 * changes.
 */
package com.huawei.snap.chat.skills;

import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.FormInfo;
import com.huawei.snap.chat.model.Skill;
import com.huawei.snap.chat.model.SkillOperateResult;
import com.huawei.snap.chat.model.SkillSearchResponse;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.skills.util.SkillUtils;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A holder of static handlers with no instance state. The mutable state lives in the
 * SkillApplicationService caches, SkillProjectService, the status files on disk and the single
 * import executor below.
 */
public class SkillSetting {
    private static final Logger log = LoggerFactory.getLogger(SkillSetting.class);
    /**
     * Used only by sendMessage, to turn a SkillOperateResult into the JSON string posted to the
     * chat view. The rest of the class parses and builds JSON with fastjson instead.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The markdown file every local skill folder holds. Its front matter sits between two "---"
     * lines and carries name and description, and the text after the second "---" is the
     * instruction.
     */
    public static final String SKILL_FILE_NAME = "SKILL.md";
    public static final String SKILLS_FOLDER = "skills";
    /**
     * Checked after the pattern, so a 65-character name made only of valid characters is still
     * rejected.
     */
    private static final Integer SKILL_NAME_MAX_LENGTH = 64; // skill名字最大长度
    /**
     * Besides being the default description, this also works as a filter. A skill whose name
     * contains "--" still gets a folder and a status entry, but handleUpdateSkill and
     * updateSkillCache keep it out of the in-memory cache.
     */
    private static final String NEW_SKILL_DESCRIPTION = "--"; // 生成的默认内容
    /**
     * For example, "my-skill" and "a1" match. "My-Skill" fails on the capitals, and "-a" and "a-"
     * fail because the first and last characters must be a lowercase letter or digit. Inner hyphen
     * runs such as "a--b" still match.
     */
    public static final Pattern SKILL_NAME_PATTERN = Pattern.compile("^[a-z0-9]([a-z0-9-]*[a-z0-9])?$"); // skill名字校验规则
    /**
     * There is one status file per scope, each holding lines such as "my-skill=false". They are
     * read with FileUtils.loadTextToMap and rewritten whole by writeSkillStatusToFile. The team
     * and system files sit under the paths from SkillApplicationService; the user and project
     * files sit inside the matching skills folder.
     */
    public static final String TEAM_SKILL_STATUS_TXT = "TeamSkillStatus.txt";
    public static final String SYSTEM_SKILL_STATUS_TXT = "SystemSkillStatus.txt";
    public static final String PROJECT_SKILL_STATUS_TXT = "ProjectSkillStatus.txt";
    public static final String USER_SKILL_STATUS_TXT = "UserSkillStatus.txt";
    /**
     * These values are sent as the "priority" field of the kernel status PUT. switchSkillPriority
     * picks one from the skill's source, and an unknown source falls back to the system value 1.
     */
    public static final int SYSTEM_SKILL_PRIORITY = 1; // system skill 优先级 1
    public static final int USER_SKILL_PRIORITY = 2; // user skill 优先级 2
    public static final int PROJECT_SKILL_PRIORITY = 3; // project skill 优先级 3
    public static final int TEAM_SKILL_PRIORITY = 4; // team skill 优先级 4
    /**
     * One worker thread runs every submitted import in submission order. Chunk N+1 is therefore
     * never appended before chunk N, and the temp zip is never written by two tasks at once. The
     * thread stays alive until shutdownExecutor is called.
     */
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();


    /**
     * Sends the RETURN_SKILL_LIST reply for the skill panel. In Hc mode the message is a paging
     * query forwarded to getSkills. Otherwise messageValue is ignored and the cached local skills
     * are sent.
     */
    public static void getSkillList(Project project, String messageValue) {
        if (VersionUtil.isHc()) {
            log.info("getSkillList messageValue: {}", messageValue);
            // A null queryObj is accepted; getSkills then uses its defaults of page 1, size 20,
            // refresh false.
            JSONObject queryObj = JSONObject.parseObject(messageValue);
            getSkills(project, queryObj);
            return;
        }
        try {
            // 检查和更新 skill
            SkillUtils.checkAndUpdateSkill(project, true);
            List<FormInfo> formInfoList = getSkillInfos(project);
            // Null descriptions become "" so every row carries a string. Any exception in this
            // block, including one from the cache update, is reported as the select-failed error
            // instead of being thrown to the caller.
            formInfoList.forEach(info -> {
                if (null == info.getDescription()) {
                    info.setDescription("");
                }
            });
            sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_LIST.getType(), formInfoList));
        } catch (Exception e) {
            log.error("Failed to get skills list for project: {}", project.getName(), e);
            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_LIST.getType(), I18nBundle.message("skill.select.failed")));
        }
    }

    /**
     * Builds FormInfo rows from the project's full skill cache. Team, user and system skills
     * always pass, and any other type is dropped. A project skill passes only when its stored path
     * equals this project's skill folder, so project-type entries that point at some other folder
     * are left out.
     */
    public static List<FormInfo> getSkillInfos(Project project) {
        Map<String, Skill> skillMap = SkillProjectService.getInstance(project).getAllSkillCache();
        log.info("getSkillInfos method send message, project name = {}, message = {}", project.getName(), skillMap.keySet());
        return skillMap.values().stream()
                .filter(skill -> {
                    // getType() must be non-null here, because equals is called on it.
                    if (skill.getType().equals("team")
                            || skill.getType().equals("user")
                            || skill.getType().equals("system")) {
                        return true;
                    } else if (skill.getType().equals("project")) {
                        String path = skill.getPath();
                        // This is an exact string comparison. The stored path must be written
                        // exactly as getProjectSkillPath(project) renders it, or the skill
                        // vanishes from the list.
                        if (path.equals(SkillProjectService.getInstance(project).getProjectSkillPath(project).toString())) {
                            return true;
                        }
                    }
                    return false;
                })
                .map(SkillSetting::convertSkill) // 使用 convertSkill 转换
                .collect(Collectors.toList());
    }

    /**
     * @param skill skill
     * @return FormInfo FormInfo
     */
    private static FormInfo convertSkill(Skill skill) {
        // Copies the fields one to one, with type mapped to source and path mapped to filePath.
        // The UI sends these rows back later, and the switch, update and delete handlers turn
        // filePath plus name into cache keys.
        FormInfo formInfo = new FormInfo();
        formInfo.setName(skill.getName());
        formInfo.setDescription(skill.getDescription());
        formInfo.setContent(skill.getContent());
        formInfo.setInstruction(skill.getInstruction());
        formInfo.setFilePath(skill.getPath());
        formInfo.setSource(skill.getType());
        formInfo.setOpen(skill.isOpen());
        // Only team skills get a publisher, looked up by skill name in teamSkillCache. If no
        // search response is cached under that name, the publisher stays unset.
        if ("team".equals(skill.getType())) {
            SkillSearchResponse teamSkillResp = SkillApplicationService.teamSkillCache.get(skill.getName());
            if (Objects.nonNull(teamSkillResp)) {
                formInfo.setPublisher(teamSkillResp.getPublisher());
            }
        }
        return formInfo;
    }


    /**
     * 打开用户级/项目级的技能或规则文件夹
     */
    public static void jumpToSkillOrRuleFolder(String messageValue, Project project) {
        // Each known value opens one folder and any other value does nothing. The two skill
        // folders are the same locations used by import, add and delete: home plus the user-level
        // root plus "skills", and the project base plus the project-level root plus "skills".
        if ("openUserSkillFolder".equals(messageValue)) {
            Path userSkillPath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName()).resolve(SKILLS_FOLDER);
            openFolder(userSkillPath.toString());
        }
        if ("openProjectSkillFolder".equals(messageValue)) {
            Path projectSkillPath = Path.of(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve(SKILLS_FOLDER);
            openFolder(projectSkillPath.toString());
        }
        if ("openProjectRuleFolder".equals(messageValue)) {
            // This is plain string concatenation, so the separator between the base path and the
            // rule folder must come from getFolderPath() itself.
            String folderPath = project.getBasePath() + ProjectExpertState.getInstance(project).getFolderPath();
            openFolder(folderPath);
        }
        if ("openUserRuleFolder".equals(messageValue)) {
            Path userRulePath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName()).resolve("rules");
            openFolder(userRulePath.toString());
        }
    }

    /**
     * 打开文件夹
     *
     * @param path 文件夹路径
     */
    private static void openFolder(String path) {
        try {
            // Creates the folder first so the system file browser has something to open.
            // Desktop.getDesktop throws when the platform has no desktop support; that, like any
            // failure here, is only logged and nothing is sent to the UI.
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            log.error("openFolder error: ", e);
        }
    }

    /**
     * 导入 skill
     *
     * @param messageValue 消息内容
     * @param project      项目
     */
    public static void importSkill(String messageValue, Project project) {
        try {
            // The message is one chunk of an upload. operateType picks the target skills folder,
            // chunkIndex orders the chunks, chunk holds the data and isComplete marks the last
            // one. Calls normally arrive through submitImportSkillTask, which keeps the chunks of
            // an upload in order.
            FileChunkRequest fileChunkRequest = JSONObject.parseObject(messageValue, FileChunkRequest.class);

            Path folderPath;
            String source;
            if ("importProjectSkill".equals(fileChunkRequest.getOperateType())) {
                // Project imports go to the project base path plus the project-level root plus
                // "skills". User imports go to the home folder plus the user-level root plus
                // "skills".
                folderPath = Path.of(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve(SKILLS_FOLDER);
                source = "project";
            } else if ("importUserSkill".equals(fileChunkRequest.getOperateType())) {
                folderPath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName()).resolve(SKILLS_FOLDER);
                source = "user";
            } else {
                // Any other operateType is ignored and no reply is sent.
                return;
            }
            // The temp zip lives inside the target folder under a fixed name. That is why a new
            // upload starts with chunk 0, which clears any leftover file from an earlier upload.
            String tempFilePath = folderPath + "/temp_upload.zip";

            // Chunk 0 only prepares the ground. It creates the skills folder and deletes a
            // leftover temp zip, and its chunk data and isComplete flag are not used. Appended
            // content therefore starts at index 1.
            if (fileChunkRequest.getChunkIndex() == 0) {
                File file = folderPath.toFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
                File tmp = new File(tempFilePath);
                if (tmp.exists()) {
                    tmp.delete();
                }
            }

            if (fileChunkRequest.getChunkIndex() > 0) {
                // Copies the chunk element by element, keeping the low eight bits of each. For
                // example, 255 and -1 both become the byte -1 (0xFF). A null chunk throws and ends
                // in the import-failed reply.
                byte[] binaryData = new byte[fileChunkRequest.getChunk().length];
                for (int i = 0; i < fileChunkRequest.getChunk().length; i++) {
                    binaryData[i] = (byte) (fileChunkRequest.getChunk()[i] & 0xFF);
                }
                appendToTempFile(binaryData, tempFilePath);

                // Only the final chunk triggers extraction. Until then, each call just grows the
                // temp file by one chunk.
                if (fileChunkRequest.getIsComplete()) {
                    // Entries land directly in the skills folder, so a zip holding
                    // "my-skill/SKILL.md" creates the my-skill folder. If an entry resolves
                    // outside the folder, extraction throws and the temp file stays in place until
                    // the next chunk 0 clears it.
                    processZipFile(tempFilePath, folderPath.toString());

                    // The temp zip is removed only after a successful extraction, so it does not
                    // show up as a stray file in the skills folder.
                    File tmp = new File(tempFilePath);
                    if (tmp.exists()) {
                        tmp.delete();
                    }

                    log.info("import skill success. {}", fileChunkRequest.getOperateType());
                    // The success reply is sent from the callback of an asynchronous, recursive
                    // refresh of every local root. The UI therefore hears of the import only once
                    // the VFS has seen the new files.
                    RefreshQueue.getInstance().refresh(true, true, () ->
                            sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_IMPORT_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.import")))
                    , ManagingFS.getInstance().getLocalRoots());
                    // Builds a reload query for the imported scope and runs getSkillList on the
                    // application pool. The panel gets a fresh list without blocking the import
                    // thread.
                    String msg = getMsg(source);
                    AppExecutorUtil.getAppExecutorService().submit(() -> {
                        getSkillList(project, msg);
                    });
                    // First does a synchronous, non-recursive refresh of the target folder. Then
                    // it marks the folder dirty and refreshes it recursively, also synchronously,
                    // so extracted subfolders become visible to the IDE.
                    VirtualFile targetDir = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folderPath);
                    if (targetDir != null) {
                        targetDir.refresh(false, false);
                        VfsUtil.markDirtyAndRefresh(false, true, true, targetDir);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure sends one import-failed reply: an illegal zip path, a bad chunk, a JSON
            // parse error or an IO error. The temp file is not removed on this path.
            log.error("importSkill error: ", e);
            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_IMPORT_SKILL_RESULT.getType(), I18nBundle.message("skill.import.failed")));
        }
    }

    /**
     * Builds the query that getSkills understands: reload true, page 1 of size 20, filtered by the
     * given source. For example, "user" gives reload=true, source=user, pageSize=20, pageNum=1.
     */
    public static String getMsg(String source) {
        JSONObject msg = new JSONObject();
        msg.put("reload", true);
        msg.put("source", source);
        msg.put("pageSize", 20);
        msg.put("pageNum", 1);
        msg.put("source", source);
        return JSONObject.toJSONString(msg);
    }

    /**
     * Queues one import chunk on the single-thread executor and returns at once; any reply comes
     * later from importSkill. After shutdownExecutor, the executor rejects new tasks with
     * RejectedExecutionException.
     */
    public static void submitImportSkillTask(String messageValue, Project project) {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                importSkill(messageValue, project);
            }
        });
    }

    // 追加分片到临时文件
    private static void appendToTempFile(byte[] chunkData, String tempFilePath) throws IOException {
        // Opens the file in append mode, so each chunk lands after the previous one. The file is
        // created if it does not exist yet.
        try (FileOutputStream fos = new FileOutputStream(tempFilePath, true)) {
            fos.write(chunkData);
        }
    }

    /**
     * Stops accepting new imports, while tasks already queued still run. The field is final, so
     * the executor cannot be replaced afterwards.
     */
    public static void shutdownExecutor() {
        singleThreadExecutor.shutdown();
    }

    // 解压ZIP文件
    private static void processZipFile(String zipFilePath, String targetDir) throws IOException {
        File targetDirectory = new File(targetDir);
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        // Extracts every zip entry into targetDir in stream order and overwrites files of the same
        // name. Directory entries create folders, and file entries create their parent folders
        // first, so archives without explicit directory entries still extract.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {

            ZipEntry zipEntry = zis.getNextEntry();
            byte[] buffer = new byte[1024];

            while (zipEntry != null) {
                File newFile = new File(targetDir, zipEntry.getName());

                // Each entry's canonical path must lie below the target folder's canonical path
                // plus a separator. An entry such as "../x" throws IOException, which stops
                // extraction midway and leaves the earlier entries already written.
                String canonicalPath = newFile.getCanonicalPath();
                if (!canonicalPath.startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                    throw new IOException("非法文件路径: " + zipEntry.getName());
                }

                // 创建目录或文件
                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // 确保父目录存在
                    newFile.getParentFile().mkdirs();

                    // 写入文件内容
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry's bytes through the 1 KB buffer.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }

                zipEntry = zis.getNextEntry();
            }

            // Runs once after the last entry has been read, before the try-with-resources block
            // closes the stream.
            zis.closeEntry();
        }
    }

    /**
     * Dispatches a skill operation from the settings UI. Hc builds are handed to
     * handleOperateSkillHc; otherwise operateType selects a local file or cache change. The switch
     * cases use skillList and the other cases use skillInfo; either may be null when missing or
     * malformed, and the empty-checks turn that into an error reply.
     */
    public static void handleOperateSkill(String messageValue, Project project) {
        if (VersionUtil.isHc()) {
            handleOperateSkillHc(messageValue, project);
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        // 安全地解析JSON，避免类型转换异常
        String operateType = jsonObject.getString("operateType");
        List<JSONObject> skillInfos = null;
        try {
            // getObject with List.class yields fastjson's raw list, whose elements are JSONObject
            // values for JSON objects. That is why the handlers convert each element with
            // toJavaObject.
            skillInfos = jsonObject.getObject("skillList", List.class);
        } catch (Exception e) {
            log.error("Failed to parse skill settings JSON", e);
        }
        FormInfo skillInfo = null;
        try {
            skillInfo = jsonObject.getObject("skillInfo", FormInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse skill settings JSON", e);
        }
        // operateType must be present, because a switch on a null String throws
        // NullPointerException. An unknown value throws IllegalArgumentException. Both happen
        // before otlog.
        switch (operateType) {
            case "switchProjectSkill":
                if (isEmptySkills(project, skillInfos)) return;
                handleProjectSwitchSkill(skillInfos, project);
                // The kernel is notified after the status file has been written, with one PUT per
                // skill in the list.
                notifyAgentKernelSwitchSkill(project, skillInfos);
                break;
            case "switchSkill":
            case "switchTeamSkill":
            case "switchSystemSkill":
                if (isEmptySkills(project, skillInfos)) return;
                handleSwitchSkill(skillInfos);
                notifyAgentKernelSwitchSkill(project, skillInfos);
                // Team toggles also run checkAndUpdateEnterpriseSkill, after the status file and
                // the kernel have been updated.
                if ("switchTeamSkill".equals(operateType)) {
                    // 刷新team skill
                    SkillUtils.checkAndUpdateEnterpriseSkill(project, true);
                }
                break;
            case "addProjectSkill":
                // Add and update need a non-null skillInfo with a non-empty description; delete
                // and jump only need skillInfo. A failed check has already sent its own error
                // reply, and the early return also skips otlog.
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to add project Skill.");
                Path projectSkillPath = Path.of(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve(SKILLS_FOLDER);
                handleAddSkill(skillInfo, project, projectSkillPath, "project");
                break;
            case "updateProjectSkill":
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to update project Skill.");
                // oldName is the skill's name before the edit. handleUpdateSkill uses it to find
                // the cache entry, the folder and the status line to move.
                String oldProjectName = jsonObject.getString("oldName");
                Path projectPath = Path.of(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve(SKILLS_FOLDER);
                handleUpdateSkill(skillInfo, project, projectPath, oldProjectName, "project");
                break;
            case "deleteProjectSkill":
                if (isEmptySkill(project, skillInfo)) return;
                log.info("start to delete project Skill.");
                handleDeleteSkill(skillInfo, project, "project");
                break;
            case "addUserSkill":
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to add user Skill.");
                Path userSkillPath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName()).resolve(SKILLS_FOLDER);
                handleAddSkill(skillInfo, project, userSkillPath, "user");
                break;
            case "deleteUserSkill":
                if (isEmptySkill(project, skillInfo)) return;
                log.info("start to delete user Skill.");
                handleDeleteSkill(skillInfo, project, "user");
                break;
            case "updateUserSkill":
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to update user Skill.");
                String oldUserName = jsonObject.getString("oldName");
                Path userPath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName()).resolve(SKILLS_FOLDER);
                handleUpdateSkill(skillInfo, project, userPath, oldUserName, "user");
                break;
            case "jumpToSkillFile":
                if (isEmptySkill(project, skillInfo)) return;
                handleJumpToSkillFile(skillInfo, project);
                break;
            case "refreshOtherSkill":   // 其他skill的刷新，包含用户级、项目级的skill的刷新
                // Runs getSkillList with the whole message, then sends the refresh-success reply
                // after the VFS refresh. Outside Hc mode, getSkillList ignores the message
                // content.
                getSkillList(project, messageValue);
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_REFRESH_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.refresh")))
                , ManagingFS.getInstance().getLocalRoots());
                break;
            case "refreshTeamSkill":  // 企业版刷新
                // This path sends only the list reply from getSkillList, with no separate
                // refresh-success message.
                SkillUtils.checkAndUpdateEnterpriseSkill(project, true);
                getSkillList(project, messageValue);
                break;
            default:
                throw new IllegalArgumentException("Skill中使用了不支持的操作类型: " + operateType);
        }
        // Every case that reaches here ends in one telemetry record. otlog returns early when
        // neither skillList nor skillInfo was parsed.
        otlog(project, skillInfos, skillInfo, operateType);
    }

    /**
     * For each switched skill, waits 20 ms and then sends one status PUT, so five skills take at
     * least 100 ms before this returns. An interrupt only skips the pause for that skill. An
     * IOException from any PUT becomes a RuntimeException that stops the remaining notifications.
     */
    private static void notifyAgentKernelSwitchSkill(Project project, List<JSONObject> skillInfos) {
        skillInfos.forEach(skill -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                log.warn("handleOperateSkill Failed to sleep thread");
            }
            notifyAgentKernelSwitchSkill(JSONObject.toJavaObject(skill, FormInfo.class), project);
        });
    }

    /**
     * Returns true, after sending the skill-info-is-null error, when the list is null or empty.
     * Callers then return at once.
     */
    private static boolean isEmptySkills(Project project, List<JSONObject> skillInfos) {
        if (skillInfos == null || skillInfos.isEmpty()) {
            log.error("switchProjectSkill Skills is null");
            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_OPERATE_SKILL_RESULT.getType(), I18nBundle.message("skill.info.is.null")));
            return true;
        }
        return false;
    }

    /**
     * Same contract for a single skill: a null skillInfo sends the error and returns true.
     */
    private static boolean isEmptySkill(Project project, FormInfo skillInfo) {
        if (skillInfo == null) {
            log.error("switchProjectSkill Skills is null");
            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_OPERATE_SKILL_RESULT.getType(), I18nBundle.message("skill.info.is.null")));
            return true;
        }
        return false;
    }

    /**
     * Empty means null or "", since ObjectUtils.isEmpty checks a string's length. A description of
     * only spaces passes this check. A null skillInfo also counts as empty here.
     */
    private static boolean isEmptyDescription(Project project, FormInfo skillInfo) {
        if (skillInfo != null && !ObjectUtils.isEmpty(skillInfo.getDescription())) {
            return false;
        }
        log.error("switchProjectSkill Skill description is null");
        sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_OPERATE_SKILL_RESULT.getType(), I18nBundle.message("skill.description.is.null")));
        return true;
    }


    /**
     * Toggles project skills. It reads ProjectSkillStatus.txt from this project's skills folder,
     * flips the open flag of each listed skill found in projectSkillCache, and records the new
     * state by name. If the status file cannot be read, nothing changes and no reply is sent.
     */
    private static void handleProjectSwitchSkill(List<JSONObject> skillInfos, Project project) {
        Map<String, Skill> skillMap = SkillApplicationService.projectSkillCache.get(project);
        Map<String, String> finalSkillStatusMap;
        Path skillStatusFilePath;
        try {
            Path skillDir = Path.of(project.getBasePath())
                    .resolve(VersionUtil.getProjectLevelRootName())
                    .resolve(SkillSetting.SKILLS_FOLDER);
            skillStatusFilePath = skillDir.resolve(PROJECT_SKILL_STATUS_TXT);
            Map<String, String> skillStatusMap = FileUtils.loadTextToMap(skillStatusFilePath);
            finalSkillStatusMap = skillStatusMap;
        } catch (IOException e) {
            log.error("[handleProjectSwitchSkill] failed to load skill status file: ", e);
            return;
        }
        if (MapUtils.isNotEmpty(skillMap)) {
            skillInfos.forEach(skillInfoStr -> {
                FormInfo skillInfo = JSONObject.toJavaObject(skillInfoStr, FormInfo.class);
                // The cache key is filePath resolved with name. For example, filePath
                // "/p/.x/skills" and name "a" give "/p/.x/skills/a"; add, update and delete build
                // keys the same way.
                String skillCacheKey = Path.of(skillInfo.getFilePath())
                        .resolve(skillInfo.getName())
                        .toString();
                if (skillMap.containsKey(skillCacheKey)) {
                    Skill skill = skillMap.get(skillCacheKey);
                    log.info("{} type skill [{}] change project switch to {}, before value is: {}.",
                            skill.getType(), skillInfo.getName(), skillInfo.isOpen(), skill.isOpen());
                    skill.setOpen(skillInfo.isOpen());
                    // The status file is keyed by bare name, not by path. Skills not found in the
                    // cache keep their existing line.
                    finalSkillStatusMap.put(skill.getName(), String.valueOf(skill.isOpen()));
                }
            });
        }
        try {
            // The file is written even when the cache was empty or nothing matched; in that case
            // it is rewritten with the entries it already had.
            writeSkillStatusToFile(finalSkillStatusMap, skillStatusFilePath);
        } catch (IOException e) {
            log.error("[handleProjectSwitchSkill] failed to load skill status file: ", e);
        }
    }

    /**
     * Renames and edits a local skill. It validates the new name, updates the cached Skill and
     * moves its key from the old path to the new one. It then renames the folder, rewrites
     * SKILL.md and carries the enable state across in the status file. User skills live in
     * skillCache, project skills in the per-project map.
     */
    private static void handleUpdateSkill(FormInfo skillInfo, Project myProject, Path skillPath, String oldName, String type) {
        String name = skillInfo.getName();
        if (isInvalidName(myProject, name)) return;
        try {
            //用户级
            if ("user".equals(type)) {
                Path updateSkillPath = skillPath.resolve(name);
                String newNamePath = updateSkillPath.toString();
                String oldNamePath = skillPath.resolve(oldName).toString();
                // The key is built from the old name. A missing entry returns null, the setters
                // below then throw NullPointerException, and the catch reports that as
                // update-failed.
                Skill skill = SkillApplicationService.skillCache.get(oldNamePath);
                // 使用set方法更新skill
                skill.setName(name);
                skill.setDescription(skillInfo.getDescription());
                skill.setInstruction(skillInfo.getInstruction());

                // 需要从缓存中移除旧的key，并添加新的key
                SkillApplicationService.skillCache.remove(oldNamePath);
                // The old key is always removed. A new name containing "--" is not put back, so
                // such a skill is no longer in this cache.
                if (!name.contains(NEW_SKILL_DESCRIPTION)) {
                    SkillApplicationService.skillCache.put(newNamePath, skill);
                }
                // Renames the folder and rewrites SKILL.md. An IOException there ends in the
                // update-failed reply.
                updateSkillName(oldNamePath, skillInfo);

                updateSkillStatusFile(USER_SKILL_STATUS_TXT, skillPath, oldName, name);
            }
            //项目级
            if ("project".equals(type)) {
                Map<String, Skill> skillMap = SkillApplicationService.projectSkillCache.get(myProject);
                // Without a cache map for this project, nothing is touched and no reply is sent.
                if (MapUtils.isEmpty(skillMap)) {
                    log.error("[handleUpdateSkill] projectSkillCache is null, project = {}", myProject.getName());
                    return;
                }
                Path updateSkillPath = skillPath.resolve(name);
                String newNamePath = updateSkillPath.toString();
                String oldNamePath = skillPath.resolve(oldName).toString();
                Skill skill = skillMap.get(oldNamePath);
                // 使用set方法更新skill
                skill.setName(name);
                skill.setDescription(skillInfo.getDescription());
                skill.setInstruction(skillInfo.getInstruction());

                // 需要从缓存中移除旧的key，并添加新的key
                skillMap.remove(oldNamePath);
                if (!name.contains(NEW_SKILL_DESCRIPTION)) {
                    skillMap.put(newNamePath, skill);
                }
                SkillApplicationService.projectSkillCache.put(myProject, skillMap);
                updateSkillName(oldNamePath, skillInfo);

                // Moves the status line from the old name to the new one in the project's status
                // file.
                updateSkillStatusFile(PROJECT_SKILL_STATUS_TXT, skillPath, oldName, name);
            }
        } catch (Exception e) {
            log.error(String.format("updated skill %s path failed.", oldName), e);
            sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_UPDATE_SKILL_RESULT.getType(), I18nBundle.message("skill.update.failed")));
            return;
        }
        // The update-success reply is sent only after the asynchronous refresh of all local roots
        // completes.
        RefreshQueue.getInstance().refresh(true, true, () ->
                sendMessage(myProject, SkillOperateResult.success(ChatMessagePostType.RETURN_UPDATE_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.updated")))
        , ManagingFS.getInstance().getLocalRoots());
        log.info("Successfully updated skill, oldName = {}, newName = {}", oldName, name);
    }

    /**
     * Moves a skill's enable flag from oldName to name in the given status file; for example,
     * "old=false" becomes "new=false". A name that is not listed yet is added as "new=true". The
     * whole file is then rewritten, one key=value line per entry.
     */
    private static void updateSkillStatusFile(String statusFile, Path skillPath, String oldName, String name) throws IOException {
        // 获取用户级 Skill 的 status 对象
        Path userSkillStatusPath = skillPath.resolve(statusFile);
        Map<String, String> userSkillStatusMap = FileUtils.loadTextToMap(userSkillStatusPath);
        if (userSkillStatusMap.containsKey(oldName)) {
            String status = userSkillStatusMap.get(oldName);
            userSkillStatusMap.remove(oldName);
            userSkillStatusMap.put(name, status);
        } else {
            userSkillStatusMap.put(name, "true");
        }
        List<String> writeSkillStatusList = userSkillStatusMap.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.toList());
        org.apache.commons.io.FileUtils.writeLines(userSkillStatusPath.toFile(), StandardCharsets.UTF_8.name(), writeSkillStatusList, false);
    }

    /**
     * 重命名文件夹
     */
    public static void updateSkillName(String folderPath, FormInfo skillInfo) throws IOException {
        // Renames the folder at folderPath to skillInfo's name within the same parent, then
        // rewrites the SKILL.md front matter with the new name, description and instruction. A
        // missing folder or a missing SKILL.md is only logged and returns. Files.move throws
        // FileAlreadyExistsException when a different folder with the new name already exists.
        Path originalFolder = Paths.get(folderPath);

        if (!Files.exists(originalFolder) || !Files.isDirectory(originalFolder)) {
            log.error("this folder is not exits or not folder -> " + folderPath);
            return;
        }
        Path parentDir = originalFolder.getParent();
        Path newFolder = parentDir.resolve(skillInfo.getName());
        // 重命名文件夹
        Files.move(originalFolder, newFolder);
        log.info("folder is updated name = {}", newFolder);
        Path skillMdPath = newFolder.resolve(SkillSetting.SKILL_FILE_NAME);
        if (!Files.exists(skillMdPath)) {
            log.error("error : " + newFolder + " not find skill.md");
            return;
        }

        // Worked example: the lines "---", "name: old", "description: a", "  b", "---", "old body"
        // become "---", "name: new", "description: d", "---", followed by the new instruction. The
        // indented "  b" and the old body are dropped.
        List<String> lines = Files.readAllLines(skillMdPath, StandardCharsets.UTF_8);
        // 存储修改后的内容
        StringBuilder contentBuilder = new StringBuilder();
        int lineSeparatorNum = 0;
        boolean inDescription = false;
        for (String line : lines) {
            // 跳过原description的续行
            if (inDescription && (line.isEmpty() || Character.isWhitespace(line.charAt(0)))) {
                continue;
            }
            inDescription = false;
            // 处理分隔符---，第2个---之后写入Instruction
            if (line.trim().equals("---")) {
                lineSeparatorNum++;
                contentBuilder.append(line).append(System.lineSeparator());
                // The new instruction is written right after the closing "---" without a line
                // break of its own, and it replaces everything that followed.
                if (lineSeparatorNum == 2) {
                    contentBuilder.append(skillInfo.getInstruction());
                }
                continue;
            }
            // 处理name字段
            if (line.trim().startsWith("name:")) {
                contentBuilder.append("name: ").append(skillInfo.getName()).append(System.lineSeparator());
                continue;
            }
            // 处理description字段
            if (line.trim().startsWith("description:")) {
                // With a null description, the line is removed altogether and its continuation
                // lines are still skipped.
                if (skillInfo.getDescription() != null) {
                    contentBuilder.append("description: ").append(skillInfo.getDescription()).append(System.lineSeparator());
                }
                inDescription = true;
                continue;
            }
            // 保留front matter中的其他字段
            if (lineSeparatorNum < 2) {
                contentBuilder.append(line).append(System.lineSeparator());
            }
        }
        String modifiedContent = contentBuilder.toString();
        // 去掉末尾的换行
        modifiedContent = modifiedContent.replaceAll("\\r?\\n$", "");
        Files.writeString(skillMdPath, modifiedContent);
        log.info("skill.md file name updated = {}", skillInfo.getName());
    }

    /**
     * Deletes the local skill folder filePath/name, but only if it lies strictly inside the
     * scope's skills folder. It then drops the skill from the matching cache and removes its name
     * from the status file. A missing folder gets an ENOENT reply, yet the cache and status
     * cleanup still run.
     */
    private static void handleDeleteSkill(FormInfo skillInfo, Project myProject, String type) {
        try {
            Path filePath = Paths.get(skillInfo.getFilePath()).resolve(skillInfo.getName());
            Path skillsFolder = "project".equals(type)
                    ? Path.of(myProject.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve(SKILLS_FOLDER)
                    : Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName()).resolve(SKILLS_FOLDER);
            // Refuses names or file paths such as "../other" that normalize to a place outside the
            // skills folder, and refuses the skills folder itself.
            if (!isInsideFolder(skillsFolder, filePath)) {
                log.warn("skill path is outside the skills folder: {}", filePath);
                sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_DELETE_SKILL_RESULT.getType(), I18nBundle.message("skill.delete.failed")));
                return;
            }
            if (Files.exists(filePath)) {
                // forceDelete removes the folder together with all of its contents.
                org.apache.commons.io.FileUtils.forceDelete(filePath.toFile());
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(myProject, SkillOperateResult.success(ChatMessagePostType.RETURN_DELETE_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.deleted")))
                , ManagingFS.getInstance().getLocalRoots());
            } else {
                log.info("skill file not found : {}", skillInfo.getFilePath());
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(myProject, SkillOperateResult.errorWithCode(ChatMessagePostType.RETURN_DELETE_SKILL_RESULT.getType(), I18nBundle.message("skill.not.exist"), "ENOENT"))
                , ManagingFS.getInstance().getLocalRoots());
            }
            // The cache key has the same filePath/name form used when the skill was added or
            // switched.
            Path deleteFilePath = Path.of(skillInfo.getFilePath()).resolve(skillInfo.getName());
            if ("user".equals(type)) {
                SkillApplicationService.skillCache.remove(deleteFilePath.toString());
            } else if ("project".equals(type)) {
                Map<String, Skill> projectSkillMap = SkillApplicationService.projectSkillCache.get(myProject);
                if (MapUtils.isNotEmpty(projectSkillMap)) {
                    projectSkillMap.remove(deleteFilePath.toString());
                    SkillApplicationService.projectSkillCache.put(myProject, projectSkillMap);
                }
            }
            // 看status文件里面是否有名字,没有不影响
            Path skillStatusFilePath = null;
            if ("user".equals(type)) {
                skillStatusFilePath = Path.of(skillInfo.getFilePath()).resolve(USER_SKILL_STATUS_TXT);
            } else if ("project".equals(type)) {
                skillStatusFilePath = Path.of(skillInfo.getFilePath()).resolve(PROJECT_SKILL_STATUS_TXT);
            }
            if (Objects.nonNull(skillStatusFilePath)) {
                Map<String, String> skillStatusMap = FileUtils.loadTextToMap(skillStatusFilePath);
                skillStatusMap.remove(skillInfo.getName());
                writeSkillStatusToFile(skillStatusMap, skillStatusFilePath);
            }
        } catch (Exception e) {
            // Any failure here is logged only and no reply is sent, so the UI gets no result for
            // that delete.
            log.warn("Failed to delete skill file: {}", skillInfo.getFilePath(), e);
        }
    }

    /**
     * Returns true when target, after both paths are made absolute and "." and ".." are removed,
     * lies below folder but is not folder itself. Path.startsWith compares whole name elements, so
     * "/h/skills" contains "/h/skills/a" but not "/h/skills2" or "/h/skills/../b".
     */
    private static boolean isInsideFolder(Path folder, Path target) {
        Path base = folder.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    /**
     * Creates a local skill. It validates the name, makes sure the skills root exists, refuses an
     * existing folder of that name, then writes SKILL.md with the front matter and instruction. On
     * success it caches the skill, sends the saved reply after a VFS refresh, and opens the new
     * file in the editor.
     */
    private static void handleAddSkill(FormInfo skillInfo, Project myProject, Path skillPath, String type) {
        String name = skillInfo.getName();
        if (isInvalidName(myProject, name)) return;
        Path skillFile;
        try {
            if (Files.notExists(skillPath)) {
                Files.createDirectories(skillPath);
            }
            Path addSkillPath = skillPath.resolve(name);
            // Files.notExists returns false both for an existing path and for one whose state
            // cannot be determined, so both cases count as a name already in use.
            if (!Files.notExists(addSkillPath)) {
                sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_ADD_SKILL_RESULT.getType(), I18nBundle.message("skill.name.is.already.used")));
                return;
            }
            // createDirectory throws if the folder appears between the check and this call; that
            // IOException ends in the add-failed reply.
            Files.createDirectory(addSkillPath);
            skillFile = addSkillPath.resolve(SKILL_FILE_NAME);
            // 创建SKILL.md文件并生成内容, 没有description默认给--
            List<String> mdContent = new ArrayList<>();
            mdContent.add("---");
            mdContent.add("name: " + name);
            // A blank description becomes "--", although callers have already rejected a null or
            // empty one.
            mdContent.add(String.format("description: %s", StringUtils.isBlank(skillInfo.getDescription()) ? NEW_SKILL_DESCRIPTION : skillInfo.getDescription()));
            mdContent.add("---");
            mdContent.add(skillInfo.getInstruction());
            Files.write(skillFile, mdContent, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error(String.format("create skill %s path failed.", name), e);
            sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_ADD_SKILL_RESULT.getType(), I18nBundle.message("skill.add.failed")));
            return;
        }
        // The cache entry is added only after the file write has succeeded. An IOException above
        // returns before this point with the add-failed reply.
        updateSkillCache(skillInfo, skillPath, type);
        RefreshQueue.getInstance().refresh(true, true, () ->
                sendMessage(myProject, SkillOperateResult.success(ChatMessagePostType.RETURN_ADD_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.saved")))
        , ManagingFS.getInstance().getLocalRoots());
        log.info("Successfully added skill: {}", skillInfo.getName());
        // The editor must be opened on the UI thread, hence invokeLater. If getFileByPath does not
        // find the new file, nothing is opened.
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFile fileByPath = FileUtils.getFileByPath(skillFile.toString(), myProject);
            if (fileByPath != null && fileByPath.exists()) {
                log.info("open file {} after save generate content", skillFile.toString());
                FileEditorManager.getInstance(myProject).openFile(fileByPath, true);
                refreshOpenFiles();
            }
        });
    }

    /**
     * Reloads open editor files from disk, then queues an asynchronous, recursive refresh of all
     * local roots with no callback.
     */
    public static void refreshOpenFiles() {
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        RefreshQueue.getInstance().refresh(true, true, null, ManagingFS.getInstance().getLocalRoots());
    }

    /**
     * Builds an enabled Skill for a newly added folder, with both type and location set to the
     * scope. The stored path is the skills root; the cache key appends the name, matching the
     * root/name lookups elsewhere.
     */
    private static void updateSkillCache(FormInfo skillInfo, Path skillPath, String type) {
        Skill skill = new Skill();
        skill.setName(skillInfo.getName());
        skill.setOpen(true);
        skill.setPath(skillPath.toString());
        skill.setType(type);
        skill.setLocation(type);
        skill.setDescription(Objects.isNull(skillInfo.getDescription()) ? NEW_SKILL_DESCRIPTION : skillInfo.getDescription());
        skill.setInstruction(skillInfo.getInstruction());
        // A name containing "--" gets its folder but no cache entry.
        if (!skillInfo.getName().contains(NEW_SKILL_DESCRIPTION)) {
            SkillApplicationService.skillCache.put(skillPath.resolve(skillInfo.getName()).toString(), skill);
        }
    }

    /**
     * Checks a new or renamed name in order: not empty, matches SKILL_NAME_PATTERN, at most 64
     * characters. Each failure sends its error as an add-skill result, even when called from an
     * update, and returns true.
     */
    private static boolean isInvalidName(Project myProject, String name) {
        if (StringUtils.isEmpty(name)) {
            sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_ADD_SKILL_RESULT.getType(), I18nBundle.message("skill.name.cannot.be.empty")));
            return true;
        }
        Matcher matcher = SKILL_NAME_PATTERN.matcher(name);
        // Because the pattern is anchored with ^ and $ and has no multiline flag, find() checks
        // the whole string, just as matches() would.
        if (!matcher.find()) {
            sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_ADD_SKILL_RESULT.getType(), I18nBundle.message("skill.name.illegal")));
            return true;
        }
        if (name.length() > SKILL_NAME_MAX_LENGTH) {
            sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_ADD_SKILL_RESULT.getType(), I18nBundle.message("skill.name.cannot.exceed.64.characters")));
            return true;
        }
        return false;
    }

    /**
     * Toggles the skills found in skillCache and groups them by type, so each status file is read
     * and written only once. For example, switching one user skill and two team skills writes
     * UserSkillStatus.txt once and TeamSkillStatus.txt once with both team names. Skills not in
     * the cache are skipped.
     */
    private static void handleSwitchSkill(List<JSONObject> skillInfos) {
        Map<String, List<Skill>> skillsByType = new HashMap<>();
        Map<String, Path> filePathsByType = new HashMap<>();
        skillInfos.forEach(skillInfoObj -> {
            FormInfo skillInfo = JSONObject.toJavaObject(skillInfoObj, FormInfo.class);
            String skillCacheKey = Path.of(skillInfo.getFilePath())
                    .resolve(skillInfo.getName())
                    .toString();
            if (SkillApplicationService.skillCache.containsKey(skillCacheKey)) {
                Skill skill = SkillApplicationService.skillCache.get(skillCacheKey);
                log.info("{} type skill [{}] change switch to {}, before value is: {}.",
                        skill.getType(), skillInfo.getName(), skillInfo.isOpen(), skill.isOpen());
                skill.setOpen(skillInfo.isOpen());
                skillsByType.computeIfAbsent(skill.getType(), k -> new ArrayList<>()).add(skill);
                // Keeps the folder of the last skill seen for each type. Only the user type uses
                // it, to locate UserSkillStatus.txt.
                filePathsByType.put(skill.getType(), Path.of(skillInfo.getFilePath()));
            }
        });
        skillsByType.forEach((skillType, skills) -> {
            try {
                Path skillStatusFilePath = null;
                if (skillType.equals("team")) {
                    // The team and system status files live in folders supplied by
                    // SkillApplicationService, not in the filePath sent by the UI.
                    skillStatusFilePath = SkillApplicationService.getEnterpriseSKillPath().resolve(TEAM_SKILL_STATUS_TXT);
                } else if (skillType.equals("system")) {
                    skillStatusFilePath = SkillApplicationService.getSystemSKillPath().resolve(SYSTEM_SKILL_STATUS_TXT);
                } else if (skillType.equals("user")) {
                    skillStatusFilePath = filePathsByType.get(skillType).resolve(USER_SKILL_STATUS_TXT);
                }
                if (skillStatusFilePath != null) {
                    Map<String, String> skillStatusMap = FileUtils.loadTextToMap(skillStatusFilePath);
                    // Existing lines for other skills are kept, and only the switched names are
                    // overwritten with "true" or "false".
                    skills.forEach(skill -> skillStatusMap.put(skill.getName(), String.valueOf(skill.isOpen())));
                    writeSkillStatusToFile(skillStatusMap, skillStatusFilePath);
                }
            } catch (IOException e) {
                log.error("[handleSwitchSkill] failed to load skill status file for type {}: ", skillType, e);
            }
        });
    }

    /**
     * Tells the kernel about one skill's new open state with a PUT to
     * /config/skills/{name}/status. The body carries enabled, the priority for the source, and the
     * logged-in user's token and name; the session id goes in a header. The response is only
     * logged.
     */
    private static void notifyAgentKernelSwitchSkill(FormInfo skillInfo, Project project) {
        if (skillInfo == null) {
            return;
        }
        String sessionId = CodeAgentKernelService.getInstance(project).getSessionId();
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("session_id", sessionId);
        header.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));
        // 构建请求体
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("enabled", skillInfo.isOpen());
        // getSource() must be set, because switchSkillPriority switches on it and a null String
        // throws.
        requestBody.put("priority", switchSkillPriority(skillInfo.getSource()));
        requestBody.put("user_token", LoginService.getInstance().getToken());
        requestBody.put("user_name", LoginService.getInstance().getUserName());
        try {
            OkHttpUtil.httpByFuncWithReturn(CodeAgentKernelService.getKernelServerAddress() + "/config/skills/" + skillInfo.getName() + "/status", header, "PUT",
                    OkHttpUtil.getRequestBody(requestBody), (responseBody, code, message) -> {
                        // Any 2xx code counts as success. Either way the callback only logs.
                        if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                            log.info("put request to Server success: code={}, message={}, responseBody={}", code, message, responseBody.string());
                        } else {
                            log.error("error when put request to Server: code={}, message={}, responseBody={}", code, message, responseBody.string());
                        }
                    });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a source to a priority constant; for example, "project" gives 3. Unknown values give 1
     * and log a warning.
     */
    private static int switchSkillPriority(String source) {
        switch (source) {
            case "system":
                return SYSTEM_SKILL_PRIORITY;
            case "user":
                return USER_SKILL_PRIORITY;
            case "project":
                return PROJECT_SKILL_PRIORITY;
            case "team":
                return TEAM_SKILL_PRIORITY;
            default:
                log.warn("unknown skill type: {}", source);
                return SYSTEM_SKILL_PRIORITY;
        }
    }

    /**
     * Records one skill's state in the map and rewrites the whole status file from it.
     */
    private static void updateSkillToFile(Skill skill, Map<String, String> nameOpenMap, Path filePath) throws IOException {
        nameOpenMap.put(skill.getName(), String.valueOf(skill.isOpen()));
        writeSkillStatusToFile(nameOpenMap, filePath);
    }

    /**
     * Rewrites the status file from the map, one "name=true" or "name=false" line per entry,
     * replacing the old contents; an empty map leaves an empty file. The parent folder is created
     * first, so the first toggle in a new scope does not fail.
     */
    public static void writeSkillStatusToFile(Map<String, String> nameOpenMap, Path filePath) throws IOException {
        File parentDir = new File(filePath.toString()).getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        List<String> skillStatusList = nameOpenMap.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.toList());
        org.apache.commons.io.FileUtils.writeLines(new File(filePath.toString()), StandardCharsets.UTF_8.name(), skillStatusList, false);
    }

    /**
     * 文件跳转
     *
     * @param skillInfo 消息
     * @param myProject 项目
     */
    private static void handleJumpToSkillFile(FormInfo skillInfo, Project myProject) {
        if (skillInfo == null || myProject == null) {
            return;
        }
        // In Hc mode, filePath already points at the skill file. Otherwise it is the skills
        // folder, and the name and SKILL.md are appended to it.
        String fullPath = "";
        if (VersionUtil.isHc()) {
            fullPath = Path.of(skillInfo.getFilePath()).toString();
        } else {
            fullPath = Path.of(skillInfo.getFilePath()).resolve(skillInfo.getName()).resolve(SKILL_FILE_NAME).toString();
        }
        try {
            log.info("start to jump skill file: {}", fullPath);
            // refreshAndFindFileByPath also picks up a file created outside the IDE since the last
            // refresh. The editor opens later on the UI thread, and only if the project has not
            // been closed in the meantime. A file that does not exist yet gets the
            // please-save-first reply.
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(fullPath);
            if (virtualFile != null && virtualFile.exists()) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    if (!myProject.isDisposed()) {
                        FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                    }
                });
            } else {
                sendMessage(myProject, SkillOperateResult.error(ChatMessagePostType.RETURN_JUMP_TO_SKILL_FILE_RESULT.getType(), I18nBundle.message("please.save.skill.first")));
            }
        } catch (Exception e) {
            log.warn("Failed to Jump skill file: {}", fullPath, e);
        }
    }

    /**
     * 发送skill 操作结果消息
     *
     * @param project       项目
     * @param operateResult 操作结果
     */
    public static void sendMessage(Project project, SkillOperateResult operateResult) {
        // Serializes the result with Jackson and posts the JSON to the project's chat view. If
        // serialization fails, the error is logged and no reply reaches the UI.
        try {
            String jsonString = OBJECT_MAPPER.writeValueAsString(operateResult);
            ChatMessageManager.getInstance(project).sendChatMessage(jsonString, false, false);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize SkillOperateResult to JSON", e);
        }
    }

    /**
     * 获取skill详情
     */
    public static void getSkillDetail(String messageValue, Project project) {
        // Fetches one skill's details from the kernel by source and name and sends the parsed body
        // as RETURN_SKILL_DETAIL. A null query returns silently.
        JSONObject queryObj = JSONObject.parseObject(messageValue);
        if (Objects.isNull(queryObj)) {
            log.info("getSkillDetail queryObj is empty !");
            return;
        }

        String source = queryObj.getString("source");
        String name = queryObj.getString("name");

        Map<String, String> header = getHeader(project);

        // source and name are appended to the query string as given, and a null value becomes the
        // text "null".
        String urlParm = "?source=" + source + "&name=" + name;
        log.info("getSkillDetail urlParm: {}", urlParm);

        try {
            // The body is read once as a string, and any 2xx code counts as success. A non-2xx
            // status sends skill-detail-failed after a refresh, while an IOException is only
            // logged and sends no reply.
            Response response = OkHttpUtil.getWithResponse(CodeAgentKernelService.getKernelServerAddress() + "/v1/skills/detail" + urlParm, header, null);
            String resp = response.body().string();
            int code = response.code();
            String message = response.message();

            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                log.info("getSkillDetail to Server success: code={}, msg:{} responseBody={}", code, message, resp);
                sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_DETAIL.getType(), JSONObject.parseObject(resp)));
            } else {
                log.error("error when getSkillDetail to Server: code={}, msg:{}, responseBody={}", code, message, resp);
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_DETAIL.getType(), I18nBundle.message("skill.detail.failed")))
                , ManagingFS.getInstance().getLocalRoots());
            }
        } catch (IOException e) {
            log.error("error when deleteSkills to Server, msg: {}", e.getMessage());
        }
    }

    /**
     * Uses the same parsing as handleOperateSkill, but every change goes to the kernel REST API
     * instead of touching files. Switches and updates are sent as a PUT through handleModifySkill,
     * adds as a POST and deletes as a DELETE. source is set from the operation type, so the
     * request and the reply both carry the scope.
     */
    public static void handleOperateSkillHc(String messageValue, Project project) {
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        // 安全地解析JSON，避免类型转换异常
        String operateType = jsonObject.getString("operateType");
        List<JSONObject> skillInfos = null;
        try {
            skillInfos = jsonObject.getObject("skillList", List.class);
        } catch (Exception e) {
            log.error("Failed to parse skill settings JSON", e);
        }
        FormInfo skillInfo = null;
        try {
            skillInfo = jsonObject.getObject("skillInfo", FormInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse skill settings JSON", e);
        }
        switch (operateType) {
            case "switchProjectSkill":
            case "switchSkill":
            case "switchTeamSkill":
            case "switchSystemSkill":
                if (isEmptySkills(project, skillInfos)) return;
                // Toggles are sent with isChangeSkillInfo false, so a successful toggle sends no
                // reply; only an ERROR status comes back to the UI.
                handleModifySkill(skillInfos, project, false);
                // Enterprise skills are re-synced for team toggles and whenever the first listed
                // skill is turned on. That first item must carry isOpen, because a missing value
                // unboxes null and throws.
                if ("switchTeamSkill".equals(operateType) || skillInfos.get(0).getBoolean("isOpen")) {
                    SkillUtils.checkAndUpdateEnterpriseSkill(project, true);
                }
                break;
            case "updateProjectSkill":
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to update project Skill.");
                String oldProjectName = jsonObject.getString("oldName");
                // originName carries the name from before the edit in the PUT body. For example,
                // oldName "a" with name "b" sends originName "a".
                skillInfo.setOriginName(oldProjectName);
                skillInfo.setSource("project");
                // fastjson's toJSON turns the bean into a JSONObject, so a single edited skill
                // goes out in the same list form as a toggle.
                handleModifySkill(List.of((JSONObject) JSONObject.toJSON(skillInfo)), project, true);
                break;
            case "updateUserSkill":
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to update user Skill.");
                String oldUserName = jsonObject.getString("oldName");
                skillInfo.setOriginName(oldUserName);
                skillInfo.setSource("user");
                handleModifySkill(List.of((JSONObject) JSONObject.toJSON(skillInfo)), project, true);
                break;
            case "addProjectSkill":
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to add project Skill.");
                skillInfo.setSource("project");
                handleAddSkill(skillInfo, project);
                break;
            case "addUserSkill":
                if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
                log.info("start to add user Skill.");
                skillInfo.setSource("user");
                handleAddSkill(skillInfo, project);
                break;
            case "deleteProjectSkill":
                if (isEmptySkill(project, skillInfo)) return;
                log.info("start to delete project Skill.");
                skillInfo.setSource("project");
                deleteSkills(skillInfo, project);
                break;
            case "deleteUserSkill":
                if (isEmptySkill(project, skillInfo)) return;
                log.info("start to delete user Skill.");
                skillInfo.setSource("user");
                deleteSkills(skillInfo, project);
                break;
            case "jumpToSkillFile":
                if (isEmptySkill(project, skillInfo)) return;
                handleJumpToSkillFile(skillInfo, project);
                break;
            case "refreshOtherSkill":   // 其他skill的刷新，包含用户级、项目级的skill的刷新
                getSkillList(project, messageValue);
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_REFRESH_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.refresh")))
                , ManagingFS.getInstance().getLocalRoots());
                break;
            case "refreshTeamSkill":  // 企业版刷新
                // Unlike the non-Hc path, this path does not call checkAndUpdateEnterpriseSkill,
                // and it also sends the refresh-success reply.
                getSkillList(project, messageValue);
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_REFRESH_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.refresh")))
                , ManagingFS.getInstance().getLocalRoots());
                break;
            default:
                throw new IllegalArgumentException("Skill中使用了不支持的操作类型: " + operateType);
        }

        otlog(project, skillInfos, skillInfo, operateType);
    }

    /**
     * Sends one telemetry record per operation. For a list, names are joined with no separator
     * ("a" and "b" give "ab"), and source and open state come from the first item. setting_scope
     * joins operateType and source, as in "switchSkilluser"; the event is extension_enable or
     * extension_disable by the open flag.
     */
    private static void otlog(Project project, List<JSONObject> skillInfos, FormInfo skillInfo, String operateType) {
        if (skillInfos == null && skillInfo == null) {
            log.warn("OT Skill is null");
            return;
        }
        String name;
        String source;
        boolean isOpen;
        if (Objects.isNull(skillInfos)) {
            name = skillInfo.getName();
            source = skillInfo.getSource();
            isOpen = skillInfo.isOpen();
        } else {
            StringBuilder skillName = new StringBuilder();
            skillInfos.forEach(skillInfoObj -> {
                // Each item is re-parsed from its JSON text into a FormInfo just to read its name.
                FormInfo parsedSkill = JSONObject.parseObject(String.valueOf(skillInfoObj), FormInfo.class);
                skillName.append(parsedSkill.getName());
            });
            name = skillName.toString();
            FormInfo skill = JSONObject.parseObject(String.valueOf(skillInfos.get(0)), FormInfo.class);
            source = skill.getSource();
            isOpen = skill.isOpen();
        }
        AttributesBuilder attributes = Attributes.builder()
                .put("extension_name", name)
                .put("extension_type", "skills") // 固定字段
                .put("setting_scope", operateType + source);
        OtlpService.instance(project).logRecord(isOpen ? "extension_enable" : "extension_disable", attributes);
    }

    /**
     * Deletes a skill through the kernel with DELETE /v1/skills, passing source and name as query
     * parameters. For project and user skills the local path is checked first, and a missing path
     * returns ENOENT without calling the kernel. A null source or name becomes "".
     */
    private static void deleteSkills(FormInfo skillInfo, Project project) {
        if (skillInfo == null) {
            return;
        }
        String source = skillInfo.getSource() == null ? "" : skillInfo.getSource();
        String filePathStr = skillInfo.getFilePath();
        if (StringUtils.equalsAny(source, "project", "user")) {
            Path filePath = Paths.get(filePathStr);
            // filePath must be set for project and user skills; Paths.get does not accept a null
            // string.
            if (Files.notExists(filePath)) {
                log.info("skill file not found : {}", filePathStr);
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(project, SkillOperateResult.errorWithCode(ChatMessagePostType.RETURN_SKILL_DELETE_RESULT.getType(), I18nBundle.message("skill.not.exist"), "ENOENT"))
                , ManagingFS.getInstance().getLocalRoots());
                return;
            }
        }
        String name = skillInfo.getName() == null ? "" : skillInfo.getName();
        Map<String, String> header = getHeader(project);

        String urlParm = "?source=" + source + "&name=" + name;
        log.info("deleteSkills urlParm: {}", urlParm);
        // data carries the source in every delete reply, whether the delete succeeded or failed.
        HashMap<Object, Object> data = getData(source);
        try {
            Pair<Integer, String> resp = OkHttpUtil.deleteWithCode(CodeAgentKernelService.getKernelServerAddress() + "/v1/skills" + urlParm, header, null);
            int code = resp.getFirst();
            String responseBody = resp.getSecond();
            // A 2xx response can still report failure: a JSON body whose status is "ERROR", in any
            // case, is sent as delete-failed.
            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                log.info("deleteSkills to Server: code={}, responseBody={}", code, responseBody);
                JSONObject respObj = JSONObject.parseObject(responseBody);
                if ("ERROR".equalsIgnoreCase(respObj.getString("status"))) {
                    RefreshQueue.getInstance().refresh(true, true, () ->
                            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_DELETE_RESULT.getType(), I18nBundle.message("skill.delete.failed"), data))
                    , ManagingFS.getInstance().getLocalRoots());
                    return;
                }
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_DELETE_RESULT.getType(), I18nBundle.message("skill.successfully.deleted"), data))
                , ManagingFS.getInstance().getLocalRoots());
            } else {
                log.error("error when deleteSkills to Server: code={}, responseBody={}", code, responseBody);
                RefreshQueue.getInstance().refresh(true, true, () ->
                        sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_DELETE_RESULT.getType(), I18nBundle.message("skill.delete.failed"), data))
                , ManagingFS.getInstance().getLocalRoots());
            }
        } catch (IOException e) {
            log.error("error when deleteSkills to Server, msg: {}", e.getMessage());
            RefreshQueue.getInstance().refresh(true, true, () ->
                    sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_DELETE_RESULT.getType(), I18nBundle.message("skill.delete.failed"), data))
            , ManagingFS.getInstance().getLocalRoots());
        }
    }

    /**
     * Creates a skill through the kernel with POST /v1/skills, sending the whole FormInfo as the
     * body. For project and user sources it works out the SKILL.md path in advance, so the file
     * can be opened after success; other sources skip the editor step.
     */
    private static void handleAddSkill(FormInfo skillInfo, Project project) {
        if (skillInfo == null) {
            log.error("handleAddSkill skill not supported ! skillInfo {}", skillInfo);
            return;
        }
        Path skillPath = null;
        String source = skillInfo.getSource();
        if ("project".equals(source)) {
            skillPath = Path.of(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName())
                    .resolve(SKILLS_FOLDER).resolve(skillInfo.getName()).resolve(SKILL_FILE_NAME);
        }
        if ("user".equals(source)) {
            skillPath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName())
                    .resolve(SKILLS_FOLDER).resolve(skillInfo.getName()).resolve(SKILL_FILE_NAME);
        }
        Map<String, String> header = getHeader(project);

        HashMap<Object, Object> data = getData(skillInfo.getSource());
        // An empty filePath marks the case where there is no local file to open.
        String filePath = skillPath == null ? "" : skillPath.toString();
        try {
            // 构建请求体
            log.info("handleAddSkill skillInfo {}", skillInfo);
            OkHttpUtil.httpByFuncWithReturn(CodeAgentKernelService.getKernelServerAddress() + "/v1/skills", header, "POST",
                    OkHttpUtil.getRequestBody(skillInfo), (responseBody, code, message) -> {
                        // The callback reads the body once into respStr before branching, because
                        // an HTTP response body can only be consumed once.
                        String respStr = responseBody.string();
                        if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                            log.info("AddSkill to Server: code={}, message={}, responseBody={}, skill name: {}",
                                    code, message, respStr, skillInfo.getName());
                            JSONObject resp = JSONObject.parseObject(respStr);
                            if ("ERROR".equalsIgnoreCase(resp.getString("status"))) {
                                // This exact English message, compared ignoring case, is mapped to
                                // the name-already-used reply. Any other ERROR becomes add-failed
                                // with the source.
                                if ("The skill name has been used.".equalsIgnoreCase(resp.getString("message"))) {
                                    sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_CREATE_SKILL_RESULT.getType(), I18nBundle.message("skill.name.is.already.used")));
                                    return;
                                }
                                sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_CREATE_SKILL_RESULT.getType(), I18nBundle.message("skill.add.failed"), data));
                                return;
                            }
                            RefreshQueue.getInstance().refresh(true, true, () ->
                                    sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_CREATE_SKILL_RESULT.getType(), I18nBundle.message("skill.successfully.saved"), data))
                            , ManagingFS.getInstance().getLocalRoots());
                            // Opening runs on the UI thread, and only when a local path was
                            // computed and the VFS can find the file at that moment.
                            if (StringUtils.isNotBlank(filePath)) {
                                ApplicationManager.getApplication().invokeLater(() -> {
                                    VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                                    if (fileByPath != null && fileByPath.exists()) {
                                        log.info("open file {} after save generate content", filePath);
                                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                                        refreshOpenFiles();
                                    }
                                });
                            }
                        } else {
                            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_CREATE_SKILL_RESULT.getType(), I18nBundle.message("skill.add.failed"), data));
                            log.error("error when AddSkill to Server: code={}, message={}, responseBody={}", code, message, respStr);
                        }
                    });

        } catch (IOException e) {
            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_CREATE_SKILL_RESULT.getType(), I18nBundle.message("skill.add.failed"), data));
            log.error("error when AddSkill to Server, msg: {}", e.getMessage());
        }
    }

    @NotNull
    private static HashMap<Object, Object> getData(String source) {
        // A one-entry payload that echoes the scope back to the UI; the value may be null.
        HashMap<Object, Object> data = new HashMap<>();
        data.put("source", source);
        return data;
    }

    /**
     * Queries the kernel's skill list with paging and filters, then replies RETURN_SKILL_LIST.
     * Defaults are page 1 of size 20 with refresh false, and blank name, scope, source or null
     * onlyOpen, reload are left out. For example, pageSize 10 with source "user" gives
     * "?pageSize=10&pageNum=1&refresh=false&source=user".
     */
    private static void getSkills(Project project, JSONObject queryObj) {
        Map<String, String> header = getHeader(project);

        int pageSize = 20;
        int pageNumber = 1;
        String name = "";
        String scope = "";
        Boolean refresh = false;
        Boolean reload = null;
        Boolean onlyOpen = null;
        String source = "";
        if (Objects.nonNull(queryObj)) {
            // 安全地解析queryObj中的参数，避免类型转换异常
            Integer pageSizeObj = queryObj.getInteger("pageSize");
            pageSize = (pageSizeObj != null) ? pageSizeObj : 20;

            Integer pageNumObj = queryObj.getInteger("pageNum");
            pageNumber = (pageNumObj != null) ? pageNumObj : 1;

            // getString may return null. isNotBlank below treats null as blank, so nothing is
            // appended in that case.
            name = queryObj.getString("name");

            Boolean refreshObj = queryObj.getBoolean("refresh");
            refresh = (refreshObj != null) ? refreshObj : false;

            reload = queryObj.getBoolean("reload");
            onlyOpen = queryObj.getBoolean("onlyOpen");

            scope = queryObj.getString("scope");
            source = queryObj.getString("source");
        }

        // pageSize, pageNum and refresh are always sent; the other filters are added only when
        // present.
        String queryParam = "?pageSize=" + pageSize + "&pageNum=" + pageNumber + "&refresh=" + refresh;
        if (StringUtils.isNotBlank(name)) {
            queryParam += "&name=" + name;
        }
        if (StringUtils.isNotBlank(scope)) {
            queryParam += "&scope=" + scope;
        }
        if (StringUtils.isNotBlank(source)) {
            queryParam += "&source=" + source;
        }
        if (Objects.nonNull(onlyOpen)) {
            queryParam += "&onlyOpen=" + onlyOpen;
        }
        if (Objects.nonNull(reload)) {
            queryParam += "&reload=" + reload;
        }

        log.info("getSkills queryParam: {}", queryParam);
        JSONObject respObj = new JSONObject();

        try {
            Response response = OkHttpUtil.getWithResponse(CodeAgentKernelService.getKernelServerAddress() + "/v1/skills" + queryParam, header, null);
            String resp = response.body().string();
            int code = response.code();
            String message = response.message();
            // The parsed body is sent back in both the success and the error reply, with the
            // request's source and refresh flag added to it.
            respObj = JSONObject.parseObject(resp);
            respObj.put("source", source);
            respObj.put("refresh", refresh);
            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                log.info("getSkillList to Server success: code={}, message={}", code, message);
                log.debug("getSkillList to Server success: resp={}", resp);
                sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_LIST.getType(), respObj));
            } else {
                log.error("error when getSkillList to Server: code={}, message={}, responseBody={}", code, message, resp);
                sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_LIST.getType(), I18nBundle.message("skill.select.failed"), respObj));
            }
        } catch (IOException e) {
            log.error("error when getSkillList to Server, msg: {}", e.getMessage());
            // On an IOException, respObj is still the empty object made above, so the reply
            // carries only the refresh flag.
            respObj.put("refresh", refresh);
            sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_LIST.getType(), I18nBundle.message("skill.select.failed"), respObj));
        }
    }

    /**
     * Sends PUT /v1/skills with the whole list. An item without originName gets its oldName, or
     * failing that its own name: {"name":"b","oldName":"a"} gets "a" and {"name":"c"} gets "c".
     * With isChangeSkillInfo true (edits), success and failure are both replied to. With false
     * (toggles), only an ERROR status in a 2xx body is reported.
     */
    private static void handleModifySkill(List<JSONObject> skillInfos, Project project, boolean isChangeSkillInfo) {
        if (skillInfos == null || skillInfos.isEmpty()) return;
        skillInfos.forEach(skillInfo -> {
            // The caller's JSON objects are changed in place before being serialized.
            if (StringUtils.isBlank(skillInfo.getString("originName"))) {
                skillInfo.put("originName", skillInfo.getString("oldName") != null ? skillInfo.getString("oldName") : skillInfo.getString("name"));
            }
        });
        Map<String, String> header = getHeader(project);
        // The first item's source labels the whole batch in the replies.
        HashMap<Object, Object> data = getData(skillInfos.get(0).getString("source"));
        log.info("handleModifySkill body: {}", skillInfos);
        try {
            OkHttpUtil.httpByFuncWithReturn(CodeAgentKernelService.getKernelServerAddress() + "/v1/skills", header, "PUT",
                    OkHttpUtil.getRequestBody(skillInfos), (responseBody, code, message) -> {
                        String resp = responseBody.string();
                        // A 2xx body is parsed and tagged with the batch source before its status
                        // field is checked.
                        if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                            log.info("ModifySkill to Server: code={}, message={}, responseBody={}", code, message, resp);
                            JSONObject respObj = JSONObject.parseObject(resp);
                            respObj.put("source", data.get("source"));
                            if ("ERROR".equalsIgnoreCase(respObj.getString("status"))) {
                                RefreshQueue.getInstance().refresh(true, true, () ->
                                        sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MODIFY_RESULT.getType(), I18nBundle.message("skill.update.failed"), respObj))
                                , ManagingFS.getInstance().getLocalRoots());
                                return;
                            }
                            if (isChangeSkillInfo) {
                                RefreshQueue.getInstance().refresh(true, true, () ->
                                        sendMessage(project, SkillOperateResult.success(ChatMessagePostType.RETURN_SKILL_MODIFY_RESULT.getType(), I18nBundle.message("skill.successfully.updated"), respObj))
                                , ManagingFS.getInstance().getLocalRoots());
                            }
                        } else {
                            log.error("error when ModifySkill to Server: code={}, message={}, responseBody={}", code, message, resp);
                            if (isChangeSkillInfo) {
                                sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MODIFY_RESULT.getType(), I18nBundle.message("skill.update.failed"), data));
                            }
                        }
                    });
        } catch (IOException e) {
            log.error("error when ModifySkill to Server, msg: {}", e.getMessage());
            if (isChangeSkillInfo) {
                sendMessage(project, SkillOperateResult.error(ChatMessagePostType.RETURN_SKILL_MODIFY_RESULT.getType(), I18nBundle.message("skill.update.failed"), data));
            }
        }
    }

    /**
     * Common headers for the kernel REST calls: JSON content type, the encoded project path in a
     * directory header, and an Authorization value from OkHttpUtil. The status PUT in
     * notifyAgentKernelSwitchSkill builds its own headers with a session id instead.
     */
    @NotNull
    private static Map<String, String> getHeader(Project project) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));
        header.put("Authorization", OkHttpUtil.getBase64UserNamePwd());
        return header;
    }

    /**
     * Entry point for a create request whose whole payload is the FormInfo. Here source comes from
     * the payload, whereas the operate dispatchers set it themselves. Validation failures return
     * before telemetry.
     */
    public static void addSkill(String messageValue, Project project) {
        log.info("addSkill req: {}", messageValue);
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        FormInfo skillInfo = null;
        try {
            skillInfo = jsonObject.toJavaObject(FormInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse skill settings JSON", e);
        }
        if (isEmptySkill(project, skillInfo) || isEmptyDescription(project, skillInfo)) return;
        log.info("start to add user Skill.");
        handleAddSkill(skillInfo, project);
        // Telemetry is recorded once the request has been sent; the kernel's answer arrives
        // separately through the add callback.
        otlog(project, null, skillInfo, ChatMessageGetType.GREATE_SKILL.getType());
    }

    /**
     * Entry point for a batch edit. The payload is a JSON array of skills, sent as one PUT that
     * replies on both success and failure, and telemetry uses the joined names.
     */
    public static void updateSkill(String messageValue, Project project) {
        log.info("updateSkill req: {}", messageValue);
        List<JSONObject> skills = JSONArray.parseArray(messageValue, JSONObject.class);
        handleModifySkill(skills, project, true);
        otlog(project, skills, null, ChatMessageGetType.UPDATE_SKILL.getType());
    }

    /**
     * Entry point for a delete request whose payload is the FormInfo. The remote delete is
     * attempted, and telemetry is recorded whatever its outcome.
     */
    public static void deleteSkill(String messageValue, Project project) {
        log.info("deleteSkill req: {}", messageValue);
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        FormInfo skillInfo = null;
        try {
            skillInfo = jsonObject.toJavaObject(FormInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse skill settings JSON", e);
        }
        if (isEmptySkill(project, skillInfo)) return;
        log.info("start to delete project Skill.");
        deleteSkills(skillInfo, project);
        otlog(project, null, skillInfo, ChatMessageGetType.DELETE_SKILL.getType());
    }
}
