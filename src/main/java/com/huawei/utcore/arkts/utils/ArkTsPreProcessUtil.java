/*
 * Turns a function under test into the parameter maps sent with test-generation tasks.
 * ArkTsContextUtil's context bean is round-tripped through Gson into a plain map. When
 * branch-depth coverage is enabled in the settings, that base map is cloned once per branch path
 * that PathCollector finds. parseContext instead builds the context by running the registered
 * pre-processors over one shared ArkTsContextInfo.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.utcore.arkts.bean.ArkTsContextInfo;
import com.huawei.utcore.arkts.preprocess.ArkTsPreProcessor;
import com.huawei.utcore.common.preprocess.BasePreProcessor;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 鸿蒙测试用例生成前置处理工具类
 */
public class ArkTsPreProcessUtil {
    /**
     * Pre-processor classes that parseContext instantiates in order, each with the shared context
     * info and the function as constructor arguments.
     */
    private static final List<Class<? extends ArkTsPreProcessor>> PRE_PROCESSORS = new ArrayList<>();

    static {
        PRE_PROCESSORS.add(null);
    }

    /**
     * arkTS前置处理方法
     *
     * @param psiElement 被测方法
     * @return 被测依赖上下文信息
     */
    public static Pair<Map<String, Object>, List<Map<String, Object>>> parseAllTaskParameters(PsiElement psiElement) {
        // Exactly one side of the pair is filled: batch parameters when the setting is exactly
        // "enabled", otherwise a single parameter map. The unused side is an empty collection,
        // never null.
        if ("enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())) {
            return Pair.create(new HashMap<>(), parseBatchTaskParameters(psiElement));
        } else {
            return Pair.create(parseTaskParameters(psiElement), new ArrayList<>());
        }
    }

    /**
     * 解析单个任务参数
     *
     * @param psiElement 被测方法
     * @return 被测依赖上下文信息
     */
    public static Map<String, Object> parseTaskParameters(PsiElement psiElement) {
        Map<String, Object> taskParameters = new HashMap<>();
        if (psiElement != null) {
            ArkTsContextInfo arkTsContextInfo = ArkTsContextUtil.parseContextInfo(psiElement);
            // Serializing and parsing back turns the bean into a generic map keyed by its JSON
            // field names. A null element gives an empty map.
            String json = Constant.GSON.toJson(arkTsContextInfo);
            taskParameters = Constant.GSON.fromJson(json, HashMap.class);
        }
        return taskParameters;
    }

    /**
     * 解析批量任务参数：基础参数加上每个分支路径对应的参数
     *
     * @param javaScriptFunction 被测方法
     * @return 被测依赖上下文信息
     */
    public static List<Map<String, Object>> parseBatchTaskParameters(PsiElement javaScriptFunction) {
        // The result starts with the base map, followed by one map per collected path; two paths
        // give three maps in total.
        List<Map<String, Object>> batchTaskParameters = new ArrayList<>();
        if (javaScriptFunction != null) {
            ArkTsContextInfo arkTsContextInfo = ArkTsContextUtil.parseContextInfo(javaScriptFunction);
            String json = Constant.GSON.toJson(arkTsContextInfo);
            Map<String, Object> baseTaskParameters = Constant.GSON.fromJson(json, HashMap.class);
            batchTaskParameters.add(baseTaskParameters);

            Map<String, String> stringStringMap = PathCollector.collectPaths(javaScriptFunction);
            stringStringMap.forEach((k, v) -> {
                // Each branch map is a shallow copy taken before the put on the next lines, so it
                // carries its own "source_method_branch_instruct" key but not the full path map
                // that only the base receives.
                Map<String, Object> branchTaskParameters = new HashMap<>(baseTaskParameters);
                branchTaskParameters.put("source_method_branch_instruct", k);
                batchTaskParameters.add(branchTaskParameters);
            });
            // Only the keys of the path map reach the branch maps; the values appear only here,
            // inside the base map.
            baseTaskParameters.put("source_method_branch_instructs", stringStringMap);
        }

        return batchTaskParameters;
    }

    /**
     * 解析上下文
     *
     * @param javaScriptFunction 被测方法
     * @return 上下文信息
     */
    public static ArkTsContextInfo parseContext(JavaScriptFunction javaScriptFunction) {
        ArkTsContextInfo contextInfo = new ArkTsContextInfo();
        List<Object> initArgs = List.of(contextInfo, javaScriptFunction);
        // Every pre-processor fills the same contextInfo through readActionParse. Classes that
        // cannot be instantiated are skipped, and the filled bean is returned.
        PRE_PROCESSORS.stream()
                .map(clazz -> CommonUtil.getInstance(clazz, ArkTsPreProcessor.CONSTRUCTOR_CLASSES, initArgs))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(BasePreProcessor::readActionParse);
        return contextInfo;
    }
}
