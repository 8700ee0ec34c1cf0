package com.huawei.snap.chat.ux.createview.model;

import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsBindSheet;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsSegmentButton;
import com.huawei.snap.chat.ux.enums.CreatePromptType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Create prompt result
 */
public class CreatePromptResult {
    /**
     * CreateViewModel
     */
    private CreateViewModel createViewModel;

    /**
     * Parent createPromptResult
     */
    private CreatePromptResult parentResult;

    /**
     * Subclass createPromptResults
     */
    private List<CreatePromptResult> subResults = new ArrayList<>();

    /**
     * Prompt
     */
    private String promptText;

    /**
     * Build Result List
     */
    private List<CreatePromptResult> buildResultList = new ArrayList<>();

    /**
     * The key to obtain
     */
    private String obtainKey;

    /**
     * Key to be filled in
     */
    private String insertKey;

    /**
     * Prompt type
     */
    private CreatePromptType promptType = CreatePromptType.IN_FUNCTION;

    /**
     * ClassName list
     */
    private Set<String> classNameList = new HashSet<>();

    /**
     * Creating placeholder codes for parameter elements
     */
    private Map<String, String> paramCode = new HashMap<>();

    /**
     * Creating placeholder codes for property elements
     */
    private Map<String, String> propertyCode = new HashMap<>();

    /**
     * Placeholder code
     */
    private String placeholderCode;

    /**
     * Nonparametric construction method
     */
    public CreatePromptResult() {
    }

    /**
     * Parametric construction method, two parameters; the obtain key is the insert key
     *
     * @param promptText Prompt
     * @param insertKey  Key to be filled in
     */
    public CreatePromptResult(String promptText, String insertKey) {
        this.promptText = promptText;
        // With two arguments the obtain key and insert key are the same until changed.
        this.obtainKey = insertKey;
        this.insertKey = insertKey;
    }

    /**
     * Parametric construction method, three parameters
     *
     * @param promptText Prompt
     * @param obtainKey  Key to obtain
     * @param insertKey  Key to be filled in
     */
    public CreatePromptResult(String promptText, String obtainKey, String insertKey) {
        // The obtain key is set after delegation so it replaces the insert key copied by the
        // two-argument constructor.
        this(promptText, insertKey);
        this.obtainKey = obtainKey;
    }

    /**
     * Parametric construction method, four parameters, with placeholder code
     *
     * @param prompt Prompt
     * @param obtainKey  Key to obtain
     * @param insertKey  Key to be filled in
     * @param placeholderCode placeholder code
     */
    public CreatePromptResult(String prompt, String obtainKey, String insertKey, String placeholderCode) {
        this(prompt, obtainKey, insertKey);
        this.placeholderCode = placeholderCode;
    }

    /**
     * Parametric construction method, four parameters, with prompt type
     *
     * @param prompt Prompt
     * @param obtainKey  Key to obtain
     * @param insertKey  Key to be filled in
     * @param promptType prompt type
     */
    public CreatePromptResult(String prompt, String obtainKey, String insertKey, CreatePromptType promptType) {
        this(prompt, obtainKey, insertKey);
        this.promptType = promptType;
    }

    /**
     * Parametric construction method, suitable for building functions
     *
     * @param prompt Prompt
     * @param insertKey  Key to be filled in
     * @param placeholderCode The code to be inserted
     * @param resPromptAndKey map of insert key to prompt of the build results
     * @param promptTypeRes prompt type
     */
    public CreatePromptResult(String prompt, String insertKey, String placeholderCode,
                              Map<String, String> resPromptAndKey, CreatePromptType promptTypeRes) {
        this(prompt, insertKey);
        this.placeholderCode = placeholderCode;
        // One build result for each entry
        for (Map.Entry<String, String> entry : resPromptAndKey.entrySet()) {
            CreatePromptResult res = new CreatePromptResult(entry.getValue(), entry.getKey());
            res.setPromptType(promptTypeRes);
            buildResultList.add(res);
        }
    }

    /**
     * setter of setPromptText
     *
     * @param promptText Prompt
     */
    public void setPromptText(String promptText) {
        // Null or empty becomes ""; a run of three commas shrinks only to two, because replaceAll
        // does not rescan replaced text.
        this.promptText = StringUtils.isEmpty(promptText) ? "" : promptText.replaceAll(",,", ",");
    }

