/*
 * Turns a list of components into a tree of view models bound to the class and property models of
 * `createModelService`. `loadComponentList` is the entry point: if the largest component has more
 * than one sub component, the list is split into groups, and each group is wrapped in an
 * `ArkTsList` and built as a root view whose class is created recursively. Otherwise a single flat
 * list view repeats that component over all the inputs. Root views and their bind properties
 * accumulate in `viewList` and `createModelService.propertyList`, and `getClassCreatePrompt` reads
 * the built classes afterwards. `reset` must run between independent loads because that state,
 * including the static name maps, otherwise carries over.
 */
package com.huawei.snap.chat.ux.createview.service;

import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.components.ArkTsColumnRow;
import com.huawei.snap.chat.ux.components.ArkTsImage;
import com.huawei.snap.chat.ux.components.ArkTsList;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.createview.model.CreateClassModel;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.createview.model.CreatePropertyModel;
import com.huawei.snap.chat.ux.createview.model.CreateViewModel;
import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.huawei.snap.chat.ux.enums.CreateViewModelType;
import com.huawei.snap.chat.ux.enums.GroupType;
import com.huawei.snap.chat.ux.enums.InitialType;
import com.huawei.snap.chat.ux.enums.PropertyType;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.GroupUtil;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create View Service
 */
