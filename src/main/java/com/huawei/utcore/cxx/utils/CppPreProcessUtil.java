/*
 * Turns a C/C++ function definition into parameter maps for unit-test generation tasks.
 * parseContext fills a CppContextInfo by running a fixed chain of preprocessors over one shared
 * context object, then sets code, language, IDE, source path and scene. parseTaskParameters turns
 * that object into a map by a JSON round trip. The Harmony path first asks the user through a
 * dialog and gathers context with OCContextCollector. It returns one map, or, when branch depth
 * coverage is enabled, a list holding one shared map followed by one map per collected branch
 * path.
 */
package com.huawei.utcore.cxx.utils;

import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.OcMockFrameEnum;
import com.huawei.utcore.common.bean.UTScene;
import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.OCContextCollector;
import com.huawei.utcore.cxx.bean.CollectPathReturn;
import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.huawei.utcore.cxx.plugin.ui.CppLLMBasedUTGenerationDialog;
import com.huawei.utcore.cxx.preprocess.CalleeProcessor;
import com.huawei.utcore.cxx.preprocess.ClassProcessor;
import com.huawei.utcore.cxx.preprocess.CppPreProcessor;
import com.huawei.utcore.cxx.preprocess.FieldsProcessor;
import com.huawei.utcore.cxx.preprocess.IncludesProcessor;
import com.huawei.utcore.cxx.preprocess.MethodProcessor;
import com.huawei.utcore.cxx.preprocess.NameProcessor;
import com.huawei.utcore.cxx.preprocess.ParamProcessor;
import com.huawei.utcore.cxx.stats.PathCollector;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预处理工具类
 */
public class CppPreProcessUtil {
    /**
     * Registration order is execution order: parseContext instantiates and runs these in this
     * sequence, all against the same CppContextInfo and function.
     */
    private static final List<Class<? extends CppPreProcessor>> PRE_PROCESSORS = new ArrayList<>();

    static {
        PRE_PROCESSORS.add(NameProcessor.class);
        PRE_PROCESSORS.add(IncludesProcessor.class);
        PRE_PROCESSORS.add(ClassProcessor.class);
        PRE_PROCESSORS.add(FieldsProcessor.class);
        PRE_PROCESSORS.add(MethodProcessor.class);
        PRE_PROCESSORS.add(ParamProcessor.class);
        PRE_PROCESSORS.add(CalleeProcessor.class);
    }

    /**
     * The Gson round trip yields a plain map of JSON values with nested objects as maps. Any
     * exception, including one thrown inside a preprocessor, is logged and turns into an empty map
     * instead of propagating.
     */
    public static Map<String, Object> parseTaskParameters(OCFunctionDefinition functionDefinition) {
        try {
            CppContextInfo cppContextInfo = parseContext(functionDefinition);
            String json = Constant.GSON.toJson(cppContextInfo);
            return Constant.GSON.fromJson(json, HashMap.class);
        } catch (Exception e) {
            LogUtil.error("parseCppTaskParameters error", e);
            return new HashMap<>();
        }
    }

    // 开启分支深度覆盖时返回批量参数，否则返回单个参数
    public static Pair<Map<String, Object>, List<Map<String, Object>>> parseHarmonyAllTaskParameters(
            OCFunctionDefinition functionDefinition) {
        // Only the exact string "enabled" selects batch mode. The unused side of the pair is an
        // empty map or list, so callers can tell the modes apart by which side has content.
        if ("enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())) {
            return Pair.create(new HashMap<>(), parseHarmonyBatchTaskParameters(functionDefinition));
        } else {
            return Pair.create(parseHarmonyTaskParameters(functionDefinition), new ArrayList<>());
        }
    }


    /**
     * If the dialog is cancelled, an empty map is returned before any analysis runs.
     */
    public static Map<String, Object> parseHarmonyTaskParameters(OCFunctionDefinition functionDefinition) {
        CppLLMBasedUTGenerationDialog dialog = new CppLLMBasedUTGenerationDialog(functionDefinition);
        if (! dialog.showAndGet()) {
            return new HashMap<>();
        }
        // 解析参数
        HarmonyCppContextInfo harmonyCppContextInfo = OCContextCollector.analyzeMethod(functionDefinition);
        String mockFramework = dialog.getMockFramework();
        // The chosen mock framework is sent as its index in OcMockFrameEnum, converted to a
        // string, not as the name the dialog returns.
        int index = OcMockFrameEnum.getIndexByValue(mockFramework);
        harmonyCppContextInfo.setMockFramework(String.valueOf(index));
        harmonyCppContextInfo.setLanguage(Language.CPP.getValue());
        harmonyCppContextInfo.setIde(IdeNameEnum.CLION.getName());
        String json = Constant.GSON.toJson(harmonyCppContextInfo);
        return Constant.GSON.fromJson(json, HashMap.class);
    }

