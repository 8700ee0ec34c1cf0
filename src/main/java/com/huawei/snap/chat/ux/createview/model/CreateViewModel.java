/*
 * Models one node of a view tree and turns it into one ArkTS builder function or page. The output
 * is either a large-model prompt or a code skeleton, chosen in createFunctionRes by
 * CommonUtil.isProd(). Each node holds a component, the property it is bound to, a parent link and
 * its direct sub views, and treeType picks between a ROOT page (@Component struct), MID or LIST
 * @Builder functions, and other nodes that are inlined into their parent. Generation writes the
 * node's own header, then walks its sub views or column rows, and each MID or LIST child
 * recursively builds its own CreatePromptResult that is linked back and added to the parent's
 * build result list. functionName must be set, for example through setFuncName, before generation,
 * because it is the result's insert and obtain key and appears in the generated text.
 */
package com.huawei.snap.chat.ux.createview.model;

import com.huawei.snap.chat.ux.components.ArkTsColumnRow;
import com.huawei.snap.chat.ux.components.ArkTsList;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.createview.service.CreateModelService;
import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.huawei.snap.chat.ux.enums.CreateViewModelType;
import com.huawei.snap.chat.ux.enums.GroupDirection;
import com.huawei.snap.chat.ux.enums.PropertyType;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.GroupUtil;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 功能描述:
 *     界面模型类,每个模型表示一个自定义函数
 */
public class CreateViewModel extends NamingUtil {
    /**
     * 控件名称
     */
    private String viewName;

    /**
     *  控件类型(名称)
     */
    private String viewType;

    /**
     *  关联的类
     */
    private CreateClassModel bindClass;

    /**
     *  关联的类对象
     */
    private String bindObject;

    /**
     *  父节点的属性名称
     */
    private CreatePropertyModel bindProperty;

    /**
     *  父节点的控件对象
     */
    private CreateViewModel parentModel;

    /**
     *  直接子界面
     */
    private List<CreateViewModel> subViews;

    /**
     *  树模型类型
     */
    private CreateViewModelType treeType;

    /**
     *  对应函数名
     */
    private String functionName;

    /**
     *  控件所在分组id
     */
    private String groupId;

    /**
     *  控件对应的组件工厂
     */
    private ComponentFactory component;

    /**
     *  遍历组件后对象
     */
    public String getForEachItemName(){
        // Needs bindProperty to be set; a property named orders gives ordersItem.
        return bindProperty.getPropertyName() + "Item";
    }


    /**
     * 生成提示词
     */
    public CreatePromptResult createFunctionRes(){
        // The production branch builds prompt text plus placeholder fallbacks, the other branch
        // assembles a code skeleton directly; loadSubViewPrompt checks the same flag again during
        // the recursive walk.
        if(CommonUtil.isProd()){
            return createFunctionByComponent();
        }else {
            return createCodeByComponent();
        }
    }

    /**
     *  获得直接子节点提示词
     */
    private String addSubViewPrompt(CreatePromptResult parent){
        StringBuilder res = new StringBuilder();
        // No sub views yields an empty string, so callers can concatenate the result without a
        // check.
        if(subViews == null || subViews.isEmpty()){
            return res.toString();
        }
        // Numbering starts at 1 and each entry starts on a new line, e.g. two children give
        // separator, 1., first prompt, separator, 2., second prompt.
        int i = 1;
        for (CreateViewModel subView : subViews) {
            res.append(System.lineSeparator()).append(i++).append(".");
            res.append(subView.getSubPromptByComponent());
            // Each child's own function result is registered right after its line is written, so
            // build results follow the order of the numbered prompt.
            loadSubViewPrompt(parent,subView);
        }

        return res.toString();
    }

