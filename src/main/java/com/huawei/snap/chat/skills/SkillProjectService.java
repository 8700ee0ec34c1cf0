/*
 * Loads the project's skills from the skills folder under its base path and merges their open
 * state with a status text file and with the shared caches in SkillApplicationService. It also
 * builds prompt text that lists the enabled skills and returns a skill's content by name. init
 * makes sure the folder exists and then calls reloadProjectSkill. That runs
 * initializeProjectSkill, which reads the metadata, converts it with converterSkillTool and runs
 * updateSkillStatus, then stores the result per project. Readers take the merged view from
 * getAllSkillCache, keep only open skills and settle name clashes with TYPE_PRIORITY. The static
 * path checks decide whether a changed path is the skills root, a skill folder or a SKILL.md.
 */
package com.huawei.snap.chat.skills;

import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.tools.common.ListSkillTool;
import com.huawei.snap.chat.model.Skill;
import com.huawei.snap.chat.skills.util.SkillUtils;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skill服务类，用于管理项目Skill相关的功能
 */
public class SkillProjectService {
    private static final Logger log = LoggerFactory.getLogger(SkillProjectService.class);
    /**
     * Keys under which the two description templates are stored in ProjectExpertState. The default
     * template is formatted with one argument and the per-skill template with four.
     */
    private static final String SKILL_TOOL_DEFAULT_TEMPLATE_KEY = "skillToolDefaultTemplateKey";
    private static final String SKILL_TOOL_TEMPLATE_KEY = "skillToolTemplateKey";
    /**
     * Name-count offsets from the skills root: the root is 0, a skill folder such as skills/foo is
     * 1, and skills/foo/SKILL.md is 2.
     */
    private static final int SKILL_FILE_PATH_DEPTH = 2;
    private static final int SKILL_DIR_PATH_DEPTH = 1;
    private static final int SKILL_ROOT_PATH_DEPTH = 0;
    private ListSkillTool listSkillTool;
    private Project project;
    /**
     * A higher number wins when skills share a name, so team (4) beats project (3), user (2) and
     * system (1). Any other type is read through getOrDefault as 0.
     */
    private static final Map<String, Integer> TYPE_PRIORITY = Map.of(
            "system", 1,
            "user", 2,
            "project", 3,
            "team", 4
    );

    /**
     * Each service instance owns its own ListSkillTool, which reloadProjectSkill reinitialises.
     */
    public SkillProjectService(Project project) {
        this.project = project;
        this.listSkillTool = new ListSkillTool();
    }

    /**
     * Returns the instance registered as a service of the given IntelliJ project.
     */
    public static SkillProjectService getInstance(Project project) {
        return project.getService(SkillProjectService.class);
    }

    /**
     * 初始化Skill服务，加载项目级Skill
     */
    public void init() throws IOException {
        Path projectSkillPath = getProjectSkillPath(project);
        // The folder must exist before reloading, because updateSkillStatus creates
        // ProjectSkillStatus.txt inside it. Files.createFile fails when the parent folder is
        // missing.
        if (Files.notExists(projectSkillPath)) {
            FileUtils.createDir(projectSkillPath);
        }
        reloadProjectSkill();
        log.info("init project skills succeed.");
    }

    /**
     * 初始化项目skill，获取和团队skill、用户skill同级别的项目级skill
     * <p>
     * 更新项目级缓存信息
     */
    public final void reloadProjectSkill() {
        // The project's map in projectSkillCache is replaced as a whole, so skills deleted from
        // disk drop out. The list tool is reinitialised only after that.
        Map<String, Skill> skillMap = initializeProjectSkill(project);
        log.info("reloadProjectSkill method project name = {}, skillMap = {}", project.getName(), skillMap.keySet());
        SkillApplicationService.projectSkillCache.put(project, skillMap);
        listSkillTool.initializeSkills(project);
    }

