/*
 * Bridges plugin settings and the kernel's skill-evolve daemon configuration, and locates the
 * evolve workspace on disk. Reads go through getSkillEvolve, which fetches the daemon config over
 * HTTP from the kernel. getKernelConfigValues then turns its daemon.autostart flag and night hour
 * fields into two plugin config entries. Writes go the other way: updateKernelConfigValues folds
 * plugin updates into one patch object, and updateSkillEvolve sends it. Time ranges reach the UI
 * as {start,end} "HH:00" strings and the daemon as integer hours, converted by hoursToTimeRange
 * and timeRangeToHours; workspace paths come from EVOLVE_ROOT, then a persisted path file, then a
 * default under the user home.
 */
package com.huawei.snap.chat.skills;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.util.SideBarConfigTemplateUtils;

import java.awt.Desktop;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skill 进化服务 — 与 kernel 的 skill-evolve daemon 配置接口通信
 *
 * <p>统一处理与 skill-evolve daemon 的所有联动：</p>
 * <ul>
 *   <li>通过 kernel HTTP 接口读写 daemon 配置</li>
 *   <li>独立封装配置字段定义和转换逻辑</li>
 *   <li>统一管理 workspace 路径和目录打开</li>
 * </ul>
 *
 */
public final class SkillAutoEvolveService {

    private static final Logger log = LoggerFactory.getLogger(SkillAutoEvolveService.class);

    // ==================== 常量定义 ====================

    public static final String ENABLE_SKILL_AUTO_EVOLVE = "enableSkillAutoEvolve";
    public static final String SKILL_AUTO_EVOLVE_TIME_RANGE = "skillAutoEvolveTimeRange";
    private static final String SKILL_EVOLUTION_WORKSPACE_DIR = "skill_evolution_workspace";

    /**
     * Ids recognised by isKernelConfig; filled once in the static block below and only read
     * afterwards.
     */
    private static final Set<String> KERNEL_CONFIG_IDS = new HashSet<>();

    static {
        KERNEL_CONFIG_IDS.add(ENABLE_SKILL_AUTO_EVOLVE);
        KERNEL_CONFIG_IDS.add(SKILL_AUTO_EVOLVE_TIME_RANGE);
    }

    private SkillAutoEvolveService() {
    }

    // ==================== 配置字段判断 ====================

    /**
     * 判断给定 id 是否为 daemon 配置字段
     *
     * @param configId 插件配置字段 id
     * @return 是否为 daemon 配置字段
     */
    public static boolean isKernelConfig(String configId) {
        return configId != null && KERNEL_CONFIG_IDS.contains(configId);
    }

    /**
     * 从 kernel 获取的 daemon 配置构建配置值列表
     *
     * @return daemon 配置值 JSONArray
     */
    public static JSONArray getKernelConfigValues() {
        JSONArray result = new JSONArray();
        // getSkillEvolve returns an empty object rather than null on any failure, so an
        // unreachable kernel leads to the defaults below.
        JSONObject daemonConfig = getSkillEvolve();

        // Defaults used when the kernel gives no config or omits a field: autostart off and hours
        // 12 to 18, shown to the UI as "12:00" to "18:00".
        boolean autoStart = false;
        int nightStartHour = 12;
        int nightEndHour = 18;

        if (daemonConfig != null && !daemonConfig.isEmpty()) {
            JSONObject daemon = daemonConfig.getJSONObject("daemon");
            if (daemon != null) {
                // Boolean.TRUE.equals treats a missing or null autostart as false instead of
                // unboxing null.
                autoStart = Boolean.TRUE.equals(daemon.getBoolean("autostart"));
            }
            // containsKey keeps the default only when the key is absent; a present key with a null
            // value gives 0 from getIntValue, not the default.
            if (daemonConfig.containsKey("nightStartHour")) {
                nightStartHour = daemonConfig.getIntValue("nightStartHour");
            }
            if (daemonConfig.containsKey("nightEndHour")) {
                nightEndHour = daemonConfig.getIntValue("nightEndHour");
            }
        }

        // Both entries are emitted in a fixed order, flag first, then the range as an object, e.g.
        // hours 2 and 18 become {start:"02:00", end:"18:00"}.
        result.add(SideBarConfigTemplateUtils.getPluginConfigValueJSonObject(
                ENABLE_SKILL_AUTO_EVOLVE, autoStart, true));
        result.add(SideBarConfigTemplateUtils.getPluginConfigValueJSonObject(
                SKILL_AUTO_EVOLVE_TIME_RANGE, hoursToTimeRange(nightStartHour, nightEndHour), true));

        return result;
    }

