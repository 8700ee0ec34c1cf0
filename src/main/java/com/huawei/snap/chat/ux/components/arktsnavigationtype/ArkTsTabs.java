package com.huawei.snap.chat.ux.components.arktsnavigationtype;

import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * ArkTsTabs instances represent a Tabs component in harmonyos
 *
 */
public class ArkTsTabs extends CustomComponent {
    /**
     * TabContent components of a Tabs component
     */
    private final List<ArkTsTabContent> arkTsTabContents = new ArrayList<>();

    /**
     * parameter map to save component parameters
     */
    private HashMap<String, List<String>> paramMap = new HashMap<>();

    /**
     * constructor, to init the name and function name
     */
    public ArkTsTabs() {
        // The sub function name comes from the same "buildTabs" string that toPrompt names, so the
        // generated call and the prompt refer to one function.
        setSubFunctionName(NamingUtil.getNameByString("buildTabs"));
        setName("Tabs");
        // Both keys must exist before getDataPrompt runs, since it adds to the lists without
        // checking for them.
        paramMap.put("resources", new ArrayList<>());
        paramMap.put("texts", new ArrayList<>());
    }

    /**
     * get Properties for a Tabs component
     *
     * @return String Properties
     */
    @Override
    public String getProperties() {
        Frame frame = getFrame();
        StringBuilder propertiesCode = new StringBuilder(".barPosition(");
        // A bar at y 0 is treated as a top or start bar; any other y, including a negative one,
        // gives BarPosition.End.
        if (frame.getY() == 0) {
            propertiesCode.append("BarPosition.Start)");
        } else {
            propertiesCode.append("BarPosition.End)");
        }
        // Zero width or height means unset, so the matching bar call is left out rather than
        // written as 0.
        if (frame.getWidth() != 0) {
            propertiesCode.append(".barWidth(").append(frame.getWidth()).append(")");
        }
        if (frame.getHeight() != 0) {
            propertiesCode.append(".barHeight(").append(frame.getHeight()).append(")");
        }
        return propertiesCode.toString();
    }

    /**
     * get prompt for a Tabs component
     *
     * @return String prompt
     */
    @Override
    public String toPrompt() {
        StringBuilder prompt = new StringBuilder();
        prompt.append("一个").append(getName()).append("组件,").append("页签位置为");
        Frame frame = getFrame();
        if (frame.getY() == 0) {
            prompt.append("BarPosition.Start");
        } else {
            prompt.append("BarPosition.End");
        }
        if (frame.getWidth() != 0) {
            prompt.append("barWidth为").append(frame.getWidth());
        }
        if (frame.getHeight() != 0) {
            prompt.append("barHeight为").append(frame.getHeight());
        }
        prompt.append("Tabs组件内包含").append(arkTsTabContents.size()).append("个TabContent组件")
                .append("每个TabContent组件的末尾包含属性tabBar,tabBar的值由this.buildBottom(TabContent组件的序号)函数获取")
                .append(",第1个TabContent组件内调用").append(NamingUtil.getNameByString("buildTabs")).append("函数，且函数外层被width为100%，height为100%的column包含");
        return prompt.toString();
    }

    /**
     * get function code of a Tabs component
     *
     * @return String
     */
    @Override
    public String toCode() {
        StringBuilder placeholderCode = new StringBuilder(getName());
        placeholderCode.append("() {");
        for (int i = 0; i < arkTsTabContents.size(); i++) {
            placeholderCode.append("TabContent() {");
            // Only the first TabContent wraps the sub function in a full-size Column; later tabs
            // stay empty but still get a tabBar.
            if (i == 0) {
                placeholderCode.append("Column(){").append("this.").append(getSubFunctionName()).append("()").append("}.width('100%').height('100%')");
            }
            placeholderCode.append("}")
                    .append(".tabBar(this.buildBottom(")
                    .append(i)
                    .append("))");
        }
        placeholderCode.append("}");
        return placeholderCode.toString();
    }

