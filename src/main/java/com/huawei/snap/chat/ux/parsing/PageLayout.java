/*
 * Builds a tree of PageLayout nodes from a ComponentFactory tree. The constructor first
 * restructures siblings around custom navigation components, then walks the tree recursively in
 * extractPixsoLayout. In that walk, convert2Layout decides each node's LayoutType and component.
 * The constructor finally wraps the result in an outer ARRANGELAYOUT node unless the root already
 * is one. Each custom component's custom list becomes customLayouts, while ordinary children
 * become subLayouts, and the root's objectIdOfGroup marks which ids are group components.
 */
package com.huawei.snap.chat.ux.parsing;

import com.huawei.snap.chat.ux.components.ArkTsColumnRow;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsBindSheet;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.LayoutDistance;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.ConstantsUtil;
import com.huawei.snap.chat.ux.util.GroupUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 界面时的单个布局
 */

public class PageLayout {
    private static final Logger LOGGER = LoggerFactory.getLogger(PageLayout.class);

    /**
     * Defaults to UNKNOWN, and it stays so for a childless ArkTsColumnRow, whose branch sets only
     * the component.
     */
    private LayoutType layoutType = LayoutType.UNKNOWN;

    /**
     * Set only on GROUPCOMPONENT nodes, which carry no componentFactory.
     */
    private String groupId;

    /**
     * 用来布局的component
     */

    private ComponentFactory componentFactory = null;

    /**
     * 自定义组件部分的layout
     */

    private List<PageLayout> customLayouts = new LinkedList<>();

    /**
     * 该图层下平级布局部分的layout
     */

    private List<PageLayout> subLayouts = new LinkedList<>();

    /**
     * Only the root built by the two-argument constructor stores this set, and child nodes leave
     * it null. Classification still reads the root's set at every depth, because the recursion
     * always runs on the root instance.
     */
    private Set<String> objectIdOfGroup;

    /**
     * Used for child nodes and for the inner node made by addOutermostPageLayout; all fields keep
     * their defaults.
     */
    public PageLayout() {
    }

    /**
     * 构造器
     *
     * @param component 原子布局
     * @param objectIdOfGroup 分组id集合
     */
    public PageLayout(ComponentFactory component, Set<String> objectIdOfGroup) {
        // Stored first because convert2Layout reads it. Restructuring then runs before extraction,
        // so extraction sees the rearranged children.
        this.objectIdOfGroup = objectIdOfGroup;
        // 调整架构
        adjustingArchitecture(component);

        // 提取布局
        extractPixsoLayout(component, this);

        // 该布局是平级布局，但是不是最终布局，则添加一层父级布局
        if (this.layoutType != LayoutType.ARRANGELAYOUT) {
            // A root classified as anything else is pushed down one level, so the root always ends
            // up as ARRANGELAYOUT.
            addOutermostPageLayout(component);
        }
    }

    /**
     * 调用adjust方法识别架构,在解析前调用
     *
     * @param firstComponent 待解析架构
     */
    private void adjustingArchitecture(ComponentFactory firstComponent) {
        // Works depth-first: custom components among these siblings are processed first, then each
        // remaining sibling's own children.
        List<ComponentFactory> brotherComponentsList = firstComponent.getSubComponent();
        if (brotherComponentsList.isEmpty()) {
            return;
        }
        // Takes a snapshot of the custom components before looping, because
        // adjustingCustomComponent removes entries from brotherComponentsList while it runs.
        CopyOnWriteArrayList<CustomComponent> customList =
            new CopyOnWriteArrayList<>(brotherComponentsList.stream().filter(item -> item instanceof CustomComponent)
                .map(CustomComponent.class::cast).collect(Collectors.toList()));
        customList.forEach(custom -> {
            // A custom component that ComponentUtil.isInList reports as no longer among the
            // siblings, having been moved under an earlier one, is skipped.
            if (custom.isAvailable() && ComponentUtil.isInList(brotherComponentsList, custom)) {
                adjustingCustomComponent(brotherComponentsList, custom);
            }
        });
        // Recurses after adjustment, so it descends into the reduced sibling list, including
        // children just moved under a custom component.
        brotherComponentsList.forEach(this::adjustingArchitecture);
    }