    /**
     * 调用子函数创建
     */
    private void loadSubViewPrompt(CreatePromptResult parent,CreateViewModel subView){
        // Only MID and LIST children become separate builder functions; their result comes from
        // recursing into createFunctionRes, is linked to the parent, and gets its prompt type
        // forced to FUNCTION afterwards.
        if(subView.getTreeType() == CreateViewModelType.VIEW_TYPE_MID
                ||  subView.getTreeType() == CreateViewModelType.VIEW_TYPE_LIST){
            // 创建其子函数的提示词
            CreatePromptResult createPromptResult = subView.createFunctionRes();
            createPromptResult.setCreateViewModel(subView);
            createPromptResult.setParentResult(parent);
            createPromptResult.setPromptType(CreatePromptType.FUNCTION);
            parent.getBuildResultList().add(createPromptResult);
        }else if(CommonUtil.isProd()){
            // Other children are inlined: in production they only contribute default code to the
            // parent's result instead of having a result of their own.
            subView.addDefaultCode(parent);
        }
    }

    /**
     *  添加默认代码
     */
    private void addDefaultCode(CreatePromptResult res){
        // The placeholder body is a // line comment, so the line separator before the closing
        // brace keeps that brace out of the comment; MID headers take one parameter named after
        // the property with an _Item suffix and typed by its sub type.
        if(treeType == CreateViewModelType.VIEW_TYPE_MID){
            res.setPlaceholderCode(String.format("@Builder %s(%s:%s){     " +
                    "//大模型返回失败,请自行实现%s }",getFunctionName(),bindProperty.getPropertyName() + "_Item",
                    bindProperty.getPropertySubType(),System.lineSeparator()));
        }else if(treeType == CreateViewModelType.VIEW_TYPE_ROOT){
            res.setPlaceholderCode(String.format("@Component export struct %s {" +
                    "     //大模型返回失败,请自行实现%s }",functionName,System.lineSeparator()));
        }else if(treeType == CreateViewModelType.VIEW_TYPE_LIST){
            res.setPlaceholderCode(String.format("@Builder %s(){" +
                    "     //大模型返回失败,请自行实现%s }", getFunctionName(),System.lineSeparator()));
        }
        // Runs for every tree type, including those without a placeholder branch, so the component
        // is always offered as default code.
        res.addDefaultCode(component);
    }

    /**
     * 加载内部定义类列表
     */
    private void loadSubClassList(Set<String> list){
        // Adds each bound property's sub type down the whole subtree; a child's own recursive call
        // re-adds its sub type, and the Set keeps such repeats once.
        if(bindProperty != null && StringUtils.isNotEmpty(bindProperty.getPropertySubType())){
            list.add(bindProperty.getPropertySubType());
        }
        if(subViews == null || subViews.isEmpty()){
            return;
        }
        for (CreateViewModel subView : subViews) {
            CreatePropertyModel subProp = subView.getBindProperty();
            if(subProp != null && !StringUtils.isEmpty(subProp.getPropertySubType())){
                list.add(subProp.getPropertySubType());
            }
            subView.loadSubClassList(list);
        }
    }

    /**
     * 根据子节点获得名称获得函数名
     */
    public void setFuncName() {
        String funcName = "build";
        // Without a bound sub type the view type is appended instead, e.g. build plus List gives
        // buildList before naming.
        if(bindProperty == null || StringUtils.isEmpty(bindProperty.getPropertySubType())){
            funcName += viewType;
        }else {
            String propertyName = bindProperty.getPropertySubType();
            // The sub type is cut at its first underscore only when that underscore is not the
            // first character: Order_Item and Order both give buildOrder, while _Order stays whole
            // and gives build_Order; the result then passes through the inherited getNameByString.
            if (propertyName.indexOf('_') > 0) {
                funcName += propertyName.substring(0, propertyName.indexOf('_'));
            } else {
                funcName += propertyName;
            }
        }

        functionName = getNameByString(funcName);
    }