    /**
     * Add a build result
     *
     * @param prompt Prompt
     * @param obtainKey  Key to obtain
     * @param insertKey  Key to be filled in
     * @param promptType prompt type
     * @return CreatePromptResult
     */
    public CreatePromptResult addBuildResult(String prompt, String obtainKey, String insertKey, CreatePromptType promptType) {
        CreatePromptResult subPromptResult = new CreatePromptResult(prompt, obtainKey, insertKey, promptType);
        subPromptResult.setParentResult(this);
        buildResultList.add(subPromptResult);
        return subPromptResult;
    }

    /**
     * Add subcomponent creation results
     *
     * @param component ComponentFactory
     * @param isPrompt  need prompt
     * @return CreatePromptResult
     */
    public CreatePromptResult addSubResult(ComponentFactory component, boolean isPrompt) {
        if (component == null) {
            // A null component returns a detached result that is not added to subResults.
            return new CreatePromptResult();
        }
        // toCode and toVariablesCode still run when no prompt is wanted; only the prompt text is
        // skipped.
        String prompt = isPrompt ? component.toPrompt() : "";
        CreatePromptResult componentPromptResult = new CreatePromptResult(prompt, component.getName(),
                component.toCode(), component.toVariablesCode(), CreatePromptType.CODE);
        if (component instanceof ArkTsSegmentButton) {
            // Segment buttons are looked up by "Column" instead of the component name.
            componentPromptResult.setObtainKey("Column");
        }
        // Add default codes under parameters and attributes
        componentPromptResult.addDefaultCode(component);
        componentPromptResult.setParentResult(this);
        subResults.add(componentPromptResult);
        return componentPromptResult;
    }

    /**
     * Add custom subcomponent results
     *
     * @param prompt         prompt
     * @param insertKey      Key to be filled in
     * @param placeholderCode placeholder code
     * @return CreatePromptResult
     */
    public CreatePromptResult addSubResults(String prompt, String insertKey, String placeholderCode) {
        // The insert key also serves as the obtain key.
        CreatePromptResult subPromptResult = new CreatePromptResult(prompt, insertKey, insertKey, placeholderCode);
        subPromptResult.setParentResult(this);
        subResults.add(subPromptResult);
        return subPromptResult;
    }

    /**
     * Add custom subcomponent results
     *
     * @param prompt         prompt
     * @param obtainKey      Key to obtain
     * @param insertKey      Key to be filled in
     * @param createPromptType prompt type
     * @return CreatePromptResult
     */
    public CreatePromptResult addSubResults(String prompt, String obtainKey, String insertKey,
                                            CreatePromptType createPromptType) {
        CreatePromptResult subPromptResult = new CreatePromptResult(prompt, obtainKey, insertKey, createPromptType);
        subPromptResult.setParentResult(this);
        subResults.add(subPromptResult);
        return subPromptResult;
    }

    /**
     * Add the result of a sub function built from a CreateViewModel
     *
     * @param prompt         prompt
     * @param createViewModel CreateViewModel
     */
    public void addSubResults(String prompt, CreateViewModel createViewModel) {
        CreatePromptResult buildRes = createViewModel.createFunctionRes();
        // Only FUNCTION builds get the "this." prefix, so the prompt refers to a member function.
        String subPrompt = buildRes.getPromptType() == CreatePromptType.FUNCTION ? "this." + prompt : prompt;
        CreatePromptResult subPromptResult = new CreatePromptResult(subPrompt,
                createViewModel.getFunctionName());
        subPromptResult.setParentResult(this);
        subPromptResult.setPromptType(CreatePromptType.CODE);
        subPromptResult.setCreateViewModel(createViewModel);
        // List.of gives a fixed list, so calling addBuildResult on this result later throws.
        subPromptResult.setBuildResultList(List.of(buildRes));
        subPromptResult.addDefaultCode(createViewModel.getComponent());
        subResults.add(subPromptResult);
    }

    /**
     * Default code storage.
     * Code of parameter and property
     *
     * @param component ComponentFactory
     */
    public void addDefaultCode(ComponentFactory component) {
        if (component == null) {
            return;
        }
        // Entries are keyed by component name, so a second component with the same name overwrites
        // the first.
        String key = component.getName();
        // Parameters
        if (StringUtils.isNotEmpty(component.getParams())) {
            paramCode.put(key, component.getParams());
        }
        // BindSheet
        ArkTsBindSheet bindSheet = component.getBindSheet();
        if (bindSheet != null && StringUtils.isNotEmpty(bindSheet.getParams())) {
            // BindSheet parameters go into paramCode under the bind sheet's own name, beside the
            // component's parameters.
            paramCode.put(bindSheet.getName(), bindSheet.getParams());
        }
        // Properties
        if (StringUtils.isNotEmpty(component.getProperties())) {
            propertyCode.put(key, component.getProperties());
        }
    }

