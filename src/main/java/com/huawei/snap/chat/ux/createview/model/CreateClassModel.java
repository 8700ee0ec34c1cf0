package com.huawei.snap.chat.ux.createview.model;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.createview.service.CreateModelService;
import com.huawei.snap.chat.ux.enums.PropertyType;
import com.huawei.snap.chat.ux.parsing.parsingpixso.PixsoParsing;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Create class model class
 *
 */
public class CreateClassModel extends NamingUtil {
    /**
     * class name
     */
    private String className;

    /**
     * Property list, matched by position against the sub components of the corresponding pixso data.
     */
    private List<CreatePropertyModel> propertyList;

    /**
     * Create prompt
     *
     * @return String
     */
    public String getCreatPrompt() {
        StringBuilder res = new StringBuilder(String.format(Locale.CHINESE, "请创建一个可导出的类,类名为:%s,包括如下字段:%s", className, System.lineSeparator()));
        for (int i = 0; i < propertyList.size(); i++) {
            CreatePropertyModel propertyModel = propertyList.get(i);
            res.append(String.format(Locale.CHINESE, "%d、%s%s", i + 1, propertyModel.getPrompt(), System.lineSeparator()));
        }
        return res.toString();
    }

    /**
     * Create code
     *
     * @return String
     */
    public String getCode() {
        StringBuilder code = new StringBuilder();
        code.append("export class ").append(className).append("{ ");
        for (CreatePropertyModel propertyModel : propertyList) {
            code.append(propertyModel.getPropertyName());
            if (propertyModel.isForce()) {
                String propertyInitialValue = propertyModel.getPropertyInitialValue();
                String propertyType = "";
                if (PropertyType.ARRAY.equals(propertyModel.getPropertyType())) {
                    propertyType = propertyModel.getPropertySubType() + "[]";
                } else if (propertyInitialValue.contains("new ") && propertyInitialValue.contains("()")) {
                    // A forced initial value like "new Foo()" yields the type Foo; any other
                    // non-array value leaves the type out, giving "=value".
                    propertyType = propertyInitialValue.substring(propertyInitialValue.indexOf("new ") + "new ".length(), propertyInitialValue.indexOf("()"));
                }
                code.append(propertyType.isEmpty() ? "" : ":").append(propertyType).append("=").append(propertyInitialValue);
            } else {
                code.append("?:").append(propertyModel.getPropertyType().getName());
            }
            code.append("; ");
        }
        code.append(" }");
        return code.toString();
    }

    /**
     * Obtain the json data corresponding to the generated code based on the pixso model
     *
     * @param createView Pixso data corresponding to the generated class
     * @return JSONObject json data of generated code
     */
    public JSONObject getJsonByModel(FrameInterface createView) {
        JSONObject json = new JSONObject();
        if (createView == null) {
            return json;
        }
        List<? extends FrameInterface> subCreateViewList = createView.getSubComponent();
        // If there are no subcomponents, just use the first property value
        if (CollectionUtils.isEmpty(subCreateViewList) && CollectionUtils.isNotEmpty(propertyList)) {
            json.put(propertyList.get(0).getPropertyName(), ComponentUtil.getParsingValue(createView));
            return json;
        }
        for (FrameInterface frameInterface : subCreateViewList) {
            CreatePropertyModel property = findCreatePropertyModelByType(frameInterface, subCreateViewList);
            if (property == null) {
                continue;
            }
            dealSubCreateView(property, json, frameInterface);
        }
        return json;
    }

    private CreatePropertyModel findCreatePropertyModelByType(FrameInterface frameInterface,
                                                              List<? extends FrameInterface> subCreateViewList) {
        // indexOf uses equals, so a child equal to an earlier one resolves to the earlier index.
        int index = subCreateViewList.indexOf(frameInterface);
        // Children beyond the property count get no property and are left out of the JSON.
        if (index < 0 || propertyList.size() <= index) {
            return null;
        }
        // First try to match the propertyList in order
        PropertyType propertyType = propertyList.get(index).getPropertyType();
        if (matchesFrameInterfaceAndPropertyType(frameInterface, propertyType)) {
            return propertyList.get(index);
        }
        // If the order matching is not good, then match the first one to meet the requirements
        for (int i = index + 1; i < propertyList.size(); i++) {
            if (matchesFrameInterfaceAndPropertyType(frameInterface, propertyList.get(i).getPropertyType())) {
                return propertyList.get(i);
            }
        }
        return null;
    }

    private boolean matchesFrameInterfaceAndPropertyType(FrameInterface frameInterface, PropertyType propertyType) {
        if (propertyType == PropertyType.STRING) {
            return ComponentUtil.isText(frameInterface);
        }
        if (propertyType == PropertyType.RESOURCE) {
            return ComponentUtil.isImage(frameInterface);
        }
        // Types other than STRING and RESOURCE match any child.
        return true;
    }

    private void dealSubCreateView(CreatePropertyModel property, JSONObject json, FrameInterface subCreateView) {
        if (subCreateView == null) {
            return;
        }
        switch (property.getPropertyType()) {
            case STRING:
            case NUMBER:
            case RESOURCE:
                json.put(property.getPropertyName(), ComponentUtil.getParsingValue(subCreateView));
                break;
            case OBJECT:
                // An OBJECT property is filled only if a class with the sub type name is
                // registered; otherwise the key is left out.
                PixsoParsing.CREATE_VIEW_SERVICE.createModelService.classList.stream().filter(item ->
                                item.getClassName().equals(property.getPropertySubType())).findFirst()
                        .ifPresent(subClassModel -> json.put(property.getPropertyName(),
                                subClassModel.getJsonByModel(subCreateView)));
                break;
            case ARRAY:
                List<? extends FrameInterface> subSubFrame = subCreateView.getSubComponent();
                // Array values are read from the child's own children, one string each, in order.
                List<String> stringList = subSubFrame.stream().map(ComponentUtil::getParsingValue).collect(Collectors.toList());
                json.put(property.getPropertyName(), stringList);
                break;
            default:
                // Other types are not processed
                break;
        }
    }

    /**
     * List of subclass names obtained
     *
     * @return Set
     */
    public Set<String> getSubClassNameList() {
        Set<String> res = new HashSet<>();
        for (CreatePropertyModel propertyModel : propertyList) {
            if (StringUtils.isNotEmpty(propertyModel.getPropertySubType())) {
                res.add(propertyModel.getPropertySubType());
            }
        }
        return res;
    }

    /**
     * Get the variable name of the current subclass corresponding to the pixso model
     *
     * @param createView pixso data
     * @return String
     */
    public String getPropertyName(FrameInterface createView) {
        if (createView == null) {
            return "";
        }
        String createName = CreateModelService.createNameMap.get(createView);
        String propName;
        if (ComponentUtil.isImage(createView)) {
            // Images always get the "Image" suffix, even when a name is registered for the view.
            propName = toCamelCase(className) + "Image";
        } else if (!StringUtils.isEmpty(createName)) {
            propName = toCamelCase(createName);
        } else {
            propName = toCamelCase(className) + "Property";
        }
        // All three branches go through getLocalNameByString before being returned.
        return getLocalNameByString(propName);
    }

    /**
     * setter of className
     *
     * @param className the name of class
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * setter of class property list
     *
     * @param propertyList class property list
     */
    public void setPropertyList(List<CreatePropertyModel> propertyList) {
        this.propertyList = propertyList;
    }

    /**
     * getter of class name
     *
     * @return class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * getter of class property list
     *
     * @return class property list
     */
    public List<CreatePropertyModel> getPropertyList() {
        return propertyList;
    }
}
