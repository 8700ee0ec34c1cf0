/*
 * Keeps application-wide skill state in concurrent maps: user, team and system skills, a
 * per-project cache, and the remote team skill info. It resolves the skill folders under the
 * user's home and syncs team skills through the skill center service once per session.
 * zipUncompress unpacks a skill archive into its own folder and throws on entries that would land
 * outside it.
 */
package com.huawei.snap.chat.skills;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.model.Skill;
import com.huawei.snap.chat.model.SkillSearchResponse;
import com.huawei.snap.chat.skills.util.SkillUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用级 skill 服务：各级 skill 目录、skill 缓存，以及团队 skill 的同步
 */
public class SkillApplicationService {
    private static final Logger log = LoggerFactory.getLogger(SkillApplicationService.class);

    private static final String SKILLS = "skills";

    private static final String CACHE = "cache";

    private static final String ZIP_SUFFIX = ".zip";

    /**
     * 用户、团队、系统级 skill：键为 skill 目录路径
     */
    public static final Map<String, Skill> skillCache = new ConcurrentHashMap<>();

    /**
     * 项目级 skill：每个项目一份，键为 skill 目录路径
     */
    public static final Map<Project, Map<String, Skill>> projectSkillCache = new ConcurrentHashMap<>();

    /**
     * 团队 skill 的远端信息：键为 skill 名
     */
    public static final Map<String, SkillSearchResponse> teamSkillCache = new ConcurrentHashMap<>();

    /**
     * 本次会话是否已同步过团队 skill
     */
    public volatile boolean isUpdateTeamSkill = false;

    public static SkillApplicationService getInstance() {
        // Returns the application-level service, so the isUpdateTeamSkill flag is shared by every
        // open project.
        return ApplicationManager.getApplication().getService(SkillApplicationService.class);
    }

    /**
     * 同步团队 skill：从 skill 中心查询并下载到团队目录，每次会话一次
     *
     * @throws IOException 下载或解压失败
     */
    public synchronized void start() throws IOException {
        // Because the method is synchronized and checks this flag first, concurrent callers run
        // the sync at most once. The flag is set only after the download returns, so a thrown
        // IOException leaves it false and a later call tries again.
        if (isUpdateTeamSkill) {
            return;
        }
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        // The first open project is passed to the download, or null when no project is open.
        Project project = projects.length > 0 ? projects[0] : null;
        // Creates the team folder and any missing parents before the download starts.
        Files.createDirectories(getEnterpriseSKillPath());
        SkillXCenterService.getInstance().queryAndDownloadSkill(project, LoginService.getInstance().getToken(), 1, 100);
        isUpdateTeamSkill = true;
        log.info("team skills synchronized to {}", getEnterpriseSKillPath());
    }

    /**
     * 用户级 skill 目录：~/用户级根目录/skills
     *
     * @return 目录
     */
    public static Path getUserSkillPath() {
        // Resolved from user.home on every call and never cached.
        return Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName()).resolve(SKILLS);
    }

    /**
     * 团队（企业）级 skill 目录：~/用户级根目录/cache/team/skills
     *
     * @return 目录
     */
    public static Path getEnterpriseSKillPath() {
        return Path.of(System.getProperty("user.home"))
            .resolve(VersionUtil.getUserLevelRootName())
            .resolve(CACHE)
            .resolve(SkillUtils.ENTERPRISE_LEVEL)
            .resolve(SKILLS);
    }

    /**
     * 系统级 skill 目录：~/用户级根目录/cache/system/IDE名版本/skills
     *
     * @return 目录
     */
    public static Path getSystemSKillPath() {
        // The IDE name and version are stripped of everything except ASCII letters, digits, dots
        // and CJK ideographs before they become a folder name. For example, "Foo IDE 1.2" becomes
        // "FooIDE1.2".
        return Path.of(System.getProperty("user.home"))
            .resolve(VersionUtil.getUserLevelRootName())
            .resolve(CACHE)
            .resolve(SkillUtils.SYSTEM_LEVEL)
            .resolve(PluginInfoUtils.getIdeNameVersion().replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", ""))
            .resolve(SKILLS);
    }

    /**
     * 解压 skill 的 zip 包：包中文件放到目标目录下与 zip 同名的 skill 目录中；包中已有同名顶层目录时不再套一层
     *
     * @param inputFile zip 文件
     * @param destDir 目标目录
     * @throws IOException 读写失败或包中路径越出目标目录
     */
    public static void zipUncompress(String inputFile, String destDir) throws IOException {
        File zip = new File(inputFile);
        String name = zip.getName();
        // Only a case-insensitive .zip ending is removed, so demo.ZIP gives demo. Any other file
        // name is used whole as the skill folder name.
        if (name.toLowerCase().endsWith(ZIP_SUFFIX)) {
            name = name.substring(0, name.length() - ZIP_SUFFIX.length());
        }
        // Made absolute and normalized so that the containment check below compares paths of the
        // same form.
        Path skillDir = Path.of(destDir).resolve(name).toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<ZipEntry> entries = new ArrayList<>();
            // Starts true and is ANDed for each entry, so it stays true only if every entry path,
            // with backslashes turned into slashes, begins with name/.
            boolean sameNameTop = true;
            Enumeration<? extends ZipEntry> all = zipFile.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                entries.add(entry);
                sameNameTop &= entry.getName().replace('\\', '/').startsWith(name + "/");
            }
            // When every entry already sits under name/, unpacking into the parent avoids a
            // doubled folder. Without the isEmpty guard, an empty archive would leave the flag
            // true. For demo.zip, an entry named a.txt or demo/a.txt ends up at dest/demo/a.txt
            // either way.
            Path root = sameNameTop && !entries.isEmpty() ? skillDir.getParent() : skillDir;
            for (ZipEntry entry : entries) {
                // Normalizing removes '..' segments before the check, so an entry such as ../x
                // resolves outside skillDir and is caught.
                Path target = root.resolve(entry.getName().replace('\\', '/')).normalize();
                if (!target.startsWith(skillDir)) {
                    // Throws at the first entry that escapes, and files written before that entry
                    // stay on disk.
                    throw new IOException("zip entry outside the skill directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent folders are created here because an archive may lack directory entries or
                // list them after their files.
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // Existing files are overwritten, so unpacking a skill again refreshes it in
                    // place. Files that are absent from the new archive are not removed.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
