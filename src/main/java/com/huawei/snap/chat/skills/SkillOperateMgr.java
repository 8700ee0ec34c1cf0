/*
 * Installs, uninstalls, moves and updates marketplace skill folders under a user-level or
 * project-level skills root, driven by JSON requests from the chat frontend.
 * handleOperateSkillMarket validates the name and dispatches to one handler per operation, and
 * each handler reports back through sendMessage. Install and update share downloadAndExtractSkill:
 * it fetches a download URL from the market service, downloads the zip with retries, extracts and
 * stages it in temp directories, and moves it into place; updateSkillMetadata then writes the
 * version file. On success a VFS refresh callback sends the result, refreshUI reloads open
 * editors, and a skill-list refresh is queued.
 */
package com.huawei.snap.chat.skills;

import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.SkillOperateResult;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 技能操作管理器，负责处理技能的安装、卸载、移动和更新操作
 * 支持从技能市场下载和管理技能包
 */
@Slf4j
public class SkillOperateMgr {
    /**
     * Shared Jackson mapper that sendMessage uses to turn a SkillOperateResult into the JSON
     * string posted to the chat frontend.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Serves both as the lexical base in isSkillNameInsideFolder and as the last segment of the
     * user-level and project-level skill roots.
     */
    private static final String SKILLS_FOLDER = "skills";
    /**
     * Per-skill metadata file written inside each installed skill folder, so it is deleted or
     * moved together with that folder.
     */
    private static final String META_FILENAME = "_skillmarket_meta.json";
    /**
     * Request types are upper-cased with Locale.ROOT before being matched against USER and
     * PROJECT, so "user" and "User" select the same root.
     */
    private static final String USER = "USER";
    private static final String PROJECT = "PROJECT";

