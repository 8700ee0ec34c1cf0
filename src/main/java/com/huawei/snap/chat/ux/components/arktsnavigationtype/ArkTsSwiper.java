/*
 * Turns a single design component into an ArkTS Swiper that repeats a sub-builder over a
 * one-element state array. setContent marks the component available and picks the indicator's
 * selected color from the children's backgrounds. getProperties turns that color into an indicator
 * call, and toVariablesCode declares the array seeded with the component id. toCode copies frame,
 * radius and margin from the parent before rendering the style factories, and both toCode and
 * toPrompt read the parent.
 */
package com.huawei.snap.chat.ux.components.arktsnavigationtype;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ArkTsSwiper extends CustomComponent {

    /**
     * Generated state-array name shared by toCode, toPrompt and toVariablesCode; the ForEach in
     * the generated code iterates this array.
     */
    private String swiperArray;
    private List<String> ids = new ArrayList<>();
    private int indicatorNum = 0;
    // 轮播控制点的选中颜色
    private String selectColor;

    public ArkTsSwiper() {
        setSwiperArray(NamingUtil.getNameByString("swiperArray"));
        setSubFunctionName(NamingUtil.getNameByString("buildSwiper2"));
    }

    @Override
    public String getName() {
        return "Swiper";
    }

    @Override
    public String toCode() {
        // Example: with array name a and sub-function f, the body is Swiper() {ForEach(this.a,
        // (item: string) => {this.f()}, (item: string) => JSON.stringify(item))}. The third
        // argument derives each item's key from its JSON text.
        StringBuilder placeholderCode = new StringBuilder(getName());
        placeholderCode
                .append("() {")
                .append("ForEach(this.")
                .append(swiperArray)
                .append(", (item: string) => {")
                .append("this.")
                .append(getSubFunctionName())
                .append("()")
                .append("}, (item: string) => JSON.stringify(item))")
                .append("}");
        // The swiper takes its size, radius and margin from its parent, with SIZE added to the
        // frame's position types. Each style factory's non-empty code is then appended as a
        // chained .call.
        setFrame(getParent().getFrame());
        Frame frame = this.getFrame();
        frame.addPositionType(PositionType.SIZE);
        setRadius(getParent().getRadius());
        setMargin(getParent().getMargin());

        List<PromptInterface> factories = getStyleFactories();
        factories.forEach(item -> {
            String code = item.toCode();
            if (StringUtils.isNotEmpty(code)) {
                placeholderCode.append(".").append(code);
            }
        });
        return placeholderCode.toString();
    }

    @Override
    public String toPrompt() {

        StringBuffer prompt = new StringBuffer(super.toPrompt());
        prompt.append(this.getName())
                .append("组件中通过ForEach循环遍历")
                .append(this.swiperArray)
                .append("数组,为数组中的每个元素创建一个Column组件其在内部调用this.")
                .append(this.getSubFunctionName()).append("函数,");

        ComponentFactory parent = this.getParent();
        if (parent != null) {
            if (parent.getFrame() != null) {
                // Height is written before width here, both from the parent's frame; padding is
                // added only when the parent marks it available.
                prompt.append("该Column长度为")
                        .append(parent.getFrame().getHeight())
                        .append("宽为")
                        .append(parent.getFrame().getWidth());
            }

            if (parent.getPadding().isAvailable()) {
                prompt.append("padding为").append(parent.getPadding());
            }
        }
        return prompt.toString();
    }

    @Override
    public String getProperties() {
        StringBuilder propertiesCode = new StringBuilder();
        // Yields .indicator(new DotIndicator().selectedColor('<color>')) only after setContent has
        // chosen a color; otherwise there is no property code.
        if (this.selectColor != null) {
            propertiesCode
                    .append(".indicator(new DotIndicator().selectedColor('")
                    .append(this.selectColor).append("'))");
        }
        return propertiesCode.toString();
    }

    @Override
    public Map<String, String> toVariablesCode() {
        HashMap<String, String> variablesCode = new HashMap<>();
        StringBuilder swiperVariablesCode = new StringBuilder("@State ");
        // Example: with array a and id x1 this gives @State a: string[] = ['x1'];, so the ForEach
        // renders the sub-builder once. The map key is the array name.
        swiperVariablesCode
                .append(this.swiperArray)
                .append(": string[] = ['")
                .append(this.getId())
                .append("'];");
        variablesCode.put(this.swiperArray,swiperVariablesCode.toString());
        return variablesCode;
    }


    /**
     * 设置组件数据内容
     *
     * @param pixsoComponentList 组件数据列表，仅处理只含一个元素的列表
     */
    public void setContent(List<PixsoComponent> pixsoComponentList) {
        if (CollectionUtils.isEmpty(pixsoComponentList) || CommonUtil.isSizeGreaterThanOne(pixsoComponentList)) {
            return ;
        }
        // Availability is set before the children check, so a single element without children
        // still makes the swiper available, just with no indicator color.
        this.setAvailable(true);
        PixsoComponent pixsoComponent = pixsoComponentList.get(0);
        List<PixsoComponent> childrenComponentList = pixsoComponent.getChildren();
        if (CollectionUtils.isEmpty(childrenComponentList)) {
            return;
        }

        // 获取指示点颜色
        HashMap<String, Integer> colorMap = new HashMap<>();
        // Counts how many children share each background hex color.
        for (PixsoComponent childrenComponent : childrenComponentList) {
            String hexColor = childrenComponent.getStyle().getBackground().getColor2Hex();
            if (colorMap.containsKey(hexColor)) {
                colorMap.put(hexColor, colorMap.get(hexColor) + 1);
            } else {
                colorMap.put(hexColor, 1);
            }
        }

        // Sorting by ascending count puts the rarest color first, and that one becomes the
        // selected dot. Example: backgrounds A, A, A, B give {A=3, B=1}, so B is chosen. On a tie
        // the stable sort keeps HashMap iteration order, so that order decides the winner.
        List<Map.Entry<String, Integer>> list =
                colorMap.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getValue)).toList();

        // 选取数目最少的颜色
        if (CollectionUtils.isNotEmpty(list)) {
            this.selectColor = list.get(0).getKey();
        }

    }

    public String getSwiperArray() {
        return this.swiperArray;
    }

    public List<String> getIds() {
        return this.ids;
    }

    public int getIndicatorNum() {
        return this.indicatorNum;
    }

    public String getSelectColor() {
        return this.selectColor;
    }

    public void setSwiperArray(String swiperArray) {
        this.swiperArray = swiperArray;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public void setIndicatorNum(int indicatorNum) {
        this.indicatorNum = indicatorNum;
    }

    public void setSelectColor(String selectColor) {
        this.selectColor = selectColor;
    }
}
