/*
 * Holds one model response and its test-file context, then turns the XML into a tool run: a
 * validation tool is initialised with this parser and executed first, and the tool chosen by
 * toolName is then initialised with the same parser and executed. Lombok @Data generates getters
 * and setters for every field, which handlers use to fill in tool arguments on this shared object.
 */
package com.huawei.utcore.java.agent.parser;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.tool.ToolFactory;
import com.huawei.utcore.java.agent.tool.XmlValidationToolV2;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.w3c.dom.Element;

@Data
public class XmlParser {
    String xmlText;
    PsiFile testFile;
    PsiMethod sourceMethod;
    String testFileContent;
    List<RepairAction> repairActions = new ArrayList<>();
    String plan;
    Project project;
    int lineNum;
    String identifierName;
    String result;
    String description;
    String updateFixPlan;
    String buildFilePath;
    String testCode;
    String path;
    String recursive;
    String regex;
    String filePattern;
    String codeSnippetsName;
    Element toolCallNode;
    String toolName;
    Module module;

    /**
     * 构造函数， 初始化成员变量
     *
     * @param xmlText     大模型返回的xml字符串
     * @param testFile    测试类文件
     * @param sourceMethod    待测方法
     */
    public XmlParser(String xmlText, PsiFile testFile, PsiMethod sourceMethod) {
        // testFile must be non-null, because its text, project and module are read here;
        // findModuleForFile can return null, which leaves module null.
        this.xmlText = xmlText;
        this.testFile = testFile;
        this.sourceMethod = sourceMethod;
        this.testFileContent = testFile.getText();
        this.project = testFile.getProject();
        this.module = ModuleUtil.findModuleForFile(testFile);
    }

    /**
     * xml 解析
     *
     * @return 工具执行返回的解析参数 map
     */
    public Map<String, Object> parse() {
        XmlValidationToolV2 xmlValidationTool = new XmlValidationToolV2();
        xmlValidationTool.init(this);
        Map<String, Object> taskParameters = xmlValidationTool.execute();
        // A response_error_scene key means validation failed, so its map is returned and no tool
        // runs.
        if (taskParameters.containsKey("response_error_scene")) {
            return taskParameters;
        }
        // toolName is read as it stands after validation; for example, with no workflow version
        // set and a name X listed in DT_TOOL, the lookup uses dt_X.
        if (checkVersion(project)) {
            toolName = "dt_" + toolName;
        }
        // An unknown tool name yields a new empty map rather than null.
        return ToolFactory.getTool(toolName)
                .map(tool -> {
                    tool.init(this);
                    return tool.execute();
                })
                .orElse(new HashMap<>());
    }

    private boolean checkVersion(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        if (workFlowContext.getWorkFlowVersion() == null && Constant.DT_TOOL.contains(toolName)) {
            return true;
        }
        return false;
    }
}
