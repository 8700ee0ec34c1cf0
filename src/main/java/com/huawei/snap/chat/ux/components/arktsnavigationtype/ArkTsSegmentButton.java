/*
 * Turns design components into generated ArkTS code for a capsule-style SegmentButton. setContent
 * fills an ArkTsSegmentButtonOptions object with one icon-text item per child, and records font
 * styles and the indexes of activated entries; setMultiply must run after that, once options
 * exist. toVariablesCode then emits two @State declarations: the selected-index array, and the
 * capsule options built by the nested getPrompt chain (options, item array, item). toCode and
 * toPrompt wrap the button in a full-width Column whose padding comes from the parent frame, and
 * getParams binds both state variables into the button's constructor call.
 */
package com.huawei.snap.chat.ux.components.arktsnavigationtype;

import com.alibaba.fastjson.JSON;
import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.pixsomodel.PixsoProperties;
import com.huawei.snap.chat.ux.styles.Color;
import com.huawei.snap.chat.ux.styles.Font;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.StyleFactory;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 用途: 该组件为胶囊类型导航栏组件类
 */
public class ArkTsSegmentButton extends CustomComponent {
    private static final String NAME = "SegmentButton";
    private static final String ACTIVATED = "activated";
    private static final String MULTIPLE_OFF = "OFF";
    /**
     * Filled by setText with the content-list position of each activated entry, and serialized as
     * the initial value of the selected-index state variable. getSelectedIndexes returns this same
     * list, so callers see and can change it.
     */
    private final List<Integer> selectedIndexes = new ArrayList<>();

    /**
     * Created lazily by setContent and null until content with at least one element arrives;
     * toVariablesCode skips the options declaration while it is null.
     */
    private ArkTsSegmentButtonOptions options;
    private String selectedIndexesVariable;
    private String singleSelectCapsuleOptions;

    /**
     * Each generated identifier comes from NamingUtil with a fixed seed. toCode, getParams,
     * toVariablesCode and the options prompt all reuse the same names, so they must stay in step.
     */
    public ArkTsSegmentButton() {
        setSelectedIndexesVariable(NamingUtil.getNameByString("tabSelectedIndexes"));
        setSubFunctionName(NamingUtil.getNameByString("buildContent"));
        setSingleSelectCapsuleOptions(NamingUtil.getNameByString("singleSelectCapsuleOptions"));
        setImportName(NAME);
    }

    /**
     * 获取组件名字
     *
     * @return 组件名字
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 获取组件提示
     *
     * @return 组件提示
     */
    @Override
    public String toPrompt() {
        // Builds a Chinese instruction: a full-width column with the computed padding clause, then
        // the inherited prompt and the constructor arguments. The options and selected indexes are
        // referred to by their generated variable names.
        StringBuilder prompt = new StringBuilder();
        // 组件宽度默认100%、外边距 stack创建的组件为columm使用绝对定位、需要通过padding实现外边距以及列的宽度
        prompt.append("创建一个column组件,column组件的宽为'100%'")
                .append(calculatePadding(true)).append(",column组件内创建")
                .append(super.toPrompt()).append(",组件构造参数：options为this.singleSelectCapsuleOptions,")
                .append("selectedIndexes为$")
                .append(selectedIndexesVariable);
        return prompt.toString();
    }

    /**
     * 获取组件代码
     *
     * @return 组件代码
     */
    @Override
    public String toCode() {
        // Example: with sub-function name f and index variable s, the output is Column()
        // {<inherited code>}.width('100%'), then a padding call if any, then if (this.s[0] == 0)
        // {this.f()}. The sub builder is therefore emitted only while the first selected index is
        // 0.
        StringBuilder placeholderCode = new StringBuilder("Column() {");
        placeholderCode.append(super.toCode()).append("}.width('100%')");
        String padding = calculatePadding(false);
        if (StringUtils.isNotEmpty(padding)) {
            placeholderCode.append(padding);
        }
        placeholderCode.append("if (this.").append(selectedIndexesVariable).append("[0] == 0) {").append("this.")
                .append(getSubFunctionName()).append("()").append("}");
        return placeholderCode.toString();
    }