    /**
     *  根据方向对子视图进行排序,重叠组件优先并按层级降序
     */
    private void sortSubViewsByDirection(GroupDirection direction) {
        // Sorts subViews in place, which changes the stored list and the numbering of later
        // prompts; every sub view needs a component. Two overlapping components order by
        // descending zIndex, e.g. 5 before 2.
        subViews.sort((model1,model2) -> {
            ComponentFactory component1 = model1.component;
            ComponentFactory component2 = model2.component;
            if(component1.isOverlap() && component2.isOverlap()){
                return Integer.compare(component2.getFrame().getZIndex(),component1.getFrame().getZIndex());
            }
            if(component1.isOverlap() != component2.isOverlap()){
                // Boolean.compare(second, first) returns -1 when only the first overlaps, so
                // overlapping components precede non-overlapping ones; only when neither overlaps
                // does ComponentUtil decide by direction.
                return Boolean.compare(component2.isOverlap(),component1.isOverlap());
            }
            return ComponentUtil.compareComponentByDirection(model1.component, model2.component, direction);
        });
    }

    // ==================== 生产环境使用部分 ====================

    /**
     *  根据组件生产函数提示词
     */
    private CreatePromptResult createFunctionByComponent() {
        // For a list, the row layout is derived from the component it iterates rather than from
        // the list itself.
        ComponentFactory foreachItem = getForEachComponent();
        ArkTsColumnRow columnRow = ArkTsColumnRow.getColumnRowByComponent(foreachItem);
        CreatePromptResult result = new CreatePromptResult();
        // A null column row means no row layout, so the list keeps its iterated component and no
        // row default code is added.
        if (columnRow != null) {
            if (component instanceof ArkTsList) {
                ArkTsList arkTsList = (ArkTsList) component;
                arkTsList.setErgodicComponent(columnRow);
                // A top-level list takes its parameter name from the bound property's code; a
                // nested list gets a fixed parameter label because it receives the iterated
                // object.
                String paramName = parentModel == null ? bindProperty.getCode() : "入参";
                arkTsList.setParamName(paramName);
            }
            // A LIST's row is described inside the list, so it is not added as a separate default
            // block.
            if (treeType != CreateViewModelType.VIEW_TYPE_LIST) {
                // 创建行
                result.addDefaultCode(columnRow);
            }
        }

        result.setCreateViewModel(this);
        result.setInsertKey(functionName);
        result.setObtainKey(functionName);
        // Placeholder and component default code are attached before the prompt is built, so the
        // result carries fallback code alongside the prompt.
        addDefaultCode(result);

        // Java evaluates this concatenation left to right, so the header step, which may register
        // the bound property's prompt result, runs before the child walk registers sub view
        // results.
        String prompt = getFunctionTextByComponent(result, columnRow) + getSubColumnRowPromptByComponent(result, columnRow);
        result.setPromptText(prompt);
        return result;
    }

    /**
     * Returns the component a list iterates over, or the view's own component for any other kind.
     */
    private ComponentFactory getForEachComponent() {
        if (component instanceof ArkTsList) {
            ArkTsList arkTsList = (ArkTsList) component;
            return arkTsList.getErgodicComponent();
        }
        return component;
    }

