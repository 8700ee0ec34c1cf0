/*
 * Converts a tree of design layers, deserialized into PixsoComponent, PixsoStyle and
 * PixsoProperties, into a tree of ComponentFactory objects. parsingComponent walks the layer
 * children depth first and calls loadComponentFactory on each one. loadComponentFactory first lets
 * resetTypeOrRemove rewrite the type from the recognition map and the black list. It then picks a
 * component class from the white list and copies non-null style and property values onto the
 * component by reflection. calculationFrame derives a layer's frame and index from its children,
 * and isSizeEqual compares two frames within a tolerance.
 */
package com.huawei.snap.chat.ux.pixsomodel;

import com.huawei.snap.chat.ux.components.ArkTsColumnRow;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.util.ConstantsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pixso组件，作为中间件，保存了色块相关信息
 */
public class PixsoComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(PixsoComponent.class);
    /**
     * Ordering value of the layer; calculationFrame replaces it with an average over the children.
     */
    private int index;
    private String name;
    private String type;
    private String id;
    private String value;
    private PixsoStyle style;
    private PixsoProperties properties;
    /**
     * Starts empty so a layer without children is a leaf; resetTypeOrRemove swaps in a new empty
     * list to drop a subtree.
     */
    private List<PixsoComponent> children = new ArrayList<>();

    /**
     * 加载转换成组件类
     *
     * @param cvResultMap 组件id与识别类型的映射
     * @return 组件类
     */
    public ComponentFactory loadComponentFactory(HashMap<String, String> cvResultMap) {
        // Must run before the white-list lookup, because it may rewrite the type that the lookup
        // uses.
        boolean needRemove = resetTypeOrRemove(cvResultMap);
        Class<? extends ComponentFactory> arkClass
            = ConstantsUtil.PIXSO_CLASS_WHITE_LIST.get(getType());
        // Types missing from the white list fall back to a column/row container.
        if (arkClass == null) {
            arkClass = ArkTsColumnRow.class;
        }
        try {
            ComponentFactory component = arkClass.getDeclaredConstructor()
                .newInstance();
            if (arkClass == ArkTsColumnRow.class) {
                // 初始化没有设置高度子控件的列组件，默认都添加长度属性
                if (children.isEmpty()) {
                    component.getFrame().addPositionType(PositionType.SIZE);
                }
            }
            component.setNeedRemove(needRemove);
            component.setId(id);
            // Style fields are applied before property fields, so for a name present in both, the
            // property value reaches setStyleByNameValue last.
            setComponentByReflex(style, component);
            setComponentByReflex(properties, component);
            component.setJsonValue(value);
            return component;
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException
            | NoSuchMethodException e) {
            LOGGER.error("InvocationTargetException");
        }
        // Reached only after a reflection failure; parsingComponent skips a null result together
        // with its whole subtree.
        return null;
    }

    /**
     * 加载转换成组件类，包括获取子元素
     *
     * @param parent        父组件节点
     * @param cvResultMap   组件id与识别类型的映射
     */
    public void parsingComponent(ComponentFactory parent, HashMap<String, String> cvResultMap) {
        // Ends the recursion at leaves and below a parent that could not be built.
        if (CollectionUtils.isEmpty(getChildren()) || parent == null) {
            return;
        }
        for (PixsoComponent children : getChildren()) {
            ComponentFactory childrenComponent = children.loadComponentFactory(cvResultMap);
            if (childrenComponent != null) {
                // 列组件存在非列子组件时，添加长度属性
                if ((parent instanceof ArkTsColumnRow) && !(childrenComponent instanceof ArkTsColumnRow)) {
                    parent.getFrame().addPositionType(PositionType.SIZE);
                }
                childrenComponent.setParent(parent);
                parent.getSubComponent().add(childrenComponent);
                // Recurses with the new child as parent, so the output tree mirrors the layer tree
                // minus skipped nodes.
                children.parsingComponent(childrenComponent, cvResultMap);
            }
        }
    }

    /**
     * Returns true when the black list maps the type to true, which flags the component for
     * removal. A Group layer whose id is in the map first takes the recognized type, and the
     * black-list check then applies to that new type.
     */
    private Boolean resetTypeOrRemove(HashMap<String, String> cvResultMap) {
        String componentType = null;
        if (cvResultMap != null) {
            componentType = cvResultMap.get(getId());
        }
        // Group类型的组件优先使用识别结果中的类型
        if (componentType != null && "Group".equals(getType())) {
            setType(componentType);
        }
        // No entry means the type is kept and false is returned.
        Boolean isExist = ConstantsUtil.PIXSO_BLACK_LIST.get(getType());
        if (isExist != null) {
            if (isExist) {
                return true;
            }
            // A false entry keeps the layer but turns it into a childless Group.
            setType("Group");
            setChildren(new ArrayList<>());
        }
        return false;
    }

    /**
     * For each declared field, this calls the public getter named get plus the capitalized field
     * name and passes non-null values on under the field name. A field without such a getter is
     * logged and skipped, and the other fields are still processed.
     */
    private void setComponentByReflex(Object pixsoStyleOrProperties, ComponentFactory component) {
        if (pixsoStyleOrProperties == null) {
            return;
        }
        Field[] fields = pixsoStyleOrProperties.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                String getterName = "get" + StringUtils.capitalize(field.getName());
                Method method = pixsoStyleOrProperties.getClass().getMethod(getterName);
                Object fieldValue = method.invoke(pixsoStyleOrProperties);
                if (fieldValue != null) {
                    component.setStyleByNameValue(field.getName(), fieldValue);
                }
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                LOGGER.error("setValueByReflex failed");
            }
        }
    }

    /**
     * 判断两个图层尺寸是否相同
     *
     * @param pixsoComponent1 图层1
     * @param pixsoComponent2 图层2
     * @return 判断两个图层尺寸是否相同
     */
    public static boolean isSizeEqual(PixsoComponent pixsoComponent1, PixsoComponent pixsoComponent2) {
        // Both layers need a style with a frame; the height difference and the width difference
        // must each be at most PRECISION_THRESHOLD.
        return Math.abs(pixsoComponent1.getStyle().getFrame().getHeight() - pixsoComponent2.getStyle().getFrame()
            .getHeight()) <= ConstantsUtil.PRECISION_THRESHOLD && Math.abs(
            pixsoComponent1.getStyle().getFrame().getWidth() - pixsoComponent2.getStyle().getFrame()
                .getWidth()) <= ConstantsUtil.PRECISION_THRESHOLD;
    }

    /**
     * 计算当前组件的大小
     */
    public void calculationFrame() {
        if (!children.isEmpty()) {
            double left = Double.MAX_VALUE;
            double top = Double.MAX_VALUE;
            double right = 0d;
            double bottom = 0d;
            // Example: children with x 10 and 5, y 20 and 40, maxX 40 and 25, and maxY 30 and 45
            // give x 5, y 20, width 35 and height 25.
            for (PixsoComponent sub : children) {
                Frame subFrame = sub.getStyle().getFrame();
                left = Math.min(left, subFrame.getX());
                top = Math.min(top, subFrame.getY());
                right = Math.max(right, subFrame.getMaxX());
                bottom = Math.max(bottom, subFrame.getMaxY());
                // Adds onto the existing index, so the layer's prior index is part of the total.
                this.index += sub.getIndex();
            }
            // Integer division: a starting index of 0 with child indices 3 and 6 becomes 9 / 2 =
            // 4.
            this.index /= (children.isEmpty() ? 1 : children.size());
            // Replaces the whole style, so any background, border or other style value the layer
            // had is dropped.
            this.style = new PixsoStyle();
            Frame frame = new Frame();
            frame.setX(left);
            frame.setY(top);
            frame.setWidth(right - left);
            frame.setHeight(bottom - top);
            this.style.setFrame(frame);
        }
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public PixsoStyle getStyle() {
        return style;
    }

    public PixsoProperties getProperties() {
        return properties;
    }

    public List<PixsoComponent> getChildren() {
        return children;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setStyle(PixsoStyle style) {
        this.style = style;
    }

    public void setProperties(PixsoProperties properties) {
        this.properties = properties;
    }

    public void setChildren(List<PixsoComponent> children) {
        this.children = children;
    }
}
