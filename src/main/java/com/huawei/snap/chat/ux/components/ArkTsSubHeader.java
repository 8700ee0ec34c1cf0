/*
 * Turns a subheader layout tree into a SubHeader constructor call with a title, a text modifier
 * chain and optional operation items. setContent takes the title and its font from the first
 * content node and items from the rest, storing them in fields that getParams then formats. The
 * setters fill the same fields directly. Both the import name and the component name are the fixed
 * constant.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.styles.Font;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 子标题
 */
public class ArkTsSubHeader extends ComponentFactory {
    private static final String NAME = "SubHeader";
    private Font font;
    private String primaryTitle;
    private List<String> operationItems = new ArrayList<>();

    {
        setImportName(NAME);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getParams() {
        // With title Home, no font and one item 'Edit' the result is { primaryTitle:
        // 'Home',primaryTitleModifier: new TextModifier(),operationItem: [{ value: 'Edit' }]};
        // items are appended as they are, because setContent has already quoted text or wrapped it
        // as a resource reference.
        StringBuilder paramsCode = new StringBuilder("{ primaryTitle: ");
        // When the title is empty, an empty string literal is written after "primaryTitle: ".
        if (StringUtils.isNotEmpty(primaryTitle)) {
            paramsCode.append("'").append(primaryTitle).append("'");
        } else {
            paramsCode.append("''");
        }
        paramsCode.append(",primaryTitleModifier: ").append("new TextModifier()");
        if (font != null) {
            paramsCode.append(".").append(font.toCode());
        }
        if (CollectionUtils.isNotEmpty(operationItems)) {
            paramsCode.append(",operationItem: [");
            for (int i = 0; i < operationItems.size(); i++) {
                if (i != 0) {
                    paramsCode.append(",");
                }
                paramsCode.append("{ value: ").append(operationItems.get(i)).append(" }");
            }
            paramsCode.append("]");
        }
        paramsCode.append("}");

        return paramsCode.toString();
    }

    public void setContent(List<PixsoComponent> content) {
        if (CollectionUtils.isEmpty(content)) {
            return;
        }
        // Only the first child of each content node is read and nodes without children are
        // skipped; index 0 stays the title slot even when skipped, so a childless first node
        // leaves the title unset.
        for (int i = 0; i < content.size(); i++) {
            PixsoComponent currentComponent;
            if (content.get(i).getChildren() == null || content.get(i).getChildren().isEmpty()) {
                continue;
            } else {
                currentComponent = content.get(i).getChildren().get(0);
            }
            if (i == 0) {
                primaryTitle = currentComponent.getValue();
                if (currentComponent.getProperties() != null) {
                    font = currentComponent.getProperties().getFont();
                }
            } else {
                List<PixsoComponent> children = currentComponent.getChildren();
                if (children == null) {
                    continue;
                }
                // Items are appended without clearing the list, so a second call adds duplicates;
                // a text child More becomes 'More', and any other type becomes a media reference
                // such as $r('app.media.ic_add').
                for (PixsoComponent currentChild : children) {
                    operationItems.add("text".equals(currentChild.getType()) ? String.format("'%s'", currentChild.getValue())
                            : String.format("$r('app.media.%s')", currentChild.getValue()));
                }
            }
        }
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setPrimaryTitle(String primaryTitle) {
        this.primaryTitle = primaryTitle;
    }

    public void setOperationItems(List<String> operationItems) {
        this.operationItems = operationItems;
    }

    public Font getFont() {
        return font;
    }

    public String getPrimaryTitle() {
        return primaryTitle;
    }

    public List<String> getOperationItems() {
        return operationItems;
    }
}