    /**
     *  获得该视图当前行第一列提示词
     */
    private String getFunctionTextByComponent(CreatePromptResult createPromptResult,ArkTsColumnRow columnRow){
        // Starts with a generic @Builder opening that nodes other than ROOT, and MID or LIST nodes
        // without a parent, keep.
        StringBuilder prompt = new StringBuilder(
                String.format("请创建一个用@Builder修饰的函数,函数名为：%s,", functionName));
        String funName = functionName + "函数";
        if(treeType == CreateViewModelType.VIEW_TYPE_MID
                ||  treeType == CreateViewModelType.VIEW_TYPE_LIST){
            // With a parent the builder receives a parameter; an ARRAY property of sub type Order
            // is announced as Order[], any other property as Order.
            if(parentModel != null){
                prompt = new StringBuilder(
                        String.format("请创建一个用@Builder修饰的函数，函数名为：%s,函数入参为%s类型的对象,"
                                ,functionName,bindProperty.getPropertyType() == PropertyType.ARRAY ?
                                        bindProperty.getPropertySubType() + "[]" :
                                        bindProperty.getPropertySubType()));
            }
            createPromptResult.setPromptType(CreatePromptType.FUNCTION);
        }else if(treeType == CreateViewModelType.VIEW_TYPE_ROOT){
            // Pages also gather every nested class name into the result's class name list.
            prompt = new StringBuilder(
                    String.format("请创建一个可导出的用@Component修饰的页面,页面名为:%s,", functionName));
            funName = functionName + "页面的build函数";
            createPromptResult.setPromptType(CreatePromptType.PAGE);
            loadSubClassList(createPromptResult.getClassNameList());
        }
        // ROOT and LIST nodes register the bound property's own prompt result as a child build
        // result, so bindProperty must be set for them; a ROOT also needs a non-null column row
        // because its prompt and name are appended.
        if(treeType == CreateViewModelType.VIEW_TYPE_ROOT
                || treeType == CreateViewModelType.VIEW_TYPE_LIST){
            CreatePromptResult result = bindProperty.getCreatePrompt();
            result.setParentResult(createPromptResult);
            createPromptResult.getBuildResultList().add(result);
            prompt.append(funName).append("包含").append(component.toPrompt());
            if(treeType == CreateViewModelType.VIEW_TYPE_ROOT){
                prompt.append(columnRow.toPrompt()).append(columnRow.getName()).append("包含:");
            }
        }else if(treeType == CreateViewModelType.VIEW_TYPE_MID){
            // MID describes its row when one exists and ends with a colon so the numbered children
            // follow; without a row it describes the component alone.
            prompt.append(funName).append("包含").append(columnRow == null ? component.toPrompt() : columnRow.toPrompt());
            if(columnRow != null){
                prompt.append(columnRow.getName()).append("包含:");
            }
        }
        return prompt.toString();
    }

    /**
     *  获取其子列的提示词
     */
    private String getSubColumnRowPromptByComponent(CreatePromptResult parent,ArkTsColumnRow columnRow){
        // LIST nodes and nodes without a row list their sub views directly; a row without sub rows
        // first sorts the sub views by the row's direction.
        if(columnRow == null || treeType == CreateViewModelType.VIEW_TYPE_LIST){
            return addSubViewPrompt(parent);
        }
        if(CollectionUtils.isEmpty(columnRow.getSubColumnRow())){
            // 如果没有子列,则直接使用其view子函数即可
            sortSubViewsByDirection(columnRow.getDirection());
            return addSubViewPrompt(parent);
        }else {
            // With sub rows, overlapping components come first and share one counter with the rows
            // after them, e.g. one overlap item is 1 and the next two rows are 2 and 3; overlap
            // items without a model take no number.
            StringBuilder prompt = new StringBuilder();
            int i = 1;
            for (ComponentFactory item : columnRow.getOverlapComponent()) {
                CreateViewModel subView = parent.findModelByComponent(item);
                if (subView != null) {
                    prompt.append(System.lineSeparator()).append(i++).append(".").append(subView.getSubPromptByComponent());
                    loadSubViewPrompt(parent,subView);
                }
            }
            for (ComponentFactory subLine : columnRow.getUnOverlapComponent()) {
                // A row wrapping exactly one component is replaced by that child's prompt, so the
                // lookup must find a model for that child here.
                if(subLine.getSubComponent().size() == 1 && subLine instanceof ArkTsColumnRow){
                    CreateViewModel subView = parent.findModelByComponent(subLine.getSubComponent().get(0));
                    prompt.append(System.lineSeparator()).append(i++).append(".").append(subView.getSubPromptByComponent());
                    loadSubViewPrompt(parent,subView);
                }else {
                    // Any other row is described itself and added to the parent's default code;
                    // its number is used even when it has no children.
                    prompt.append(System.lineSeparator()).append(i++).append(".").append("创建").append(subLine.toPrompt());
                    parent.addDefaultCode(subLine);
                    if(CollectionUtils.isEmpty(subLine.getSubComponent())){
                        continue;
                    }
                    prompt.append(",").append(subLine.getName()).append("内部包含:");
                    // Children restart numbering at 1 and are indented two spaces; those without a
                    // model are described recursively with recursionAllPrompt(3).
                    int j = 1;
                    for (ComponentFactory item : subLine.getSubComponent()) {
                        CreateViewModel subView = parent.findModelByComponent(item);
                        if(subView != null){
                            prompt.append(System.lineSeparator()).append("  ").append(j++).append(".").append(subView.getSubPromptByComponent());
                            loadSubViewPrompt(parent,subView);
                        }else {
                            prompt.append(System.lineSeparator()).append("  ").append(j++).append(".");
                            prompt.append(item.recursionAllPrompt(3));
                        }
                    }
                }
            }
            return prompt.toString();
        }
    }

