/*
 * Loads skill definitions from SKILL.md files, parses their front-matter metadata and keeps them
 * in a static map that every instance shares. It also renders the cached skills as prompt text for
 * a model. initializeSkills scans the enterprise, project (only in the Project overload), user and
 * system directories in that order, and the first skill seen under a name wins. Afterwards the
 * shared cache holds exactly that set. description, listSkills and listSkillsName read the cache
 * to build listings, while skill looks up one entry by name and wraps its body in the result
 * template. Readers see an empty cache, or the last loaded one, until initializeSkills has run.
 */
package com.huawei.snap.chat.agent.codeagent.tools.common;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huaweicloud.devspore.tools.core.ValidationResult;
import com.huaweicloud.devspore.tools.util.PathUtils;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Tool that loads skills from SKILL.md files and exposes them to AI models
 */
public class ListSkillTool {

    /**
     * The single %s receives the skill blocks from formatSkillDescription, joined by newlines. The
     * {name} inside the command-message text is literal text, not a format placeholder.
     */
    public static final String DEFAULT_DESCRIPTION =
            "Execute a skill within the main conversation\n\n"
                    + "<skills_instructions>\n"
                    + "When users ask you to perform tasks, check if any of the available skills below can help "
                    + "complete the task more effectively. Skills provide specialized capabilities and domain "
                    + "knowledge.\n\n"
                    + "How to use skills:\n"
                    + "- Invoke skills using this tool with the skill name only (no arguments)\n"
                    + "- When you invoke a skill, you will see <command-message>The \"{name}\" skill is "
                    + "loading</command-message>\n"
                    + "- The skill's prompt will expand and provide detailed instructions on how to complete the "
                    + "task\n"
                    + "- Examples:\n"
                    + "  - `skill: \"pdf\"` - invoke the pdf skill\n"
                    + "  - `skill: \"xlsx\"` - invoke the xlsx skill\n"
                    + "  - `skill: \"ms-office-suite:pdf\"` - invoke using fully qualified name\n\n"
                    + "Important:\n"
                    + "- Only use skills listed in <available_skills> below\n"
                    + "- Do not invoke a skill that is already running\n"
                    + "- Do not use this tool for built-in CLI commands (like /help, /clear, etc.)\n"
                    + "</skills_instructions>\n\n"
                    + "<available_skills>\n"
                    + "%s\n"
                    + "</available_skills>\n";

    /**
     * The placeholders take, in order, the name, the description, the type shown in parentheses,
     * and the location. A user skill named pdf gives "... (user)" and location "user", while a
     * project skill gives "(project)" with location "managed".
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
     * The placeholders are the skill name twice, the absolute path of the skill's directory as its
     * base directory, and the body text after the front matter.
     */
    public static final String SKILL_RESULT_TEMPLATE = "<command-message>The \"%s\" skill is running</command-message>\n"
            + "<command-name>%s</command-name> Base directory for this skill: %s\n\n"
            + "%s";

    /**
     * These level strings tag where a skill came from, select the factory in createSkillByType and
     * appear in log messages.
     */
    public static final String ENTERPRISE_LEVEL = "enterprise";

    public static final String PROJECT_LEVEL = "project";

    public static final String USER_LEVEL = "user";

    public static final String SYSTEM_LEVEL = "system";


    /**
     * List of available skills cache
     */
    private static final Map<String, Skill> SKILL_CACHE = new ConcurrentHashMap<>();