    /**
     * 批量更新 daemon 配置
     *
     * @param updates 配置更新列表
     */
    public static void updateKernelConfigValues(JSONArray updates) {
        // Null or empty input sends no request at all.
        if (updates == null || updates.isEmpty()) {
            return;
        }

        // All updates merge into one patch so the kernel receives a single PATCH; if the same id
        // appears twice, the later entry overwrites the keys written by the earlier one.
        JSONObject patch = new JSONObject();
        for (int i = 0; i < updates.size(); i++) {
            JSONObject update = updates.getJSONObject(i);
            // Null entries are skipped.
            if (update == null) {
                continue;
            }
            String id = update.getString("id");
            if (ENABLE_SKILL_AUTO_EVOLVE.equals(id)) {
                JSONObject daemon = new JSONObject();
                // getBooleanValue maps a missing value to false, so an update without a value
                // turns autostart off.
                daemon.put("autostart", update.getBooleanValue("value"));
                patch.put("daemon", daemon);
            } else if (SKILL_AUTO_EVOLVE_TIME_RANGE.equals(id)) {
                // The value may arrive as a JSONObject or as a plain Map; the Map case is wrapped
                // so timeRangeToHours can read it.
                JSONObject timeRange = update.getJSONObject("value");
                if (timeRange == null && update.get("value") instanceof Map) {
                    timeRange = new JSONObject((Map<String, Object>) update.get("value"));
                }
                // A value that is neither is ignored and no hour fields are added to the patch.
                if (timeRange != null) {
                    JSONObject hours = timeRangeToHours(timeRange);
                    // Example: {start:"02:00", end:"18:00"} adds nightStartHour 2 and nightEndHour
                    // 18 to the patch.
                    patch.put("nightStartHour", hours.getIntValue("nightStartHour"));
                    patch.put("nightEndHour", hours.getIntValue("nightEndHour"));
                }
            }
        }
        // A patch with no recognised ids is not sent.
        if (!patch.isEmpty()) {
            updateSkillEvolve(patch);
        }
    }

    // ==================== Daemon 配置读写 ====================