    /**
     *  获得其子节点提示词
     */
    private String getSubPromptByComponent(){
        // MID and LIST children become a call to their own function, passed either the bindObject
        // variable for a top-level node or the iterated object, with the property name looked up
        // by component in CreateModelService.propertyNameMap.
        boolean isMid = treeType == CreateViewModelType.VIEW_TYPE_MID ||  treeType == CreateViewModelType.VIEW_TYPE_LIST;
        if(isMid){
            return String.format("调用this.%s函数，入参是%s的%s变量"
                    ,functionName,parentModel == null ? bindObject : "遍历对象",CreateModelService.propertyNameMap.get(component));
        }
        if(component instanceof ArkTsColumnRow){
            ArkTsColumnRow arkTsColumnRow = (ArkTsColumnRow) component;
            // 获得其方向子后继阶段提示词
            arkTsColumnRow.setDirection(GroupUtil.getSubDirection(arkTsColumnRow.getSubComponent()));
            return arkTsColumnRow.recursionAllPrompt(3);
        }

        return component.toPrompt();
    }

    // ==================== 测试环境使用部分 ====================

    /**
     *  根据组件生产函数代码
     */
    private CreatePromptResult createCodeByComponent() {
        // Same setup as the prompt path, except that a nested list's parameter is written as
        // param: plus the sub type, and no placeholder or row default code is added.
        ComponentFactory foreachItem = getForEachComponent();
        ArkTsColumnRow columnRow = ArkTsColumnRow.getColumnRowByComponent(foreachItem);
        CreatePromptResult result = new CreatePromptResult();

        if (columnRow != null && component instanceof ArkTsList) {
            ArkTsList arkTsList = (ArkTsList) component;
            arkTsList.setErgodicComponent(columnRow);
            arkTsList.setParamName(parentModel == null ? bindProperty.getCode() :
                    "param:" + bindProperty.getPropertySubType());
        }
        result.setCreateViewModel(this);
        result.setInsertKey(functionName);
        result.setObtainKey(functionName);

        StringBuilder code = new StringBuilder();
        // Header first, then children, so the bound property's result precedes the sub view
        // results in the build list; the children's code is merged into the header by
        // CommonUtil.codeInsertCode and the merged text becomes the placeholder code.
        String functionCode = getCodeByComponent(result,columnRow);
        String subCode = getSubColumnRowCodeByComponent(result,columnRow);
        code.append(functionCode);
        CommonUtil.codeInsertCode(code, subCode);
        result.setPlaceholderCode(code.toString());
        return result;
    }