    /**
     * 调整架构
     *
     * @param brotherComponentsList 待调整的兄弟组件
     * @param customComponent 自定义组件
     */
    private void adjustingCustomComponent(List<ComponentFactory> brotherComponentsList,
        CustomComponent customComponent) {
        // divideArea sorts every other sibling into these lists, and a sibling with lower zIndex
        // that is not a header item lands in both zLayerList and independentList.
        List<ComponentFactory> navList = new ArrayList<>();
        List<ComponentFactory> zLayerList = new ArrayList<>();
        List<ComponentFactory> independentList = new ArrayList<>();

        divideArea(brotherComponentsList, customComponent, navList, zLayerList, independentList);

        // 获取自定义组件和导航组件的情况子组件和下层子组件
        List<ComponentFactory> customSubmitList = customComponent.getCustomList();
        List<ComponentFactory> principalSubComponents = customComponent.getSubComponent();

        // 处理header区域
        if (ConstantsUtil.HEADER_NAVIGATION_TYPE.contains(customComponent.getName())) {
            // For header types, the nav siblings are folded into the custom list as a new column
            // and then removed from the sibling list, so they are not emitted twice.
            dealNewTitle(customComponent.getFrame(), customSubmitList, navList);
            brotherComponentsList.removeAll(navList);
        }

        // Non-coverage types adopt only the independent siblings as children, while coverage types
        // adopt every other sibling. A name in neither set leaves the siblings untouched and only
        // logs an error.
        if (ConstantsUtil.NON_COVERAGE_NAVIGATION_TYPE.contains(customComponent.getName())) {
            principalSubComponents.addAll(independentList);
            brotherComponentsList.removeAll(independentList);
        } else if (ConstantsUtil.COVERAGE_NAVIGATION_TYPE.contains(customComponent.getName())) {
            // Identity comparison keeps only the custom component itself in the sibling list.
            List<ComponentFactory> filterList
                = brotherComponentsList.stream().filter(item -> item != customComponent).collect(Collectors.toList());
            principalSubComponents.addAll(filterList);
            brotherComponentsList.removeAll(filterList);
        } else {
            LOGGER.error("adjustingCustomComponent: there is something wrong!");
        }
    }

    /**
     * 遍历所以兄弟，按照顶部标题区、中间覆盖区和底部普通区划分
     *
     * @param brotherComponentsList 兄弟列表
     * @param customComponent 自定义组件
     * @param navList 顶部导航组件
     * @param zLayerList 中间覆盖层组件
     * @param independentList 底部独立组件
     */
    private void divideArea(List<ComponentFactory> brotherComponentsList, CustomComponent customComponent,
        List<ComponentFactory> navList, List<ComponentFactory> zLayerList,
        List<ComponentFactory> independentList) {
        for (ComponentFactory brother : brotherComponentsList) {
            if (brother == customComponent) {
                continue;
            }

            // Siblings with a smaller zIndex than the custom component take this branch; for
            // header types, those wholly inside the custom component go to navList and skip the
            // rest.
            boolean isMustBottom = (brother.getFrame().getZIndex() < customComponent.getFrame().getZIndex());
            // BottomTitleArea：按顺序放在元素列表的后面，层级比他要高的都是 BottomTitle
            if (isMustBottom) {
                // 像header区域移动的元素
                if (ConstantsUtil.HEADER_NAVIGATION_TYPE.contains(customComponent.getName())
                    && GroupUtil.isAbsoluteContain(customComponent, brother)) {
                    navList.add(brother);
                    continue;
                }
                // Other lower siblings fall through after this and also reach independentList.
                zLayerList.add(brother);
            }
            // 1. brother 层级高，且是重叠的，都应该跟他重叠。
            if (brother.getFrame().isOverlap(customComponent.getFrame()) && (!isMustBottom)) {
                continue;
            }
            // 3. 普通区域的元素，3.1 topTitleArea区域交集的元素，3.2 其他元素时相对独立的元素，放在;
            independentList.add(brother);
        }
    }