    /**
     * 调用 kernel 的 skill-evolve 接口，获取 Skill 自进化配置信息
     *
     * @return skillEvolve
     */
    public static JSONObject getSkillEvolve() {
        // Any exception, blank body or JSON null yields an empty object, so callers never receive
        // null from this method.
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            String result = OkHttpUtil.get(CodeAgentKernelService.getKernelServerAddress()
                            + "/cag/evolve/daemon/config", header, null);
            log.info("getSkillEvolve result: {}", result);
            if (StringUtils.isBlank(result)) {
                return new JSONObject();
            }
            JSONObject parsed = JSON.parseObject(result);
            return parsed == null ? new JSONObject() : parsed;
        } catch (Exception e) {
            log.error("getSkillEvolve error : ", e);
            return new JSONObject();
        }
    }

    /**
     * 修改 Skill 自进化开关或者时间段
     *
     * @param jsonObject skillEvolve
     */
    public static void updateSkillEvolve(JSONObject jsonObject) {
        try {
            // A null or empty patch is a no-op.
            if (ObjectUtils.isEmpty(jsonObject)) {
                return;
            }
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            // The patch is sent as a JSON body with HTTP PATCH to the same endpoint getSkillEvolve
            // reads.
            String result = OkHttpUtil.patch(CodeAgentKernelService.getKernelServerAddress()
                    + "/cag/evolve/daemon/config", header, OkHttpUtil.getRequestBody(jsonObject));
            log.info("patch request to updateSkillEvolve result is {}", result);
        } catch (Exception e) {
            log.error("updateSkillEvolve error : ", e);
            // Unlike the read path, write failures propagate: checked exceptions are wrapped in
            // RuntimeException so callers of updateKernelConfigValues see the save fail.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    // ==================== Workspace 路径 ====================

    /**
     * 跳转到 skill 自进化 workspace 目录，目录不存在时先创建
     */
    public static void jumpToSkillEvolutionWorkspace() {
        try {
            Path workspace = resolveSkillEvolutionWorkspaceDir();
            File file = workspace.toFile();
            // mkdirs creates missing parent directories too; if creation fails the open is still
            // tried, and its error is caught and logged below.
            if (!file.exists() && !file.mkdirs()) {
                log.warn("Failed to create skill evolution workspace: {}", workspace);
            }
            // Desktop.open fails in headless environments, when the action is unsupported or when
            // the directory is missing; all such failures are only logged, nothing is reported to
            // the caller.
            Desktop.getDesktop().open(file);
            log.info("Opened skill evolution workspace: {}", workspace);
        } catch (Exception e) {
            log.error("jumpToSkillEvolutionWorkspace error: ", e);
        }
    }

    /**
     * 解析 skill 自进化 workspace 路径
     */
    public static Path resolveSkillEvolutionWorkspaceDir() {
        // The workspace is always a fixed subdirectory of whatever root resolveEvolveRootDir
        // chooses.
        return resolveEvolveRootDir().resolve(SKILL_EVOLUTION_WORKSPACE_DIR);
    }

    /**
     * 解析 evolve 根目录
     * <p>
     * 优先级：env(EVOLVE_ROOT) > ~/&lt;用户级根目录&gt;/evolve-root.path > 默认 ~/&lt;用户级根目录&gt;/evolve
     */
    public static Path resolveEvolveRootDir() {
        // A non-blank EVOLVE_ROOT wins; it is trimmed and made absolute against the current
        // working directory, so a relative value depends on where the process was started.
        String envOverride = System.getenv("EVOLVE_ROOT");
        if (StringUtils.isNotBlank(envOverride)) {
            return Path.of(envOverride.trim()).toAbsolutePath().normalize();
        }

        // Next comes a path persisted in a file under the user-level root directory.
        Path persisted = readPersistedEvolveRoot();
        if (persisted != null) {
            return persisted;
        }

        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        // Default: <user home>/<user-level root name>/evolve.
        return Path.of(home, VersionUtil.getUserLevelRootName(), "evolve");
    }

    /**
     * 读取 evolve-root override 文件
     */
    private static Path readPersistedEvolveRoot() {
        String home = System.getProperty("user.home");
        // The array holds one candidate; the loop tries each in order and returns the first usable
        // one.
        Path[] candidates = new Path[]{
                Path.of(home, VersionUtil.getUserLevelRootName(), "evolve-root.path"),
        };

        for (Path candidate : candidates) {
            try {
                if (!Files.exists(candidate)) {
                    continue;
                }
                // Content is trimmed, so a trailing newline in the file does not end up in the
                // path.
                String raw = Files.readString(candidate, StandardCharsets.UTF_8).trim();
                if (StringUtils.isBlank(raw)) {
                    continue;
                }
                // A relative entry is made absolute against the working directory before use.
                Path resolved = Path.of(raw).toAbsolutePath().normalize();
                if (!resolved.isAbsolute()) {
                    continue;
                }
                return resolved;
            } catch (Exception e) {
                // A read or path error skips the candidate with a warning, so resolution falls
                // through to the default root.
                log.warn("Failed to read evolve-root override {}: {}", candidate, e.getMessage());
            }
        }
        return null;
    }

    // ==================== 配置转换工具 ====================

    /**
     * 将 timeRange 对象（{start:"02:00", end:"18:00"}）转换为 daemon 字段
     */
    static JSONObject timeRangeToHours(JSONObject timeRange) {
        JSONObject hours = new JSONObject();
        // Missing or unparsable start and end fall back to 12 and 18, the same defaults
        // getKernelConfigValues uses.
        String start = timeRange.getString("start");
        String end = timeRange.getString("end");
        hours.put("nightStartHour", parseHour(start, 12));
        hours.put("nightEndHour", parseHour(end, 18));
        return hours;
    }

    /**
     * 将 daemon 的 nightStartHour/nightEndHour 转换为 timeRange 对象
     */
    static JSONObject hoursToTimeRange(int nightStartHour, int nightEndHour) {
        JSONObject timeRange = new JSONObject();
        // %02d pads single digits and minutes are always :00, e.g. 2 becomes "02:00"; values
        // outside 0 to 23 are formatted as given.
        timeRange.put("start", String.format(Locale.ROOT, "%02d:00", nightStartHour));
        timeRange.put("end", String.format(Locale.ROOT, "%02d:00", nightEndHour));
        return timeRange;
    }

    /**
     * 从 "HH:mm" 或 "H:00" 格式字符串中提取小时
     */
    private static int parseHour(String hhmm, int defaultHour) {
        if (StringUtils.isBlank(hhmm)) {
            return defaultHour;
        }
        // Only the text before the first colon is read, so minutes are dropped: "02:30" gives 2,
        // "7" gives 7, "ab:00" gives the default; no range check is made, so "25:00" gives 25.
        String[] parts = hhmm.split(":");
        try {
            return Integer.parseInt(parts[0].trim());
        } catch (NumberFormatException e) {
            return defaultHour;
        }
    }

}
