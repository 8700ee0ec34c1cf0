/*
 * Turns a PageLayout tree into a nested tree of CreatePromptResult entries that describe ArkTS
 * page code as placeholder snippets, insert keys and optional prompt text. The constructor stores
 * the group-id map, passes the import list to getImportClassName, seeds the inherited
 * pagePromptResult with an Index page skeleton, and walks the layout from the root.
 * createPageContentPrompt handles each layout by its type and recurses. Each layout's children
 * attach under the result its parent's step returned, so that returned result decides where nested
 * code lands.
 */
package com.huawei.snap.chat.ux.parsing.parsingpixso;

import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsSwiper;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.createview.model.CreateViewModel;
import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.huawei.snap.chat.ux.parsing.CommonPrompt;
import com.huawei.snap.chat.ux.parsing.PageLayout;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.ConstantsUtil;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Layout2Prompt extends CommonPrompt {
    private static final Logger LOGGER = LoggerFactory.getLogger(Layout2Prompt.class);

    public Layout2Prompt(PageLayout layout, Map<String, CreateViewModel> objectIdOfGroupMap,
            List<String> imports) {
        // Stored first because the GROUPCOMPONENT case looks its view model up in this map during
        // the walk started below.
        super.setObjectIdOfGroup(objectIdOfGroupMap);
        getImportClassName(imports);
        getTotalPagePrompt(layout);
    }

    /**
     * Seeds the page skeleton, then walks from the root with isCreateFunction false, so the root
     * layout is never split into its own builder.
     */
    private void getTotalPagePrompt(PageLayout layout) {
        createPageCode(pagePromptResult);
        createPageContentPrompt(layout, pagePromptResult, false);
    }

    private void createPageCode(CreatePromptResult pagePromptResult) {
        // The obtain key Index and the insert key build mark the body of build() as the place
        // where page content goes; the entry is typed PAGE.
        String placeholderCode = "@Entry @Component struct Index {build() {}}";
        pagePromptResult.setObtainKey("Index");
        pagePromptResult.setInsertKey("build");
        pagePromptResult.setPlaceholderCode(placeholderCode);
        pagePromptResult.setPromptType(CreatePromptType.PAGE);
    }

    /**
     * createPageContentPrompt
     * Generate 页面布局提示
     *
     * @param layout page layout
     * @param promptResult prompt result
     * @param isCreateFunction whether to wrap the layout in its own builder function
     */
    public void createPageContentPrompt(PageLayout layout, CreatePromptResult promptResult, boolean isCreateFunction) {
        ComponentFactory component = layout.getComponentFactory();
        // 1、基础组件，生成组件代码
        // 2、布局类组件，页面主要布局，则生成根据UI稿布局布局的提示
        // 2.1、组件分区布局，无需交互，
        // 3、arkts自带布局，如Column，倾向走生成代码，填充对应属性，如AlignItems等
        CreatePromptResult createPromptResult = null;
        // The case picks the result that children attach to. Atomic, group and unknown layouts
        // return at once and are never descended into, while component and arrange layouts
        // continue to the child loop below.
        switch (layout.getLayoutType()) {
            case ATOMCOMPONENT:
                // Prompt text is produced only when CommonUtil.isProd() is true; otherwise the
                // entry keeps the component's name and code with an empty prompt.
                String prompt = CommonUtil.isProd() ? component.toPrompt() : "";
                createPromptResult = promptResult.addSubResults(prompt, component.getName(), component.toCode());
                createPromptResult.addDefaultCode(component);
                return;
            case GROUPCOMPONENT:
                // A group layout becomes a call to its view model's function, so a function name F
                // yields F(); a group id missing from the map emits nothing.
                if (getObjectIdOfGroup().containsKey(layout.getGroupId())) {
                    CreateViewModel oneVM = getObjectIdOfGroup().get(layout.getGroupId());
                    promptResult.addSubResults(oneVM.getFunctionName() + "()", oneVM);
                }
                return;
            case COMPONENTLAYOUT:
                createPromptResult = componentLayout2Prompt(component, promptResult, isCreateFunction);
                break;
            case ARRANGELAYOUT:
                // Swiper children are inserted at the key Column; every other arrange layout uses
                // its own component name as insert key.
                String insertKey = component instanceof ArkTsSwiper ? "Column" : component.getName();
                createPromptResult =
                        promptResult.addSubResults(component.toCode(), component.getName(), insertKey, CreatePromptType.CODE);
                createPromptResult.setPromptType(CreatePromptType.CODE);
                break;
            case UNKNOWN:
                promptResult.addSubResults("", component.getName(), component.toCode());
                return;
            default:
                break;
        }

        boolean isSubCreateFunction = false;
        // The flag is decided per parent and applies to its children: with more sub-layouts than
        // CREATE_FUNCTION_THRESHOLD, each child component layout gets its own @Builder function.
        if (layout.getSubLayouts().size() > ConstantsUtil.CREATE_FUNCTION_THRESHOLD) {
            isSubCreateFunction = true;
        }
        createCustContentPrompt(layout, createPromptResult, isSubCreateFunction);
        // generate layout prompt
        for (PageLayout lay : layout.getSubLayouts()) {
            createPageContentPrompt(lay, createPromptResult, isSubCreateFunction);
        }
    }

    private void createCustContentPrompt(
            PageLayout layout, CreatePromptResult createPromptResult, boolean isSubCreateFunction) {
        // Runs only when there are custom layouts and the component is a CustomComponent; other
        // components ignore their custom layouts.
        if (!layout.getCustomLayouts().isEmpty()
                && layout.getComponentFactory() instanceof CustomComponent customComponent) {
            // For a builder name B the placeholder is @Builder B(){}, and B serves as both obtain
            // key and insert key, so custom content lands in that function body.
            String contentCode = "@Builder " + customComponent.getCustomBuilderName() + "(){}";
            CreatePromptResult contentResult = createPromptResult.addBuildResult(contentCode,
                    customComponent.getCustomBuilderName(),
                    customComponent.getCustomBuilderName(), CreatePromptType.CODE);
            for (PageLayout pageLayout : layout.getCustomLayouts()) {
                createPageContentPrompt(pageLayout, contentResult, isSubCreateFunction);
            }
        }
    }

    private CreatePromptResult componentLayout2Prompt(
            ComponentFactory component, CreatePromptResult promptResult, boolean isCreateFunction) {
        // A component with a bind sheet is never wrapped, even above the threshold; wrapping makes
        // the new function, not the parent, receive the component.
        CreatePromptResult promptResultParam = isCreateFunction && component.getBindSheet() == null ?
                generateCallerFunctionCode(component, promptResult) : promptResult;
        // 生成主要布局组件的提示 row
        CreatePromptResult mainResult = generateComponentLayoutPrompt(component, promptResultParam);
        // 生成子布局类组件 Column
        return generateSubContentPrompt(component, mainResult);
    }

    /*
        从父自身调用 this.{funcitionName}()
     */
    private CreatePromptResult generateCallerFunctionCode(ComponentFactory component, CreatePromptResult promptResult) {
        // With N as the name NamingUtil derives from build plus the component name, the parent
        // gets the call this.N(), and that call entry owns @Builder N(){}. The builder is returned
        // so the component is written inside it.
        String functionName = NamingUtil.getNameByString("build" + component.getName());
        String callingCode = "this." + functionName + "()";
        CreatePromptResult callingFunctionPrompt = new CreatePromptResult("", functionName, functionName, callingCode);
        promptResult.getSubResults().add(callingFunctionPrompt);
        String functionCode = "@Builder " + functionName + "(){}";
        CreatePromptResult functionResult = new CreatePromptResult("", functionName, functionName, functionCode);
        functionResult.setPromptType(CreatePromptType.FUNCTION);
        callingFunctionPrompt.getBuildResultList().add(functionResult);
        return functionResult;
    }

    private CreatePromptResult generateComponentLayoutPrompt(
            ComponentFactory component, CreatePromptResult promptResult) {
        return promptResult.addSubResult(component, CommonUtil.isProd());
    }

    private CreatePromptResult generateSubContentPrompt(ComponentFactory component, CreatePromptResult mainResult) {
        String subContentFuncName = "";
        if (component instanceof CustomComponent customComponent) {
            subContentFuncName = customComponent.getSubFunctionName();
        }
        if (component.getBindSheet() != null) {
            subContentFuncName = component.getBindSheet().getSubFunctionName();
        }
        StringBuilder contentCode = new StringBuilder("@Builder ");
        // For sub-function name S and padding code P the text is @Builder S() {Column(){}.P}; a
        // blank P leaves @Builder S() {Column(){}}.
        contentCode.append(subContentFuncName).append("() {Column(){}");
        String paddingCode = component.getPadding().toCode();
        if (StringUtils.isNotBlank(paddingCode)) {
            contentCode.append(".").append(paddingCode);
        }
        contentCode.append("}");
        CreatePromptResult createPromptResult =
                new CreatePromptResult("", subContentFuncName, "Column", contentCode.toString());
        createPromptResult.setPromptType(CreatePromptType.FUNCTION);
        mainResult.getBuildResultList().add(createPromptResult);
        return createPromptResult;
    }
}
