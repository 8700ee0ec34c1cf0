/*
 * Reads a design export and a CV result from a pages folder, builds a ComponentFactory tree from
 * the exported node tree, reshapes it in place, and hands it to Layout2Prompt for the page prompt.
 * The CV entries feed two shared structures: cvResultMap, a CV type per node id, and cvGroupIds,
 * the ids treated as groups. dealItems also inserts synthetic parent nodes whose id is a
 * '-'-joined list of member ids. The constructor runs the steps in a fixed order. The CV data must
 * be processed before the tree is built, and loadZIndex must run before
 * resetContainmentRelationship and resolveImages, which compare zIndex values.
 */
package com.huawei.snap.chat.ux.parsing.parsingpixso;

import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.JsonUtil;
import com.huawei.snap.chat.ux.common.FrameInterface;
import com.huawei.snap.chat.ux.components.ArkTsColumnRow;
import com.huawei.snap.chat.ux.components.ArkTsImage;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsBindSheet;
import com.huawei.snap.chat.ux.createview.model.CreateViewModel;
import com.huawei.snap.chat.ux.cvmodel.CvInformation;
import com.huawei.snap.chat.ux.cvmodel.CvResult;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.parsing.CommonParsing;
import com.huawei.snap.chat.ux.parsing.PageLayout;
import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.ComponentUtil;
import com.huawei.snap.chat.ux.util.ConstantsUtil;
import com.huawei.snap.chat.ux.util.GroupUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pixso ui 稿解析
 *
 */
public class PixsoParsing extends CommonParsing {
    private static final Logger LOGGER = LoggerFactory.getLogger(PixsoParsing.class);

    /**
     * Root node read from export.json; stays null if that file cannot be read or parsed, and then
     * the whole tree pipeline is skipped.
     */
    private PixsoComponent page;

    private ComponentFactory pageComponent;

    private CvResult cvResult;

    /**
     * Maps a CV entry id to its CV type for entries not recorded as groups; passed to every
     * loadComponentFactory call.
     */
    private HashMap<String, String> cvResultMap;

    /**
     * Ids treated as groups: CV group entry ids, '-'-joined keys of CV groups with several items,
     * and siblings matched by isStructureContains in dealItems.
     */
    private Set<String> cvGroupIds = new HashSet<>();

    /**
     * Import names of loaded components, gathered in tree order by parsingComponent with
     * duplicates kept, and passed to Layout2Prompt.
     */
    private final List<String> codeImportNameList = new ArrayList<>();

    public PixsoParsing(String filePath) throws IOException {
        initParsing();
        // 读取数据，确认类型
        if (!readFile(filePath)) {
            return;
        }
        // 对cv的结果做处理
        List<String> itemIds = dealCvResult();
        // 把cv里成组的节点填到json
        if (page != null) {
            dealItems(page, itemIds);
            pageComponent = page.loadComponentFactory(cvResultMap);
        }
        if (pageComponent != null) {
            // 递归生成树结构
            parsingComponent(page, pageComponent);
            // 计算zIndex
            pageComponent.loadZIndex();
            // 裁剪分组容器
            clearComponentTree(pageComponent);
            // 包含关系整理
            resetContainmentRelationship(pageComponent);
            // 设置相对坐标
            pageComponent.setRelativeCoordinate();
            ComponentFactory.resetComponentFrame(pageComponent);
            // 重叠判断
            resolveOverlap(pageComponent);
            // 图片处理
            resolveImages(pageComponent);
            // 布局属性封装
            pageComponent.setPaddingAndMargin();
            // 组件组封装
            parsingGroupComponent(pageComponent);
            // 生成布局提示
            generatePromptTree(pageComponent);
        }
    }