    /**
     * Pattern for metadata parsing
     */
    private static final Pattern PATTERN = Pattern.compile("^---\\s*$(.*?)^---\\s*$(.*)",
            Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * A skill is found only when a file with exactly this name sits directly inside a subdirectory
     * of a scanned skills directory.
     */
    private static final String SKILL_MD_FILENAME = "SKILL.md";

    /**
     * Holds no instance state, so every instance reads and refreshes the same static SKILL_CACHE.
     */
    public ListSkillTool() {

    }

    /**
     * Refreshes the shared cache from all four levels, including the project's own skills
     * directory.
     */
    public void initializeSkills(Project project) {
        // Handle possible null project
        if (project == null) {
            LogUtil.warn("Project is null, cannot initialize skills");
            // Returning here leaves the cache untouched, so previously loaded skills stay
            // available.
            return;
        }
        // The order of these calls sets precedence because loadSkillFromLevel uses putIfAbsent. If
        // "pdf" exists in both the user and system directories, the user copy is kept.
        Map<String, Skill> newSkills = new HashMap<>();
        loadSkillFromLevel(getEnterpriseSkillPaths(), ENTERPRISE_LEVEL, newSkills);
        loadSkillFromLevel(getProjectSkillPaths(project), PROJECT_LEVEL, newSkills);
        loadSkillFromLevel(getUserSkillPaths(), USER_LEVEL, newSkills);
        loadSkillFromLevel(getSystemSkillPaths(), SYSTEM_LEVEL, newSkills);

        // Update skills cache
        SKILL_CACHE.putAll(newSkills);
        // New entries are put first and stale names removed afterwards, so a skill present in both
        // the old and new scans is never absent from the map during a refresh. If nothing was
        // found, the cache ends up empty.
        SKILL_CACHE.keySet().retainAll(newSkills.keySet());
    }

    /**
     * Same refresh without the project level, so any project skills loaded earlier are dropped by
     * the retainAll below; precedence is enterprise, then user, then system.
     */
    public void initializeSkills() {
        Map<String, Skill> newSkills = new HashMap<>();
        loadSkillFromLevel(getEnterpriseSkillPaths(), ENTERPRISE_LEVEL, newSkills);
        loadSkillFromLevel(getUserSkillPaths(), USER_LEVEL, newSkills);
        loadSkillFromLevel(getSystemSkillPaths(), SYSTEM_LEVEL, newSkills);

        // Update skills cache
        SKILL_CACHE.putAll(newSkills);
        SKILL_CACHE.keySet().retainAll(newSkills.keySet());
    }

    /**
     * Adds each valid skill under its name unless an earlier level already supplied that name.
     * Files that convertSkill rejects are skipped. Because a skill's name must equal its directory
     * name, names within one level cannot collide.
     */
    private void loadSkillFromLevel(List<Path> skillPaths, String level, Map<String, Skill> newSkill) {
        if (skillPaths.isEmpty()) {
            LogUtil.info("No {} skill files found", level);
            return;
        }
        for (Path skillPath : skillPaths) {
            Skill skill = convertSkill(skillPath, level);
            if (skill != null) {
                newSkill.putIfAbsent(skill.getName(), skill);
            }
        }
    }

    /**
     * Get description of the tool for AI models
     *
     * @return Description string
     */
    public String description() {
        // With nothing loaded, the available_skills section is left blank but the instructions are
        // still returned.
        if (SKILL_CACHE.isEmpty()) {
            return String.format(DEFAULT_DESCRIPTION, "");
        }

        // The listing follows the ConcurrentHashMap's iteration order, which is neither load order
        // nor alphabetical.
        List<String> skillDescriptions = SKILL_CACHE.values()
                .stream()
                .map(this::formatSkillDescription)
                .collect(Collectors.toList());

        return String.format(DEFAULT_DESCRIPTION, String.join("\n", skillDescriptions));
    }

    /**
     * Fills SKILL_DESCRIPTION_TEMPLATE with the name, the description, the type and the location.
     */
    private String formatSkillDescription(Skill skill) {
        return String.format(SKILL_DESCRIPTION_TEMPLATE,
                skill.getName(), skill.getDescription(), skill.getType(), skill.getLocation());
    }

    /**
     * Same as description() but keeps only skills whose exact name is in skillNameList. Listed
     * names that are not cached are ignored, and if none match, the result equals the empty
     * listing.
     */
    public String description(List<String> skillNameList) {
        if (SKILL_CACHE.isEmpty()) {
            return String.format(DEFAULT_DESCRIPTION, "");
        }

        List<String> skillDescriptions = SKILL_CACHE.values()
                .stream()
                .filter(skill -> skillNameList.contains(skill.getName()))
                .map(this::formatSkillDescription)
                .collect(Collectors.toList());

        return String.format(DEFAULT_DESCRIPTION, String.join("\n", skillDescriptions));
    }

    /**
     * Scans a directory for skill files (SKILL.md) in subdirectories
     * @param skillDir The directory to scan
     * @return List of paths to skill files
     */
    private static List<Path> getSkillFilePaths(Path skillDir) {
        // A missing path or a plain file yields an empty list, which loadSkillFromLevel reports as
        // no skill files at that level.
        if (!Files.exists(skillDir) || !Files.isDirectory(skillDir)) {
            LogUtil.debug("Skill directory does not exist or is not a directory: {}", skillDir);
            return Collections.emptyList();
        }

        List<Path> skillPaths = new ArrayList<>();

        // Files.list reads one level only, so skills/pdf/SKILL.md is found but skills/SKILL.md and
        // skills/a/b/SKILL.md are not. The try-with-resources closes the directory stream.
        try (Stream<Path> pathStream = Files.list(skillDir)) {
            pathStream
                    .filter(Files::isDirectory) // Only consider subdirectories
                    .forEach(subDir -> {
                        Path skillFile = subDir.resolve(SKILL_MD_FILENAME);
                        if (Files.exists(skillFile) && Files.isRegularFile(skillFile)) {
                            skillPaths.add(skillFile);
                        }
                    });
        } catch (Exception e) {
            // Any failure is logged and the paths gathered before it are still returned.
            LogUtil.error("Error finding skill files in directory: {}", skillDir, e);
        }

        return skillPaths;
    }


    /**
     * Gets enterprise skill paths
     *
     * @return List of enterprise skill paths
     */
    private List<Path> getEnterpriseSkillPaths() {
        // Resolves to the home directory, then the user-level root, then cache/team/skills.
        Path skillDir = Path.of(System.getProperty("user.home"))
                .resolve(VersionUtil.getUserLevelRootName())
                .resolve("cache")
                .resolve("team")
                .resolve("skills");
        return getSkillFilePaths(skillDir);
    }

    /**
     * Gets project skill paths
     *
     * @param project The project
     * @return List of project skill paths
     */
    private List<Path> getProjectSkillPaths(Project project) {
        if (project == null || project.getBasePath() == null) {
            LogUtil.warn("Invalid project or base path");
            return Collections.emptyList();
        }

        // Resolves to the project base path, then the project-level root, then skills.
        Path skillDir = Path.of(project.getBasePath())
                .resolve(VersionUtil.getProjectLevelRootName())
                .resolve("skills");
        return getSkillFilePaths(skillDir);
    }

    /**
     * Gets user skill paths
     *
     * @return List of user skill paths
     */
    private List<Path> getUserSkillPaths() {
        // Resolves to the home directory, then the user-level root, then skills.
        Path skillDir = Path.of(System.getProperty("user.home"))
                .resolve(VersionUtil.getUserLevelRootName())
                .resolve("skills");
        return getSkillFilePaths(skillDir);
    }

    /**
     * Gets system skill paths
     *
     * @return List of system skill paths
     */
    private List<Path> getSystemSkillPaths() {
        // The IDE name and version are stripped of every character other than ASCII letters,
        // digits, dots and CJK ideographs, so "Abc 1.2" becomes the folder name "Abc1.2".
        Path skillDir = Path.of(System.getProperty("user.home"))
                .resolve(VersionUtil.getUserLevelRootName())
                .resolve("cache")
                .resolve("system")
                .resolve(PluginInfoUtils.getIdeNameVersion().replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", ""))
                .resolve("skills");
        return getSkillFilePaths(skillDir);
    }

    /**
     * Executes a skill by its name
     *
     * @param skillName The name of the skill to execute
     * @return result
     */
    public String skill(String skillName) {
        // Always returns text instead of throwing. The result is a validation message, a not-found
        // message, the error message of any exception, or the expanded skill.
        try {
            // Validate input
            ValidationResult validationResult = validateInput(skillName);
            if (!validationResult.isValid()) {
                return "Validation failed: " + validationResult.getMessage();
            }

            // The lookup is exact and case-sensitive on the untrimmed name, so " pdf" passes
            // validation but is not found.
            Skill skill = call(skillName);
            if (skill == null) {
                return "Skill not found: " + skillName;
            }

            return generateResultMessage(skill);
        } catch (Exception e) {
            LogUtil.error("Error executing skill", e);
            return "Error executing skill: " + e.getMessage();
        }
    }

    /**
     * Lists skills that have no language or match the given language
     *
     * @param language The language to match
     * @return List of formatted skill descriptions
     */
    public List<String> listSkills(String language) {
        // Skills with a blank language are kept for every requested language, and the rest must
        // match it exactly.
        try {
            return SKILL_CACHE.values()
                    .stream()
                    .filter(skill -> StringUtils.isBlank(skill.getLanguage())
                            || language.equals(skill.getLanguage()))
                    .map(this::formatSkillDescription)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LogUtil.error("Error executing listSkills", e);
            return new LinkedList<>();
        }
    }

    /**
     * Lists the names of skills matching the given language
     *
     * @param language The language to match
     * @return List of skill names
     */
    public List<String> listSkillsName(String language) {
        // Unlike listSkills, only exact language matches are returned, so skills with a blank
        // language are left out. Errors produce an empty list.
        try {
            return SKILL_CACHE.values()
                    .stream()
                    .filter(skill -> language.equals(skill.getLanguage()))
                    .map(Skill::getName)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LogUtil.error("Error executing listSkillsName", e);
            return new LinkedList<>();
        }
    }

    /**
     * Validates the input for skill execution
     *
     * @param skillName The input to validate
     * @return ValidationResult
     */
    public static ValidationResult validateInput(String skillName) {
        // Null, empty and whitespace-only names fail, while any other string passes even if no
        // skill has that name.
        if (skillName == null || skillName.trim().isEmpty()) {
            return ValidationResult.failure("Skill name cannot be empty", 1);
        }
        return ValidationResult.success();
    }

    /**
     * Invokes a skill by name
     *
     * @param skillName The name of the skill
     * @return The skill information
     */
    public static Skill call(String skillName) {
        // Find the skill by name
        return SKILL_CACHE.get(skillName);
    }

    /**
     * Generates a result message for the tool
     *
     * @param skill The skill to invoke
     * @return The result message
     */
    public static String generateResultMessage(Skill skill) {
        // Uses the skill's directory path as the base directory so the model can resolve files
        // that sit next to SKILL.md.
        return String.format(SKILL_RESULT_TEMPLATE,
                skill.getName(), skill.getName(), skill.getPath(), skill.getContent());
    }

    /**
     * Reads one SKILL.md and returns a Skill of the given level, or null when the file is
     * unreadable or its metadata is invalid.
     */
    public Skill convertSkill(Path skillPath, String type) {
        try {
            Path skillDir = skillPath.getParent();
            // The containing directory's name is the only accepted skill name.
            String expectedSkillName = skillDir.getFileName().toString();
            // Converting CRLF to LF gives the multiline anchors in PATTERN plain \n line ends to
            // work with.
            String skillMdContent = PathUtils.normalizeLineEndings(Files.readString(skillPath), "LF");
            // Drops a leading byte order mark so the first "---" line begins a line and can open
            // the metadata block.
            if (skillMdContent.startsWith("\uFEFF")) {
                skillMdContent = skillMdContent.substring(1);
            }

            // find() takes the first line that is just "---" as the opener and the next such line
            // as the closer. For "---\nname: pdf\ndescription: Read PDFs\n---\n\nBody", group 1
            // holds the two key lines and the content becomes "Body".
            Matcher matcher = PATTERN.matcher(skillMdContent);
            if (!matcher.find()) {
                LogUtil.error("Invalid skill metadata format in file: {}", skillPath);
                return null;
            }

            String metadata = matcher.group(1);
            Map<String, String> skillMetadata = parseMetadata(metadata);
            String skillName = skillMetadata.get("name");
            String description = skillMetadata.get("description");
            String language = skillMetadata.get("language");

            // An absent name is rejected as well. Directory "pdf" with "name: PDF" fails because
            // the comparison is case-sensitive.
            if (skillName == null || !skillName.equals(expectedSkillName)) {
                LogUtil.error("Skill name '{}' does not match directory name '{}' in file: {}",
                        skillName, expectedSkillName, skillPath);
                return null;
            }
            // Only a missing key is rejected, so "description:" with nothing after it is accepted
            // as an empty description.
            if (description == null) {
                LogUtil.error("Missing description in skill metadata: {}", skillPath);
                return null;
            }

            // Only leading whitespace and blank lines of the body are removed, and trailing text
            // is kept as written.
            String content = matcher.group(2).replaceFirst("^\\s*", "");
            return createSkillByType(skillName, description, language, content, skillDir, type);
        } catch (IOException e) {
            LogUtil.error("Error loading skill file: {}", skillPath, e);
            return null;
        }
    }

    /**
     * Creates a Skill object based on the specified type
     *
     * @param name Skill name
     * @param description Skill description
     * @param language Skill language
     * @param content Skill content
     * @param path Skill path
     * @param type Skill type (enterprise, project, user, system)
     * @return Skill object
     */
    private Skill createSkillByType(String name, String description, String language,
            String content, Path path, String type) {
        // This is the absolute path of the skill's directory, not of SKILL.md itself.
        String absolutePath = path.toAbsolutePath().toString();

        switch (type) {
            case ENTERPRISE_LEVEL:
                return Skill.enterpriseSkill(name, description, language, content, absolutePath);
            case PROJECT_LEVEL:
                return Skill.projectSkill(name, description, language, content, absolutePath);
            case USER_LEVEL:
                return Skill.userSkill(name, description, language, content, absolutePath);
            case SYSTEM_LEVEL:
                return Skill.systemSkill(name, description, language, content, absolutePath);
            default:
                // A level string that is not one of the four constants still yields a skill,
                // tagged as a user skill.
                LogUtil.warn("Unknown skill type: {}, defaulting to user skill", type);
                return Skill.userSkill(name, description, language, content, absolutePath);
        }
    }

    /**
     * Parses metadata from a metadata block
     *
     * @param metadataBlock The metadata block
     * @return Map of metadata key-value pairs
     */
    private static Map<String, String> parseMetadata(String metadataBlock) {
        // A simple line-based reader, not a YAML parser: quotes stay in values, so name: "pdf"
        // keeps its quotes and will not match the directory pdf.
        Map<String, String> metadata = new ConcurrentHashMap<>();
        if (metadataBlock == null || metadataBlock.trim().isEmpty()) {
            return metadata;
        }

        String[] lines = metadataBlock.split("\\r?\\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Splitting at the first colon lets values contain colons, so "description: Use: PDFs"
            // stores "Use: PDFs". Lines without a colon, or starting with one, are skipped, and a
            // repeated key keeps its last value.
            int colonIndex = line.indexOf(':');
            if (colonIndex > 0) {
                String key = line.substring(0, colonIndex).trim();
                String value = line.substring(colonIndex + 1).trim();
                metadata.put(key, value);
            }
        }
        return metadata;
    }

    /**
     * Skill class representing a skill
     */
    public static class Skill {
        /**
         * Each Skill is immutable once built by one of the four factories.
         */
        private final String name;
        private final String description;
        private final String language;
        private final String content;
        private final String path;
        private final String type;
        /**
         * Location equals the level for every kind except project skills, whose location is
         * "managed".
         */
        private final String location;

        /**
         * The constructor is private, so type and location are always set as a consistent pair by
         * a factory.
         */
        private Skill(String name, String description, String language,
                String content, String path, String type, String location) {
            this.name = name;
            this.description = description;
            this.language = language;
            this.content = content;
            this.path = path;
            this.type = type;
            this.location = location;
        }

        /**
         * Create a user skill
         */
        public static Skill userSkill(String name, String description, String language,
                String content, String path) {
            return new Skill(name, description, language, content, path, USER_LEVEL, USER_LEVEL);
        }

        /**
         * Create a project skill
         */
        public static Skill projectSkill(String name, String description, String language,
                String content, String path) {
            // Project skills report "managed" as their location while their type stays "project".
            return new Skill(name, description, language, content, path, PROJECT_LEVEL, "managed");
        }

        /**
         * Create an enterprise skill
         */
        public static Skill enterpriseSkill(String name, String description, String language,
                String content, String path) {
            return new Skill(name, description, language, content, path, ENTERPRISE_LEVEL, ENTERPRISE_LEVEL);
        }

        /**
         * Create a system skill
         */
        public static Skill systemSkill(String name, String description, String language,
                String content, String path) {
            return new Skill(name, description, language, content, path, SYSTEM_LEVEL, SYSTEM_LEVEL);
        }

        // Getters
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getLanguage() {
            return language;
        }

        public String getContent() {
            return content;
        }

        /**
         * The path holds the absolute directory of the skill, which becomes the base directory in
         * SKILL_RESULT_TEMPLATE.
         */
        public String getPath() {
            return path;
        }

        public String getType() {
            return type;
        }

        public String getLocation() {
            return location;
        }
    }
}