    @Override
    public String getParams() {
        // Yields { options: this.<optionsName>, selectedIndexes: $<indexName> }, with the ArkTS $
        // prefix binding the state variable rather than passing its current value.
        StringBuilder paramsCode = new StringBuilder("{ options: this.");
        paramsCode.append(getSingleSelectCapsuleOptions()).append(", selectedIndexes: $")
                .append(getSelectedIndexesVariable()).append(" }");
        return paramsCode.toString();
    }

    /**
     * 获取组件属性状态变量代码
     *
     * @return 组件属性状态变量代码
     */
    @Override
    public Map<String, String> toVariablesCode() {
        HashMap<String, String> variablesCode = new HashMap<>();

        // With indexes [0] this becomes @State <name>: number[] = [0], and an empty list gives [].
        // The map key stays the fixed string tabSelectedIndexes whatever the generated name is.
        StringBuilder selectedIndexesCode = new StringBuilder("@State ");
        selectedIndexesCode.append(selectedIndexesVariable)
                .append(": number[] = ").append(JSON.toJSONString(selectedIndexes));
        variablesCode.put("tabSelectedIndexes", selectedIndexesCode.toString());

        if (options != null) {
            String segmentButtonBuildResCode = options.getPrompt();
            if (StringUtils.isNotEmpty(segmentButtonBuildResCode)) {
                // The options prompt always ends in a comma, because every segment it appends ends
                // in one. Cutting at the last comma and adding "})" closes the capsule({ call,
                // e.g. "...as SegmentButtonItemTuple,multiply:false," becomes "...as
                // SegmentButtonItemTuple,multiply:false})".
                int lastIndexOf = segmentButtonBuildResCode.lastIndexOf(",");
                if (lastIndexOf > 0) {
                    String segmentButtonBuildResult = segmentButtonBuildResCode.substring(0, lastIndexOf);
                    variablesCode.put("options",
                            new StringBuffer(segmentButtonBuildResult).append("})").toString());
                }
            }
        }
        return variablesCode;
    }

    // 计算padding
    private String calculatePadding(boolean isReturnPrompt) {
        // Without a parent frame or an own frame there is nothing to measure, so neither padding
        // code nor prompt text is produced.
        if (getParent() == null || getParent().getFrame() == null || getFrame() == null) {
            return "";
        }
        Frame parentFrame = getParent().getFrame();
        Frame sonFrame = getFrame();
        StringBuilder paddingCode = new StringBuilder();
        StringBuilder paddingPrompt = new StringBuilder();

        double parentFrameWidth = parentFrame.getWidth();
        double sonFrameWidth = sonFrame.getWidth();
        double sonFrameX = sonFrame.getX();
        // Padding is emitted only when the child ends left of the parent's right edge, and
        // percentages are truncated toward zero. Example: parent width 360, child x 20 and width
        // 300 give left 20*100/360 = 5 and right (360-300-20)*100/360 = 11, so the code is
        // .padding({left:'5%',right:'11%'}). A child reaching the right edge gets no padding even
        // with a nonzero x.
        if (parentFrameWidth > sonFrameWidth + sonFrameX) {
            int left = (int) (sonFrameX * 100d / parentFrameWidth);
            int right = (int) ((parentFrameWidth - sonFrameWidth - sonFrameX) * 100d / parentFrameWidth);
            paddingCode.append(".padding({left:'").append(left).append("%',").append("right:'").append(right)
                    .append("%'})");
            paddingPrompt.append(",padding中left为")
                    .append(left)
                    .append("%,right为").append(right).append("%");
        }
        // Both forms are built together and the flag picks one: true returns the prompt sentence
        // used by toPrompt, false the ArkTS call used by toCode.
        return isReturnPrompt ? paddingPrompt.toString() : paddingCode.toString();
    }