    /**
     * Find the CreateViewModel of componentFactory under the current parent node
     *
     * @param component ComponentFactory
     * @return CreateViewModel
     */
    public CreateViewModel findModelByComponent(ComponentFactory component) {
        // Matching is by identity, not equals; this throws if no CreateViewModel is set.
        return getCreateViewModel().getSubViews().stream().filter(item -> item.getComponent() == component)
                .findFirst().orElse(null);
    }

    /**
     * setter of CreateViewModel
     *
     * @param createViewModel CreateViewModel
     */
    public void setCreateViewModel(CreateViewModel createViewModel) {
        this.createViewModel = createViewModel;
    }

    /**
     * setter of setParentResult
     *
     * @param parentResult parentResult
     */
    public void setParentResult(CreatePromptResult parentResult) {
        this.parentResult = parentResult;
    }

    /**
     * setter of setSubResults
     *
     * @param subResults subResults
     */
    public void setSubResults(List<CreatePromptResult> subResults) {
        this.subResults = subResults;
    }

    /**
     * setter of setBuildResultList
     *
     * @param buildResultList buildResultList
     */
    public void setBuildResultList(List<CreatePromptResult> buildResultList) {
        this.buildResultList = buildResultList;
    }

    /**
     * setter of setObtainKey
     *
     * @param obtainKey obtainKey
     */
    public void setObtainKey(String obtainKey) {
        this.obtainKey = obtainKey;
    }

    /**
     * setter of setInsertKey
     *
     * @param insertKey insertKey
     */
    public void setInsertKey(String insertKey) {
        this.insertKey = insertKey;
    }

    /**
     * setter of setPromptType
     *
     * @param promptType promptType
     */
    public void setPromptType(CreatePromptType promptType) {
        this.promptType = promptType;
    }

    /**
     * setter of setClassNameList
     *
     * @param classNameList classNameList
     */
    public void setClassNameList(Set<String> classNameList) {
        this.classNameList = classNameList;
    }

    /**
     * setter of setParamCode
     *
     * @param paramCode paramCode
     */
    public void setParamCode(Map<String, String> paramCode) {
        this.paramCode = paramCode;
    }

    /**
     * setter of setPropertyCode
     *
     * @param propertyCode propertyCode
     */
    public void setPropertyCode(Map<String, String> propertyCode) {
        this.propertyCode = propertyCode;
    }

    /**
     * setter of setPlaceholderCode
     *
     * @param placeholderCode placeholderCode
     */
    public void setPlaceholderCode(String placeholderCode) {
        this.placeholderCode = placeholderCode;
    }

    /**
     * getter of CreateViewModel
     *
     * @return CreateViewModel
     */
    public CreateViewModel getCreateViewModel() {
        return createViewModel;
    }

    /**
     * getter of getParentResult
     *
     * @return parentResult
     */
    public CreatePromptResult getParentResult() {
        return parentResult;
    }

    /**
     * getter of getSubResults
     *
     * @return subResults
     */
    public List<CreatePromptResult> getSubResults() {
        return subResults;
    }

    /**
     * getter of getPromptText
     *
     * @return promptText
     */
    public String getPromptText() {
        return promptText;
    }

    /**
     * getter of getBuildResultList
     *
     * @return buildResultList
     */
    public List<CreatePromptResult> getBuildResultList() {
        return buildResultList;
    }

    /**
     * getter of getObtainKey
     *
     * @return obtainKey
     */
    public String getObtainKey() {
        return obtainKey;
    }

    /**
     * getter of getInsertKey
     *
     * @return insertKey
     */
    public String getInsertKey() {
        return insertKey;
    }

    /**
     * getter of getPromptType
     *
     * @return promptType
     */
    public CreatePromptType getPromptType() {
        return promptType;
    }

    /**
     * getter of getClassNameList
     *
     * @return classNameList
     */
    public Set<String> getClassNameList() {
        return classNameList;
    }

    /**
     * getter of getParamCode
     *
     * @return paramCode
     */
    public Map<String, String> getParamCode() {
        return paramCode;
    }

    /**
     * getter of getPropertyCode
     *
     * @return propertyCode
     */
    public Map<String, String> getPropertyCode() {
        return propertyCode;
    }

    /**
     * getter of getPlaceholderCode
     *
     * @return placeholderCode
     */
    public String getPlaceholderCode() {
        return placeholderCode;
    }
}
