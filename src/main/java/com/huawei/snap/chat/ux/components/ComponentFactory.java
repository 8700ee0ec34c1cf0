/*
 * Forms the base node of a component tree that is rendered both as a descriptive prompt and as
 * chained UI code. Each node holds its style objects, its parent and its children, and
 * getStyleFactories collects the styles in a fixed order for toPrompt and toCode to walk.
 * Subclasses override getParams and getStyleFactories to add or drop entries. recursionAllPrompt
 * and recursionAllCode descend through the children, setRelativeCoordinate rebases positions onto
 * parents, and removeMarkerComponent deletes flagged siblings and closes their gaps.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsBindSheet;
import com.huawei.snap.chat.ux.enums.GroupDirection;
import com.huawei.snap.chat.ux.enums.InitialType;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.styles.Background;
import com.huawei.snap.chat.ux.styles.Border;
import com.huawei.snap.chat.ux.styles.Color;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.InitialValue;
import com.huawei.snap.chat.ux.styles.LayoutDistance;
import com.huawei.snap.chat.ux.styles.Radius;
import com.huawei.snap.chat.ux.util.CommonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 组件的基类，生成组件的描述与代码
 */
public class ComponentFactory implements PromptInterface, FrameInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentFactory.class);
    /**
     * 组件编号
     */
    private String id;
    /**
     * 组件类型名
     */
    private String name;
    /**
     * 父组件
     */
    private ComponentFactory parent;
    /**
     * 子组件
     */
    private List<ComponentFactory> subComponent = new ArrayList<>();
    /**
     * 初始值
     */
    private InitialValue initialValue = new InitialValue();
    /**
     * 内边距属性集合
     */
    private LayoutDistance padding = new LayoutDistance();
    /**
     * 外边距集合
     */
    private LayoutDistance margin = new LayoutDistance("margin");
    /**
     * 约束属性
     */
    private Frame frame = new Frame();

    /**
     * 容纳最大子组件围成的框的约束属性
     */
    private Frame subMaxFrame = new Frame();
    /**
     * 背景属性
     */
    private Background background = new Background();
    /**
     * 圆角属性
     */
    private Radius radius = new Radius();
    /**
     * 边框属性
     */
    private Border border = new Border();
    /** 新增弹窗和绑定关系属性
     */
    private ArkTsBindSheet bindSheet;

    /**
     * 是否是包含关系
     */
    private boolean isGroupInclude = false;
    /**
     * 是否需要移除的组件
     */
    private boolean isNeedRemove = false;
    /**
     * 参数传递，调用原ohos组件代码时用，如：text("标题一")
     */
    private String params;
    /**
     * 开发样式，调用原ohos组件属性代码使用，如：fontColor(Color.Red)
     */
    private String properties;
    /** 是否包含在栈里
     * */
    private boolean isOverlap = false;

    /**
     * 解析出来这个组件需要在开头导入的包
     */
    private String importName;

    /**
     * 通过反射调用名称对应的set方法设置样式
     */
    public void setStyleByNameValue(String name, Object value) {
        // A null value is ignored, and background is routed straight to the private
        // setBackground(Object), which accepts several value types.
        if (value == null) {
            return;
        }
        if ("background".equals(name)) {
            setBackground(value);
            return;
        }
        // For name fontSize the search looks for setFontSize from the runtime class up to Object;
        // the first method found with that name is invoked and the search stops whether or not the
        // call succeeded, overloads are not told apart, and a wrongly typed value raises an
        // uncaught IllegalArgumentException.
        String functionName = "set" + StringUtils.capitalize(name);
        for (Class<?> cls = getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                if (!method.getName().equals(functionName)) {
                    continue;
                }
                try {
                    method.invoke(this, value);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    LOGGER.warn("{}-{} not exit or failed", getClass(), name);
                }
                return;
            }
        }
    }

    /**
     * 获取组件代码描述
     */
    @Override
    public String toPrompt() {
        // Starts with 一个, the name and 组件; then each style with a non-empty prompt adds a comma,
        // the name, 组件 and that prompt.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("一个").append(getName()).append("组件");
        List<PromptInterface> factories = this.getStyleFactories();
        factories.forEach((item) -> {
            String prompt = item.toPrompt();
            if (StringUtils.isNotEmpty(prompt)) {
                stringBuilder.append(",").append(getName()).append("组件").append(prompt);
            }
        });
        return stringBuilder.toString();
    }

    /**
     * 返回生成的代码
     * 依次将组件样式进行添加，组件自身属性则由子类重写方法自定义
     */
    @Override
    public String toCode() {
        StringBuilder stringBuilder = new StringBuilder(getName());
        stringBuilder.append("(");
        // A subclass getParams wins; the base version returns the params field, null unless set,
        // and then the initial value's code is used instead.
        String paramCode = getParams();
        String initialCode = initialValue.toCode();
        stringBuilder.append(StringUtils.isEmpty(paramCode) ? initialCode : paramCode);
        stringBuilder.append(")");
        // A component with children gets an empty body here, and recursionAllCode hands this code
        // to CommonUtil.codeInsertCode with the children's code.
        if (CollectionUtils.isNotEmpty(subComponent)) {
            stringBuilder.append("{}");
        }
        List<PromptInterface> factories = this.getStyleFactories();
        // The list is a fresh copy, so dropping the initial value, already placed in the
        // parentheses, leaves the component unchanged; a default switch toggle with a child
        // renders Toggle({ type:ToggleType.Switch,isOn:false}){} followed by a dot and each
        // non-empty style code.
        factories.remove(initialValue);
        factories.forEach((item) -> {
            String code = item.toCode();
            if (StringUtils.isNotEmpty(code)) {
                stringBuilder.append(".").append(code);
            }
        });
        return stringBuilder.toString();
    }

    /**
     * 返回绑定弹窗所需的变量代码，无绑定弹窗时为空
     */
    public Map<String, String> toVariablesCode() {
        // Without a bound sheet a new empty mutable map is returned.
        if (bindSheet != null) {
            return bindSheet.toVariablesCode();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * 返回组件类名和设置的值
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(getName());
        // The value part appears only for non-empty values, e.g. Text:value:Hi,frame: followed by
        // the frame's own text.
        if (StringUtils.isNotEmpty(initialValue.getValue())) {
            stringBuilder.append(":value:").append(initialValue.getValue());
        }
        stringBuilder.append(",frame:").append(frame.toString());
        return stringBuilder.toString();
    }

    /**
     * A new list is built on each call, so subclasses and renderers may add or remove entries
     * freely; list order is the order styles appear in prompts and code, and the bind sheet is
     * included only when set.
     */
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> list = new ArrayList<>();
        list.add(initialValue);
        list.add(padding);
        list.add(margin);
        list.add(frame);
        list.add(background);
        list.add(border);
        list.add(radius);
        if (bindSheet != null) {
            list.add(bindSheet);
        }
        return list;
    }

    @Override
    public void setParent(FrameInterface frameInterface) {
        // Any other FrameInterface is ignored and the current parent stays.
        if (frameInterface instanceof ComponentFactory) {
            this.parent = (ComponentFactory)frameInterface;
        }
    }

    private void setBackground(Object object) {
        if (object == null) {
            return;
        }
        // A string sets the image source and a color sets the color on the existing object, but a
        // Background instance replaces the object entirely; other types are only logged.
        if (object instanceof String) {
            background.setSrc((String)object);
        } else if (object instanceof Color) {
            background.setColor((Color)object);
        } else if (object instanceof Background) {
            background = (Background) object;
        } else {
            LOGGER.error("setBackground get wrong!");
        }
    }

    /**
     * 是否包含在栈里
     */
    @Override
    public void setOverlap(boolean isOverlap) {
        this.isOverlap = isOverlap;
        // Passing false does not remove a COORDINATE type added earlier.
        if (this.isOverlap) {
            frame.addPositionType(PositionType.COORDINATE);
        }
    }

    /**
     * 将绝对坐标转换为相对于父组件的坐标
     */
    public void setRelativeCoordinate() {
        if (this.frame != null) {
            this.frame.setOriginWidth(this.frame.getWidth());
            this.frame.setOriginHeight(this.frame.getHeight());
        }
        // Absolute coordinates are captured only once, while x and y are still absolute, so later
        // calls keep them.
        if (this.getFrame().getAbsoluteY() == null) {
            this.getFrame().setAbsoluteY(this.getFrame().getY());
        }
        if (this.getFrame().getAbsoluteX() == null) {
            this.getFrame().setAbsoluteX(this.getFrame().getX());
        }
        // The parent's absolute position must already be set, which the loop below ensures when
        // started at the root; parent absolute x 100 and child x 130 give relative x 30, and each
        // further call subtracts 100 again.
        if (this.parent != null) {
            this.getFrame().setX(this.getFrame().getX() - this.parent.getFrame().getAbsoluteX());
            this.getFrame().setY(this.getFrame().getY() - this.parent.getFrame().getAbsoluteY());
        }
        for (ComponentFactory sub : this.getSubComponent()) {
            // Children are linked to this node before they rebase, so parent links need not exist
            // beforehand.
            sub.setParent(this);
            sub.setRelativeCoordinate();
        }
    }

    /**
     * 递归重置组件及其子组件的约束，并按绝对坐标排序
     */
    public static void resetComponentFrame(ComponentFactory componentFactory) {
        if (componentFactory == null) {
            return;
        }
        // The node is reset before its children and sorted only after all of them are done.
        componentFactory.resetFrame();
        List<ComponentFactory> subComponentList = componentFactory.getSubComponent();
        if (CollectionUtils.isNotEmpty(subComponentList)) {
            subComponentList.forEach(ComponentFactory::resetComponentFrame);
        }
        componentFactory.sortFrameByAbsXY();
    }

    public void setFrame(Frame frame) {
        // The incoming frame takes over the current position types, so SIZE or COORDINATE added
        // earlier survive the swap; the passed Frame object itself is modified.
        if (frame != null && this.frame != null) {
            frame.setPositionType(this.frame.getPositionType());
        }
        this.frame = frame;
    }

    /**
     * 设置组件的初始值
     */
    public void setJsonValue(String jsonValue) {
        // Null or empty text marks the value UNKNOWN with an empty string rather than keeping an
        // old value.
        if (StringUtils.isEmpty(jsonValue)) {
            getInitialValue().setType(InitialType.UNKNOWN);
            getInitialValue().setValue("");
            return;
        }
        this.initialValue.setValue(jsonValue);
        this.initialValue.setType(InitialType.JSON_VALUE);
    }

    /**
     * 移除辅助标注的无用的节点
     */
    public void removeMarkerComponent() {
        // Works on the parent's child list, so a node without a parent does nothing.
        if (parent == null) {
            return;
        }
        GroupDirection direction = null;
        if (parent instanceof ArkTsColumnRow parentColumnRow) {
            direction = parentColumnRow.getDirection();
        }
        List<ComponentFactory> list = parent.getSubComponent();
        boolean isColumn = (direction == GroupDirection.COLUMN);
        // Children are sorted into a new list by y in a column or by x in a row; under any other
        // parent the parent's own list is used and changed in place, with no shifting.
        if (isColumn) {
            list = new ArrayList<>(list.stream()
                    .sorted(Comparator.comparingDouble(sub -> sub.getFrame().getY()))
                    .collect(Collectors.toList()));
        }
        boolean isRow = (direction == GroupDirection.ROW);
        if (isRow) {
            list = new ArrayList<>(list.stream()
                    .sorted(Comparator.comparingDouble(sub -> sub.getFrame().getX()))
                    .collect(Collectors.toList()));
        }
        List<ComponentFactory> removeList = list.stream()
                .filter(ComponentFactory::isNeedRemove).collect(Collectors.toList());
        for (ComponentFactory removeComponent : removeList) {
            double removeX = removeComponent.getFrame().getWidth();
            double removeY = removeComponent.getFrame().getHeight();
            double removePosX = removeComponent.getFrame().getX();
            double removePosY = removeComponent.getFrame().getY();
            for (ComponentFactory subComponent : list) {
                // A sibling whose y is at least the removed component's y moves up by the removed height.
                // Example: removed height 20, sibling y 50 -> 30.
                if (isColumn && subComponent.getFrame().getY() >= removePosY) {
                    subComponent.getFrame().reduceYAndAbsoluteY(removeY);
                }
                // The row case mirrors the column: removing width 16 at x 40 moves a sibling at x
                // 60 to 44, and the removed component itself also matches and shifts before it is
                // dropped.
                if (isRow && subComponent.getFrame().getX() >= removePosX) {
                    subComponent.getFrame().reduceXAndAbsoluteX(removeX);
                }
            }
            list.remove(removeComponent);
        }
        parent.setSubComponent(list);
    }

    /**
     * Each child starts on a new line, indented by level plus one spaces and numbered from 1, so
     * at level 0 a child gets one space and 1. while grandchildren get two spaces; the counter is
     * an AtomicInteger because the lambda cannot update a plain local.
     */
    public String recursionAllPrompt(int level) {
        StringBuilder prompt = new StringBuilder(toPrompt());
        if (CollectionUtils.isEmpty(subComponent)) {
            return prompt.toString();
        }
        prompt.append(getName()).append("内包含:");
        AtomicInteger i = new AtomicInteger(1);
        subComponent.forEach((item) -> {
            prompt.append(System.lineSeparator()).append(" ".repeat(level + 1)).append(i.getAndIncrement())
                    .append(".");
            prompt.append(item.recursionAllPrompt(level + 1));
        });
        return prompt.toString();
    }

    public String recursionAllCode() {
        StringBuilder code = new StringBuilder(toCode());
        if (CollectionUtils.isEmpty(subComponent)) {
            return code.toString();
        }
        // Child code blocks are joined with the system line separator in list order before
        // insertion.
        String subCode = StringUtils.join(subComponent.stream()
                .map(ComponentFactory::recursionAllCode)
                .collect(Collectors.toList()), System.lineSeparator());
        CommonUtil.codeInsertCode(code, subCode);
        return code.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public ComponentFactory getParent() {
        return parent;
    }

    @Override
    public List<ComponentFactory> getSubComponent() {
        return subComponent;
    }

    public InitialValue getInitialValue() {
        return initialValue;
    }

    @Override
    public LayoutDistance getPadding() {
        return padding;
    }

    @Override
    public LayoutDistance getMargin() {
        return margin;
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public Frame getSubMaxFrame() {
        return subMaxFrame;
    }

    public Background getBackground() {
        return background;
    }

    public Radius getRadius() {
        return radius;
    }

    public Border getBorder() {
        return border;
    }

    public ArkTsBindSheet getBindSheet() {
        return bindSheet;
    }

    public boolean isGroupInclude() {
        return isGroupInclude;
    }

    public boolean isNeedRemove() {
        return isNeedRemove;
    }

    public String getParams() {
        return params;
    }

    public String getProperties() {
        return properties;
    }

    @Override
    public boolean isOverlap() {
        return isOverlap;
    }

    public String getImportName() {
        return importName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubComponent(List<ComponentFactory> subComponent) {
        this.subComponent = subComponent;
    }

    public void setInitialValue(InitialValue initialValue) {
        this.initialValue = initialValue;
    }

    @Override
    public void setPadding(LayoutDistance padding) {
        this.padding = padding;
    }

    @Override
    public void setMargin(LayoutDistance margin) {
        this.margin = margin;
    }

    public void setSubMaxFrame(Frame subMaxFrame) {
        this.subMaxFrame = subMaxFrame;
    }

    public void setRadius(Radius radius) {
        this.radius = radius;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setBindSheet(ArkTsBindSheet bindSheet) {
        this.bindSheet = bindSheet;
    }

    public void setGroupInclude(boolean groupInclude) {
        isGroupInclude = groupInclude;
    }

    public void setNeedRemove(boolean needRemove) {
        isNeedRemove = needRemove;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public void setImportName(String importName) {
        this.importName = importName;
    }
}