    /**
     * Null or empty content changes nothing. Otherwise options and its empty item list are created
     * once and appended to on each call, so calling twice accumulates items; top-level entries
     * without children are skipped entirely.
     */
    public void setContent(List<PixsoComponent> content) {
        if (CollectionUtils.isEmpty(content)) {
            return;
        }
        if (options == null) {
            options = new ArkTsSegmentButtonOptions();
            options.setSegmentButtonItemOptionsArray(new ArkTsSegmentButtonItemOptionsArray());
            options.getSegmentButtonItemOptionsArray().setSegmentButtonIconTextItems(new ArrayList<>());
        }
        for (PixsoComponent component : content) {
            if (CollectionUtils.isEmpty(component.getChildren())) {
                continue;
            }
            // Runs once per child, so an entry with several children adds several items and, for a
            // text entry, repeats the font recording. The button becomes available as soon as any
            // child is seen.
            for (PixsoComponent childComponent : component.getChildren()) {
                // 设置组件可用
                setAvailable(true);
                // 处理TextItem属性设置
                if (component.getProperties().isText()) {
                    setText(content, component, childComponent);
                }

                // 处理IconTextItem属性设置
                Boolean isIcon = null;
                // Only a Boolean true icon property skips the item; a null or non-Boolean value
                // counts as not an icon, so the child still becomes a text item.
                if (component.getProperties().getIcon() instanceof Boolean isIconOrigin) {
                    isIcon = isIconOrigin;
                }
                if (isIcon != null && isIcon) {
                    continue;
                }
                ArkTsSegmentButtonIconTextItem segmentButtonIconTextItem = new ArkTsSegmentButtonIconTextItem();
                // The item takes its text from the child's value and leaves icon and selectedIcon
                // null, so its prompt lists text only.
                segmentButtonIconTextItem.setText(childComponent.getValue());
                // The item list is created if missing; replacing the whole array object also
                // drops any items already stored on an array with a null list.
                if (options.getSegmentButtonItemOptionsArray() == null
                        || options.getSegmentButtonItemOptionsArray().getSegmentButtonIconTextItems() == null) {
                    options.setSegmentButtonItemOptionsArray(new ArkTsSegmentButtonItemOptionsArray());
                    options.getSegmentButtonItemOptionsArray()
                            .setSegmentButtonIconTextItems(new ArrayList<>());
                }

                options.getSegmentButtonItemOptionsArray().getSegmentButtonIconTextItems()
                        .add(segmentButtonIconTextItem);
            }
        }
    }

    /**
     * Reads font color, size and weight from the child and stores them as selected or normal
     * styles, depending on whether the parent entry's state is activated; each call overwrites
     * what an earlier one stored. Without a font, color and weight become null and size becomes 0.
     * That size is boxed to a non-null Double, so getPrompt still emits it as 0.0.
     */
    private void setText(List<PixsoComponent> content, PixsoComponent component, PixsoComponent childComponent) {
        Color fontColor = null;
        double fontSize = 0;
        Font.Weight fontWeight = null;
        PixsoProperties properties = childComponent.getProperties();
        if (properties != null && properties.getFont() != null) {
            if (properties.getFont().getColor() != null) {
                fontColor = properties.getFont().getColor();
            }

            fontSize = properties.getFont().getSize();
            fontWeight = properties.getFont().getWeight();
        }
        if (ACTIVATED.equals(component.getProperties().getState())) {
            options.setSelectedFontColor(fontColor);
            options.setSelectedFontSize(fontSize);
            options.setSelectedFontWeight(fontWeight);
            // indexOf gives the first equal entry's position; for example, an activated entry
            // third in the list adds 2.
            if (content.contains(component)) {
                selectedIndexes.add(content.indexOf(component));
            }
        } else {
            options.setFontColor(fontColor);
            options.setFontsize(fontSize);
            options.setFontWeight(fontWeight);
        }
    }

    public void setMultiply(String value) {
        // Any value other than exactly OFF, including null, turns multiple selection on.
        options.setMultiply(!MULTIPLE_OFF.equals(value));
    }

    public List<Integer> getSelectedIndexes() {
        return selectedIndexes;
    }

    public ArkTsSegmentButtonOptions getOptions() {
        return options;
    }

    public String getSelectedIndexesVariable() {
        return selectedIndexesVariable;
    }

    public String getSingleSelectCapsuleOptions() {
        return singleSelectCapsuleOptions;
    }

    public void setOptions(ArkTsSegmentButtonOptions options) {
        this.options = options;
    }

    public void setSelectedIndexesVariable(String selectedIndexesVariable) {
        this.selectedIndexesVariable = selectedIndexesVariable;
    }