    /**
     * At each level, overlapping images among the direct children are grouped by
     * GroupUtil.classifyOverlapItems and each group is moved into a new ArkTsColumnRow. Merging
     * happens only when the first group has more than one item, and then every group is wrapped,
     * single-image ones included.
     */
    private void resolveImages(ComponentFactory pageComponent) {
        // 合并图片
        List<ComponentFactory> subComponents = pageComponent.getSubComponent();
        if (CollectionUtils.isEmpty(subComponents)) {
            return;
        }
        List<ComponentFactory> images =
                subComponents.stream().filter(component -> component instanceof ArkTsImage).collect(Collectors.toList());
        List<List<FrameInterface>> lists = GroupUtil.classifyOverlapItems(images);
        List<ComponentFactory> columnRowList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(lists) && CommonUtil.isSizeGreaterThanOne(lists.get(0))) {
            for (List<FrameInterface> list : lists) {
                ArkTsColumnRow arkTsColumnRow = new ArkTsColumnRow();
                columnRowList.add(arkTsColumnRow);
                list.stream().filter(item -> item instanceof ArkTsImage)
                        .map(item -> (ArkTsImage) item)
                        .forEach(image -> {
                            arkTsColumnRow.getSubComponent().add(image);
                            subComponents.remove(image);
                        });
                // The container takes the enclosing frame of its images and is flagged as
                // overlapping if that frame overlaps any sibling still in the list.
                arkTsColumnRow.setFrame(ComponentUtil.getMaxFrameByList(list));
                // 判断容器是否与其他组件重叠
                if (GroupUtil.isItemOverlapInList(arkTsColumnRow, subComponents)) {
                    arkTsColumnRow.setOverlap(true);
                }
                // The container takes the lowest zIndex of its images, e.g. images at 3 and 5 give
                // 3.
                int zIndex = arkTsColumnRow.getSubComponent().stream()
                        .min(Comparator.comparing(component -> component.getFrame().getZIndex()))
                        .get()
                        .getFrame()
                        .getZIndex();
                arkTsColumnRow.getFrame().setZIndex(zIndex);
                subComponents.add(arkTsColumnRow);
                arkTsColumnRow.setParent(pageComponent);
            }
        }