    /**
     * 处理新增的标题区元素(后代已不在原兄弟链中，重新记录坐标情况，并清除兄弟链的记录)
     *
     * @param customFrame 暂存的自定义组件的frame
     * @param customList 自定义组件的子集
     * @param navList 自定义组件的header区域内容
     */
    private void dealNewTitle(Frame customFrame, List<ComponentFactory> customList, List<ComponentFactory> navList) {
        // Example: with 2 nav items and custom items at z 0 and 1, the custom items move to z 2
        // and 3, and the nav items, sorted by their old z, take z 0 and 1.
        int customSize = navList.size();
        // 底部顶上去
        customList.forEach(item -> {
            Frame itemFrame = item.getFrame();
            int zIndex = itemFrame.getZIndex();
            itemFrame.setZIndex(zIndex + customSize);
        });
        // 导航部分顶在底部
        navList.sort(Comparator.comparing(nav -> nav.getFrame().getZIndex()));
        for (int i = 0; i < customSize; i++) {
            ComponentFactory item = navList.get(i);
            Frame itemFrame = item.getFrame();
            int zIndex = i;
            itemFrame.setZIndex(zIndex);
        }

        // 合并到原始
        customList.addAll(navList);

        // 生成新的列布局
        ArkTsColumnRow newLayout = new ArkTsColumnRow();
        // The new column gets the custom component's frame and flags width and height as fixed
        // through SIZE, which is WIDTH | HEIGHT.
        newLayout.setFrame(customFrame);
        newLayout.getFrame().addPositionType(PositionType.SIZE);
        customList.forEach(item -> {
            // Order matters: all children are added before relative coordinates, sort order,
            // overlaps and padding are computed on the column.
            item.resetXYByAbsolute();
            newLayout.getSubComponent().add(item);
        });

        newLayout.setRelativeCoordinate();
        newLayout.sortSubByYX();
        newLayout.loadOverlapComponent();
        newLayout.setPaddingAndMargin();
        // The custom list is replaced in place by the single column, so anyone holding this list
        // sees only the column.
        customList.clear();
        customList.add(newLayout);
    }

    /**
     * 在已有页面布局外加一层布局
     *
     * @param firstComponent 待加的布局
     */
    private void addOutermostPageLayout(ComponentFactory firstComponent) {
        // 将原本的layout转变为新的下层布局
        PageLayout newPageLayout = new PageLayout();
        // The inner node takes over this node's component, type and child lists by copying the
        // list contents, since this node's lists are cleared next.
        newPageLayout.componentFactory = this.componentFactory;
        newPageLayout.layoutType = this.layoutType;
        newPageLayout.subLayouts.addAll(this.subLayouts);
        newPageLayout.customLayouts.addAll(this.customLayouts);

        // 将原始的layout类型改为平级布局，放入下层布局
        this.componentFactory = firstComponent;
        this.layoutType = LayoutType.ARRANGELAYOUT;
        this.subLayouts.clear();
        this.subLayouts.add(newPageLayout);
        this.customLayouts.clear();

        // 将componentFactory的宽高属性，修改为unknown；
        Frame pageFrame = componentFactory.getFrame();
        // Setting width and height to Double.MAX_VALUE marks them unknown. This changes the page
        // component's own frame, which the inner node shares when convert2Layout kept that same
        // component.
        pageFrame.setWidth(Double.MAX_VALUE);
        pageFrame.setHeight(Double.MAX_VALUE);
    }

    /**
     * 最原始的递归函数
     *
     * @param firstComponent 页面层级信息递归最开始的FrameComponent
     * @param pageLayout 页面层级信息递归最开始的PixsoLayout
     */
    private void extractPixsoLayout(ComponentFactory firstComponent, PageLayout pageLayout) {
        // Classification always goes through this instance, so the root's objectIdOfGroup applies
        // at every depth.
        this.convert2Layout(firstComponent, pageLayout);
        // Custom lists are handled before children, and each entry becomes its own subtree in
        // customLayouts.
        if (pageLayout.componentFactory instanceof CustomComponent
            && !((CustomComponent) pageLayout.componentFactory).getCustomList().isEmpty()) {
            for (ComponentFactory customLayout : ((CustomComponent) pageLayout.componentFactory).getCustomList()) {
                PageLayout nextLayer = new PageLayout();
                extractPixsoLayout(customLayout, nextLayer);
                pageLayout.customLayouts.add(nextLayer);
            }
        }
        // Children are reordered by overlap before recursion, which fixes the order of subLayouts.
        firstComponent.sortListByOverlap();
        // If getArrangeLayout replaced this component's children with a column's children, this
        // loop walks that replaced list.
        for (ComponentFactory item : firstComponent.getSubComponent()) {
            PageLayout nextLayer = new PageLayout();
            extractPixsoLayout(item, nextLayer);
            pageLayout.subLayouts.add(nextLayer);
        }
    }