    public void setSingleSelectCapsuleOptions(String singleSelectCapsuleOptions) {
        this.singleSelectCapsuleOptions = singleSelectCapsuleOptions;
    }

    /**
     * SegmentButtonOptions
     */
    public class ArkTsSegmentButtonOptions extends StyleFactory {
        private Boolean multiply = false;
        private ArkTsSegmentButtonItemOptionsArray segmentButtonItemOptionsArray;
        private Color fontColor;
        private Color selectedFontColor;
        private Double fontsize;
        private Double selectedFontSize;
        private Font.Weight fontWeight;
        private Font.Weight selectedFontWeight;
        private Color backgroundColor;
        private Color selectedBackgroundColor;

        @Override
        protected String getPrompt() {
            // Precondition: the item array must be set, since its prompt is embedded
            // unconditionally. Each optional style is appended only when non-null and ends with a
            // comma, which toVariablesCode relies on when trimming the tail. Example: with only a
            // normal font color set, the text continues multiply:false,fontColor:'<hex>',.
            StringBuffer stringBuffer = new StringBuffer("@State ");
            stringBuffer.append(ArkTsSegmentButton.this.getSingleSelectCapsuleOptions())
                    .append(": SegmentButtonOptions = SegmentButtonOptions.capsule({")
                    .append(segmentButtonItemOptionsArray.getPrompt()).append(" as SegmentButtonItemTuple,");
            // When the enclosing button has no options yet, only the declaration and the buttons
            // segment are returned, still ending in a comma.
            if (ArkTsSegmentButton.this.options == null) {
                return stringBuffer.toString();
            }
            // multiply is read from this object's own field, while every later style value is read
            // from the enclosing button's options.
            stringBuffer.append("multiply:").append(multiply).append(",");

            if (ArkTsSegmentButton.this.options.getFontColor() != null) {
                stringBuffer.append("fontColor:'")
                        .append(ArkTsSegmentButton.this.options.getFontColor().getColor2Hex())
                        .append("',");
            }

            if (ArkTsSegmentButton.this.options.getFontsize() != null) {
                stringBuffer.append("fontSize:").append(ArkTsSegmentButton.this.options.getFontsize())
                        .append(",");
            }

            if (ArkTsSegmentButton.this.options.getSelectedFontColor() != null) {
                stringBuffer.append("selectedFontColor:'")
                        .append(ArkTsSegmentButton.this.options.getSelectedFontColor().getColor2Hex())
                        .append("',");
            }

            if (ArkTsSegmentButton.this.options.getSelectedFontSize() != null) {
                stringBuffer.append("selectedFontSize:")
                        .append(ArkTsSegmentButton.this.options.getSelectedFontSize())
                        .append(",");
            }

            if (ArkTsSegmentButton.this.options.getFontWeight() != null) {
                // Weights are written as FontWeight.<value>, using the Font.Weight value as the
                // member name.
                stringBuffer.append("fontWeight:FontWeight.")
                        .append(ArkTsSegmentButton.this.options.getFontWeight().getValue())
                        .append(",");
            }

            if (ArkTsSegmentButton.this.options.getSelectedFontWeight() != null) {
                stringBuffer.append("selectedFontWeight:FontWeight.")
                        .append(ArkTsSegmentButton.this.options.getSelectedFontWeight().getValue())
                        .append(",");
            }

            if (ArkTsSegmentButton.this.options.getSelectedBackgroundColor() != null) {
                stringBuffer.append("selectedBackgroundColor:'")
                        .append(ArkTsSegmentButton.this.options.getSelectedBackgroundColor().getColor2Hex())
                        .append("',");
            }

            if (ArkTsSegmentButton.this.options.getBackgroundColor() != null) {
                stringBuffer.append("backgroundColor:'")
                        .append(ArkTsSegmentButton.this.options.getBackgroundColor())
                        .append("',");
            }
            return stringBuffer.toString();
        }

        public Boolean getMultiply() {
            return multiply;
        }

        public ArkTsSegmentButtonItemOptionsArray getSegmentButtonItemOptionsArray() {
            return segmentButtonItemOptionsArray;
        }

        public Color getFontColor() {
            return fontColor;
        }

        public Color getSelectedFontColor() {
            return selectedFontColor;
        }