    /**
     * On cancel this returns an empty list. Otherwise the first element is the base context
     * without a branch instruct, followed by one element per path.
     */
    public static List<Map<String, Object>> parseHarmonyBatchTaskParameters(OCFunctionDefinition functionDefinition) {
        CppLLMBasedUTGenerationDialog dialog = new CppLLMBasedUTGenerationDialog(functionDefinition);
        if (! dialog.showAndGet()) {
            return new ArrayList<>();
        }
        // 解析参数
        HarmonyCppContextInfo contextInfo = OCContextCollector.analyzeMethod(functionDefinition);
        String mockFramework = dialog.getMockFramework();
        int index = OcMockFrameEnum.getIndexByValue(mockFramework);
        contextInfo.setMockFramework(String.valueOf(index));
        contextInfo.setLanguage(Language.CPP.getValue());
        contextInfo.setIde(IdeNameEnum.CLION.getName());
        // 切分分支
        List<CollectPathReturn> collectPathReturns = PathCollector.collectPaths(functionDefinition);
        Map<String, Object> contextMap = getStringObjectMap(contextInfo, functionDefinition);
        List<Map<String, Object>> batchTaskParameters = new ArrayList<>();
        batchTaskParameters.add(contextMap);
        // 分支路径到其测试条件，后处理按它把各分支的用例归到对应条件下（无分支时为空）
        Map<String, String> branchInstructs = new HashMap<>();
        contextMap.put("source_method_branch_instructs", branchInstructs);
        if (CollectionUtils.isNotEmpty(collectPathReturns)) {
            collectPathReturns.forEach(collectPath -> {
                branchInstructs.put(collectPath.getKey(), collectPath.getValue());
                LogUtil.debug("[Batch Generate] Start to extract context for method '{}'", collectPath);
                // Each branch builds a fresh map from its own JSON round trip, so the per-branch
                // keys stay in that element only. For example, two collected paths give a list of
                // three maps, where the first carries both paths in
                // source_method_branch_instructs.
                Map<String, Object> map = getStringObjectMap(contextInfo, functionDefinition);
                map.put("source_method_branch_instruct", collectPath.getKey());
                map.put("gmock_template_str", collectPath.getGmockTemplateStr());
                map.put("cpp_stub_template_str", collectPath.getCppStubTemplateStr());
                batchTaskParameters.add(map);
            });
        }
        return batchTaskParameters;
    }

    public static CppContextInfo parseContext(OCFunctionDefinition functionDefinition) {
        CppContextInfo contextInfo = new CppContextInfo();
        // These arguments are passed with CppPreProcessor.CONSTRUCTOR_CLASSES to build each
        // processor. A processor for which getInstance yields an empty Optional is skipped without
        // notice.
        List<Object> initArgs = List.of(contextInfo, functionDefinition);
        OCFile file = functionDefinition.getContainingOCFile();
        int startLineNum = CommonPsiUtil.getStartLineNum(functionDefinition);
        int endLineNum = CommonPsiUtil.getEndLineNum(functionDefinition);
        // The row range is stored before the preprocessors run.
        contextInfo.setStartRow(startLineNum);
        contextInfo.setEndRow(endLineNum);
        PRE_PROCESSORS.stream()
                .map((clazz) -> CommonUtil.getInstance(clazz, CppPreProcessor.CONSTRUCTOR_CLASSES, initArgs))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(BasePreProcessor::readActionParse);
        // These fields are set after the preprocessors, so they replace anything a processor may
        // have written to the same fields.
        contextInfo.setCode(functionDefinition.getText());
        contextInfo.setLanguage(Language.CPP.getValue());
        contextInfo.setIde(IdeNameEnum.CLION.getName());
        contextInfo.setSourceMethodFilePath(file.getVirtualFile().getPath());

        // The scene is chosen from the language alone, with every other criterion passed as null.
        UTScene utScene = UTScene.getScene(Language.CPP, null, null, null, null, true);
        contextInfo.setUtScene(utScene.name());
        return contextInfo;
    }

    /**
     * test_FilePath is added after the round trip and derived from the element and the source
     * method name, so it is not a field of the context object.
     */
    private static Map<String, Object> getStringObjectMap(HarmonyCppContextInfo contextInfo, PsiElement psiElement) {
        String json = Constant.GSON.toJson(contextInfo);
        Map<String, Object> contextMap = Constant.GSON.fromJson(json, HashMap.class);
        String testFilePath = CppFileUtil.getTestFileUrl(psiElement, contextInfo.getSourceMethodName());
        contextMap.put("test_FilePath", testFilePath);
        return contextMap;
    }
}
