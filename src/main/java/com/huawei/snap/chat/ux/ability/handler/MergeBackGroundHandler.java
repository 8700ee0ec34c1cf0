/*
 * Folds siblings that lie inside a "backGround" component's frame into that component. Walking the
 * tree recursively, it takes each background child and moves the adjacent siblings it contains
 * into its own children. It then retypes the background child as "Group" and recurses into it.
 * Non-background children are recursed into directly. Moved siblings are collected in a list and
 * removed from the parent only after the loop, so the list being iterated is never changed during
 * the walk.
 */
package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 合并多余的背景层
 *
 */
public class MergeBackGroundHandler extends AbstractPreProcessHandler {

    /**
     * 待合并的背景层类型标识
     */
    private static final String BACKGROUND_TYPE = "backGround";

    /**
     * 合并背景层后的组件类型标识
     */
    private static final String GROUP_TYPE = "Group";

    @Override
    protected void preProcess(PixsoComponent pixsoComponent) {
        // 定义一个存储待删除组件的集合，用于删除之前的遍历操作
        List<PixsoComponent> needDeleteComponent = new ArrayList<>();

        // The parent's children list must be modifiable, because removeAll runs on it below.
        pixsoComponent.getChildren().stream().filter(Objects::nonNull).forEach(backGroundComponent -> {
            // 构成背景层的背景包含区域，无需处理
            if (needDeleteComponent.contains(backGroundComponent)) {
                return;
            }

            // 非背景层，递归处理[父|子]之间的关系
            if (!BACKGROUND_TYPE.equals(backGroundComponent.getType())) {
                preProcess(backGroundComponent);
                return;
            }

            // 找出背景层的相邻足够合适的节点
            mergeNeighborNodes(backGroundComponent, pixsoComponent, needDeleteComponent);

            // 将背景层组件转为正常的可选择的Group组件
            backGroundComponent.setType(GROUP_TYPE);

            // 继续递归处理背景层
            preProcess(backGroundComponent);
        });

        // 删除背景层的相邻节点集合
        pixsoComponent.getChildren().removeAll(needDeleteComponent);
    }

    /**
     * 找出相邻的组件，将该组件归入背景层中，从而实现组件的合并，同时会在缓冲集合中增加删除信息
     *
     * @param backGroundComponent 背景组件对象引用
     * @param parentComponent 父组件对象引用
     * @param needDeleteComponent 待删除的组件对象引用
     */
    private void mergeNeighborNodes(PixsoComponent backGroundComponent, PixsoComponent parentComponent,
        List<PixsoComponent> needDeleteComponent) {
        if (backGroundComponent == null || parentComponent == null) {
            return;
        }

        // 待合并的背景层在父组件中的相邻组件
        List<PixsoComponent> brotherComponent = parentComponent.getChildren();
        // The position is found through equals, so if equal duplicates exist, the first one's
        // index is used.
        int index = brotherComponent.indexOf(backGroundComponent);

        // 处理前面的节点
        for (int i = index - 1; i >= 0; i--) {
            PixsoComponent childComponent = brotherComponent.get(i);
            // Already-moved siblings are passed over without ending the scan.
            if (needDeleteComponent.contains(childComponent)) {
                continue;
            }
            if (!contain(backGroundComponent, childComponent)) {
                break;
            }
            // Inserting at the front keeps earlier siblings in their original order ahead of bg's
            // existing children.
            backGroundComponent.getChildren().add(0, childComponent);
            needDeleteComponent.add(childComponent);
        }

        // 处理后面的节点
        for (int i = index + 1; i < brotherComponent.size(); i++) {
            PixsoComponent childComponent = brotherComponent.get(i);
            if (needDeleteComponent.contains(childComponent)) {
                continue;
            }
            if (!contain(backGroundComponent, childComponent)) {
                // The first sibling not contained ends the forward scan, just as break ends the
                // backward one.
                return;
            }
            backGroundComponent.getChildren().add(childComponent);
            needDeleteComponent.add(childComponent);
        }
    }
}