        public Double getFontsize() {
            return fontsize;
        }

        public Double getSelectedFontSize() {
            return selectedFontSize;
        }

        public Font.Weight getFontWeight() {
            return fontWeight;
        }

        public Font.Weight getSelectedFontWeight() {
            return selectedFontWeight;
        }

        public Color getBackgroundColor() {
            return backgroundColor;
        }

        public Color getSelectedBackgroundColor() {
            return selectedBackgroundColor;
        }

        public void setMultiply(Boolean multiply) {
            this.multiply = multiply;
        }

        public void setSegmentButtonItemOptionsArray(ArkTsSegmentButtonItemOptionsArray segmentButtonItemOptionsArray) {
            this.segmentButtonItemOptionsArray = segmentButtonItemOptionsArray;
        }

        public void setFontColor(Color fontColor) {
            this.fontColor = fontColor;
        }

        public void setSelectedFontColor(Color selectedFontColor) {
            this.selectedFontColor = selectedFontColor;
        }

        public void setFontsize(Double fontsize) {
            this.fontsize = fontsize;
        }

        public void setSelectedFontSize(Double selectedFontSize) {
            this.selectedFontSize = selectedFontSize;
        }

        public void setFontWeight(Font.Weight fontWeight) {
            this.fontWeight = fontWeight;
        }

        public void setSelectedFontWeight(Font.Weight selectedFontWeight) {
            this.selectedFontWeight = selectedFontWeight;
        }

        public void setBackgroundColor(Color backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setSelectedBackgroundColor(Color selectedBackgroundColor) {
            this.selectedBackgroundColor = selectedBackgroundColor;
        }
    }

    /**
     * SegmentButtonItemOptionsArray
     */
    public class ArkTsSegmentButtonItemOptionsArray extends StyleFactory {
        /**
         * setContent sets this to a new empty list. getPrompt streams over it, so it must be
         * non-null before a prompt is built.
         */
        private ArrayList<ArkTsSegmentButtonIconTextItem> segmentButtonIconTextItems;

        public ArkTsSegmentButtonItemOptionsArray() {
            // The name buttons becomes the property key in the emitted capsule options.
            setName("buttons");
        }

        @Override
        protected String getPrompt() {
            // With no items the output falls back to two empty-text entries, buttons:[{ text: ''
            // }, { text: '' }]; otherwise the items are joined with commas inside brackets.
            String buttonInfo = "[{ text: '' }, { text: '' }]";
            List<String> prompts = segmentButtonIconTextItems.stream()
                    .map(ArkTsSegmentButtonIconTextItem::getPrompt)
                    .collect(Collectors.toList());
            return getName() + ":" + (prompts.isEmpty() ? buttonInfo : "[" + StringUtils.join(prompts, ",") + "]");
        }

        public ArrayList<ArkTsSegmentButtonIconTextItem> getSegmentButtonIconTextItems() {
            return segmentButtonIconTextItems;
        }

        public void setSegmentButtonIconTextItems(ArrayList<ArkTsSegmentButtonIconTextItem> segmentButtonIconTextItems) {
            this.segmentButtonIconTextItems = segmentButtonIconTextItems;
        }
    }

    /**
     * SegmentButtonIconTextItem
     */
    public class ArkTsSegmentButtonIconTextItem extends StyleFactory {
        private String icon;
        private String selectedIcon;
        private String text;

        @Override
        protected String getPrompt() {
            // Only non-null fields are listed. Example: text Home and icon app.media.home give {
            // text:'Home', icon:$r('app.media.home')}; with all three null the result is an empty
            // string.
            ArrayList<String> list = new ArrayList<>();
            if (text != null) {
                list.add(" text:'" + text + "'");
            }
            if (icon != null) {
                list.add(" icon:$r('" + icon + "')");
            }
            if (selectedIcon != null) {
                list.add("selectedIcon:$r('" + selectedIcon + "')");
            }
            return list.isEmpty() ? "" : "{" + StringUtils.join(list, ",") + "}";
        }

        public String getIcon() {
            return icon;
        }

        public String getSelectedIcon() {
            return selectedIcon;
        }

        public String getText() {
            return text;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setSelectedIcon(String selectedIcon) {
            this.selectedIcon = selectedIcon;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
