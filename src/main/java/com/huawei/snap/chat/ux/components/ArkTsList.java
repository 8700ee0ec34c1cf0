/*
 * List component whose content is a ForEach over an array named in paramName, given as
 * "name:Type[]". It appears both in prompt text and in generated ArkTS code, with an optional
 * ListItem wrapper, row spacing and lanes.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.enums.CreateViewModelType;
import com.huawei.snap.chat.ux.util.CommonUtil;

import java.util.Locale;

public class ArkTsList extends ComponentFactory {

    /**
     * Only stored and returned in the code shown here.
     */
    private ComponentFactory ergodicComponent;

    /**
     * When true, each ForEach iteration wraps its content in a ListItem.
     */
    private boolean useListItem = true;

    private CreateViewModelType treeType;

    private String paramName = "";

    /**
     * The default of 1 produces no .lanes() call.
     */
    private int lanes = 1;

    private double rowSpace;

    private double columnSpace;

    @Override
    public String getName() {
        return "List";
    }

    @Override
    public String getParams() {
        // Example: rowSpace 8 gives "{space:" plus the rounded 8 plus "}". Zero or a negative
        // value gives no parameters.
        return rowSpace > 0 ? "{space:" + CommonUtil.rounding(rowSpace) + "}" : "";
    }

    @Override
    public String getProperties() {
        // Example: lanes 2 with columnSpace 12 gives ".lanes(2 ," plus the rounded 12 plus ")".
        // With no column space only the lane count appears.
        if (lanes == 1) {
            return "";
        }
        return String.format(Locale.ROOT, ".lanes(%d%s)", lanes,
                columnSpace > 0 ? " ," + CommonUtil.rounding(columnSpace) : "");
    }

    @Override
    public String toPrompt() {
        return super.toPrompt() + getForEachPrompt();
    }

    private String getForEachPrompt() {
        StringBuilder res = new StringBuilder(",List组件内部使用ForEach循环遍历");
        // Only a root view-model type prefixes the array name with the page qualifier.
        String owner = treeType == CreateViewModelType.VIEW_TYPE_ROOT ? "页面的" : "";
        res.append(owner).append(paramName).append("数组,");
        if (useListItem) {
            res.append("ForEach内部包含一个ListItem组件,ListItem组件内部包含");
        } else {
            res.append("ForEach内部包含");
        }
        return res.toString();
    }

    @Override
    public String toCode() {
        StringBuilder code = new StringBuilder(super.toCode());
        code.append(getProperties());
        // The ForEach block is placed inside the List code by CommonUtil.codeInsertCode, after the
        // lanes property is appended.
        CommonUtil.codeInsertCode(code, getForEachCode());
        return code.toString();
    }

    private String getForEachCode() {
        StringBuilder code = new StringBuilder();
        String forEachName = "";
        String forEachType = "";
        // "items:Item[]" yields name items and type Item. Without a colon both stay empty.
        String[] forEachObject = paramName.split(":");
        if (forEachObject.length >= 2) {
            forEachType = forEachObject[1].replace("[]", "");
            forEachName = forEachObject[0];
        }
        code.append("ForEach(this.").append(forEachName).append(", (item: ");
        code.append(forEachType);
        code.append(") => {");
        if (useListItem) {
            code.append(System.lineSeparator()).append("ListItem() {}").append(System.lineSeparator());
        }
        // Each item's JSON string is used as the ForEach key.
        code.append("}, (item: ").append(forEachType).append(") => JSON.stringify(item))");
        return code.toString();
    }

    public void setErgodicComponent(ComponentFactory ergodicComponent) {
        this.ergodicComponent = ergodicComponent;
    }

    public void setUseListItem(boolean useListItem) {
        this.useListItem = useListItem;
    }

    public void setTreeType(CreateViewModelType treeType) {
        this.treeType = treeType;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setLanes(int lanes) {
        this.lanes = lanes;
    }

    public void setRowSpace(double rowSpace) {
        this.rowSpace = rowSpace;
    }

    public void setColumnSpace(double columnSpace) {
        this.columnSpace = columnSpace;
    }

    public ComponentFactory getErgodicComponent() {
        return ergodicComponent;
    }

    public boolean isUseListItem() {
        return useListItem;
    }

    public CreateViewModelType getTreeType() {
        return treeType;
    }

    public String getParamName() {
        return paramName;
    }

    public int getLanes() {
        return lanes;
    }

    public double getRowSpace() {
        return rowSpace;
    }

    public double getColumnSpace() {
        return columnSpace;
    }
}