public class CreateViewService extends NamingUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateViewService.class);

    /**
     * create Model
     */
    public final CreateModelService createModelService = new CreateModelService();

    /**
     * view list
     */
    public final List<CreateViewModel> viewList = new ArrayList<>();

    /**
     * Reset create core
     */
    public void reset() {
        viewList.clear();
        createModelService.classList.clear();
        createModelService.parsingValue.clear();
        createModelService.propertyList.clear();
        // These maps are static, so clearing them here also clears them for every other
        // `CreateModelService` instance.
        CreateModelService.createNameMap.clear();
        CreateModelService.propertyNameMap.clear();
    }

    /**
     * Build the view model for a create view
     *
     * @param createView createView
     * @param createViewModelType type
     * @return CreateViewModel
     */
    @SuppressWarnings("checkstyle:ReturnCount")
    private CreateViewModel getBaseViewByCreateView(
        FrameInterface createView,
        CreateViewModelType createViewModelType) {
        // A null or leafless view yields null, which makes `loadComponentGroups` skip that group.
        if (createView == null || CollectionUtils.isEmpty(createView.getSubComponent())) {
            LOGGER.warn("getBaseViewByCreateView views is empty");
            return null;
        }
        LOGGER.warn("getBaseViewByCreateView {}", createViewModelType.toString());
        CreateViewModel model = new CreateViewModel();
        model.setTreeType(createViewModelType);
        String createViewName = createView.getName();
        model.setViewName(createViewName);
        model.setViewType(createViewName);

        FrameInterface modelView = createView;
        // For a list, the class is built from the repeated template component rather than the list
        // itself.
        if (createView instanceof ArkTsList arkTsList) {
            modelView = arkTsList.getErgodicComponent();
            arkTsList.setTreeType(createViewModelType);
        }

        // Only root views create classes. A mid view looks up the class already built, during the
        // root's recursion, for the name recorded for that component; if none matches, because the
        // component became an array property, `bindClass` is null and a single list child is built
        // instead.
        CreateClassModel bindClass = createModelService.getModelByCreateView(modelView,
            createViewModelType == CreateViewModelType.VIEW_TYPE_ROOT);

        // The bind property is set before the sub views are built; the sub views take their bind
        // object from `parent.getForEachItemName()`.
        CreatePropertyModel propertyModel = getListProperty(createViewModelType, bindClass, createView);
        model.setBindProperty(propertyModel);

        if (bindClass == null) {
            model.setSubViews(getSubViewsByComponent(modelView, model));
        } else {
            model.setSubViews(getSubViewsByCreateView(modelView, bindClass, model));
        }

        if (createView instanceof ComponentFactory componentFactory) {
            model.setComponent(componentFactory);
        }
        // Only root views are registered; mid views exist just as children in their parent's tree.
        if (createViewModelType == CreateViewModelType.VIEW_TYPE_ROOT) {
            createModelService.propertyList.add(propertyModel);
            viewList.add(model);
        }
        return model;
    }

    /**
     * Property i is paired with sub component i by index, matching the order in which
     * `dealSubCreateViewList` created one property per sub component.
     */
    private List<CreateViewModel> getSubViewsByCreateView(FrameInterface createView,
        CreateClassModel bindClass, CreateViewModel parent) {
        LOGGER.warn("getSubViewsByCreateView size:{}", bindClass.getPropertyList().size());
        List<CreateViewModel> res = new ArrayList<>();
        for (int i = 0; i < bindClass.getPropertyList().size(); i++) {
            CreatePropertyModel propertyModel = bindClass.getPropertyList().get(i);
            FrameInterface subCreateView = createView.getSubComponent().get(i);
            CreateViewModel model = new CreateViewModel();
            model.setBindClass(bindClass);
            model.setBindProperty(propertyModel);
            if (subCreateView instanceof ComponentFactory componentFactory) {
                String viewName = subCreateView.getName();
                model.setViewType(viewName);
                model.setComponent(componentFactory);
                // Only factory components get a view type, a component and a data binding; other
                // sub components keep a bare model.
                bindPropertyAndComponent(componentFactory, propertyModel, parent);
            }

            // Starts as a leaf; a child with its own children is replaced by a full mid view,
            // built recursively, which never returns null here because the child has sub
            // components.
            model.setTreeType(CreateViewModelType.VIEW_TYPE_LAST);
            List<? extends FrameInterface> subSubCreateViewList = subCreateView.getSubComponent();
            if (CollectionUtils.isNotEmpty(subSubCreateViewList)) {
                model = getBaseViewByCreateView(subCreateView, CreateViewModelType.VIEW_TYPE_MID);
                if (model != null && StringUtils.isEmpty(model.getFunctionName())) {
                    // The function name is derived from the property name with underscores
                    // removed, e.g. "user_info" gives "buildUserinfo"; with no property name the
                    // name comes from "buildChild".
                    model.setFunctionName(!StringUtils.isEmpty(propertyModel.getPropertyName())
                        ? "build" + StringUtils.capitalize(propertyModel.getPropertyName().replace("_", ""))
                        : getNameByString("buildChild"));
                }
            }

            if (model != null) {
                model.setParentModel(parent);
                model.setBindObject(parent.getForEachItemName());
                res.add(model);
            }
        }

        return res;
    }

    /**
     * Row and column containers are left untouched. Other components read the property named by
     * the model, as a function parameter when the parent is a mid or list view and as the for-each
     * item otherwise (e.g. under a root).
     */
    private void bindPropertyAndComponent(ComponentFactory component, CreatePropertyModel propertyModel,
        CreateViewModel parent) {
        if (component instanceof ArkTsColumnRow) {
            return;
        }
        if (propertyModel != null) {
            component.getInitialValue().setProperty(propertyModel.getPropertyName());
        }
        if (parent != null) {
            boolean isInMid = parent.getTreeType() == CreateViewModelType.VIEW_TYPE_MID ||
                parent.getTreeType() == CreateViewModelType.VIEW_TYPE_LIST;
            component.getInitialValue().setType(isInMid ? InitialType.FUNCTION_PARAM : InitialType.FOREACH_ITEM);
        }
    }

    /**
     * Used when no class is bound, so the children are plain array elements. It builds one leaf
     * child rendering the first sub component (or the view itself when it has none), and it
     * switches the parent's tree type to LIST.
     */
    private List<CreateViewModel> getSubViewsByComponent(FrameInterface createView, CreateViewModel parent) {
        List<CreateViewModel> res = new ArrayList<>();
        CreateViewModel model = new CreateViewModel();
        model.setBindClass(null);
        String viewName = createView.getName();
        model.setViewName(viewName);

        FrameInterface firstSub = CollectionUtils.isEmpty(createView.getSubComponent())
            ? createView
            : createView.getSubComponent().get(0);
        if (firstSub instanceof ComponentFactory componentFactory) {
            model.setComponent(componentFactory);
        }
        parent.setTreeType(CreateViewModelType.VIEW_TYPE_LIST);
        // View type is the name recorded for the rendered component plus "List", and the function
        // name is "build" followed by that view type.
        model.setViewType(CreateModelService.createNameMap.get(firstSub) + "List");
        model.setFunctionName(getNameByString("build" + model.getViewType()));
        model.setParentModel(parent);
        model.setBindObject(parent.getForEachItemName());
        model.setTreeType(CreateViewModelType.VIEW_TYPE_LAST);
        res.add(model);

        return res;
    }

    /**
     * Without a class, builds an array property named from `propertyNameMap` for the first sub
     * component, with element type RESOURCE for an image and STRING otherwise. With a class, the
     * property is named from the uncapitalized class name: an OBJECT for mid views and an ARRAY
     * otherwise, e.g. class "Card" under a root gives an ARRAY with sub type "Card".
     */
    private CreatePropertyModel getListProperty(CreateViewModelType type, CreateClassModel bindClass,
        FrameInterface createView) {
        if (bindClass == null) {
            // Sub components exist here because `getBaseViewByCreateView` returns early when they
            // are empty.
            FrameInterface firstSub = createView.getSubComponent().get(0);
            return new CreatePropertyModel(CreateModelService.propertyNameMap.get(firstSub),
                PropertyType.ARRAY, (ComponentUtil.isImage(firstSub)
                ? PropertyType.RESOURCE
                : PropertyType.STRING)
                .getName());
        }

        if (type == CreateViewModelType.VIEW_TYPE_MID) {
            return new CreatePropertyModel(getNameByString(StringUtils.uncapitalize(bindClass.getClassName())),
                PropertyType.OBJECT, bindClass.getClassName());
        } else {
            return new CreatePropertyModel(getNameByString(StringUtils.uncapitalize(bindClass.getClassName())),
                PropertyType.ARRAY, bindClass.getClassName());
        }
    }

    /**
     * Get Create Prompt Result
     *
     * @return List<CreatePromptResult>
     */
    public List<CreatePromptResult> getClassCreatePrompt() {
        // One class prompt per built class, in `classList` order, so nested classes come before
        // their parents.
        List<CreatePromptResult> res = new ArrayList<>();
        for (CreateClassModel model : createModelService.classList) {
            CreatePromptResult createPromptResult = new CreatePromptResult(model.getCode(), model.getClassName(),
                model.getClassName(), CreatePromptType.CLASS);
            createPromptResult.setClassNameList(model.getSubClassNameList());
            res.add(createPromptResult);
        }
        return res;
    }

    /**
     * load component list
     *
     * @param list list
     */
    @SuppressWarnings("unchecked")
    public void loadComponentList(List<ComponentFactory> list) {
        // The largest sub component picks the mode; if it is not a factory, including null,
        // nothing is loaded.
        FrameInterface obj = ComponentUtil.getMaxSubComponent(list);
        if (!(obj instanceof ComponentFactory maxSubComponent)) {
            return;
        }
        if (CommonUtil.isSizeGreaterThanOne(maxSubComponent.getSubComponent())) {
            loadComponentGroups(list);
            return;
        }
        // List load
        String subType = maxSubComponent instanceof ArkTsImage ? "Resource" : "string";
        CreatePropertyModel propertyModel = new CreatePropertyModel(NamingUtil.getNameByString(maxSubComponent.getName()),
            PropertyType.ARRAY, subType);
        String defaultVal = list.stream()
            .map(item -> item.getInitialValue().getValue())
            .collect(Collectors.toList())
            .toString();
        propertyModel.setPropertyInitialValue(defaultVal);
        // The template's sub components read their values from the for-each item.
        maxSubComponent.getSubComponent().forEach(item -> item.getInitialValue().setType(InitialType.FOREACH_ITEM));

        CreateViewModel model = new CreateViewModel();
        model.setTreeType(CreateViewModelType.VIEW_TYPE_LIST);
        model.setBindProperty(propertyModel);
        model.setViewType(maxSubComponent.getName() + "List");
        model.setFunctionName(getNameByString("build" + model.getViewType()));
        // The list iterates over the template without ListItem wrappers, holds every input
        // component, and shares the template's id, which is also the view's group id.
        ArkTsList arktsList = new ArkTsList();
        arktsList.setUseListItem(false);
        arktsList.setErgodicComponent(maxSubComponent);
        arktsList.setSubComponent(list);
        arktsList.setId(maxSubComponent.getId());
        arktsList.setTreeType(CreateViewModelType.VIEW_TYPE_LIST);
        model.setComponent(arktsList);
        model.setGroupId(maxSubComponent.getId());

        List<CreateViewModel> subViews = new ArrayList<>();
        CreateViewModel subModel = new CreateViewModel();
        subModel.setComponent(maxSubComponent);
        subModel.setParentModel(model);
        subModel.setViewType(maxSubComponent.getName());
        subModel.setTreeType(CreateViewModelType.VIEW_TYPE_LAST);
        subViews.add(subModel);
        model.setSubViews(subViews);
        viewList.add(model);
        createModelService.propertyList.add(propertyModel);
    }

    /**
     * load componentGroups
     *
     * @param group group
     */
    @SuppressWarnings("unchecked")
    public void loadComponentGroups(List<ComponentFactory> group) {
        if (CollectionUtils.isEmpty(group)) {
            LOGGER.warn("loadComponentGroups is empty");
            return;
        }

        // Sorts the children of the first component's parent by x and y before grouping; the first
        // component must have a parent.
        group.get(0).getParent().sortSubByXY();

        List<List<? extends FrameInterface>> groupList = GroupUtil.spliceGroup(group);
        for (List<? extends FrameInterface> list : groupList) {
            // Each group holds elements of the input list, so the unchecked cast back to factories
            // holds for these inputs.
            List<ComponentFactory> componentList = (List<ComponentFactory>) list;
            ArkTsList arkTsList = buildGroupList(componentList);
            // `buildGroupList` may return null, and a null view then comes back, so that group is
            // skipped.
            CreateViewModel model = getBaseViewByCreateView(arkTsList, CreateViewModelType.VIEW_TYPE_ROOT);
            if (model != null && arkTsList != null) {
                model.setComponent(arkTsList);
                model.setGroupId(arkTsList.getId());
                // A default function name is generated only when the build left none.
                if (model.getFunctionName() == null) {
                    model.setFuncName();
                }
                // Stores JSON samples of this group's components under the bound class name.
                createModelService.setGroupParsingValue(model, componentList);
            }
        }
        LOGGER.info("loadComponentGroups groupList size:{}", groupList.size());
    }

    /**
     * Returns null for an unknown group type or when the largest component is not a factory.
     * Otherwise it wraps the group in a list iterating over that component, with lanes and row and
     * column spacing measured from the group and the component's parent as its parent.
     */
    private ArkTsList buildGroupList(List<ComponentFactory> list) {
        LOGGER.warn("buildGroupList layerList size:{}", list.size());
        GroupType type = GroupType.getGroupType(list);
        if (type == GroupType.UNKNOWN) {
            return null;
        }

        ArkTsList arkTsList = new ArkTsList();
        arkTsList.setLanes(GroupUtil.getGroupLanes(list));
        FrameInterface obj = ComponentUtil.getMaxSubComponent(list);
        if (!(obj instanceof ComponentFactory component)) {
            return null;
        }
        arkTsList.setErgodicComponent(component);
        arkTsList.setId(component.getId());
        arkTsList.setSubComponent(list);
        arkTsList.setRowSpace(GroupUtil.getListRowSpace(list));
        arkTsList.setColumnSpace(GroupUtil.getListColumnSpace(list));
        arkTsList.setParent(component.getParent());
        return arkTsList;
    }
}