        for (ComponentFactory componentFactory : subComponents) {
            // New containers are skipped when recursing, so their images are not merged again.
            if (!columnRowList.contains(componentFactory)) {
                resolveImages(componentFactory);
            }
        }
    }

    /**
     * Each CV entry gives a type and an id at the positions named by CvInformation.TYPE and ID. A
     * group-type entry with items a, b and c adds the key a-b-c. A group-type entry whose id is
     * not 0 adds that id to cvGroupIds, and every other entry, including a group with id 0, goes
     * into cvResultMap.
     */
    private List<String> dealCvResult() {
        List<String> ids = new LinkedList<>();
        cvResultMap = new HashMap<>();
        if (cvResult == null) {
            return ids;
        }
        for (CvResult.SingleResult singleResult : cvResult.getResults()) {
            List<Object> cvInformation = singleResult.getCvInformation();
            List<String> cvIds = singleResult.getItemIds();
            String cvType = cvInformation.get(CvInformation.TYPE.getValue()).toString();
            String id = cvInformation.get(CvInformation.ID.getValue()).toString();
            // 根据cv信息，找到组id
            boolean isContain = ConstantsUtil.CV_GROUP_TYPE.contains(cvType);
            if (isContain && cvIds.size() > 1) {
                ids.add(String.join("-", cvIds));
            }
            if (isContain && !"0".equals(id)) {
                cvGroupIds.add(id);
            } else {
                cvResultMap.put(id, cvType);
            }
        }
        // Joined keys become group ids too, because createParent gives each synthetic parent its
        // key as id.
        cvGroupIds.addAll(ids);
        return ids;
    }

    /**
     * deal items
     * 生成 公共父类节点
     */
    private void dealItems(PixsoComponent parent, List<String> itemIds) {
        List<PixsoComponent> brotherItems = parent.getChildren();
        if (brotherItems == null) {
            return;
        }
        // 1、判断是列表还是组
        List<PixsoComponent> missGroupItems = brotherItems
                .stream()
                .peek(item -> item.setIndex(brotherItems.indexOf(item)))
                .filter(item -> cvGroupIds.contains(item.getId()))
                .toList();

        // A reference group child is picked only when some, but not all, siblings are groups; it
        // is the first such sibling.
        PixsoComponent pixsoComponent =
                !missGroupItems.isEmpty() && missGroupItems.size() != brotherItems.size()
                        ? missGroupItems.get(0) : null;

        // Each createParent call advances the iterator by one key, so this loop tries every
        // remaining key once at this level.
        Iterator<String> iterator = itemIds.iterator();
        while (iterator.hasNext()) {
            createParent(iterator, brotherItems);
        }

        // 此处用到前置索引，需要重新排序
        brotherItems.sort(Comparator.comparing(PixsoComponent::getIndex));
        // 2、继续处理当前节点的子集 与 重置cv的组id
        for (PixsoComponent childComponent : brotherItems) {
            // A sibling with the same size and the same non-blank type as the reference group
            // child joins cvGroupIds.
            if (pixsoComponent != null
                    && !pixsoComponent.getId().equals(childComponent.getId())
                    && isStructureContains(pixsoComponent, childComponent)) {
                cvGroupIds.add(childComponent.getId());
            }
            dealItems(childComponent, itemIds);
        }
    }

    /**
     * For a key a-b-c, siblings with ids a, b and c are moved under a new PixsoComponent that gets
     * calculationFrame called and the key as its id; ids absent at this level are ignored. If any
     * member is found the key is removed, otherwise it stays for deeper levels. Collectors.toMap
     * throws IllegalStateException if two siblings share an id.
     */
    private void createParent(Iterator<String> iterator, List<PixsoComponent> brotherItems) {
        Map<String, PixsoComponent> itemMap =
                brotherItems.stream().collect(Collectors.toMap(PixsoComponent::getId, child -> child));
        String item = iterator.next();
        String[] split = item.split("-");
        ArrayList<PixsoComponent> subComponents = new ArrayList<>();
        int initSize = 0;
        for (String id : split) {
            PixsoComponent component = itemMap.get(id);
            if (component != null) {
                subComponents.add(component);
                brotherItems.remove(component);
            }
        }
        if (initSize != subComponents.size()) {
            PixsoComponent parentComponent = new PixsoComponent();
            parentComponent.setChildren(subComponents);
            parentComponent.calculationFrame();
            parentComponent.setId(item);
            brotherItems.add(parentComponent);
            iterator.remove();
        }
    }

    /**
     * parsing ui pixso
     */
    private void parsingComponent(PixsoComponent page, ComponentFactory parent) {
        if (page == null || CollectionUtils.isEmpty(page.getChildren()) || parent == null) {
            return;
        }

        for (PixsoComponent children : page.getChildren()) {
            ComponentFactory childrenComponent = children.loadComponentFactory(cvResultMap);
            // Nodes for which loadComponentFactory returns null are dropped together with their
            // whole subtree.
            if (childrenComponent != null) {
                if (childrenComponent.getImportName() != null) {
                    codeImportNameList.add(childrenComponent.getImportName());
                }
                // A ColumnRow parent with any non-ColumnRow child gets the SIZE position type on
                // its frame.
                if ((parent instanceof ArkTsColumnRow) && (!(childrenComponent instanceof ArkTsColumnRow))) {
                    parent.getFrame().addPositionType(PositionType.SIZE);
                }
                childrenComponent.setParent(parent);
                parent.getSubComponent().add(childrenComponent);
                parsingComponent(children, childrenComponent);
            }
        }
    }

    /**
     * read file
     */
    private boolean readFile(String filePath) {
        try {
            // Both inputs live under the pages folder of filePath: export.json holds the node tree
            // and result.json holds the CV result.
            String pageJsonPath = filePath + File.separator + "pages";
            Optional<File[]> fileObject = FileUtils.getFileList(pageJsonPath);
            if (fileObject.isEmpty()) {
                LOGGER.error("readFile: directory or file not exists!");
                return false;
            }

            String exportPath = pageJsonPath + File.separator + "export.json";
            String resultPath = pageJsonPath + File.separator + "result.json";

            String jsonFile = new String(Files.readAllBytes(Paths.get(exportPath)));
            page = JsonUtil.unMarshal(jsonFile, PixsoComponent.class);

            String cvJsonFile = new String(Files.readAllBytes(Paths.get(resultPath)));
            cvResult = JsonUtil.unMarshal(cvJsonFile, CvResult.class);
        } catch (IOException e) {
            LOGGER.error("readFile error");
        } catch (UncheckedIOException | InvocationTargetException
                | NoSuchMethodException | InstantiationException
                | IllegalAccessException e) {
            LOGGER.error("InvocationTargetException");
        }
        // Also reached after a caught exception, so a read or parse failure returns true with page
        // or cvResult left unset.
        return true;
    }

    /**
     * isInvisibleComponent
     *
     * @param component component to check
     * @return isInvisibleComponent
     */
    private boolean isInvisibleComponent(ComponentFactory component) {
        // A ColumnRow with neither an available background nor an available border counts as
        // invisible.
        if (component instanceof ArkTsColumnRow) {
            if (!component.getBackground().isAvailable() && !component.getBorder().isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 裁剪组件树
     * 删除 分组容器以清空组件布局
     */
    private void clearComponentTree(ComponentFactory component) {
        if (component.getSubComponent().isEmpty()) {
            return;
        }
        // Only group children are candidates for removal and for further recursion; other children
        // are left untouched.
        List<ComponentFactory> commonChildren = component.getSubComponent().stream()
                .filter(subComponent -> cvGroupIds.contains(subComponent.getId()))
                .collect(Collectors.toList());
        List<ComponentFactory> needDelete = new ArrayList<>();
        List<ComponentFactory> needMove = new ArrayList<>();
        for (ComponentFactory child : commonChildren) {
            // An invisible group container with exactly one child is dissolved: the child's frame
            // is clipped to the container's, and the child moves up to the end of this level.
            if (isInvisibleComponent(child) && (child.getSubComponent().size() == 1)) {
                child.getSubComponent().get(0).getFrame().clipFrame(child.getFrame());
                needMove.add(child.getSubComponent().get(0));
                needDelete.add(child);
            }
        }
        component.getSubComponent().addAll(needMove);
        component.getSubComponent().removeAll(needDelete);
        commonChildren.forEach(this::clearComponentTree);
    }

    /**
     * 解析包含关系
     * 目前使用含有弹出框控件将子元素收纳
     */
    private void resetContainmentRelationship(ComponentFactory component) {
        if (component.getSubComponent().isEmpty()) {
            return;
        }
        List<ComponentFactory> subList = component.getSubComponent();
        // index stays -1 when no bind sheet is present; with several bind sheets the last one in
        // the list is used.
        int index = -1;
        List<ComponentFactory> targetSubList = new ArrayList<>();
        for (ComponentFactory item : subList) {
            if (item instanceof ArkTsBindSheet arkTsBindSheet) {
                index = arkTsBindSheet.getFrame().getZIndex();
                targetSubList = arkTsBindSheet.getSubComponent();
            }
        }
        // Siblings below the sheet's zIndex move into it: with the sheet at 4 and siblings at 1, 2
        // and 5, the ones at 1 and 2 move. A sheet at zIndex 0 or below moves nothing.
        if (index > 0) {
            int finalIndex = index;
            List<ComponentFactory> contentList =
                    subList.stream().filter(subItem -> subItem.getFrame().getZIndex() < finalIndex).toList();
            targetSubList.addAll(contentList);
            subList.removeAll(contentList);
        }
        component.getSubComponent().forEach(this::resetContainmentRelationship);
    }

    /**
     * parsing group component
     *
     * @param component component to parsing
     */
    private void parsingGroupComponent(ComponentFactory component) {
        // Post-order: children are handled before this node, and group children that are not
        // ColumnRows are not descended into.
        for (ComponentFactory child : component.getSubComponent()) {
            if (cvGroupIds.contains(child.getId()) && (!(child instanceof ArkTsColumnRow))) {
                continue;
            }
            parsingGroupComponent(child);
        }
        dealGroupComponent(component);
    }

    /**
     * 判断是组件还是组件组
     *
     * @param component component to sorting
     */
    private void dealGroupComponent(ComponentFactory component) {
        List<ComponentFactory> componentList = component.getSubComponent();
        if (componentList.isEmpty()) {
            return;
        }
        List<ComponentFactory> groupList =
                componentList.stream().filter(item -> cvGroupIds.contains(item.getId())).toList();
        if (CollectionUtils.isEmpty(groupList)) {
            return;
        }
        // Whether the groups load as a component list or as component groups depends only on
        // whether the first group child has children.
        ComponentFactory first = groupList.get(0);
        component.getFrame().addPositionType(PositionType.SIZE);
        setGroupIdentifies(component);
        if (CollectionUtils.isEmpty(first.getSubComponent())) {
            CREATE_VIEW_SERVICE.loadComponentList(groupList);
        } else {
            CREATE_VIEW_SERVICE.loadComponentGroups(groupList);
        }
    }

    /**
     * 给分组容器下的所有子组件设置isGroupInclude标签为true，方便分组函数生成时过滤
     *
     * @param component component
     */
    private void setGroupIdentifies(ComponentFactory component) {
        component.setGroupInclude(true);
        for (ComponentFactory subComponent : component.getSubComponent()) {
            setGroupIdentifies(subComponent);
        }
    }

    /**
     * generate pageLayoutPromptTree
     *
     * @param componentFactory component
     */
    private void generatePromptTree(ComponentFactory componentFactory) {
        // Built from CREATE_VIEW_SERVICE.viewList at this point, after parsingGroupComponent has
        // made its load calls.
        Map<String, CreateViewModel> objectIdOfGroup = getGroupIdMap();
        PageLayout layout = new PageLayout(componentFactory, cvGroupIds);
        Layout2Prompt layoutPrompt = new Layout2Prompt(layout, objectIdOfGroup, codeImportNameList);
        setPagePrompt(layoutPrompt.pagePromptResult);
    }

    private Map<String, CreateViewModel> getGroupIdMap() {
        Map<String, CreateViewModel> objectIdOfGroup = new HashMap<>();
        for (CreateViewModel model : CREATE_VIEW_SERVICE.viewList) {
            // A later model with the same group id replaces an earlier one.
            objectIdOfGroup.put(model.getGroupId(), model);
        }
        return objectIdOfGroup;
    }

    private void resolveOverlap(ComponentFactory componentFactory) {
        // At every level, markers are removed and sortSubByXY runs before overlaps are loaded,
        // then each child is processed the same way.
        componentFactory.removeMarkerComponent();
        componentFactory.sortSubByXY();
        componentFactory.loadOverlapComponent();
        componentFactory.getSubComponent().forEach(this::resolveOverlap);
    }

    private boolean isStructureContains(PixsoComponent first, PixsoComponent second) {
        // Two nodes match when PixsoComponent.isSizeEqual holds and both have the same non-blank
        // type.
        if (PixsoComponent.isSizeEqual(first, second)
                && StringUtils.isNotBlank(first.getType())
                && StringUtils.isNotBlank(second.getType())
                && first.getType().equals(second.getType())) {
            return true;
        }
        return false;
    }

    public PixsoComponent getPage() {
        return page;
    }

    public ComponentFactory getPageComponent() {
        return pageComponent;
    }

    public CvResult getCvResult() {
        return cvResult;
    }

    public HashMap<String, String> getCvResultMap() {
        return cvResultMap;
    }

    public Set<String> getCvGroupIds() {
        return cvGroupIds;
    }

    public List<String> getCodeImportNameList() {
        return codeImportNameList;
    }

    public void setPage(PixsoComponent page) {
        this.page = page;
    }

    public void setPageComponent(ComponentFactory pageComponent) {
        this.pageComponent = pageComponent;
    }

    public void setCvResult(CvResult cvResult) {
        this.cvResult = cvResult;
    }

    public void setCvResultMap(HashMap<String, String> cvResultMap) {
        this.cvResultMap = cvResultMap;
    }

    public void setCvGroupIds(Set<String> cvGroupIds) {
        this.cvGroupIds = cvGroupIds;
    }
}
