/*
 * Reads one file inside the project and returns its text with line numbers in taskParameters.
 * execute resolves the requested path against the project base directory, rejects paths outside
 * it, missing paths and non-files, and on success stores the numbered content with a
 * read_file_success scene. trimJavaFile builds a simplified source text for the parser's source
 * method through PreProcessUtil, without reading a file.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.preprocess.PreProcessor;
import com.huawei.utcore.java.preprocess.SimpleSourceCodeProcessor;
import com.huawei.utcore.java.utils.PreProcessUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 工具类
 * 对代码文件执行读取操作
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReadFileTool extends AbstractTool {

    @Override
    public Map<String, Object> execute() {
        taskParameters.put("path", xmlParser.getPath());
        String projectPath = xmlParser.getProject().getBasePath();
        if (Objects.isNull(projectPath)) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "read_file_not_exist");
            return taskParameters;
        } else {
            Path filePath = null;
            try {
                // After normalization the target must start with the base, so a path that climbs
                // out through ../ is reported as read_file_not_exist; so is any exception raised
                // while resolving.
                Path basePath = Paths.get(projectPath).toAbsolutePath().normalize();
                filePath = basePath.resolve(xmlParser.getPath()).normalize();
                if (!filePath.startsWith(basePath)) {
                    filePath = null;
                }
            } catch (Exception e) {
                filePath = null;
            }
            if (Objects.isNull(filePath)) {
                taskParameters.put("file_results", null);
                taskParameters.put("tool_result_scene", "read_file_not_exist");
                return taskParameters;
            }
            File file = new File(filePath.toString());
            if (!file.exists()) {
                taskParameters.put("file_results", null);
                taskParameters.put("tool_result_scene", "read_file_not_exist");
                return taskParameters;
            } else if (!file.isFile()) {
                // This branch sets only the scene and leaves file_results as taskParameters
                // already held it.
                taskParameters.put("tool_result_scene", "read_file_not_a_file");
                return taskParameters;
            }
            String fileResults = readFiles(file);
            taskParameters.put("file_results", fileResults);
            taskParameters.put("tool_result_scene", "read_file_success");
            return taskParameters;
        }
    }
    private String readFiles(File file) {
        // The whole file is read at once and then prefixed with line numbers; no size limit
        // applies here.
        String code = FileUtils.getFileContent(file);
        // 文件内容 前面增加行号
        return ContentUtil.addLineNumber(code);
    }

    /**
     * 精简JAVA文件
     * @return 精简的代码文本
     */
    private String trimJavaFile() {
        // Only SimpleSourceCodeProcessor runs, with JUnit 5 and Mockito fixed as the frameworks;
        // the result is the simplified source kept in the parsed ContextInfo.
        ArrayList<Class<? extends PreProcessor>> processors = new ArrayList<>();
        processors.add(SimpleSourceCodeProcessor.class);
        ContextInfo contextInfo = PreProcessUtil.parseContext(xmlParser.getSourceMethod(),
                TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO, processors);
        return contextInfo.getSimpleSourceCode();
    }
}
