/*
 * Models a half-modal sheet attached to another component through bindSheet. It turns its
 * show-state variable, builder method, size, title, sheet type, mask color and background color
 * into three outputs: a natural-language prompt (toPrompt), an ArkTS call expression (toCode with
 * getParams), and a @State declaration (toVariablesCode). The constructor fixes the name and
 * generates the variable and function names through NamingUtil. setContent searches parsed Pixso
 * design nodes for title and subtitle text and marks the sheet available. setBindComponent links
 * the sheet and its host in both directions.
 */
package com.huawei.snap.chat.ux.components.arktsnavigationtype;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.styles.Color;
import com.huawei.snap.chat.ux.styles.TitleOptions;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ArkTsBindSheet extends CustomComponent {
    /**
     * Starts as an empty options object, so setContent, getStyleFactories and getParams can read
     * or fill it without creating it first.
     */
    private TitleOptions title = new TitleOptions();

    /**
     * Appended after "SheetType." in getParams, so it must hold an ArkTS SheetType member name
     * exactly as written.
     */
    private String preferType;

    private Color maskColor;

    /**
     * Names the boolean state variable that shows or hides the sheet. getParams passes it as
     * $$this.<name> for two-way binding, and toVariablesCode declares it.
     */
    private String showVariableName;

    private ComponentFactory bindComponent;

    /**
     * 构造函数
     */
    public ArkTsBindSheet() {
        setName("BindSheet");

        setShowVariableName(NamingUtil.getNameByString("isBindSheetShow"));

        setSubFunctionName(NamingUtil.getNameByString("buildBindSheet"));

        getFrame().setPositionType(PositionType.SIZE.getValue());
    }

    /**
     * A null component is ignored and any earlier binding is kept. Otherwise the host gets a back
     * reference to this sheet before the sheet stores the host.
     */
    public void setBindComponent(ComponentFactory component) {
        if (component == null) {
            return;
        }

        component.setBindSheet(this);
        bindComponent = component;
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> factories = super.getStyleFactories();

        if (maskColor != null) {
            factories.add(maskColor);
            // Renaming the same object that was just added means its prompt is labelled as the
            // mask color.
            maskColor.setName("遮罩颜色");
        }

        // The title options join the style list only when the title or the subtitle is non-blank.
        // This keeps empty title text out of the prompt.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(title.getTitle()) ||
                org.apache.commons.lang3.StringUtils.isNotBlank(title.getSubTitle())) {
            factories.add(title);
        }

        // 删除不适用的属性
        factories.remove(getMargin());
        factories.remove(getPadding());

        return factories;
    }

    @Override
    public String toPrompt() {
        // The state-variable and sub-function sentences are appended directly, with no separator
        // between them. Each following style clause is prefixed with a comma and a phrase
        // referring to the sheet.
        StringBuilder prompt = new StringBuilder("使用bindSheet绑定一个半模态面板,其中");
        if (StringUtils.isNotEmpty(showVariableName)) {
            prompt.append(showVariableName).append("状态变量用于控制半模态页面的显示和隐藏");
        }
        if (StringUtils.isNotEmpty(getSubFunctionName())) {
            prompt.append(getSubFunctionName()).append("方法用于配置半模态页面的内容");
        }

        List<PromptInterface> factories = getStyleFactories();

        factories.forEach(item -> {
            String itemPrompt = item.toPrompt();
            if (StringUtils.isNotEmpty(itemPrompt)) {
                prompt.append(",半模态面板的").append(itemPrompt);
            }
        });

        if (StringUtils.isNotEmpty(preferType)) {
            prompt.append(",半模态的弹窗样式是").append(preferType);
        }

        return prompt.toString();
    }

    @Override
    public String toCode() {
        // Wraps getParams in the component name. With show variable v, builder f and width 300 the
        // result is BindSheet($$this.v,this.f(),{width:300,}).
        StringBuilder code = new StringBuilder(getName());

        String params = getParams();
        code.append("(").append(params == null ? "" : params).append(")");

        return code.toString();
    }

    @Override
    public String getParams() {
        StringBuilder params = new StringBuilder("$$this.");

        params.append(getShowVariableName()).append(",this.")
                .append(getSubFunctionName()).append("(),{");

        // The cast truncates the fraction, so 300.7 becomes 300. A width of 0 or less, including
        // values below 1 that truncate to 0, leaves the key out.
        int width = (int) getFrame().getWidth();
        if (width > 0) {
            params.append("width:").append(width).append(",");
        }

        int height = (int) getFrame().getHeight();
        if (height > 0) {
            params.append("height:").append(height).append(",");
        }

        // An empty title code means neither text was set, so no title key is written.
        String titleCode = title.toCode();
        if (StringUtils.isNotEmpty(titleCode)) {
            params.append("title:{").append(titleCode).append("},");
        }

        if (StringUtils.isNotEmpty(preferType)) {
            params.append("preferType:SheetType.").append(preferType).append(",");
        }

        if (maskColor != null) {
            String colorStr = maskColor.getColor2Hex();
            if (StringUtils.isNotEmpty(colorStr)) {
                params.append("maskColor:'").append(colorStr).append("',");
            }
        }

        // Background color is emitted only when both the background and its color exist and the
        // hex string is non-empty.
        if (getBackground() != null) {
            Color color = getBackground().getColor();
            if (color != null && StringUtils.isNotEmpty(color.getColor2Hex())) {
                params.append("backgroundColor:'").append(color.getColor2Hex()).append("',");
            }
        }

        params.append("}");

        return params.toString();
    }

    @Override
    public Map<String, String> toVariablesCode() {
        Map<String, String> variablesCode = new HashMap<>();
        // The map key is always "isShow" whatever the variable is named. The initial value true
        // makes the sheet start visible.
        variablesCode.put("isShow", "@State " + getShowVariableName() + ": boolean = true;");
        return variablesCode;
    }

    /**
     * Marks the sheet available even when the list is empty. For each top-level node it searches
     * the whole subtree for a title and a subtitle. Later nodes overwrite earlier matches, so the
     * last node with a match wins. The list must be non-null.
     */
    public void setContent(List<PixsoComponent> content) {
        setAvailable(true);

        for (PixsoComponent sub : content) {
            PixsoComponent titlePixsoComponent = getTitlePixsoComponent(sub, false);
            //查找主标题和副标题
            PixsoComponent subTitlePixsoComponent = getTitlePixsoComponent(sub, true);
            if (titlePixsoComponent != null) {
                title.setTitle(getTitleText(titlePixsoComponent));
            }
            if (subTitlePixsoComponent != null) {
                title.setSubTitle(getTitleText(subTitlePixsoComponent));
            }
        }
    }

    /**
     * Depth-first, pre-order search that returns the first node whose type is ".Title" (isSub
     * false) or ".SubTitle" (isSub true). Returns null if no node matches.
     */
    private PixsoComponent getTitlePixsoComponent(PixsoComponent pixsoComponent, boolean isSub) {
        // The && pairs bind before the ||, so each type check applies only to its own isSub value.
        if (!isSub && ".Title".equals(pixsoComponent.getType()) ||
                isSub && ".SubTitle".equals(pixsoComponent.getType())) {
            return pixsoComponent;
        }

        PixsoComponent result = null;
        for (PixsoComponent subComponent : pixsoComponent.getChildren()) {
            result = getTitlePixsoComponent(subComponent, isSub);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Returns the value of the first "text" node found depth-first. A text node returns its value
     * even when blank. Blank or null results from children are skipped and the search continues.
     * Returns null when no non-blank text is found.
     */
    private String getTitleText(PixsoComponent pixsoComponent) {
        if ("text".equals(pixsoComponent.getType())) {
            return pixsoComponent.getValue();
        }

        for (PixsoComponent subComponent : pixsoComponent.getChildren()) {
            String titleText = getTitleText(subComponent);
            if (StringUtils.isNotBlank(titleText)) {
                return titleText;
            }
        }
        return null;
    }

    public TitleOptions getTitle() {
        return title;
    }

    public String getPreferType() {
        return preferType;
    }

    public Color getMaskColor() {
        return maskColor;
    }

    public String getShowVariableName() {
        return showVariableName;
    }

    public ComponentFactory getBindComponent() {
        return bindComponent;
    }

    public void setTitle(TitleOptions title) {
        this.title = title;
    }

    public void setPreferType(String preferType) {
        this.preferType = preferType;
    }

    public void setMaskColor(Color maskColor) {
        this.maskColor = maskColor;
    }

    public void setShowVariableName(String showVariableName) {
        this.showVariableName = showVariableName;
    }
}