    /**
     * 处理技能市场前端传入的操作请求
     * 支持的操作类型: installSkillMarket, uninstallSkillMarket, moveSkillMarket, updateSkillMarket
     *
     * @param messageValue 操作请求的JSON字符串
     * @param myProject    当前项目实例
     */
    public static void handleOperateSkillMarket(String messageValue, Project myProject) {
        // The JSON key names are defined here, but skill_id is read by its literal name; a missing
        // skill_id reaches the handlers as null and is echoed as a null result id.
        final String KEY_OPERATE_TYPE = "operateType";
        final String KEY_SKILL_NAME = "skill_name";
        final String KEY_SOURCE_TYPE = "sourceType";
        final String KEY_TARGET_TYPE = "targetType";
        final String KEY_VERSION = "version";
        JSONObject json = JSONObject.parseObject(messageValue);
        String operateType = json.getString(KEY_OPERATE_TYPE);
        String skillName = json.getString(KEY_SKILL_NAME);
        String sourceType = json.getString(KEY_SOURCE_TYPE);
        log.info("handleOperateSkillMarket operateType: {}, skillName: {}, sourceType: {}", operateType, skillName, sourceType);
        // Both the operation type and the skill name are required. This early return, like the
        // path check below, also skips the skill-list refresh at the end of the method.
        if (StringUtils.isEmpty(operateType) || StringUtils.isEmpty(skillName)) {
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.operate.type.and.name.cannot.be.empty"), null));
            return;
        }
        // The name is later resolved against real skill roots, so it must stay inside a folder.
        // For example, "../other" or an absolute path is rejected before any disk access.
        if (!isSkillNameInsideFolder(skillName)) {
            log.warn("Skill name resolves outside the skills folder: {}", skillName);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.invalid.path", skillName), json.getString("skill_id")));
            return;
        }
        // Each handler reports its own success or failure. The switch ignores the outcome, so the
        // trailing refresh runs in every case, including an unknown operation type.
        switch (operateType) {
            case "installSkillMarket":
                handleInstallSkillMarket(json.getString("skill_id"), skillName, json.getString(KEY_TARGET_TYPE),
                    json.getString(KEY_VERSION), myProject);
                break;
            case "uninstallSkillMarket":
                handleUninstallSkillMarket(json.getString("skill_id"), skillName, json.getString(KEY_SOURCE_TYPE), myProject);
                break;
            case "moveSkillMarket":
                handleMoveSkillMarket(json.getString("skill_id"), skillName, json.getString(KEY_SOURCE_TYPE),
                    json.getString(KEY_TARGET_TYPE), myProject);
                break;
            case "updateSkillMarket":
                handleUpdateSkillMarket(json.getString("skill_id"), skillName, json.getString(KEY_VERSION), myProject);
                break;
            default:
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.unsupported.operation.type"), null));
                break;
        }
        // Uses sourceType even for install, where the request carries targetType instead. Any
        // value other than exactly "USER" maps to "project".
        SkillSetting.getMsg(USER.equals(sourceType) ? "user" : "project");
        // The handlers above finish their file work on this thread, and only the VFS refresh
        // callback is deferred. The skill list is therefore rebuilt on a pooled thread after the
        // disk changes, from the original request text.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            SkillSetting.getSkillList(myProject, messageValue);
        });
    }

    /**
     * 判断技能名称解析后是否位于技能目录之内（且不是技能目录本身）
     *
     * @param skillName 技能名称
     * @return 位于技能目录之内时返回true
     */
    private static boolean isSkillNameInsideFolder(String skillName) {
        try {
            // Lexical check only; the relative base "skills" is never touched on disk. Examples:
            // "pdf" becomes skills/pdf and passes, and "a/b" passes as a nested name. "../x"
            // normalizes to x and fails startsWith. "." normalizes to skills itself and fails the
            // equals test. "/etc" fails because resolve returns an absolute argument unchanged.
            Path base = Path.of(SKILLS_FOLDER);
            Path resolved = base.resolve(skillName).normalize();
            return resolved.startsWith(base) && !resolved.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * 处理安装技能操作
     * 从技能市场下载技能包并解压到指定目录
     *
     * @param skillName 技能名称
     * @param targetType 目标类型（USER/PROJECT）
     * @param version   版本号
     * @param myProject 当前项目实例
     */
    private static void handleInstallSkillMarket(String skillId, String skillName, String targetType, String version, Project myProject) {
        try {
            // A null root means the type is missing, is unknown, or is PROJECT without a project
            // base path.
            Path targetPath = getSkillPathByType(targetType, myProject);
            if (targetPath == null) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.invalid.target.type"), skillId));
                return;
            }
            // The earlier lexical check keeps ".." segments in the name from leading above
            // targetPath.
            Path skillPath = targetPath.resolve(skillName);
            // Install never overwrites anything. An existing folder with the same name blocks it
            // before any download, whether or not that folder came from the market.
            if (Files.exists(skillPath)) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.name.is.already.used"), skillId));
                return;
            }
            // False covers service-level failures: no response, a bad status, or no obs_url. I/O
            // failures during download or extraction throw instead and land in the IOException
            // catch.
            boolean downloadSuccess = downloadAndExtractSkill(skillId, skillName, targetPath);
            if (!downloadSuccess) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.download.or.extract.failed"), skillId));
                return;
            }
            // Failures inside are only logged, so the install still reports success even if the
            // version file could not be written.
            updateSkillMetadata(skillName, version, targetPath);
            // Starts an asynchronous, recursive refresh of all local VFS roots. The success
            // message is sent from the completion callback, so the frontend hears of success only
            // after the IDE has seen the new files.
            RefreshQueue.getInstance().refresh(true, true, 
                () -> sendMessage(myProject, SkillOperateResult.success(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.install.success", skillName)))
            , ManagingFS.getInstance().getLocalRoots());
            // targetType is non-null here because getSkillPathByType already resolved a root for
            // it.
            refreshUI(targetType);
        } catch (IOException e) {
            log.error("Failed to install skill: {}, error: {}", skillName, e.getMessage(), e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.install.failed", e.getMessage()), skillId));
        }
    }

    /**
     * 根据类型刷新已打开的文件
     * 用于在技能安装、卸载、移动后更新文件内容
     *
     * @param type 技能类型（user/project）
     */
    private static void refreshUI(String type) {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Callers pass either a type that already resolved through getSkillPathByType or the
            // PROJECT constant, so toUpperCase never sees null. Both accepted values lead to the
            // same refreshOpenFiles call.
            if (Arrays.asList(PROJECT, USER).contains(type.toUpperCase(Locale.ROOT))) {
                SaveAndSyncHandler.getInstance().refreshOpenFiles();
            }
        });
    }

    /**
     * 处理卸载技能操作
     * 删除指定技能的目录
     *
     * @param skillName 技能名称
     * @param sourceType 源类型（user/project）
     * @param myProject 当前项目实例
     */
    private static void handleUninstallSkillMarket(String skillId, String skillName, String sourceType, Project myProject) {
        try {
            Path sourcePath = getSkillPathByType(sourceType, myProject);
            if (sourcePath == null) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.invalid.source.type"), skillId));
                return;
            }
            Path skillPath = sourcePath.resolve(skillName);
            // Files.notExists returns false when existence cannot be determined. An unreadable
            // path therefore falls through to the delete, and any failure there surfaces as an
            // IOException.
            if (Files.notExists(skillPath)) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.does.not.exist", skillName), skillId));
                return;
            }
            // Recursively removes the whole skill folder, and the _skillmarket_meta.json file
            // inside it goes too.
            FileUtils.deleteDirectory(skillPath.toFile());
            removeSkillMetadata(skillName, sourceType);
            RefreshQueue.getInstance().refresh(true, true, () -> {
                sendMessage(myProject, SkillOperateResult.success(ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(), I18nBundle.message("skill.uninstall.success", skillName)));
            }, ManagingFS.getInstance().getLocalRoots());
            refreshUI(sourceType);
        } catch (IOException e) {
            log.error("IO error occurred while uninstalling skill: {}", skillName, e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.io.error", e.getMessage()), skillId));
        } catch (Exception e) {
            log.error("Unexpected error occurred while uninstalling skill: {}", skillName, e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.uninstall.failed", e.getMessage()), skillId));
        }
    }

    /**
     * 处理移动技能操作
     * 在USER和PROJECT类型之间移动技能
     *
     * @param skillName  技能名称
     * @param sourceType 源类型（USER/PROJECT）
     * @param targetType 目标类型（USER/PROJECT）
     * @param myProject  当前项目实例
     */
    private static void handleMoveSkillMarket(String skillId, String skillName, String sourceType, String targetType, Project myProject) {
        try {
            // A null type here means the request omitted sourceType or targetType.
            if (sourceType == null || targetType == null) {
                sendMessage(myProject, SkillOperateResult.errorWithId(ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.source.or.target.type.cannot.be.null"), skillId));
                return;
            }
            // This comparison is case-sensitive, but getSkillPathByType is not. For example,
            // "user" versus "USER" gets past this check and resolves both sides to the same
            // folder; the source then exists, so the target-exists check below rejects it.
            if (sourceType.equals(targetType)) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.source.and.target.type.cannot.be.same"), skillId));
                return;
            }
            Path sourcePath = getSkillPathByType(sourceType, myProject);
            Path targetPath = getSkillPathByType(targetType, myProject);
            if (sourcePath == null || targetPath == null) {
                sendMessage(myProject, SkillOperateResult.errorWithId(ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.invalid.source.or.target.type"), skillId));
                return;
            }
            // Both sides use the same name, so a move never renames the skill.
            Path skillSourcePath = sourcePath.resolve(skillName);
            Path skillTargetPath = targetPath.resolve(skillName);
            if (Files.notExists(skillSourcePath)) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.source.does.not.exist", skillName), skillId));
                return;
            }
            // Both existence checks run before any disk change, so a move never merges into or
            // overwrites an existing folder.
            if (Files.exists(skillTargetPath)) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.target.already.exists", skillName), skillId));
                return;
            }
            // Creates the target root, such as the first project-level skills folder, so the moved
            // folder has a parent to land in.
            Files.createDirectories(targetPath);
            // Commons IO tries a rename first and falls back to copying and then deleting the
            // source. This matters because the home-directory root and the project root can sit on
            // different file systems.
            FileUtils.moveDirectory(skillSourcePath.toFile(), skillTargetPath.toFile());
            RefreshQueue.getInstance().refresh(true, true, () -> {
                sendMessage(myProject, SkillOperateResult.success(ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(), I18nBundle.message("skill.move.success", skillName)));
            }, ManagingFS.getInstance().getLocalRoots());
            // The editor refresh is keyed on the target type only.
            refreshUI(targetType);
        } catch (IOException e) {
            log.error("File operation failed while moving skill: {}", skillName, e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.file.operation.failed", e.getMessage()), skillId));
        } catch (IllegalArgumentException e) {
            log.error("Invalid arguments while moving skill: {}", skillName, e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.invalid.arguments", e.getMessage()), skillId));
        } catch (Exception e) {
            log.error("Unexpected error occurred while moving skill: {}", skillName, e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.move.failed", e.getMessage()), skillId));
        }
    }

    /**
     * 处理更新技能操作
     * 重新下载并解压技能包到原位置
     *
     * @param skillName 技能名称
     * @param version   版本号
     * @param myProject 当前项目实例
     */
    private static void handleUpdateSkillMarket(String skillId, String skillName, String version, Project myProject) {
        try {
            // The user root is searched first and then the project root. If the skill exists in
            // both, only the user copy is updated.
            Path skillPath = findSkillPath(skillName, myProject);
            if (skillPath == null || Files.notExists(skillPath)) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.path.does.not.exist"), skillId));
                return;
            }
            // The parent is the skills root holding the skill, so downloadAndExtractSkill replaces
            // the folder in place under the same name.
            Path parentPath = skillPath.getParent();
            // Unlike install, the existing folder is expected here. It is deleted only after the
            // new package has been extracted and staged.
            boolean downloadSuccess = downloadAndExtractSkill(skillId, skillName, parentPath);
            if (!downloadSuccess) {
                sendMessage(myProject, SkillOperateResult.errorWithId(
                    ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                    I18nBundle.message("skill.download.or.extract.failed"), skillId));
                return;
            }
            // The replaced folder now holds only package content, so the version file is written
            // again, using the version from the request.
            updateSkillMetadata(skillName, version, parentPath);
            RefreshQueue.getInstance().refresh(true, true, () -> {
                sendMessage(myProject, SkillOperateResult.success(ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(), I18nBundle.message("skill.update.success", skillName)));
            }, ManagingFS.getInstance().getLocalRoots());

            // Editors refresh only when a project-level copy exists, whichever copy was updated.
            // An update of a user-only skill sends success without reloading open files.
            Path projectSkillPath = SkillProjectService.getProjectSkillPath(myProject).resolve(skillName);
            if (Files.exists(projectSkillPath)) {
                refreshUI(PROJECT);
            }
        } catch (InvalidPathException e) {
            log.error("Invalid skill path for skill: {}", skillName, e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.invalid.path", e.getMessage()), skillId));
        } catch (IOException e) {
            log.error("Failed to update skill: {}", skillName, e);
            sendMessage(myProject, SkillOperateResult.errorWithId(
                ChatMessagePostType.RETURN_OPERATE_SKILL_MARKET.getType(),
                I18nBundle.message("skill.update.failed", e.getMessage()), skillId));
        }
    }

    /**
     * 查找技能的实际路径
     * 优先查找用户目录，如果不存在则查找项目目录
     *
     * @param skillName 技能名称
     * @param myProject 当前项目实例
     * @return 技能存在的路径，如果不存在则返回null
     */
    private static Path findSkillPath(String skillName, Project myProject) {
        // Builds the same location as getSkillPathByType(USER) with the skill name appended, for
        // example home/<user root>/skills/pdf.
        Path userPath = Path.of(System.getProperty("user.home"),
            VersionUtil.getUserLevelRootName(), SKILLS_FOLDER, skillName);
        if (Files.exists(userPath)) {
            return userPath;
        }
        Path projectSkillPath = SkillProjectService.getProjectSkillPath(myProject).resolve(skillName);
        if (Files.exists(projectSkillPath)) {
            return projectSkillPath;
        }
        // Null when neither root holds the name; the update handler reports that as a missing
        // path.
        return null;
    }

    /**
     * 根据类型获取对应的技能目录路径
     *
     * @param type      技能类型（USER/PROJECT）
     * @param myProject 当前项目实例
     * @return 对应类型的技能目录路径，如果类型无效则返回null
     */
    private static Path getSkillPathByType(String type, Project myProject) {
        // A missing sourceType or targetType arrives as null and yields a null root, so every
        // caller can report an invalid type.
        if (type == null) {
            return null;
        }
        // Case-insensitive: "user", "User" and "USER" all select the home-directory root.
        switch (type.toUpperCase(Locale.ROOT)) {
            case USER:
                return Path.of(System.getProperty("user.home"), VersionUtil.getUserLevelRootName(), SKILLS_FOLDER);
            case PROJECT:
                // A project without a base path has no on-disk root, so PROJECT is invalid in that
                // case.
                if (myProject == null || myProject.getBasePath() == null) {
                    return null;
                }
                return Path.of(myProject.getBasePath(), VersionUtil.getProjectLevelRootName(), SKILLS_FOLDER);
            default:
                log.warn("Invalid skill type: {}", type);
                return null;
        }
    }

    /**
     * 从技能市场下载技能包并解压
     * 技能包下载失败时会重试
     *
     * @param skillName        技能名称
     * @param targetPath       目标路径
     * @return 下载解压是否成功
     * @throws IOException IO异常
     */
    private static boolean downloadAndExtractSkill(String skillId, String skillName, Path targetPath) throws IOException {
        // The download takes two steps: this market endpoint returns JSON containing an obs_url,
        // and downloadFileFromUrl fetches that URL separately.
        String skillDownloadUrl = AICodeConfig.getUrl(EnvPropertiesKey.INTERNAL_PROMPTCENTER_SKILL_MARKET_DOWNLOAD_URL.value);
        // The returned headers map is changed in place by put, so getHeaders must hand back a
        // modifiable map.
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Agent-Type", AgentType.PROMPT_CENTER.getType());
        LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
        params.put("skill_id", List.of(skillId));
        // skill_id goes out as a query parameter. An empty Optional counts as failure here, with
        // no retry at this step.
        Optional<HttpResponse> opResponse = LoginService.getInstance().syncGet(skillDownloadUrl, headers, params);
        if (opResponse.isEmpty()) {
            log.error("Failed to get skill download url, response is empty! ");
            return false;
        }
        HttpResponse response = opResponse.get();
        Integer statusCode = response.getStatusCode();
        String responseBody = response.getBodyAsString();
        log.info("[downloadAndExtractSkill] Response code: {}, body: {}", statusCode, CommonUtil.cleanSensitiveWords(responseBody));
        // A non-success status returns false rather than throwing, so the caller shows the
        // download-or-extract-failed message instead of an I/O error text.
        if (!OkHttpUtil.checkResponseCode(statusCode)) {
            log.error("Failed to get download URL for skill: {}, status: {}", skillId, statusCode);
            return false;
        }
        // fastjson throws a runtime exception for a non-JSON body. That exception is not an
        // IOException, so the install and update handlers do not catch it.
        String obsUrl = JSONObject.parseObject(responseBody).getString("obs_url");
        if (StringUtils.isEmpty(obsUrl)) {
            log.error("No obs_url found in response for skill: {}", skillId);
            return false;
        }

        // The skill name serves as the temp-file prefix. The two finally blocks remove the zip and
        // both temp directories on success and on failure alike.
        Path zipPath = Files.createTempFile(skillName, ".zip");
        try {
            downloadFileFromUrl(obsUrl, zipPath);
            Path skillPath = targetPath.resolve(skillName);
            // Extraction and staging happen in temp directories away from the live skill folder,
            // so a bad archive leaves an installed skill untouched.
            Path tempExtractPath = Files.createTempDirectory(skillName + "_extract");
            Path stagedPath = Files.createTempDirectory(skillName + "_staged");
            try {
                extractZipFile(zipPath, tempExtractPath);
                copyExtractedContent(tempExtractPath, stagedPath);
                // On update the existing skill directory is deleted before the new content is
                // moved in, so files that are absent from the new package do not survive. This
                // delete happens only after extraction and copying have succeeded.
                if (Files.exists(skillPath)) {
                    FileUtils.deleteDirectory(skillPath.toFile());
                }
                Files.createDirectories(targetPath);
                // moveDirectory refuses an existing destination, which the delete above rules out.
                // After a successful move the staged directory is gone, and deleteDirectory in the
                // finally block skips a missing directory.
                FileUtils.moveDirectory(stagedPath.toFile(), skillPath.toFile());
                return true;
            } finally {
                FileUtils.deleteDirectory(tempExtractPath.toFile());
                FileUtils.deleteDirectory(stagedPath.toFile());
            }
        } finally {
            Files.deleteIfExists(zipPath);
        }
    }

    /**
     * 解压ZIP文件到指定目录
     *
     * @param zipPath   ZIP文件路径
     * @param targetPath 目标解压路径
     * @throws IOException IO异常
     */
    private static void extractZipFile(Path zipPath, Path targetPath) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                // Example: "../../x.txt" normalizes to a path outside the target and is skipped,
                // while "pkg/SKILL.md" lands at target/pkg/SKILL.md.
                Path entryPath = targetPath.resolve(entry.getName()).normalize();
                // 跳过解压后会落到目标目录之外的条目
                if (!entryPath.startsWith(targetPath.normalize())) {
                    log.warn("Skipping zip entry outside target directory: {}", entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // Parent folders are created for files too, because an archive need not
                    // contain explicit directory entries. REPLACE_EXISTING lets a later duplicate
                    // entry overwrite an earlier one.
                    Files.createDirectories(entryPath.getParent());
                    try (var is = zipFile.getInputStream(entry)) {
                        Files.copy(is, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * 复制解压后的内容到目标路径
     * 如果找到SKILL.md文件，则复制其所在目录内容；否则复制所有内容
     *
     * @param sourcePath 源目录路径
     * @param targetPath 目标目录路径
     * @throws IOException IO异常
     */
    private static void copyExtractedContent(Path sourcePath, Path targetPath) throws IOException {
        // Copying from the folder holding SKILL.md strips any wrapper folders. For example, an
        // archive containing pdf-skill/SKILL.md yields staged/SKILL.md, not
        // staged/pdf-skill/SKILL.md.
        Path skillMdFile = findSkillMdFile(sourcePath);
        if (skillMdFile != null) {
            Path actualSourcePath = skillMdFile.getParent();
            log.info("Found SKILL.md at: {}, copying from parent directory: {}",
                skillMdFile, actualSourcePath);
            // Only that folder's subtree is copied; files beside or above it in the archive are
            // dropped.
            FileUtils.copyDirectory(actualSourcePath.toFile(), targetPath.toFile());
        } else {
            log.warn("SKILL.md not found in source path: {}, copying all contents", sourcePath);
            FileUtils.copyDirectory(sourcePath.toFile(), targetPath.toFile());
        }
    }

    /**
     * 在指定路径中查找SKILL.md文件
     *
     * @param path 要查找的目录路径
     * @return SKILL.md文件路径，如果不存在则返回null
     * @throws IOException IO异常
     */
    private static Path findSkillMdFile(Path path) throws IOException {
        // A missing or non-directory source yields null, which sends copyExtractedContent down the
        // copy-everything branch.
        if (Files.notExists(path) || !Files.isDirectory(path)) {
            return null;
        }

        // The walk covers the root and all subdirectories. The first regular file named SKILL.md,
        // ignoring case, is chosen in walk order, and it need not be the shallowest one when
        // several exist.
        try (var stream = Files.walk(path)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(p -> p.getFileName().toString().equalsIgnoreCase("SKILL.md"))
                .findFirst()
                .orElse(null);
        }
    }

    /**
     * 从URL下载文件，失败时重试
     *
     * @param url        下载URL
     * @param targetPath 目标保存路径
     * @throws IOException IO异常
     */
    private static void downloadFileFromUrl(String url, Path targetPath) throws IOException {
        // Three attempts with a one-second pause between them, so a total failure waits about two
        // seconds before throwing.
        final int maxRetries = 3;  // 最大尝试次数
        final long retryDelayMs = 1000;  // 重试间隔（毫秒）
        IOException lastException = null;  // 记录最后一次异常

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                // Sent with no headers or parameters, so the obs_url is fetched exactly as the
                // market service returned it.
                Optional<HttpResponse> opResponse = LoginService.getInstance().syncGet(url, new HashMap(), new LinkedHashMap());
                if (opResponse.isEmpty()) {
                    throw new IOException("Failed to download file, response empty");
                }

                HttpResponse response = opResponse.get();
                if (!OkHttpUtil.checkResponseCode(response.getStatusCode())) {
                    throw new IOException("Failed to download file, status: " + response.getStatusCode());
                }

                // The whole body is buffered in memory first. Files.write creates or truncates the
                // temp zip, so a retry never appends to a partial file.
                byte[] bytes = response.getBody().readAllBytes();
                if (bytes == null) {
                    throw new IOException("Failed to download file, response body is null");
                }

                Files.write(targetPath, bytes);
                return;  // 下载成功后立即返回
            } catch (IOException e) {
                // Every failure is retried the same way, including the empty responses and bad
                // statuses thrown above.
                lastException = e;  // 记录最后一次异常
                log.warn("Download attempt {} failed for URL: {}, retrying...", attempt, url);

                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(retryDelayMs);  // 重试前等待
                    } catch (InterruptedException ie) {
                        // An interrupt ends retrying immediately and surfaces as an IOException.
                        throw new IOException("Download interrupted", ie);
                    }
                }
            }
        }

        // 所有重试都失败后，记录错误日志并抛出异常
        log.error("Failed to download file after {} attempts, URL: {}", maxRetries, url);
        // The last attempt's exception is chained as the cause, so its status or I/O message is
        // kept.
        throw new IOException("Failed to download file after " + maxRetries + " attempts", lastException);
    }

    /**
     * 更新技能元数据文件
     * 在技能目录中创建或更新_skillmarket_meta.json文件
     *
     * @param skillName 技能名称
     * @param version   版本号
     * @param skillPath 技能路径
     */
    private static void updateSkillMetadata(String skillName, String version, Path skillPath) {
        try {
            // The skillPath argument is the skills root, not the skill folder; the folder is
            // derived by appending the name.
            Path skillDirectory = skillPath.resolve(skillName);
            if (Files.notExists(skillDirectory)) {
                log.error("Skill directory does not exist: {}", skillDirectory);
                return;
            }
            Path metaFilePath = skillDirectory.resolve(META_FILENAME);
            // Overwrites any existing meta file, including one shipped inside the package.
            saveSingleSkillMetadata(metaFilePath, version);
        } catch (IOException | NullPointerException e) {
            log.error("Failed to update skill metadata: {}", skillName, e);
        }
    }

    /**
     * 移除技能元数据
     * 元数据文件保存在技能目录内，随目录一并删除，此处无需额外处理
     *
     * @param skillName 技能名称
     * @param type      技能类型
     */
    private static void removeSkillMetadata(String skillName, String type) {}

    /**
     * 保存单个技能元数据到$skillName/_skillmarket_meta.json
     *
     * @param metaFilePath 元数据文件路径
     * @param version 版本号
     * @throws IOException IO异常
     */
    private static void saveSingleSkillMetadata(Path metaFilePath, String version) throws IOException {
        // The file holds one key, version, written as UTF-8 JSON, for example {"version":"1.2.0"}.
        JSONObject metadataJson = new JSONObject();
        metadataJson.put("version", version);
        Files.write(metaFilePath, metadataJson.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 技能元数据实体类
     * 用于存储技能的基本信息
     */
    @Data
    public static class SkillMetadata {
        private String version;      // 版本号
    }

    /**
     * 向前端发送消息结果
     * 使用ChatMessageManager发送结构化的消息响应
     *
     * @param project       项目实例
     * @param operateResult 操作结果
     */
    public static void sendMessage(Project project, SkillOperateResult operateResult) {
        try {
            // A serialization failure is only logged, so the frontend then receives no result for
            // that operation.
            String jsonString = OBJECT_MAPPER.writeValueAsString(operateResult);
            ChatMessageManager.getInstance(project).sendChatMessage(jsonString, false, false);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize SkillOperateResult to JSON", e);
        }
    }
}
