/*
 * Builds class and property models from a tree of frame components, where each component with
 * children becomes a class whose properties mirror its direct children, in order. A child that has
 * children of its own becomes either an array property or an object property backed by a nested
 * class that is built recursively. Two static maps record, per component, the names chosen for it,
 * so nested classes, later lookups and `CreateViewService` can resolve them; they are shared by
 * every instance and persist until cleared. `setGroupParsingValue` then turns concrete frames into
 * JSON samples for a built class, filling in forced properties that are missing.
 */
package com.huawei.snap.chat.ux.createview.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.createview.model.CreateClassModel;
import com.huawei.snap.chat.ux.createview.model.CreatePropertyModel;
import com.huawei.snap.chat.ux.createview.model.CreateViewModel;
import com.huawei.snap.chat.ux.enums.PropertyType;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.GroupUtil;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create Model Service
 */
public class CreateModelService extends NamingUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateModelService.class);
    /**
     * create name map
     */
    public static final Map<FrameInterface, String> createNameMap = new HashMap<>();

    /**
     * property map
     */
    public static final Map<FrameInterface, String> propertyNameMap = new HashMap<>();

    /**
     * class list
     */
    public final List<CreateClassModel> classList = new ArrayList<>();

    /**
     * property list
     */
    public final List<CreatePropertyModel> propertyList = new ArrayList<>();

    /**
     * parsing
     */
    public final JSONObject parsingValue = new JSONObject();

    /**
     * Get the Content Model by Create View
     *
     * @param createView createView
     * @param isNeedCreateSubClass isNeedCreateSubClass
     * @return CreateClassModel
     */
    public CreateClassModel getModelByCreateView(FrameInterface createView, boolean isNeedCreateSubClass) {
        // Null or leafless views give null; the recursive call at 118 always passes a component
        // with children, so it gets a model back.
        if (createView == null) {
            LOGGER.warn("getModelByCreateView createView is unLegal");
            return null;
        }
        List<? extends FrameInterface> subCreateViewList = createView.getSubComponent();

        if (CollectionUtils.isEmpty(subCreateViewList)) {
            LOGGER.warn("getModelByCreateView views is empty");
            return null;
        }

        // No new class is built; the existing class whose name equals the name recorded for this
        // component is returned, or null if none matches or nothing is recorded.
        if (!isNeedCreateSubClass) {
            LOGGER.warn("getModelByCreateView isNeedCreateSubClass false");
            return classList.stream().filter(
                item -> item.getClassName().equals(createNameMap.get(createView)))
                .findFirst()
                .orElse(null);
        }

        LOGGER.info("getModelByCreateView views size{}", subCreateViewList.size());

        CreateClassModel model = new CreateClassModel();
        String className = getClassName(createView);
        model.setClassName(className);
        List<CreatePropertyModel> list = new ArrayList<>();
        model.setPropertyList(list);
        // Properties, and any nested classes, are built before this model is added to `classList`.
        dealSubCreateViewList(subCreateViewList, model, list);
        classList.add(model);
        return model;
    }

    private void dealSubCreateViewList(List<? extends FrameInterface> subCreateViewList, CreateClassModel model,
        List<CreatePropertyModel> list) {
        for (FrameInterface subCreateView : subCreateViewList) {
            String propertyName = model.getPropertyName(subCreateView);
            // Default type: RESOURCE for an image, STRING otherwise; it is overridden below when
            // the child has children.
            PropertyType propertyType = ComponentUtil.isImage(subCreateView)
                ? PropertyType.RESOURCE
                : PropertyType.STRING;
            CreatePropertyModel propertyModel = new CreatePropertyModel(propertyName, propertyType);

            List<? extends FrameInterface> subSubCreateViewList = subCreateView.getSubComponent();
            if (CollectionUtils.isNotEmpty(subSubCreateViewList)) {
                List<List<? extends FrameInterface>> groupList = GroupUtil.spliceGroup(subSubCreateViewList);
                // For example, three sub components forming one group make an ARRAY whose element
                // type follows the first one, while a single sub component, or subs split into two
                // groups, make an OBJECT with a nested class.
                if (groupList.size() == 1 && subSubCreateViewList.size() > 1) {
                    propertyModel.setPropertyType(PropertyType.ARRAY);
                    createNameMap.put(subCreateView, propertyName);
                    FrameInterface firstSub = subSubCreateViewList.get(0);
                    PropertyType firstSubPropertyType = ComponentUtil.isImage(firstSub)
                        ? PropertyType.RESOURCE
                        : PropertyType.STRING;
                    propertyModel.setPropertySubType(firstSubPropertyType.getName());
                    propertyNameMap.put(subCreateView, propertyName);
                } else {
                    propertyModel.setPropertyType(PropertyType.OBJECT);
                    // The property name is recorded first, so `getClassName` derives the nested
                    // class name from it; it is then overwritten with the final class name so
                    // later lookups by component find the class.
                    createNameMap.put(subCreateView, propertyName);
                    CreateClassModel subModel = getModelByCreateView(subCreateView, true);
                    propertyModel.setPropertySubType(subModel.getClassName());
                    createNameMap.put(subCreateView, subModel.getClassName());
                    propertyNameMap.put(subCreateView, propertyModel.getPropertyName());
                }
            }

            list.add(propertyModel);
        }
    }

    /**
     * Uses the name recorded for the component, else the one recorded for its parent, else
     * "ClassName"; the result is pascal-cased, stripped of digit runs (a pascal-cased "Card1"
     * becomes "Card") and then passed through `getNameByString`.
     */
    private String getClassName(FrameInterface createView) {
        if (createView == null) {
            LOGGER.warn("getClassName createView is unLegal");
            return "";
        }

        String pattern = "[0-9]+";
        String createName = createNameMap.get(createView);
        String parentCreatname = "";
        FrameInterface parent = createView.getParent();
        if (parent != null) {
            // The parent may have no entry, giving null, which `StringUtils.isEmpty` treats as
            // empty.
            parentCreatname = createNameMap.get(parent);
        }
        String className;
        if (!StringUtils.isEmpty(createName)) {
            className = toPascalCase(createName).replaceAll(pattern, "");
        } else if (!StringUtils.isEmpty(parentCreatname)) {
            className = toPascalCase(parentCreatname).replaceAll(pattern, "");
        } else {
            className = "ClassName";
        }
        return getNameByString(className);
    }

    /**
     * set group parsing value
     *
     * @param model model
     * @param frameList frame list
     */
    public void setGroupParsingValue(CreateViewModel model, List<? extends FrameInterface> frameList) {
        // A non-null model must also carry a bind property, whose sub type names the class to
        // sample.
        if (model == null || CollectionUtils.isEmpty(frameList)) {
            return;
        }
        String clsName = model.getBindProperty().getPropertySubType();
        CreateClassModel classModel = classList.stream()
            .filter(item -> item.getClassName().equals(clsName))
            .findFirst()
            .orElse(null);
        if (classModel == null) {
            return;
        }
        JSONArray list = new JSONArray();
        // One JSON object per frame, produced by the class model and then patched for forced
        // properties.
        for (FrameInterface layer : frameList) {
            JSONObject jsonObject = classModel.getJsonByModel(layer);
            checkEmptyProperty(jsonObject, classModel);
            list.add(jsonObject);
        }
        parsingValue.put(clsName, list);
    }

    /**
     * For each forced property that is absent or null, puts an empty JSONObject for OBJECT
     * properties or the property's initial value otherwise. Any OBJECT value that is a JSONObject
     * is then checked recursively against the class named by the property's sub type, if that
     * class is in `classList`.
     */
    private void checkEmptyProperty(JSONObject jsonObject, CreateClassModel classModel) {
        for (CreatePropertyModel propertyModel : classModel.getPropertyList()) {
            String name = propertyModel.getPropertyName();
            // `get` returns null both for a missing key and for an explicit null, so both cases
            // receive the default.
            if (propertyModel.isForce() && jsonObject.get(name) == null) {
                Object defaultValue = propertyModel.getPropertyType() == PropertyType.OBJECT
                    ? new JSONObject()
                    : propertyModel.getPropertyInitialValue();
                jsonObject.put(name, defaultValue);
            }
            Object value = jsonObject.get(name);
            if (propertyModel.getPropertyType() == PropertyType.OBJECT && value instanceof JSONObject subJsonObject) {
                String subClassName = propertyModel.getPropertySubType();
                classList.stream()
                    .filter(item -> item.getClassName().equals(subClassName))
                    .findFirst()
                    .ifPresent(subClassModel -> checkEmptyProperty(subJsonObject, subClassModel));
            }
        }
    }
}
