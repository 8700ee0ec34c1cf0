/*
 * Moves assets from an older data root to the newer user-level and project-level roots, converting
 * some formats on the way. Each entry point returns at once if a ".migration-completed" marker
 * exists in its target root; otherwise it hands a fixed list of subfolders to migrateFiles and
 * then creates the marker. migrateFiles mirrors the source tree into the target and never replaces
 * existing files, except metadata.properties, whose projectExpert list is merged. On first copy it
 * rewrites mcp_settings.json and agent markdown files into the newer format. An IOException stops
 * only the folder being walked; it is logged and the remaining folders still run.
 */
package com.huawei.snap.chat.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationUtil {
    private static final Logger log = LoggerFactory.getLogger(MigrationUtil.class);

    /**
     * Shared mapper used to parse and pretty-print the JSON converted below.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 用户级数据迁移
     *
     */
    public static void migrationUserData() {
        // Both roots sit under the user's home directory; their folder names come from
        // VersionUtil.
        Path sourceUserPath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getSourceRootName());
        Path targetUserPath = Path.of(System.getProperty("user.home")).resolve(VersionUtil.getUserLevelRootName());
        Path markerFile = targetUserPath.resolve(".migration-completed");
        // The marker makes the migration run once; without it the next call copies again, still
        // without overwriting existing files.
        if (Files.exists(markerFile)) {
            log.info("Migration already completed for: {}", markerFile);
            return;
        }

        // 1. 迁移skills目录
        Path sourceUserSkillPath = sourceUserPath.resolve("skills");
        Path trageUserSkillPath = targetUserPath.resolve("skills");
        // A missing source folder is skipped without creating anything in the target.
        migrateFiles(sourceUserSkillPath, trageUserSkillPath);
        log.info("Successfully migrated user skills.");

        // 2. 迁移agents目录
        Path sourceProjectAgentPath = sourceUserPath.resolve("agents");
        Path targetProjectAgentPath = targetUserPath.resolve("agents");
        migrateFiles(sourceProjectAgentPath, targetProjectAgentPath);
        log.info("Successfully migrated user subagent.");

        // Creating the marker fails if the target root was never created, which happens when none
        // of the source folders existed; the error is logged and the migration runs again next
        // time. The marker is also written when a folder copy failed, so those files are not
        // retried.
        try {
            Files.createFile(markerFile);
        } catch (IOException e) {
            log.error("Failed to create marker file, errorMsg:{}", e.getMessage());
        }
        log.info("Migration completed and marked for: {}", markerFile);
    }

    /**
     * 项目级数据迁移
     *
     * @param project 项目上下文信息
     */
    public static void migrationProjectData(Project project) {
        // Same scheme as the user-level migration, but both roots are resolved against the project
        // base path.
        Path sourceProjectPath = Paths.get(project.getBasePath()).resolve(VersionUtil.getSourceRootName());
        Path targetProjectPath = Paths.get(project.getBasePath()).resolve(VersionUtil.getProjectLevelRootName());
        Path markerFile = targetProjectPath.resolve(".migration-completed");
        if (Files.exists(markerFile)) {
            log.info("Migration already completed for: {}", markerFile);
            return;
        }

        // 1. 迁移skills目录
        Path sourceProjectSkillPath = sourceProjectPath.resolve("skills");
        Path targetProjectSkillPath = targetProjectPath.resolve("skills");
        migrateFiles(sourceProjectSkillPath, targetProjectSkillPath);
        log.info("Successfully migrated project skills.");

        // 2. 迁移mcp目录
        Path sourceProjectMcpPath = sourceProjectPath.resolve("mcp");
        Path targetProjectMcpPath = targetProjectPath.resolve("mcp");
        migrateFiles(sourceProjectMcpPath, targetProjectMcpPath);
        log.info("Successfully migrated project mcp.");

        // 3. 迁移rules目录
        Path sourceProjectRulePath = sourceProjectPath.resolve("rules");
        Path targetProjectRulePath = targetProjectPath.resolve("rules");
        migrateFiles(sourceProjectRulePath, targetProjectRulePath);
        log.info("Successfully migrated project rules.");

        // 4. 迁移1.0工程中的rules到2.0目录
        sourceProjectRulePath = sourceProjectPath.resolve("complex_code_task").resolve("expertises");
        targetProjectRulePath = targetProjectPath.resolve("rules");
        migrateFiles(sourceProjectRulePath, targetProjectRulePath);
        log.info("Successfully migrated 1.0 project rules.");

        // 5. 迁移agents目录
        Path sourceProjectAgentPath = sourceProjectPath.resolve("agents");
        Path targetProjectAgentPath = targetProjectPath.resolve("agents");
        migrateFiles(sourceProjectAgentPath, targetProjectAgentPath);
        log.info("Successfully migrated project subagent.");

        // 6. 迁移 SDD 目录
        Path sourceProjectSDDPath = sourceProjectPath.resolve("specs");
        Path targetProjectSDDPath = targetProjectPath.resolve("specs");
        migrateFiles(sourceProjectSDDPath, targetProjectSDDPath);
        log.info("Successfully migrated project SDD specs.");

        try {
            Files.createFile(markerFile);
        } catch (IOException e) {
            log.error("Failed to create marker file, errorMsg:{}", e.getMessage());
        }
        log.info("Migration completed and marked for: {}", markerFile);
    }

    /**
     * 迁移文件和目录的工具方法
     *
     * @param sourcePath 源路径（目录或文件）
     * @param targetPath 目标路径（目录或文件）
     */
    private static void migrateFiles(Path sourcePath, Path targetPath) {
        // 检查源路径是否存在
        if (sourcePath == null || !Files.exists(sourcePath)) {
            // A missing source leaves the target untouched; no empty directory is created.
            return;
        }

        try {
            // 如果目标路径不存在，创建目标目录
            if (!Files.exists(targetPath)) {
                Files.createDirectories(targetPath);
            }

            // 使用 walkFileTree 方法进行迁移
            Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // 创建子目录
                    Path targetDir = targetPath.resolve(sourcePath.relativize(dir));
                    if (!Files.exists(targetDir)) {
                        Files.createDirectories(targetDir);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // 复制文件到目标路径
                    Path targetFile = targetPath.resolve(sourcePath.relativize(file));

                    String fileName = file.getFileName().toString();

                    // metadata.properties is the one file handled even when the target exists: a
                    // new target gets the converted source, an existing one gets the merged
                    // projectExpert list.
                    if (fileName.equals("metadata.properties")) {
                        if (!Files.exists(targetFile)) {
                            Files.write(targetFile, handleRuleProperties(file).getBytes());
                        } else {
                            // 将file和targetFile进行合并
                            Files.write(targetFile, handleRulePropertiesWithMerge(file, targetFile).getBytes());
                        }
                    } else if (!Files.exists(targetFile)) {
                        // All other files are written only when absent, so files already in the
                        // new root are never overwritten.
                        if (fileName.equals("mcp_settings.json")) {
                            Files.write(targetFile, handleMcpJson(file).getBytes());
                        } else if (targetPath.getFileName().toString().equals("agents") &&
                                fileName.endsWith(".md")) {
                            // The agents test checks the top-level target folder name, so .md
                            // files in any subfolder of agents are converted too.
                            Files.write(targetFile, handleAgentMdFile(file).getBytes());
                        } else {
                            // Files.copy without options throws if the target exists; the
                            // existence check above keeps it from being reached in that case.
                            Files.copy(file, targetFile);
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }
            });

        } catch (IOException e) {
            // The failure ends the walk for this folder only; files copied before it stay in
            // place.
            log.error("Failed to migrate assets, errorMsg:{}", e.getMessage());
        }
    }

    /**
     * 转换历史Agent数据的md文件内容
     *
     * @param file agent.md文件
     */
    private static String handleAgentMdFile(Path file) throws IOException {
        String content = new String(Files.readAllBytes(file));

        // 查找YAML前置元数据的分隔符
        int firstDelimiterIndex = content.indexOf("---\n");
        // The second delimiter is searched from one past the first, so a file starting
        // "---\n...---\n" splits into prefix "---\n", the YAML lines between, and a suffix
        // starting at the closing "---\n". Files with "\r\n" line ends contain no "---\n" and are
        // returned unchanged.
        int secondDelimiterIndex = content.indexOf("---\n", firstDelimiterIndex + 1);

        // 如果没有找到YAML前置元数据，返回原始内容
        if (firstDelimiterIndex == -1 || secondDelimiterIndex == -1) {
            return content;
        }

        // 提取前置元数据（包含分隔符行）
        String prefix = content.substring(0, firstDelimiterIndex + "---\n".length());
        String middleSection = content.substring(firstDelimiterIndex + "---\n".length(),
                secondDelimiterIndex);
        String suffix = content.substring(secondDelimiterIndex);

        // 按行分割YAML内容
        String[] lines = middleSection.split("\n");

        StringBuilder processedHeader = new StringBuilder();

        boolean hasMode = false;

        for (String line : lines) {
            // Any existing mode value becomes "mode: subagent", and once seen it stops the tools
            // branch from adding another mode line.
            if (line.startsWith("mode:")) {
                hasMode = true;
                processedHeader.append("mode: subagent").append("\n");
            } else if (line.startsWith("tools:")) {
                // 处理tools字段，转换为嵌套的YAML格式
                String tools = line.substring("tools:".length()).trim();
                // An empty value, as in an already nested "tools:" block, is copied as is, and its
                // item lines pass through the final branch unchanged.
                if (!tools.isEmpty()) {
                    if (!hasMode) {
                        processedHeader.append("mode: subagent").append("\n");
                    }
                    processedHeader.append("tools:").append("\n");

                    // 解析工具列表并转换为嵌套格式
                    String[] toolList = tools.split(",");
                    // Example: "tools: Read, ask_followup_question" becomes "tools:" followed by "
                    // read: true" and "    question: true"; other names are trimmed and
                    // lower-cased.
                    for (String tool : toolList) {
                        if (tool.trim().equals("ask_followup_question")) {
                            processedHeader.append("    ").append("question").append(": true").append("\n");
                        } else {
                            processedHeader.append("    ").append(tool.trim().toLowerCase()).append(": true").append("\n");
                        }
                    }
                } else {
                    processedHeader.append(line).append("\n");
                }
            } else {
                processedHeader.append(line).append("\n");
            }
        }

        // split drops trailing empty strings and each kept line gets its own "\n", so the header
        // still ends right before the closing delimiter.
        return prefix + processedHeader.toString() + suffix;
    }

    /**
     * 转换历史mcp数据
     *
     * @param file mcp_settings.json文件
     */
    private static String handleMcpJson(Path file) throws IOException {
        // The casts assume a JSON object at the top level and an object for each entry under
        // mcpServers.
        ObjectNode root = (ObjectNode) OBJECT_MAPPER.readTree(file.toFile());
        if (root.has("mcpServers")) {
            ObjectNode mcpServers = (ObjectNode) root.get("mcpServers");
            // Only the server nodes are edited, not mcpServers itself, so its field iteration is
            // not disturbed by the changes.
            for (Iterator<Map.Entry<String, JsonNode>> it = mcpServers.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                ObjectNode server = (ObjectNode) entry.getValue();

                // 添加type字段
                if(server.has("transportType")){
                    // transportType "stdio" maps to type "local" and any other value to "remote";
                    // the old key is removed.
                    if(server.get("transportType").asText().equals("stdio")){
                        server.put("type", "local");
                    } else {
                        server.put("type", "remote");
                    }
                    server.remove("transportType");
                }
                // 添加environment字段
                if(server.has("env")){
                    server.set("environment", server.get("env"));
                    server.remove("env");
                }

                // 修改enabled字段
                if(server.has("disabled")){
                    // Inverted into enabled, e.g. "disabled": true becomes "enabled": false.
                    boolean disabled = server.get("disabled").asBoolean();
                    server.remove("disabled");
                    server.put("enabled", !disabled);
                }

                // 转换command和args
                if(server.has("command") && server.has("args")){
                    String command = server.get("command").asText();
                    ArrayNode argsArray = (ArrayNode) server.get("args");
                    // putArray replaces the string command with an array of the command followed
                    // by the args, e.g. "npx" with ["-y","x"] becomes ["npx","-y","x"]; a command
                    // without args stays a string.
                    ArrayNode newCommand = server.putArray("command");
                    newCommand.add(command);
                    argsArray.forEach(newCommand::add);
                    server.remove("args");
                }

            }
        }
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
    }

    /**
     * 转换历史专家规则存储路径
     *
     * @param sourceFile 历史目录文件
     * @return 更新后的配置文件
     * @throws IOException 转换异常
     */
    private static String handleRuleProperties(Path sourceFile) throws IOException {
        String sourceContent = new String(Files.readAllBytes(sourceFile));
        // Only the first line beginning exactly with "projectExpert=" is read; its value is a
        // properties-escaped JSON array of experts.
        String sourceExpertValue = extractProperty(sourceContent, "projectExpert");
        if(sourceExpertValue != null){
            sourceExpertValue = unescapePropertyValue(sourceExpertValue);
            ArrayNode sourceExperts = (ArrayNode) OBJECT_MAPPER.readTree(sourceExpertValue);
            // 遍历sourceExperts，修改filePath
            for (JsonNode expert : sourceExperts) {
                ObjectNode expertNode = (ObjectNode) expert;
                // Each expert keeps its file name but is pointed at the rules folder of the new
                // project root by convertFilePath.
                String filePath = expertNode.get("filePath").asText();
                String newFilePath = convertFilePath(filePath);
                expertNode.put("filePath", newFilePath);
            }
            String convertedExpertValue = sourceExperts.toString();
            // The whole line is replaced; quoteReplacement stops "$" and "\" in the JSON from
            // being read as group references. The new value is written as plain JSON without
            // properties escaping.
            return sourceContent.replaceAll(
                    "projectExpert=.*",
                    Matcher.quoteReplacement("projectExpert=" + convertedExpertValue)
            );
        }
        return sourceContent;
    }

    /**
     * Merges the source file's projectExpert list into the existing target file, keyed by expert
     * name, and leaves every other line of the target as it is.
     */
    private static String handleRulePropertiesWithMerge(Path sourceFile, Path targetFile) throws IOException{
        String targetContent = new String(Files.readAllBytes(targetFile));
        String sourceContent = new String(Files.readAllBytes(sourceFile));

        // 1. 读取原始数据
        String sourceExpertsValue = extractProperty(sourceContent, "projectExpert");
        String targetExpertsValue = extractProperty(targetContent, "projectExpert");
        // Nothing to merge from the source, so the target content is returned unchanged.
        if (sourceExpertsValue == null) {
            return targetContent;
        }
        if (targetExpertsValue == null) {
            // A target without the key is treated as an empty list, so every source expert is
            // added.
            targetExpertsValue = "[]";
        }

        ArrayNode sourceExperts = (ArrayNode) OBJECT_MAPPER.readTree(unescapePropertyValue(sourceExpertsValue));
        ArrayNode targetExperts = (ArrayNode) OBJECT_MAPPER.readTree(unescapePropertyValue(targetExpertsValue));

        LinkedHashMap<String, JsonNode> mergedMap = new LinkedHashMap<>();

        // Target entries go in first and are never replaced, so on a name clash the target version
        // wins.
        for (JsonNode expert : targetExperts) {
            mergedMap.put(expert.get("name").asText(), expert);
        }

        for (JsonNode expert : sourceExperts) {
            String name = expert.get("name").asText();
            // Only new names are added, after all target entries and with their filePath
            // converted; e.g. target [A, B] and source [B, C] give [A, B, C] with B taken from the
            // target.
            if(mergedMap.get(name) == null){
                ObjectNode expertNode = (ObjectNode) expert;
                String filePath = expertNode.get("filePath").asText();
                String newFilePath = convertFilePath(filePath);
                expertNode.put("filePath", newFilePath);

                mergedMap.put(name, expertNode);
            }
        }


        // 转回ArrayNode
        ArrayNode mergedExperts = OBJECT_MAPPER.createArrayNode();
        for (JsonNode expert : mergedMap.values()) {
            mergedExperts.add(expert);
        }

        // 5. 转换回properties格式
        String mergedExpertValue = mergedExperts.toString();

        // The key is appended on a new line when the target lacks it; otherwise its line is
        // replaced in place.
        if(targetContent.contains("projectExpert=")){
            return targetContent.replaceAll("projectExpert=.*", Matcher.quoteReplacement("projectExpert=" + mergedExpertValue));
        } else {
            return targetContent + "\n" + "projectExpert=" + mergedExpertValue;
        }
    }

    /**
     * 从properties内容中提取指定键的值
     */
    private static String extractProperty(String content, String key) {
        // Lines are split on "\n" only, and the key must start the line with "=" right after it;
        // spaces around "=", ":" separators and continuation lines are not recognized.
        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    /**
     * 反转义properties值中的转义字符
     */
    private static String unescapePropertyValue(String value) {
        // Reverses the escapes Properties.store writes for the listed characters, e.g. "\:"
        // becomes ":", so the JSON can be parsed.
        return value
                .replace("\\:", ":")
                .replace("\\=", "=")
                .replace("\\#", "#")
                .replace("\\!", "!")
                .replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\\t", "\t")
                .replace("\\\"", "\"")
                .replace("\\'", "'");
    }

    /**
     * 转换文件路径：保留文件名，改为项目级根目录下rules目录中的路径
     */
    private static String convertFilePath(String filePath) {
        // 提取文件名（最后一个斜杠后的部分）
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

        // 构建新路径
        return "/" + VersionUtil.getProjectLevelRootName() + "/" + "rules" + "/" + fileName;
    }
}