    /**
     * get map of code, key is substitute code, value is code
     *
     * @return map of code, key is substitute code, value is code
     */
    @Override
    public Map<String, String> toVariablesCode() {
        // getDataPrompt appends to the lists in paramMap on each call, so calling this twice
        // repeats every icon and text.
        HashMap<String, List<String>> dataPrompt = getDataPrompt(paramMap);
        HashMap<String, String> variablesCode = new HashMap<>();
        variablesCode.put("currentPageIndexCode", "@StorageLink('IndexPage') currentPageIndex: number = 0");
        StringBuilder buildBottomPrompt = new StringBuilder("@Builder buildBottom(index: number) {");
        buildBottomPrompt.append("Column() {");
        if (CollectionUtils.isNotEmpty(dataPrompt.get("resources"))) {
            StringBuilder resourcesCode = new StringBuilder("@State resources: Resource[] = [");
            resourcesCode.append(String.join(",", dataPrompt.get("resources"))).append("]");
            buildBottomPrompt.append("Image(this.resources[index])");
            variablesCode.put("resourcesCode", resourcesCode.toString());
            // Image size is taken from the first tab only and applies to every tab through
            // buildBottom.
            if (CollectionUtils.isNotEmpty(arkTsTabContents)) {
                buildBottomPrompt.append(".").append(arkTsTabContents.get(0).getFrame().toCode());
            }
        }
        if (CollectionUtils.isNotEmpty(dataPrompt.get("texts"))) {
            StringBuilder textsCode = new StringBuilder("@State texts: string[] = ['");
            // Texts are joined with "','" inside outer quotes, so ["Home","Me"] gives
            // ['Home','Me']; a quote inside a text is not escaped.
            textsCode.append(String.join("','", dataPrompt.get("texts"))).append("']");
            variablesCode.put("textsCode", textsCode.toString());
            buildBottomPrompt.append("Text(this.texts[index])");
            if (CollectionUtils.isNotEmpty(arkTsTabContents)) {
                buildBottomPrompt.append(".").append(arkTsTabContents.get(0).getFont().toCode());
            }
        }
        buildBottomPrompt.append("}").append("}");
        variablesCode.put("buildBottom", buildBottomPrompt.toString());
        return variablesCode;
    }

    /**
     * set the TabBars for a Tabs component
     *
     * @param componentList PixsoComponent list
     */
    public void setContent(List<PixsoComponent> componentList) {
        // Only the first Group is used; with no Group or an empty one the component stays
        // unavailable and has no tabs.
        PixsoComponent content = componentList.stream().filter(component -> "Group".equals(component.getType())).findFirst().orElse(null);
        if (content == null || CollectionUtils.isEmpty(content.getChildren())) {
            return;
        }
        setAvailable(true);
        content.getChildren().forEach(tab -> {
            ArkTsTabContent arkTsTabContent = new ArkTsTabContent();
            // A tab with no children still adds a TabContent, but with a null TabBar, which
            // getDataPrompt skips.
            setTabBar(tab.getChildren(), arkTsTabContent);
            arkTsTabContents.add(arkTsTabContent);
        });
    }

    /**
     * set a TabBar for a TabContent component
     *
     * @param tabBars   PixsoComponent list
     * @param arkTsTabContent TabContent component
     */
    private void setTabBar(List<PixsoComponent> tabBars, ArkTsTabContent arkTsTabContent) {
        if (CollectionUtils.isEmpty(tabBars)) {
            return;
        }
        TabBar tab = new TabBar();
        // If a tab has several text or image children, the last of each kind wins.
        tabBars.forEach(tabBar -> {
            if ("text".equalsIgnoreCase(tabBar.getType())) {
                tab.setText(tabBar.getValue());
                arkTsTabContent.setFont(tabBar.getProperties().getFont());
            } else if ("Image".equalsIgnoreCase(tabBar.getType())) {
                tab.setIcon("$r('app.media." + tabBar.getValue() + "')");
                arkTsTabContent.setFrame(tabBar.getStyle().getFrame());
                arkTsTabContent.getFrame().addPositionType(PositionType.SIZE);
            }
        });
        arkTsTabContent.setTabBar(tab);
    }

    /**
     * get parameters of a component
     *
     * @param map parameter map
     * @return parameter map
     */
    private HashMap<String, List<String>> getDataPrompt(HashMap<String, List<String>> map) {
        // A tab missing an icon or text is skipped in that list only, so resources and texts can
        // differ in length and index out of step with tabs.
        for (ArkTsTabContent arkTsTabContent : arkTsTabContents) {
            TabBar tabBar = arkTsTabContent.getTabBar();
            if (tabBar == null) {
                continue;
            }
            String icon = tabBar.getIcon();
            if (icon != null) {
                map.get("resources").add(icon);
            }
            String text = tabBar.getText();
            if (text != null) {
                map.get("texts").add(text);
            }
        }
        return map;
    }

    /**
     * get arkTsTabContents array
     *
     * @return ArkTsTabContent array
     */
    public List<ArkTsTabContent> getArkTsTabContents() {
        return arkTsTabContents;
    }

    /**
     * get parameter map
     *
     * @return HashMap parameter map
     */
    public HashMap<String, List<String>> getParamMap() {
        return paramMap;
    }

    /**
     * set parameter map
     *
     * @param paramMap parameter map
     */
    public void setParamMap(HashMap<String, List<String>> paramMap) {
        this.paramMap = paramMap;
    }
}
