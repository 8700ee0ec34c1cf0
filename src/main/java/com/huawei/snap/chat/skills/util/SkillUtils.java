/*
 * Loads skills from folders that each hold a SKILL.md, splits that file into YAML front matter and
 * a body, and keeps the shared skill caches in step with what is on disk. Each level (team,
 * system, user, project) follows the same path: getUpdateSkillMap re-reads only new or changed
 * SKILL.md files through convertSkill and parseMetadata, SkillProjectService.converterSkillTool
 * turns them into model skills, and updateSkillStatus drops vanished skills from the caches and
 * their status file. The surviving results are merged into SkillApplicationService.skillCache, or
 * into the project's entry in projectSkillCache. Two locks serialise the one-shot team status
 * reset and the removal of team skill folders, and the string templates build the prompt text for
 * the skill tool.
 */
package com.huawei.snap.chat.skills.util;

import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.SkillOperateResult;
import com.huawei.snap.chat.model.SkillSearchResponse;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.snap.chat.skills.SkillSetting;
import com.huawei.snap.chat.util.FileUtils;
import com.huaweicloud.devspore.tools.util.PathUtils;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * skill util
 */
public class SkillUtils {
    private static final Logger log = LoggerFactory.getLogger(SkillUtils.class);
    /**
     * Group 1 is the text between two lines made only of "---" plus optional trailing whitespace,
     * and group 2 is everything after the closing line. MULTILINE lets ^ and $ match at line
     * breaks, DOTALL lets . cross them, and the lazy group stops at the first closing delimiter.
     * For "---\nname: pdf\n---\nBody", group 1 is "\nname: pdf\n" and group 2 is "\nBody". Because
     * callers use find, the opening delimiter does not have to be the file's first line.
     */
    private static final Pattern PATTERN =
        Pattern.compile("^---\\s*$(.*?)^---\\s*$(.*)", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * getDefaultDescriptionTemplate
     *
     * @return String
     */
    public static String getDefaultDescriptionTemplate() {
        // Returns text identical to DEFAULT_DESCRIPTION. Its single %s receives the list of
        // available skills, and "{name}" is literal text rather than a format placeholder.
        return "Execute a skill within the main conversation\n"
            + "\n"
            + "<skills_instructions>\n"
            + "When users ask you to perform tasks, check if any of the available skills below can help complete the "
            + "task more effectively. Skills provide specialized capabilities and domain knowledge.\n"
            + "\n"
            + "How to use skills:\n"
            + "- Invoke skills using this tool with the skill name only (no arguments)\n"
            + "- When you invoke a skill, you "
            + "will see <command-message>The \"{name}\" skill is loading</command-message>\n"
            + "- The skill's prompt will expand and provide detailed instructions on how to complete the task\n"
            + "- Examples:\n"
            + "  - `skill: \"pdf\"` - invoke the pdf skill\n"
            + "  - `skill: \"xlsx\"` - invoke the xlsx skill\n"
            + "  - `skill: \"ms-office-suite:pdf\"` - invoke using fully qualified name\n"
            + "\n"
            + "Important:\n"
            + "- Only use skills listed in <available_skills> below\n"
            + "- Do not invoke a skill that is already running\n"
            + "- Do not use this tool for built-in CLI commands (like /help, /clear, etc.)\n"
            + "</skills_instructions>\n"
            + "\n"
            + "<available_skills>\n"
            + "%s\n"
            + "</available_skills>\n";
    }

    /**
     * getSkillDescriptionTemplate
     *
     * @return String
     */
    public static String getSkillDescriptionTemplate() {
        // Returns the same text as SKILL_DESCRIPTION_TEMPLATE. It takes four %s arguments in
        // order: name, description, a value shown in parentheses after the description, and
        // location.
        return "<skill>\n"
            + "<name>\n"
            + "%s\n"
            + "</name>\n"
            + "<description>\n"
            + "%s (%s)\n"
            + "</description>\n"
            + "<location>\n"
            + "%s\n"
            + "</location>\n"
            + "</skill>";
    }

    /**
     * 合法的metadata字段
     */
    public static final List<String> FORMAT_LIST = List.of("name", "description", "license",
        "compatibility", "metadata", "allowed-tools");

    /**
     * 默认的skill工具描述
     */
    public static final String DEFAULT_DESCRIPTION = "Execute a skill within the main conversation\n"
        + "\n"
        + "<skills_instructions>\n"
        + "When users ask you to perform tasks, check if any of the available skills below can help complete the task "
        + "more effectively. Skills provide specialized capabilities and domain knowledge.\n"
        + "\n"
        + "How to use skills:\n"
        + "- Invoke skills using this tool with the skill name only (no arguments)\n"
        + "- When you invoke a skill, "
        + "you will see <command-message>The \"{name}\" skill is loading</command-message>\n"
        + "- The skill's prompt will expand and provide detailed instructions on how to complete the task\n"
        + "- Examples:\n"
        + "  - `skill: \"pdf\"` - invoke the pdf skill\n"
        + "  - `skill: \"xlsx\"` - invoke the xlsx skill\n"
        + "  - `skill: \"ms-office-suite:pdf\"` - invoke using fully qualified name\n"
        + "\n"
        + "Important:\n"
        + "- Only use skills listed in <available_skills> below\n"
        + "- Do not invoke a skill that is already running\n"
        + "- Do not use this tool for built-in CLI commands (like /help, /clear, etc.)\n"
        + "</skills_instructions>\n"
        + "\n"
        + "<available_skills>\n"
        + "%s\n"
        + "</available_skills>\n";

    /**
     * skill中的description
     */
    public static final String SKILL_DESCRIPTION_TEMPLATE = "<skill>\n"
        + "<name>\n"
        + "%s\n"
        + "</name>\n"
        + "<description>\n"
        + "%s (%s)\n"
        + "</description>\n"
        + "<location>\n"
        + "%s\n"
        + "</location>\n"
        + "</skill>";

    /**
     * skill的结果模板
     */
    public static final String SKILL_RESULT_TEMPLATE = "<command-message>The \"%s\" skill is running</command-message>\n"
        + "<command-name>%s</command-name>"
        + " Base directory for this skill: %s\n"
        + "\n"
        + "%s";

    /**
     * enterprise skill level name
     */
    public static final String ENTERPRISE_LEVEL = "team";


    /**
     * project skill level name
     */
    public static final String PROJECT_LEVEL = "project";

    /**
     * user skill level name
     */
    public static final String USER_LEVEL = "user";

    /**
     * 系统skill的级别名字
     */
    public static final String SYSTEM_LEVEL = "system";

    /**
     * A subfolder counts as a skill only if it directly holds a regular file with exactly this
     * name. Nothing below that one level is searched.
     */
    private static final String SKILL_MD_FILENAME = "SKILL.md";

    /**
     * Lives in the enterprise skill folder. removeTeamSkill rewrites it completely as one
     * key=value line per team skill that is still kept.
     */
    private static final String SKILL_VERSION_TXT = "teamSkillVersion.txt";

    /**
     * Serialises checkTeamSkill, so two callers cannot both see the flag unset and both rewrite
     * the team status file.
     */
    private static final Object LOCK = new Object();

    /**
     * Serialises removeTeamSkill only. It is a separate object from LOCK, so a status check and a
     * folder removal can run at the same time.
     */
    private static final Object DELETE_SKILL_LOCK = new Object();


    /**
     * Load a skill and format its content as a skill result
     *
     * @param skillPath the directory containing skill subdirectories
     * @param skillName the skill name
     * @return formatted skill result, or empty string if the skill could not be loaded
     */
    public static String getSkill(String skillPath, String skillName) {
        // 拼接路径
        Path path = Path.of(skillPath);
        // For skillPath "/home/u/skills" and skillName "pdf", this gives
        // "/home/u/skills/pdf/SKILL.md". convertSkill then also requires the front matter name to
        // be exactly "pdf".
        Path resolve = path.resolve(skillName).resolve(SKILL_MD_FILENAME);
        SkillUtils.Skill skill = SkillUtils.convertSkill(resolve);
        // convertSkill returns null for every failure: unreadable file, no front matter, a name
        // mismatch or a missing description. ObjectUtils.isEmpty treats null as empty.
        if (ObjectUtils.isEmpty(skill)) {
            return "";
        }
        // The template has four placeholders, in the order name, name, base directory, body. The
        // base directory passed is the skill's own folder.
        return String.format(SkillUtils.SKILL_RESULT_TEMPLATE, skillName, skillName,
            path.resolve(skillName).toString(), skill.getContent());
    }

    /**
     * convertSkill 将skill.md转换成skill的结构
     *
     * @param skillPath skillPath
     * @return skill
     */
    public static Skill convertSkill(Path skillPath) {
        // Only IOException is caught here. Validation failures are reported by returning null, not
        // by throwing.
        try {
            // Get skill directory name for validation
            // Read file and ensure LF line endings for cross-platform consistency
            Path skillDir = skillPath.getParent();
            // The expected name is the folder that directly contains SKILL.md. For
            // ".../skills/pdf/SKILL.md" it is "pdf".
            String expectedSkillName = skillDir.getFileName().toString();
            // Files.readString decodes as UTF-8, and bytes that are not valid UTF-8 raise an
            // IOException that is handled below. Normalising to LF keeps carriage returns out of
            // the captured metadata and body.
            String skillMdContent = PathUtils.normalizeLineEndings(
                Files.readString(skillPath), "LF");

            // Strip UTF-8 BOM, which would break PATTERN
            if (skillMdContent.startsWith("\uFEFF")) {
                skillMdContent = skillMdContent.substring(1);
            }

            // Parse frontmatter and content using regex
            Matcher matcher = PATTERN.matcher(skillMdContent);

            // Uses find rather than matches, so any text before the first delimiter line is
            // ignored. A file with only one "---" line does not match and ends up in the error
            // branch.
            if (matcher.find()) {
                // The captured block keeps the newline after the opening delimiter and the one
                // before the closing delimiter. The YAML parser ignores both.
                String metadata = matcher.group(1);
                // 转换给定的YAML内容
                Map<String, String> skillMetadata = parseMetadata(metadata);
                // Validate frontmatter
                String skillName = skillMetadata.get("name");
                // The YAML path already strips quotes from quoted scalars. This check mainly
                // catches quotes that the line-based fallback in parseMetadata leaves in place,
                // e.g. name: "pdf" becomes pdf.
                if (skillName != null && skillName.startsWith("\"") && skillName.endsWith("\"")) {
                    // 如果符合条件，则去掉双引号
                    skillName = skillName.substring(1, skillName.length() - 1);
                }
                // Holds the toString of whatever YAML value was given. A multi-line folded value
                // still contains newlines at this point; the next step removes them.
                String description = skillMetadata.get("description");

                // Validate skill name matches directory name
                if (skillName == null || !skillName.equals(expectedSkillName)) {
                    // The comparison is exact and case-sensitive. A front matter name "PDF" inside
                    // folder "pdf" is rejected.
                    log.error("Skill name '{}' does not match directory name "
                        + "'{}' in file: {}", skillName, expectedSkillName, skillPath);
                    return null;
                } else if (description == null) {
                    log.error("Missing description in skill metadata: {}", skillPath);
                    return null;
                }

                // if the description start with > then remove it
                description = description.replaceFirst("^>", "").replaceAll("\n", "");
                // Extract content (everything after frontmatter)
                String content = matcher.group(2).replaceFirst("^\\s*", "");
                // Description and content have been cleaned by this point, and the name is known
                // to equal the folder name.
                return createSkillByType(skillName, description, content);
            } else {
                // Reached when no pair of delimiter lines exists. Control falls through to the
                // final return null.
                log.error("Invalid skill metadata format in file: {}", skillPath);
            }
        } catch (IOException e) {
            log.error("Error loading skill file: {}", skillPath, e);
        }
        // null is the only failure signal. Callers skip the skill and keep whatever they cached
        // before.
        return null;
    }

    /**
     * Parse simple key-value metadata from the frontmatter
     *
     * @param metadataBlock the text between --- markers
     * @return map of key-value pairs
     */
    private static Map<String, String> parseMetadata(String metadataBlock) {
        // Only keys from FORMAT_LIST are copied out on the YAML path, so unknown front matter keys
        // are silently dropped.
        Map<String, String> metadata = new HashMap<>();
        // SafeConstructor limits loading to standard YAML types such as maps, lists, strings and
        // numbers. A new parser is built on each call, so concurrent callers share no parser
        // state.
        Yaml yamlParser = new Yaml(new SafeConstructor(new LoaderOptions()));

        try {
            // An empty block loads as null, and the next line then throws. A top-level list or
            // scalar fails the cast to Map. In both cases the catch below switches to the
            // line-based reader.
            Map<String, Object> data = yamlParser.load(metadataBlock);
            for (String key : FORMAT_LIST) {
                Object value = data.get(key);
                // Null values and empty strings, lists or maps are skipped. For example,
                // "license:" with nothing after it is left out, so callers see that key as absent.
                if (ObjectUtils.isNotEmpty(value)) {
                    // Non-string values are turned into text: "name: 123" yields "123", and a
                    // nested "metadata" map yields its Map.toString form.
                    metadata.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            // Any YAML failure, whether a syntax error or a document that is not a map, falls
            // through to a simple line reader that accepts looser front matter.
            log.warn("Error parsing metadata as yaml: {}", metadataBlock, e);
            // Starts from an empty map so that partial results from the YAML loop are not mixed
            // with the fallback's results.
            metadata = new HashMap<>();
            try {
                String key = "";
                if (metadataBlock == null || metadataBlock.trim().isEmpty()) {
                    return metadata;
                }

                // Splits on both LF and CRLF, even though convertSkill has already normalised line
                // endings to LF.
                String[] lines = metadataBlock.split("\\r?\\n");
                StringBuilder value = new StringBuilder();

                for (String line : lines) {
                    // 去除首尾空格
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue; // 跳过空行
                    }
                    // Only the first colon splits a line. "description: a: b" gives the key
                    // "description" and the value "a: b".
                    int colonIndex = line.indexOf(':');

                    // colonIndex must be greater than 0, so a line that starts with a colon never
                    // begins a new key and is appended as a continuation instead.
                    if (colonIndex > 0) {
                        // 找到新的key
                        String newKey = line.substring(0, colonIndex).trim();


                        // Only names from FORMAT_LIST start a new pair. A line such as "use when:
                        // asked" is appended to the current value with its colon kept, so
                        // "description: Reads PDFs" followed by it gives "Reads PDFs\nuse when:
                        // asked".
                        if (FORMAT_LIST.contains(newKey)) {
                            // 保存上一个key-value对
                            if (ObjectUtils.isNotEmpty(key) && ObjectUtils.isNotEmpty(value.toString())) {
                                // The previous pair is stored only when both key and value are
                                // non-empty. A key that appears twice keeps the later value.
                                metadata.put(key, value.toString());
                            }

                            // 开始新的key-value对
                            key = newKey;
                            // The value is kept exactly as written after trimming, including any
                            // surrounding quotes. This is why convertSkill strips quotes from the
                            // name itself.
                            value = new StringBuilder(line.substring(colonIndex + 1).trim());
                        } else {
                            // Continuation lines are joined with "\n" after trimming, so their
                            // indentation is lost.
                            value.append("\n").append(line);
                        }
                    } else {
                        // 如果当前有key，则添加到value
                        value.append("\n").append(line);
                    }
                }

                // 保存最后一个key-value对
                metadata.put(key, value.toString());
            } catch (Exception ex) {
                // A failure here leaves whatever pairs were stored before the exception.
                log.warn("Error parsing metadata: {}", metadataBlock, ex);
            }
        }
        // The map may be empty. convertSkill then rejects the skill because the name is missing.
        return metadata;
    }

    /**
     * createSkillByType
     *
     * @param name        name
     * @param description description
     * @param content     content
     * @return Skill
     */
    private static Skill createSkillByType(String name, String description, String content) {
        // Wraps the already validated parts in a Skill and makes no further checks.
        return new Skill(name, description, content);
    }

    /**
     * Scans one level only: each immediate subfolder holding a regular SKILL.md contributes that
     * file's path. The listing order is the order Files.list gives, which is unspecified.
     */
    private static List<Path> getSkillFilePaths(Path skillDir) {
        if (!Files.exists(skillDir) || !Files.isDirectory(skillDir)) {
            log.debug("Skill directory does not exist or is not a directory: {}", skillDir);
            // A missing directory, or a path that is not a directory, yields an immutable empty
            // list rather than an error.
            return Collections.emptyList();
        }

        List<Path> skillPaths = new ArrayList<>();
        // try-with-resources closes the directory stream. If opening the directory fails, the list
        // is returned empty.
        try (Stream<Path> subDirs = Files.list(skillDir)) {
            subDirs.filter(Files::isDirectory)
                .map(subDir -> subDir.resolve(SKILL_MD_FILENAME))
                .filter(Files::exists)
                .filter(Files::isRegularFile)
                .forEach(skillPaths::add);
        } catch (IOException e) {
            log.error("Error finding skill files in directory: {}", skillDir, e);
        }
        return skillPaths;
    }

    /**
     * Runs the same scan as getSkillFilePaths but returns each skill folder as a string, e.g.
     * "/home/u/skills/pdf". updateSkillCache compares these strings with each cached skill's
     * getLocation(), so both must be written the same way for a skill to count as present.
     */
    private static List<String> getSkillFilePathList(Path skillDir) {
        if (!Files.exists(skillDir) || !Files.isDirectory(skillDir)) {
            log.debug("Skill directory does not exist or is not a directory: {}", skillDir);
            return Collections.emptyList();
        }

        List<String> skillPaths = new ArrayList<>();
        try (Stream<Path> subDirs = Files.list(skillDir)) {
            subDirs.filter(Files::isDirectory)
                .map(subDir -> subDir.resolve(SKILL_MD_FILENAME))
                .filter(Files::exists)
                .filter(Files::isRegularFile)
                .forEach(path -> skillPaths.add(path.getParent().toString()));
        } catch (IOException e) {
            log.error("Error finding skill files in directory: {}", skillDir, e);
        }
        return skillPaths;
    }

    /**
     * getUpdateSkillMap
     *
     * @param skillDir      skillDir
     * @param skillCache    skillCache
     * @return Map<String, Skill> key: dir，value: skill
     */
    public static Map<String, Skill> getUpdateSkillMap(Path skillDir, Map<String, com.huawei.snap.chat.model
        .Skill> skillCache) {
        // Returns only new or changed skills, keyed by their folder path string. A skill whose
        // file is unchanged is left out, so callers merge the result into the cache rather than
        // replacing the cache with it.
        List<Path> skillFilePaths = getSkillFilePaths(skillDir);
        if (ObjectUtils.isEmpty(skillFilePaths)) {
            return new HashMap<>();
        }
        Map<String, Skill> skillTools = new HashMap<>();
        try {
            for (Path sp : skillFilePaths) {
                Path skillPath = sp.getParent();
                // FileTime.toString gives an ISO-8601 text. It is compared as plain text with the
                // lastModifyTime stored on the cached skill.
                String updateTime = Files.getLastModifiedTime(sp).toString();
                // The lookup uses the folder path string as the key, so a skill cached under any
                // other key form is treated as new.
                com.huawei.snap.chat.model.Skill skill = skillCache.get(skillPath.toString());
                // The condition reduces to two cases: not cached, or cached with a different
                // timestamp. A cached time T1 with a file now at T2 is re-parsed; a file still at
                // T1 is skipped.
                if ((ObjectUtils.isNotEmpty(skill) && !updateTime
                    .equals(skill.getLastModifyTime())) || ObjectUtils.isEmpty(skill)) {
                    Skill convertSkill = SkillUtils.convertSkill(sp);
                    if (ObjectUtils.isNotEmpty(convertSkill)) {
                        // Skills that fail to parse are left out, so any older cached entry for
                        // that folder stays in place.
                        skillTools.put(skillPath.toString(), convertSkill);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as reading the time of a file deleted during the scan, ends the
            // loop. Skills collected before that point are still returned.
            log.warn("get update skill cache {} failed, error is ", skillDir.toString(), e);
        }
        return skillTools;
    }

    /**
     * updateSkillStatus
     *
     * @param skillCache         skillCache
     * @param skillMap           skillMap
     * @param resultMap          resultMap
     * @param skillStatusFilePath skillStatusFilePath
     * @param skillDir           skillDir
     * @param level              level
     * @return Map<String, com.huawei.snap.chat.model.Skill>
     */
    public static Map<String, com.huawei.snap.chat.model.Skill> updateSkillStatus(
        Map<String, com.huawei.snap.chat.model.Skill> skillCache, Map<String, com.huawei.snap.chat.model
                .Skill> skillMap, Map<String, com.huawei.snap.chat.model.Skill> resultMap, Path skillStatusFilePath,
        Path skillDir,
        String level) {
        // The status map goes from skill name to status text. A copy is kept so the code can tell
        // whether anything changed.
        Map<String, String> skillStatusMap = new HashMap<>();
        Map<String, String> beforeStatusMap = new HashMap<>();
        try {
            // Creates an empty status file on first use. If the parent folder is missing, the
            // IOException is logged and both maps stay empty.
            if (!Files.exists(skillStatusFilePath)) {
                Files.createFile(skillStatusFilePath);
            }
            skillStatusMap = FileUtils.loadTextToMap(skillStatusFilePath);
            beforeStatusMap = new HashMap<>(skillStatusMap);
        } catch (IOException ex) {
            log.error("team skill status file {} load text to map error.", skillStatusFilePath);
        }
        // The order matters: vanished skills are first removed from the caches and the status map,
        // then updateSkillOpen works on the trimmed map, and only after that is the map written
        // back.
        updateSkillCache(getSkillFilePathList(skillDir), level, skillStatusMap, skillCache);
        SkillProjectService.updateSkillOpen(skillMap, resultMap, level, skillStatusMap);
        // The file is written only when entries differ. Map equality ignores order, so a reordered
        // but otherwise identical map causes no write.
        if (!Objects.equals(skillStatusMap, beforeStatusMap)) {
            updateSkillStatusFile(skillStatusFilePath, skillStatusMap);
        }
        // Returns the same resultMap object the caller passed in. Its contents are whatever
        // updateSkillOpen placed there.
        return resultMap;
    }

    /**
     * updateSkillCache
     *
     * @param skillFilePathList skillFilePathList
     * @param level             level
     * @param skillStatusMap    skillStatusMap
     * @param skillCache        skillCache
     */
    public static void updateSkillCache(List<String> skillFilePathList, String level,
        Map<String, String> skillStatusMap, Map<String, com.huawei.snap.chat.model.Skill> skillCache) {
        // The first pass prunes the cache passed in. Project callers pass their project map. Other
        // levels pass an empty map, and a null project map is also treated as empty, so the pass
        // is skipped for them.
        if (ObjectUtils.isNotEmpty(skillCache)) {
            List<String> removeProjectSkillKey = new ArrayList<>();
            // Only entries whose type equals the given level are examined, so one level's refresh
            // never prunes another level's skills.
            skillCache.entrySet()
                .stream()
                .filter(entry -> level.equals(entry.getValue().getType()))
                .forEach(skillEntry -> {
                    com.huawei.snap.chat.model.Skill skill = skillEntry.getValue();
                    // The removal key is rebuilt as the skill's path joined with its name. Path
                    // "/home/u/skills" and name "pdf" give "/home/u/skills/pdf", the same form as
                    // the folder keys from getUpdateSkillMap.
                    String key = Path.of(skill.getPath()).resolve(skill.getName()).toString();
                    // A skill whose location is no longer among the scanned folders counts as
                    // deleted. Its key is queued for removal and its name is dropped from the
                    // status map.
                    if (!skillFilePathList.contains(skill.getLocation())) {
                        removeProjectSkillKey.add(key);
                        skillStatusMap.remove(skill.getName());
                    }
                });
            // Removal waits until the stream has finished, so the map is not changed while its
            // entries are being traversed.
            removeProjectSkillKey.forEach(skillCache::remove);
        }
        List<String> removeSkillKey = new ArrayList<>();
        // The second pass applies the same rule to the shared global cache. It runs for every
        // level, including project.
        SkillApplicationService.skillCache
            .entrySet()
            .stream()
            .filter(entry -> level.equals(entry.getValue().getType()))
            .forEach(skillEntry -> {
                com.huawei.snap.chat.model.Skill skill = skillEntry.getValue();
                String key = Path.of(skill.getPath()).resolve(skill.getName()).toString();
                if (!skillFilePathList.contains(skill.getLocation())) {
                    removeSkillKey.add(key);
                    skillStatusMap.remove(skill.getName());
                }
            });
        // Uses the same deferred removal as the first pass.
        removeSkillKey.forEach(SkillApplicationService.skillCache::remove);
    }

    /**
     * updateSkillStatusFile
     *
     * @param skillStatusFilePath skillStatusFilePath
     * @param skillStatusMap      skillStatusMap
     */
    public static void updateSkillStatusFile(Path skillStatusFilePath, Map<String, String> skillStatusMap) {
        try {
            // On a write failure the error is only logged. The in-memory status stays as it was,
            // so memory and file can differ until the next successful write.
            SkillSetting.writeSkillStatusToFile(skillStatusMap, skillStatusFilePath);
        } catch (IOException e) {
            log.error("skill status file {} update failed.", skillStatusFilePath);
        }
    }

    /**
     * 检查并更新企业级skills
     *
     * @param project      Project instance for sending messages to webview
     * @param isSync isSync
     */
    public static void checkAndUpdateEnterpriseSkill(Project project, boolean isSync) {
        log.info("start to checkAndUpdateEnterpriseSkill");
        // Only a synchronous call starts the application service, and only when its team update
        // flag is false. A failure there is logged and the refresh continues.
        if (isSync && !SkillApplicationService.getInstance().isUpdateTeamSkill) {
            try {
                SkillApplicationService.getInstance().start();
            } catch (Exception e) {
                log.error("[loadSkillServiceAsync] failed to load skill: ", e);
            }
        }
        // Team skills are read from the "cache/team/skills" folder under the user-level root in
        // the home directory. The status file is resolved from getEnterpriseSKillPath instead.
        Path skillDir = Path.of(System.getProperty("user.home"))
            .resolve(VersionUtil.getUserLevelRootName())
            .resolve("cache")
            .resolve(ENTERPRISE_LEVEL)
            .resolve("skills");
        // The comparison is made against the global cache, so unchanged team skills are not parsed
        // again.
        Map<String, Skill> skillTools = getUpdateSkillMap(skillDir, SkillApplicationService.skillCache);
        Map<String, com.huawei.snap.chat.model.Skill> skillMap =
            SkillProjectService.converterSkillTool(skillTools, skillDir);
        Path skillStatusFilePath = SkillApplicationService.getEnterpriseSKillPath().resolve("TeamSkillStatus.txt");
        // A fresh empty map is passed as the first cache, so only the global cache is pruned for
        // this level.
        Map<String, com.huawei.snap.chat.model.Skill>
            resultMap = updateSkillStatus(new HashMap<>(), skillMap, new HashMap<>(),
            skillStatusFilePath, skillDir, ENTERPRISE_LEVEL);
        if (!resultMap.isEmpty()) {
            // putAll replaces any existing entry with the same key, so updated skills overwrite
            // their older cached versions.
            SkillApplicationService.skillCache.putAll(resultMap);
        }
        // send message
        if (isSync) {
            // After an asynchronous, recursive refresh of all local file-system roots finishes, a
            // success message is sent to the project's webview. checkAndUpdateSkill passes isSync
            // as false, so that path sends no message.
            RefreshQueue.getInstance().refresh(true, true, () -> SkillSetting.sendMessage(project,
                SkillOperateResult.success(ChatMessagePostType.RETURN_REFRESH_SKILL_RESULT.getType(),
                    I18nBundle.message("skill.successfully.refresh"))), ManagingFS.getInstance().getLocalRoots());
        }
        // This is logged whether or not the refresh succeeded, because exceptions from start()
        // were caught above.
        log.info("end to checkAndUpdateEnterpriseSkill");
    }


    /**
     * 检查并更新用户级别skills
     */
    public static void checkAndUpdateUserSkill() {
        // User skills are read from the "skills" folder under the user-level root in the home
        // directory. The steps that follow match the team level, without the service start or the
        // message.
        Path skillDir = Path.of(System.getProperty("user.home"))
            .resolve(VersionUtil.getUserLevelRootName())
            .resolve("skills");
        Map<String, Skill> skillTools = getUpdateSkillMap(skillDir, SkillApplicationService.skillCache);
        Map<String, com.huawei.snap.chat.model.Skill> skillMap =
            SkillProjectService.converterSkillTool(skillTools, skillDir);
        // Each level keeps its own status file, so user skill statuses are stored separately from
        // team and system ones.
        Path skillStatusFilePath = SkillApplicationService.getUserSkillPath().resolve("UserSkillStatus.txt");
        Map<String, com.huawei.snap.chat.model.Skill>
            resultMap = updateSkillStatus(new HashMap<>(), skillMap, new HashMap<>(),
            skillStatusFilePath, skillDir, USER_LEVEL);
        if (!resultMap.isEmpty()) {
            SkillApplicationService.skillCache.putAll(resultMap);
        }
    }

    /**
     * 检查并更新系统级别skills
     */
    public static void checkAndUpdateSystemSkill() {
        // The IDE name and version become a folder name. Every character that is not an ASCII
        // letter, a digit, a dot or a CJK ideograph in U+4E00 to U+9FA5 is stripped, so "My IDE
        // 2.1 (x)" becomes "MyIDE2.1x".
        Path skillDir = Path.of(System.getProperty("user.home"))
            .resolve(VersionUtil.getUserLevelRootName())
            .resolve("cache")
            .resolve(SYSTEM_LEVEL)
            .resolve(PluginInfoUtils.getIdeNameVersion().replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", ""))
            .resolve("skills");
        Map<String, Skill> skillTools = getUpdateSkillMap(skillDir, SkillApplicationService.skillCache);
        Map<String, com.huawei.snap.chat.model.Skill> skillMap =
            SkillProjectService.converterSkillTool(skillTools, skillDir);
        // The status file is resolved from getSystemSKillPath, not from the scanned folder.
        Path skillStatusFilePath = SkillApplicationService.getSystemSKillPath().resolve("SystemSkillStatus.txt");
        Map<String, com.huawei.snap.chat.model.Skill> resultMap =
            updateSkillStatus(new HashMap<>(), skillMap, new HashMap<>(),
                skillStatusFilePath, skillDir, SYSTEM_LEVEL);
        if (!resultMap.isEmpty()) {
            // The merge happens only when resultMap has entries, so an empty result leaves the
            // global cache untouched.
            SkillApplicationService.skillCache.putAll(resultMap);
        }
    }

    /**
     * 检查并更新项目级别skills
     *
     * @param project 当前项目
     */
    public static void checkAndUpdateProjectSkill(Project project) {
        // Without a base path there is no project folder to scan, so the method returns before
        // touching any cache.
        if (project == null || project.getBasePath() == null) {
            log.warn("Invalid project or base path");
            return;
        }

        // Project skills live under the project root in a per-product folder, then "skills".
        Path skillDir = Path.of(project.getBasePath())
            .resolve(VersionUtil.getProjectLevelRootName())
            .resolve("skills");
        // This is the project's own cache map from projectSkillCache. It is used both for change
        // detection and for pruning.
        Map<String, com.huawei.snap.chat.model.Skill> skillMap =
            SkillApplicationService.projectSkillCache.get(project);
        Map<String, Skill> skillTools = getUpdateSkillMap(skillDir, skillMap);
        Map<String, com.huawei.snap.chat.model.Skill> converterSkillTool =
            SkillProjectService.converterSkillTool(skillTools, skillDir);
        // The status file sits inside the skills folder itself. getSkillFilePaths only considers
        // subfolders, so the file is never taken for a skill.
        Path skillStatusFilePath = skillDir.resolve("ProjectSkillStatus.txt");
        // The project map is passed as the first cache, so vanished project skills are pruned from
        // both the project map and the global cache.
        Map<String, com.huawei.snap.chat.model.Skill> resultMap = updateSkillStatus(skillMap, converterSkillTool,
            new HashMap<>(), skillStatusFilePath, skillDir, PROJECT_LEVEL);
        if (!resultMap.isEmpty()) {
            // Merges into the same map object, then stores it back under the project.
            skillMap.putAll(resultMap);
            SkillApplicationService.projectSkillCache.put(project, skillMap);
        }
    }

    /**
     * 检查并更新skills
     *
     * @param project Project instance for sending messages to webview
     * @param isUpdateTeamSkill whether to update team skills as well
     */
    public static void checkAndUpdateSkill(Project project, boolean isUpdateTeamSkill) {
        // Runs team (optional, with no message), system, user and project refreshes in that order.
        // An exception in one step skips the steps after it; for example, a system failure leaves
        // user and project skills unrefreshed.
        try {
            log.info("start to checkAndUpdateSkill");
            if (isUpdateTeamSkill) {
                checkAndUpdateEnterpriseSkill(project, false);
            }
            checkAndUpdateSystemSkill();
            checkAndUpdateUserSkill();
            checkAndUpdateProjectSkill(project);
            log.info("end to checkAndUpdateSkill");
        } catch (Exception e) {
            log.warn("checkAndUpdateSkill failed, the error is {}", e.getMessage(), e);
        }
    }

    /**
     * load skill
     *
     * @param skillPath skillPath
     * @return Map<String, Skill>
     */
    public static Map<String, Skill> loadSkillMetadata(String skillPath) {
        // Keys the result by skill name rather than by path. Since convertSkill requires the name
        // to equal the folder name, and folder names are unique within one directory, putIfAbsent
        // never meets a duplicate here.
        Path skillPathDir = Path.of(skillPath);
        List<Path> skillFilePaths = getSkillFilePaths(skillPathDir);
        Map<String, Skill> newSkill = new HashMap<>();
        // An empty or missing directory yields an empty mutable map.
        if (skillFilePaths.isEmpty()) {
            return new HashMap<>();
        }
        for (Path sp : skillFilePaths) {
            Skill skill = convertSkill(sp);
            if (skill != null) {
                newSkill.putIfAbsent(skill.getName(), skill);
            }
        }
        return newSkill;
    }

    /**
     * check team skill
     */
    public static void checkTeamSkill() {
        // Acts as a one-shot step. Every normal exit sets the flag to "true", so later calls
        // return at once while the flag stays set.
        synchronized (LOCK) {
            if ("true".equalsIgnoreCase(UpdateTeamSkillStatus.getInstance().updateTeamSkillStatus)) {
                return;
            }
            Path skillStatusFilePath = SkillApplicationService.getEnterpriseSKillPath().resolve("TeamSkillStatus.txt");
            // Without a status file there are no statuses to change, so the step is marked done
            // immediately.
            if (!Files.exists(skillStatusFilePath)) {
                UpdateTeamSkillStatus.getInstance().updateTeamSkillStatus = "true";
                log.info("team skill status file {} is not exist", skillStatusFilePath);
                return;
            }
            // Team skills are keyed by name, and the status map is looked up with the same name.
            Map<String, Skill> skillTools = getTeamSkillList();
            Map<String, String> skillStatusMap = new HashMap<>();
            try {
                skillStatusMap = FileUtils.loadTextToMap(skillStatusFilePath);
            } catch (IOException ex) {
                log.error("team skill status file {} load text to map error.", skillStatusFilePath);
            }
            AtomicBoolean needUpdateStatus = new AtomicBoolean(true);
            Map<String, String> finalSkillStatusMap = skillStatusMap;
            // Only skills whose names match SKILL_NAME_PATTERN are checked.
            skillTools.entrySet()
                .stream()
                .filter(SkillUtils::filterSkillName)
                .forEach(entry -> {
                    String key = entry.getKey();
                    // A legal skill whose status reads "false" in any letter case counts as
                    // closed. A missing entry or any other value counts as open.
                    if ("false".equalsIgnoreCase(finalSkillStatusMap.get(key))) {
                        // 当存在关闭时，不需要操作
                        needUpdateStatus.set(false);
                    }
                });
            // If at least one checked skill is already closed, the file is left as it is.
            if (!needUpdateStatus.get()) {
                UpdateTeamSkillStatus.getInstance().updateTeamSkillStatus = "true";
                log.info("team skill status is not all open, map is {}", skillStatusMap.toString());
                return;
            }
            // Otherwise every entry in the status map is set to "false", including entries for
            // names not found on disk. {a=true, b=true} becomes {a=false, b=false}.
            skillStatusMap.replaceAll((key, value) -> "false");
            try {
                SkillSetting.writeSkillStatusToFile(skillStatusMap, skillStatusFilePath);
                log.info("team skill status update close , map is {}", skillStatusMap.toString());
            } catch (IOException e) {
                log.error("[SkillUtil] skill status file {} update failed.", skillStatusFilePath);
            }
            // The flag is set even when the write failed, so the reset is not retried while the
            // flag stays "true".
            UpdateTeamSkillStatus.getInstance().updateTeamSkillStatus = "true";
        }
    }

    /**
     * filterSkillName
     *
     * @param entry entry
     * @return boolean
     */
    public static boolean filterSkillName(Map.Entry<String, Skill> entry) {
        // The key is used only for logging. The check applies to the skill's own name, which in
        // getTeamSkillList is the same string as the key.
        String key = entry.getKey();
        // matches() requires the whole name to fit the pattern, not just a part of it.
        boolean isLegal = SkillSetting.SKILL_NAME_PATTERN.matcher(entry.getValue().getName()).matches();
        if (!isLegal) {
            log.info("filter skill is illegal name = {}", key);
        }
        return isLegal;
    }

    /**
     * remove team skill
     */
    public static void removeTeamSkill(List<SkillSearchResponse> teamSkillCollect) {
        // teamSkillCollect lists the team skills to keep. Every local team skill not named in it
        // has its folder deleted and its version entry dropped. With local a, b, c and the list
        // [a], the folders b and c are removed. A null or empty list removes every local team
        // skill.
        synchronized (DELETE_SKILL_LOCK) {
            try {
                if (ObjectUtils.isEmpty(teamSkillCollect)) {
                    teamSkillCollect = new ArrayList<>();
                }
                Path skillDir = SkillApplicationService.getEnterpriseSKillPath();
                Map<String, Skill> skillTools = getTeamSkillList();
                String skillVersionFilePath = skillDir.resolve(SKILL_VERSION_TXT).toString();
                File skillVersionFile = new File(skillVersionFilePath);
                // Creates the version file on first use. If the enterprise folder is missing, the
                // creation fails and the outer catch abandons the whole removal.
                if (!skillVersionFile.exists()) {
                    Files.createFile(skillVersionFile.toPath());
                }
                Path skillVersionPath = Path.of(skillVersionFilePath);
                Map<String, String> teamSkillVersionMap = FileUtils.loadTextToMap(skillVersionPath);
                List<String> teamSkillNameList = teamSkillCollect.stream()
                    .map(SkillSearchResponse::getName)
                    .collect(Collectors.toList());
                log.info("team skill list is {}", teamSkillNameList.toString());
                // Removes entries by name from a map keyed by name. Names that are not present
                // locally are ignored.
                teamSkillCollect.forEach(skillSearchResponse -> skillTools.remove(skillSearchResponse.getName()));
                skillTools.keySet().stream().forEach(key -> {
                    // The folder path is the enterprise folder plus the name. This works because
                    // convertSkill only accepts skills whose name equals their folder name.
                    Path teamSkillPath = skillDir.resolve(key);
                    try {
                        // 删除目录
                        deleteDirectory(teamSkillPath);
                        // The version entry is removed only after a successful delete. A failed
                        // delete keeps both the folder and its entry.
                        teamSkillVersionMap.remove(key);
                    } catch (Exception e) {
                        log.warn("delete unexist team skill {} failed", teamSkillPath.toString());
                    }
                });
                // The version file is rewritten completely, with no append, as UTF-8 key=value
                // lines. An empty map leaves an empty file.
                List<String> writeSkillVersionList = new ArrayList<>();
                if (!teamSkillVersionMap.isEmpty()) {
                    List<String> oldSkillVersionList = teamSkillVersionMap.entrySet()
                        .stream()
                        .map(entry -> {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            return key + "=" + value; // 返回格式化的字符串
                        })
                        .collect(Collectors.toList());
                    writeSkillVersionList.addAll(oldSkillVersionList);
                }
                org.apache.commons.io.FileUtils.writeLines(skillVersionPath.toFile(), StandardCharsets.UTF_8.name(),
                    writeSkillVersionList, false);
            } catch (Exception e) {
                // Any failure stops the method here. Folders already deleted stay deleted, and the
                // version file may not be rewritten.
                log.warn("remove team skill {} failed", e.getMessage(), e);
            }
        }
    }

    /**
     * getTeamSkillList
     *
     * @return Map<String, Skill>
     */
    public static Map<String, Skill> getTeamSkillList() {
        // Team skills are read from getEnterpriseSKillPath and keyed by skill name through
        // loadSkillMetadata.
        Path skillDir = SkillApplicationService.getEnterpriseSKillPath();
        return loadSkillMetadata(skillDir.toString());
    }

    /**
     * deleteDirectory
     *
     * @param path path
     * @throws IOException IOException
     */
    public static void deleteDirectory(Path path) throws IOException {
        // Deletes depth-first. Each file is deleted when visited, and each folder after its
        // contents. Symbolic links are not followed, so a link is removed rather than its target.
        // A missing path throws NoSuchFileException, and a path to a single file deletes just that
        // file.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // 删除文件
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            // exc is ignored. If a folder could not be listed, deleting it fails because it is not
            // empty, and the IOException reaches the caller.
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // 删除目录
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Simple skill representation for agent tool
     */
    public static class Skill {
        /**
         * The name always equals the skill's folder name. The description has a leading ">" and
         * all newlines removed. The content is the body after the front matter, with leading
         * whitespace stripped.
         */
        private final String name;
        private final String description;
        private final String content;

        /**
         * Skill
         *
         * @param name        name
         * @param description description
         * @param content     content
         */
        public Skill(String name, String description, String content) {
            this.name = name;
            this.description = description;
            this.content = content;
        }

        /**
         * getName
         *
         * @return name
         */
        public String getName() {
            return name;
        }

        /**
         * getDescription
         *
         * @return description
         */
        public String getDescription() {
            return description;
        }

        /**
         * getContent
         *
         * @return content
         */
        public String getContent() {
            return content;
        }
    }
}