    /**
     *  获得该视图当前行第一列代码
     */
    private String getCodeByComponent(CreatePromptResult createPromptResult,ArkTsColumnRow columnRow) {
        StringBuilder code = new StringBuilder();
        if(treeType == CreateViewModelType.VIEW_TYPE_MID
                ||  treeType == CreateViewModelType.VIEW_TYPE_LIST){
            if(parentModel != null){
                // The param name matches the param. prefix getSubCodeByComponent writes for
                // children of a MID node; an ARRAY property of sub type Order gives
                // (param:Order[]).
                String paramType = bindProperty.getPropertyType() == PropertyType.ARRAY ? bindProperty.getPropertySubType() + "[]" : bindProperty.getPropertySubType();
                code.append("@Builder ").append(functionName).append("(param:").append(paramType).append(") {}");
            }else {
                // A MID/LIST node with no parent is called from the page with no argument, so its
                // header takes none.
                code.append("@Builder ").append(functionName).append("() {}");
            }
            createPromptResult.setPromptType(CreatePromptType.FUNCTION);
        }else if(treeType == CreateViewModelType.VIEW_TYPE_ROOT){
            // A page is an exported @Component struct whose struct body holds only an empty
            // build().
            code.append("@Component");
            code.append(System.lineSeparator()).append("export struct ").append(functionName).append("{");
            code.append(System.lineSeparator()).append("build() {}").append(System.lineSeparator()).append("}");
            createPromptResult.setPromptType(CreatePromptType.PAGE);
            loadSubClassList(createPromptResult.getClassNameList());
        }else {
            code.append("@Builder ").append(functionName).append("() {}");
        }
        // The row is used when one exists, otherwise the view's own component.
        ComponentFactory baseComponent = columnRow;
        if(columnRow == null){
            baseComponent = component;
        }
        // ROOT and LIST also register the bound property's prompt result; a LIST inserts only its
        // own component code, while ROOT inserts the component and then its row or component code.
        if(treeType == CreateViewModelType.VIEW_TYPE_ROOT
                ||  treeType == CreateViewModelType.VIEW_TYPE_LIST){
            CreatePromptResult result = bindProperty.getCreatePrompt();
            result.setParentResult(createPromptResult);
            createPromptResult.getBuildResultList().add(result);
            CommonUtil.codeInsertCode(code, component.toCode());
            if(treeType == CreateViewModelType.VIEW_TYPE_ROOT){
                CommonUtil.codeInsertCode(code, baseComponent.toCode());
            }
        }else if(treeType == CreateViewModelType.VIEW_TYPE_MID){
            CommonUtil.codeInsertCode(code, baseComponent.toCode());
        }
        return code.toString();
    }

    /**
     *  获得其子列代码
     */
    private String getSubColumnRowCodeByComponent(CreatePromptResult parent,ArkTsColumnRow columnRow){
        // Mirrors getSubColumnRowPromptByComponent but yields code blocks joined by line
        // separators, never adds rows to default code, and still emits rows that have no children.
        if(columnRow == null || treeType == CreateViewModelType.VIEW_TYPE_LIST){
            return getSubViewCode(parent);
        }
        if(CollectionUtils.isEmpty(columnRow.getSubColumnRow())){
            // 如果没有子列,则直接使用其view子函数即可
            sortSubViewsByDirection(columnRow.getDirection());
            return getSubViewCode(parent);
        }else {
            List<String> codeList = new ArrayList<>();
            for (ComponentFactory item : columnRow.getOverlapComponent()) {
                CreateViewModel subView = parent.findModelByComponent(item);
                if (subView != null) {
                    codeList.add(subView.getSubCodeByComponent());
                    loadSubViewPrompt(parent,subView);
                }
            }
            for (ComponentFactory subLine : columnRow.getUnOverlapComponent()) {
                // As in the prompt path, a single-child row is replaced by its child's code, and
                // that child's model must exist. loadSubViewPrompt is called so that child gets
                // its own function result.
                if(subLine.getSubComponent().size() == 1 && subLine instanceof ArkTsColumnRow){
                    CreateViewModel subView = parent.findModelByComponent(subLine.getSubComponent().get(0));
                    codeList.add(subView.getSubCodeByComponent());
                    loadSubViewPrompt(parent,subView);
                }else {
                    StringBuilder subLineCode = new StringBuilder(subLine.toCode());
                    // Children are joined by line separators and merged into the row's code; a
                    // child with a model is registered through loadSubViewPrompt before its code
                    // is taken, others fall back to recursionAllCode().
                    String childCode = StringUtils.join(subLine.getSubComponent().stream().map(item -> {
                        CreateViewModel subView = parent.findModelByComponent(item);
                        if (subView != null) {
                            loadSubViewPrompt(parent,subView);
                            return subView.getSubCodeByComponent();
                        }
                        return item.recursionAllCode();
                    }).collect(Collectors.toList()),System.lineSeparator());
                    CommonUtil.codeInsertCode(subLineCode,childCode);
                    codeList.add(subLineCode.toString());
                }
            }
            return StringUtils.join(codeList, System.lineSeparator());
        }
    }