    /**
     * 将frameComponent转换未PixsoComponent组件
     *
     * @param firstComponent 待转换FrameComponent
     * @param pageLayout 待转换FrameLayout
     */
    private void convert2Layout(ComponentFactory firstComponent, PageLayout pageLayout) {
        // Branches are tried in order, so an atomic name wins over a group id, a group id wins
        // over the later cases, and so on.
        if (ConstantsUtil.ATOMIZED_TYPE.contains(firstComponent.getName())) { // 原子组件
            pageLayout.componentFactory = firstComponent;
            pageLayout.layoutType = LayoutType.ATOMCOMPONENT;
        } else if (firstComponent.getId() != null && objectIdOfGroup.contains(firstComponent.getId())) { // 分组组件
            pageLayout.groupId = firstComponent.getId();
            pageLayout.layoutType = LayoutType.GROUPCOMPONENT;
        } else if (CollectionUtils.isEmpty(firstComponent.getSubComponent())
            && firstComponent instanceof ArkTsColumnRow) { // 布局模型等单个组件没有下层
            pageLayout.componentFactory = firstComponent;
        } else if (firstComponent instanceof ArkTsBindSheet) {
            ArkTsBindSheet bindSheet = (ArkTsBindSheet) firstComponent;
            // The bind component is built once and kept on the sheet; the sheet's children are
            // then set to the column's child list.
            if (bindSheet.getBindComponent() == null) {
                ArkTsColumnRow columnRowByComponent = ArkTsColumnRow.getColumnRowByComponent(bindSheet);
                bindSheet.setBindComponent(columnRowByComponent);
                bindSheet.setSubComponent(columnRowByComponent.getSubComponent());
            }
            pageLayout.componentFactory = bindSheet.getBindComponent();
            // Top padding is zeroed, and left and right padding are copied from the sheet into the
            // padding object that getPadding returns.
            LayoutDistance padding = pageLayout.componentFactory.getPadding();
            padding.setTop(0.0);
            padding.setLeft(bindSheet.getPadding().getLeft());
            padding.setRight(bindSheet.getPadding().getRight());

            pageLayout.layoutType = LayoutType.COMPONENTLAYOUT;
        } else if (ConstantsUtil.PIXSO_NAVIGATION_TYPE.contains(firstComponent.getName())) {
            pageLayout.componentFactory = firstComponent;
            pageLayout.layoutType = LayoutType.COMPONENTLAYOUT;
        } else {
            // 排列布局组件或是普通组合组件是不能直接转换为PixsoLayout组件的，需要进一步探索
            getArrangeLayout(firstComponent, pageLayout);
        }
    }

    /**
     * 获取平级布局，且一些情况下平级布局可显示为列表，但是在pixso中应该显示为单个组件显示，从而被作为单独组件被抽离为组件
     *
     * @param componentFactory 待转为排列布局
     * @param pageLayout 待转变排列布局的布局
     */
    private void getArrangeLayout(ComponentFactory componentFactory, PageLayout pageLayout) {
        // The type is set first, so every path here yields ARRANGELAYOUT.
        pageLayout.layoutType = LayoutType.ARRANGELAYOUT;

        if (CollectionUtils.isNotEmpty(componentFactory.getSubComponent())) {
            // 如果只有一个子组件，就是认为它是一个单独组件，需要被当做atomComponent进行处理，不能认为它是无效层级
            if (componentFactory.getSubComponent().size() == 1) {
                pageLayout.componentFactory = componentFactory;
                return;
            }

            // 如果子组件全部id都被objectIdOfGroup（也就是自定义组件的id）包含的，认为该组件要被作为自定义组件，因此需要当做单独组件被处理
            List<String> subIdList =
                componentFactory.getSubComponent().stream().map(ComponentFactory::getId).collect(Collectors.toList());
            // For example, children with ids a and b and a set holding both keep the component
            // whole.
            if (objectIdOfGroup.containsAll(subIdList)) {
                pageLayout.componentFactory = componentFactory;
                return;
            }

        }

        // 该component不以单组件被处理，直接以columnRow被处理，然后修改原始组件subList（交给后续注册子列表时统一处理成字符串）；
        pageLayout.componentFactory = ArkTsColumnRow.getColumnRowByComponent(componentFactory);
        componentFactory.getSubComponent().clear();
        componentFactory.setSubComponent(pageLayout.componentFactory != null ? pageLayout.componentFactory
            .getSubComponent() : new ArrayList<>());
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    public String getGroupId() {
        return groupId;
    }

    public ComponentFactory getComponentFactory() {
        return componentFactory;
    }

    public void setComponentFactory(ComponentFactory componentFactory) {
        this.componentFactory = componentFactory;
    }

    public List<PageLayout> getCustomLayouts() {
        return customLayouts;
    }

    public List<PageLayout> getSubLayouts() {
        return subLayouts;
    }

    public Set<String> getObjectIdOfGroup() {
        return objectIdOfGroup;
    }

    public void setLayoutType(LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setCustomLayouts(List<PageLayout> customLayouts) {
        this.customLayouts = customLayouts;
    }

    public void setSubLayouts(List<PageLayout> subLayouts) {
        this.subLayouts = subLayouts;
    }

    public void setObjectIdOfGroup(Set<String> objectIdOfGroup) {
        this.objectIdOfGroup = objectIdOfGroup;
    }
}