    /**
     * 加载项目skill列表信息
     */
    public Map<String, Skill> initializeProjectSkill(Project project) {
        // Without a base path no skills folder can be resolved, so an empty, mutable map is
        // returned.
        if (project == null || project.getBasePath() == null) {
            log.warn("Invalid project or base path");
            return new HashMap<>();
        }

        Path skillDir = Path.of(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve("skills");
        // The keys are used by converterSkillTool as subfolder names of skillDir and by
        // updateSkillCache as skill names.
        Map<String, SkillUtils.Skill> skillTools = SkillUtils.loadSkillMetadata(skillDir.toString());
        Map<String, Skill> skillMap = converterSkillTool(skillTools, skillDir);
        Path skillStatusFilePath = skillDir.resolve("ProjectSkillStatus.txt");
        //更新skillMap的状态信息，并进行文件存储
        Map<String, Skill> resultMap = updateSkillStatus(skillTools, skillMap, new HashMap<>(), skillStatusFilePath, "project");
        if (resultMap != null) {
            return resultMap;
        }
        return new HashMap<>();
    }

    /**
     * 用户skill的变更，进行对应的状态文件更新以及对应集合的 匹配
     * <p>
     * 1、将 本地skillTools 更新为不存在对应用户skill缓存
     * 2、更新 目标skillMap 中的状态信息（Open、type、状态文件中的数据信息）
     *
     * @param skillTools    skill工具类信息
     * @param skillMap      包含加载目录中skill对象的集合
     * @param resultMap     输出的结果集合
     * @param filePath      对应级别的状态文件路径
     * @param targetSkillCacheLevel 对应的级别
     * @return 更新后的 结果集合
     */
    public static Map<String, Skill> updateSkillStatus(Map<String, SkillUtils.Skill> skillTools,
                                                       Map<String, Skill> skillMap, Map<String, Skill> resultMap,
                                                       Path filePath, String targetSkillCacheLevel) {
        // If the status file cannot be created or read, both maps stay empty. Every skill then
        // takes its default state, and because defaults are added to the map, a write is still
        // attempted.
        Map<String, String> skillStatusMap = new HashMap<>();
        Map<String, String> beforeStatusMap = new HashMap<>();
        try {
            if (!Files.exists(filePath)) {
                Files.createFile(filePath);
            }
            skillStatusMap = FileUtils.loadTextToMap(filePath);
            beforeStatusMap = new HashMap<>(skillStatusMap);
        } catch (IOException e) {
            log.error("team skill status file {} load text to map error.", filePath);
        }
        // Stale entries are removed from the global cache and the status map first, then the open
        // flags are settled. Both steps change skillStatusMap in place.
        updateSkillCache(skillTools, targetSkillCacheLevel, skillStatusMap);
        updateSkillOpen(skillMap, resultMap, targetSkillCacheLevel, skillStatusMap);
        // beforeStatusMap is a copy taken right after loading, so the file is written only when an
        // entry was added or removed.
        if (!Objects.equals(skillStatusMap, beforeStatusMap)) {
            updateSkillStatusFile(filePath, skillStatusMap);
        }
        return resultMap;
    }

    /**
     * 更新skill状态信息到文件
     */
    private static void updateSkillStatusFile(Path filePath, Map<String, String> skillStatusMap) {
        try {
            // A failed write is only logged. The in-memory result already returned by
            // updateSkillStatus stays valid.
            SkillSetting.writeSkillStatusToFile(skillStatusMap, filePath);
        } catch (IOException e) {
            log.error("skill status file {} update failed.", filePath);
        }
    }

    /**
     * 更新SkillApplicationService类下的 map信息
     */
    public static void updateSkillCache(Map<String, SkillUtils.Skill> skillTools,
                                                   String targetSkillCacheLevel,
                                                   Map<String, String> skillStatusMap) {
        // Only global entries of the given level are checked. For each one, the key to remove is
        // rebuilt as the skill's path joined with its name, for example /p/skills plus foo gives
        // /p/skills/foo.
        SkillApplicationService.skillCache.entrySet().stream()
                .filter(entry -> targetSkillCacheLevel.equals(entry.getValue().getType()))
                .forEach(skillEntry -> {
                    Skill skill = skillEntry.getValue();
                    String key = Path.of(skill.getPath()).resolve(skill.getName()).toString();
                    // A cached skill whose name is missing from the freshly loaded metadata is
                    // dropped from the cache. Its status line is removed too, so the next write
                    // leaves it out.
                    if (!skillTools.containsKey(skill.getName())) {
                        SkillApplicationService.skillCache.remove(key);
                        skillStatusMap.remove(skill.getName());
                    }
                });
    }

    /**
     * 更新skill在skillCache和skillMap集合的 开闭状态
     */
    public static void updateSkillOpen(Map<String, Skill> skillMap, Map<String, Skill> resultMap,
                                                  String level, Map<String, String> skillStatusMap) {
        // Entries whose names fail SKILL_NAME_PATTERN are skipped and never reach resultMap.
        skillMap.entrySet().stream().filter(SkillProjectService::filterSkillName).forEach(entry -> {
            String key = entry.getKey();
            Skill value = entry.getValue();
            // An open flag already held in the global cache under the same key takes precedence
            // over both the status file and the default.
            Skill skill = SkillApplicationService.skillCache.get(key);
            if (skill != null) {
                value.setOpen(skill.isOpen());
            } else {
                // By default team skills start closed and all other levels start open. A value
                // stored in the file then overrides this; Boolean.parseBoolean turns anything but
                // "true" (any case) into false. A missing name has its default recorded, which
                // triggers the file write.
                value.setOpen(!"team".equalsIgnoreCase(level));
                if (skillStatusMap.containsKey(value.getName())) {
                    value.setOpen(Boolean.parseBoolean(skillStatusMap.get(value.getName())));
                } else {
                    skillStatusMap.put(value.getName(), String.valueOf(value.isOpen()));
                }
            }
            // The type is always overwritten with the level being loaded, and the entry keeps the
            // same location key it had in skillMap.
            value.setType(level);
            resultMap.put(key, value);
        });
    }

    /**
     * Logs the map key of a rejected entry, while the pattern is tested against the skill's own
     * name.
     */
    public static boolean filterSkillName(Map.Entry<String, Skill> entry) {
        String key = entry.getKey();
        boolean isLegal = SkillSetting.SKILL_NAME_PATTERN.matcher(entry.getValue().getName()).matches();
        if(!isLegal){
            log.info("filter skill is illegal name = {}", key);
        }
        return isLegal;
    }

    /**
     * 获取skillTool中的属性信息
     * @param skillToolMap  skill工具类输出信息
     * @param path  skill所在目录路径
     * @return  skill对象集合
     */
    public static Map<String, Skill> converterSkillTool(Map<String, SkillUtils.Skill> skillToolMap, Path path) {
        // Keys the result by the skill folder path, for example /p/skills/foo for the key foo.
        Map<String, Skill> skillMap = new HashMap<>();
        skillToolMap.forEach((key, value) -> {
            String skillPath = path.resolve(key).toString();
            Skill skill = new Skill();
            skill.setName(value.getName());
            skill.setContent(value.getContent());
            // Instruction and content both receive the loaded content.
            skill.setInstruction(value.getContent());
            skill.setDescription(value.getDescription());
            // path is the parent skills folder and location is the skill's own folder.
            // executeSkillTool later looks skills up by path plus name.
            skill.setPath(path.toString());
            skill.setLocation(skillPath);
            try {
                // The timestamp comes from SKILL.md inside the skill folder. On any failure it is
                // logged and left unset, and the skill is still kept.
                skill.setLastModifyTime(Files.getLastModifiedTime(path.resolve(key).resolve("SKILL.md")).toString());
            } catch (Exception e) {
                log.warn("get skill {} last modify time failed, the error is {}", skillPath, e);
            }
            // Names containing "--" are left out of the map, although they remain in skillToolMap
            // and so still count as present in updateSkillCache.
            if (!value.getName().contains("--")) {
                skillMap.put(skillPath, skill);
            }
        });
        return skillMap;
    }

    /**
     * 获取 skill描述
     *
     * @return skill对象描述字符串
     */
    public Optional<String> getSkillToolDescription() {
        String defaultTemplate = getSkillToolTemplate(SKILL_TOOL_DEFAULT_TEMPLATE_KEY);
        String skillTemplate = getSkillToolTemplate(SKILL_TOOL_TEMPLATE_KEY);
        Map<String, Skill> skillMap = getAllSkillCache();
        // With no skills at all, the default template is filled with an empty string.
        if (skillMap.isEmpty()) {
            return Optional.ofNullable(String.format(defaultTemplate, ""));
        }

        // 过滤：只保留open为true且有description的skill
        List<Skill> skills = skillMap.values().stream()
                .filter(s -> s.isOpen() && !StringUtils.isEmpty(s.getDescription()))
                .filter(skill ->
                        skill.getType().equals("team") || skill.getType().equals("user") || skill.getType().equals("system") ||
                                skill.getType().equals("project") && skill.getPath().equals(getProjectSkillPath(project).toString()))
                .collect(Collectors.toList());
        // Above, only open skills that have a description are kept. Project skills also need a
        // path equal to this project's skills folder, so entries from other projects are excluded.
        // Names are then reduced to one skill each.
        List<String> skillDescriptions = filterSkillByPriority(skills)
                .stream()
                .map(skill -> String.format(skillTemplate, skill.getName(),
                        skill.getDescription(), skill.getType(), skill.getLocation())).collect(Collectors.toList());
        // Each skill is rendered as name, description, type and location, and the lines are joined
        // with newlines into the default template's single placeholder.
        return Optional.ofNullable(String.format(defaultTemplate, String.join("\n", skillDescriptions)));
    }

    /**
     * 获取所有skill缓存
     *
     * @return 所有skill的缓存
     */
    public Map<String, Skill> getAllSkillCache() {
        // Project entries are added last, so they replace global entries with the same key.
        Map<String, Skill> skillMap = new HashMap<>();
        skillMap.putAll(SkillApplicationService.skillCache);
        skillMap.putAll(SkillApplicationService.projectSkillCache.getOrDefault(project, new HashMap<>()));
        return skillMap;
    }

    /**
     * 过滤skill信息，同名skill只保留类型优先级最高的一个
     *
     * @param skillList 包含团队、用户等级的skill集合
     * @return 按名称去重后的skill集合
     */
    private List<Skill> filterSkillByPriority(List<Skill> skillList) {
        if (skillList == null || skillList.isEmpty()) {
            return new ArrayList<>();
        }
        // toMap keeps one skill per name. maxBy picks the higher TYPE_PRIORITY, so user "lint" (2)
        // and team "lint" (4) yield the team one. On a tie the first one seen is kept. The output
        // order follows the map, not the input.
        return new ArrayList<>(skillList.stream()
                .collect(Collectors.toMap(Skill::getName, Function.identity(), BinaryOperator.maxBy(Comparator.comparing(skl -> TYPE_PRIORITY.getOrDefault(skl.getType(), 0))))).values());
    }

    /**
     * 根据指定的skill名称列表获取skill描述
     *
     * @param skillList 需要描述的skill名称集合
     * @return 包含skill名称、描述、类型和位置的字符串
     */
    public Optional<String> getSkillToolDescription(List<String> skillList) {
        // Unlike the no-argument version, this one applies no type or path filter and no priority
        // reduction, so a name present at several levels appears once per level.
        String defaultTemplate = getSkillToolTemplate(SKILL_TOOL_DEFAULT_TEMPLATE_KEY);
        String skillTemplate = getSkillToolTemplate(SKILL_TOOL_TEMPLATE_KEY);
        Map<String, Skill> skillMap = getAllSkillCache();
        if (skillMap.isEmpty()) {
            return Optional.ofNullable(String.format(defaultTemplate, ""));
        }

        // 过滤：只保留open为true且有description的skill
        List<String> skillDescriptions = skillMap.values().stream()
                .filter(skill -> skill.isOpen() && !StringUtils.isEmpty(skill.getDescription()) && skillList.contains(skill.getName()))
                .map(skill -> String.format(skillTemplate, skill.getName(),
                        skill.getDescription(), skill.getType(), skill.getLocation())).collect(Collectors.toList());
        return Optional.ofNullable(String.format(defaultTemplate, String.join("\n", skillDescriptions)));
    }

    /**
     * 执行Skill工具，根据skillName获取对应的Skill内容
     *
     * @param skillName 用户的skill对象名称
     * @return 返回优先级最高的skill内容，不存在则返回null
     */
    public String executeSkillTool(String skillName) {
        Map<String, Skill> skillMap = getAllSkillCache();
        // Uses the same level rule as the description: team, user and system always pass, and
        // project only when its path is this project's skills folder. Only open skills with the
        // exact name are kept.
        List<Skill> skills = skillMap.values().stream()
                .filter((skill) -> {
                    if (!skill.getType().equals("team") && !skill.getType().equals("user") && !skill.getType().equals("system")) {
                        if (skill.getType().equals("project")) {
                            String path = skill.getPath();
                            if (path.equals(getInstance(project).getProjectSkillPath(project).toString())) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return true;
                    }
                }) // 开放的skill信息
                .filter((sk) -> skillName.equals(sk.getName()) && sk.isOpen()).collect(Collectors.toList());
        if (skills.isEmpty()) {
            return null;
        }
        // The list is non-empty at this point, so get() cannot fail. The skill of highest
        // TYPE_PRIORITY is chosen.
        Skill result = skills.stream()
                .max(Comparator.comparing(Skill::getType, Comparator.comparingInt(type -> TYPE_PRIORITY.getOrDefault(type, 0))))
                .get();
        // Content is read through the chosen skill's parent skills folder and the requested name,
        // not through its location.
        return SkillUtils.getSkill(result.getPath(), skillName);
    }

    /**
     * 获取skillTool模版，未配置时使用默认模版并保存
     *
     * @param key 模版配置键
     * @return 返回对应skillTool的模版信息
     */
    private String getSkillToolTemplate(String key) {
        // When nothing is stored, the built-in template is fetched and saved back, so later calls
        // read the stored value. For an unknown key the empty value itself is saved.
        String template = ProjectExpertState.getInstance(project).getValue(key);
        if (StringUtils.isEmpty(template)) {
            switch (key) {
                case SKILL_TOOL_DEFAULT_TEMPLATE_KEY:
                    template = SkillUtils.getDefaultDescriptionTemplate();
                    break;
                case SKILL_TOOL_TEMPLATE_KEY:
                    template = SkillUtils.getSkillDescriptionTemplate();
                    break;
                default:
                    break;
            }
            ProjectExpertState.getInstance(project).setValue(key, template);
        }
        return template;
    }

    /**
     * 获取skill的描述信息（包括skill名称和skill描述）
     *
     * @param language list skill需要展示的语言类型
     * @return 包含skill名称和描述的字符串集合
     */
    public List<String> executeListSkills(String language) {
        // Delegates to the ListSkillTool owned by this service.
        return listSkillTool.listSkills(language);
    }

    /**
     *
     * @param language list skill需要展示的语言类型
     * @return 包含所有skill对象的简单描述
     */
    public List<String> executeListSkillsName(String language) {
        // Delegates to the same ListSkillTool to get the name-only listing.
        return listSkillTool.listSkillsName(language);
    }

    /**
     * 获取项目级Skill目录路径
     *
     * @param project 当前项目
     * @return 项目级Skill目录路径
     */
    public static Path getProjectSkillPath(Project project) {
        // Requires a non-null base path, because Paths.get is called on it directly. It resolves
        // to the same folder that initializeProjectSkill builds.
        return Paths.get(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName()).resolve("skills");
    }

    /**
     * 是否是待更新的文件或者文件夹
     */
    private boolean isInterestedFile(String filePath, Project project) {
        // True for the skills root, for a skill folder directly under it, or for a SKILL.md
        // directly inside such a folder.
        Path path = Paths.get(filePath);
        Path projectSkillRootPath = getProjectSkillPath(project);
        return isFirstLevelDirectory(path, projectSkillRootPath) || isSkillMdInFirstLevelDir(path, projectSkillRootPath);
    }

    /**
     * 判断是否是一级子目录
     * 一级子目录：路径不存在或是文件夹，相对层级为SKILL_DIR_PATH_DEPTH或SKILL_ROOT_PATH_DEPTH
     */
    public static boolean isFirstLevelDirectory(Path path, Path rootPath) {
        // Paths that no longer exist pass this check, so a deleted skill folder still counts.
        if (Files.exists(path) && !Files.isDirectory(path)) {
            return false;
        }
        // Path.startsWith compares whole name elements, so /p/skillsX does not match the root
        // /p/skills.
        if (!path.startsWith(rootPath.toString())) {
            return false;
        }
        // For the root /p/skills (two names), /p/skills/foo gives 3 - 2 = 1 and is accepted, while
        // /p/skills/foo/bar gives 2 and is rejected.
        int depth = path.getNameCount() - rootPath.getNameCount();
        return depth == SKILL_DIR_PATH_DEPTH || depth == SKILL_ROOT_PATH_DEPTH;
    }

    /**
     * 判断是否是skill文件，
     * skill文件：路径不存在或是文件(regular)，相对层级为SKILL_FILE_PATH_DEPTH
     * 文件名等于"SKILL.md"
     */
    public static boolean isSkillMdInFirstLevelDir(Path path, Path rootPath) {
        // A path that no longer exists is accepted here, so deleting a SKILL.md still counts.
        if (Files.exists(path) && !Files.isRegularFile(path)) {
            return false;
        }
        if (!path.startsWith(rootPath.toString())) {
            return false;
        }
        // The file name must match exactly, including case.
        if (!path.getFileName().toString().equals("SKILL.md")) {
            return false;
        }

        // For the root /p/skills, /p/skills/foo/SKILL.md gives 4 - 2 = 2 and is accepted, while
        // /p/skills/SKILL.md gives 1 and is rejected.
        int depth = path.getNameCount() - rootPath.getNameCount();

        return depth == SKILL_FILE_PATH_DEPTH; // SKILL.md必须在二级目录中
    }
}