    /**
     *  获得view子节点代码
     */
    private String getSubViewCode(CreatePromptResult parent){
        StringBuilder code = new StringBuilder();
        // Each entry is preceded by a line separator, so a non-empty result starts with one.
        if(subViews == null || subViews.isEmpty()){
            return code.toString();
        }
        for (CreateViewModel subView : subViews) {
            code.append(System.lineSeparator()).append(subView.getSubCodeByComponent());
            loadSubViewPrompt(parent,subView);
        }
        return code.toString();
    }

    /**
     *  获得其子节点代码
     */
    private String getSubCodeByComponent(){
        boolean isMid = treeType == CreateViewModelType.VIEW_TYPE_MID ||  treeType == CreateViewModelType.VIEW_TYPE_LIST;
        if(isMid){
            // Children of a MID node read from param, matching the parameter name MID builders
            // with a parent declare; others read from item. Example: buildOrder and property
            // orders under a MID parent give this.buildOrder(param.orders).
            String parentName = parentModel != null && parentModel.treeType == CreateViewModelType.VIEW_TYPE_MID ? "(param." : "(item.";
            return "this." + functionName + parentName + CreateModelService.propertyNameMap.get(component) + ")";
        }
        // Unlike the prompt path, the row's direction is not recomputed before rendering.
        if(component instanceof ArkTsColumnRow){
            ArkTsColumnRow arkTsColumnRow = (ArkTsColumnRow) component;
            return arkTsColumnRow.recursionAllCode();
        }

        return component.toCode();
    }

    // ==================== 私有方法 End ====================

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setBindClass(CreateClassModel bindClass) {
        this.bindClass = bindClass;
    }

    public void setBindObject(String bindObject) {
        this.bindObject = bindObject;
    }

    public void setBindProperty(CreatePropertyModel bindProperty) {
        this.bindProperty = bindProperty;
    }

    public void setParentModel(CreateViewModel parentModel) {
        this.parentModel = parentModel;
    }

    public void setSubViews(List<CreateViewModel> subViews) {
        // Stores the given list itself, so sorting sub views later reorders the caller's list too.
        this.subViews = subViews;
    }

    public void setTreeType(CreateViewModelType treeType) {
        this.treeType = treeType;
    }

    public void setFunctionName(String functionName) {
        // Sets the name directly, while setFuncName derives it from the bound property.
        this.functionName = functionName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setComponent(ComponentFactory component) {
        // The component is also the key used with CreateModelService.propertyNameMap and with
        // findModelByComponent lookups.
        this.component = component;
    }

    public String getViewName() {
        return viewName;
    }

    public String getViewType() {
        return viewType;
    }

    public CreateClassModel getBindClass() {
        return bindClass;
    }

    public String getBindObject() {
        return bindObject;
    }

    public CreatePropertyModel getBindProperty() {
        return bindProperty;
    }

    public CreateViewModel getParentModel() {
        return parentModel;
    }

    public List<CreateViewModel> getSubViews() {
        return subViews;
    }

    public CreateViewModelType getTreeType() {
        return treeType;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getGroupId() {
        return groupId;
    }

    public ComponentFactory getComponent() {
        return component;
    }
}
