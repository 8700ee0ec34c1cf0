/*
 * Shared constants for turning design-tool layer data into components: string ids and type names,
 * numeric thresholds and tolerances, and immutable sets and maps that classify layer types. The
 * whitelist map selects the ComponentFactory class for a type name, while the sets group names
 * into atomic, navigation, header and overlap categories. Every collection comes from
 * Map.ofEntries or Set.of, so it cannot be changed after class loading.
 */
package com.huawei.snap.chat.ux.util;

import com.huawei.snap.chat.ux.components.ArkTsButton;
import com.huawei.snap.chat.ux.components.ArkTsCalendarPicker;
import com.huawei.snap.chat.ux.components.ArkTsColumnRow;
import com.huawei.snap.chat.ux.components.ArkTsImage;
import com.huawei.snap.chat.ux.components.ArkTsRadio;
import com.huawei.snap.chat.ux.components.ArkTsSearch;
import com.huawei.snap.chat.ux.components.ArkTsSubHeader;
import com.huawei.snap.chat.ux.components.ArkTsText;
import com.huawei.snap.chat.ux.components.ArkTsToggle;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsBindSheet;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsNavigation;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsSegmentButton;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsSwiper;
import com.huawei.snap.chat.ux.components.arktsnavigationtype.ArkTsTabs;

import java.util.Map;
import java.util.Set;

/**
 * 常量数据
 */
public class ConstantsUtil {
    public static final String DEFAULT_ID = "0";

    public static final int CREATE_FUNCTION_THRESHOLD = 3;

    public static final int PRECISION_THRESHOLD = 2;

    public static final int COMPONENT_OFFSET_THRESHOLD = 18;

    /**
     * Same value as the whitelist key that maps to ArkTsColumnRow.
     */
    public static final String PIXSO_COMPONENT = "Group";

    /**
     * 圆角泛化阈值
     */
    public static final double BORDER_RADIUS_TOLERANCE = 0.1;

    /**
     * 园泛化集合
     */
    public static final double BORDER_RADIUS_SET_TOLERANCE = 2;

    public static final double DEFAULT_TEXT_SIZE = 16;

    public static final String CONTROL_SIZE = "Small";

    /**
     * Keys match exactly and are case-sensitive, so "text" and "image" here differ from "Text" and
     * "Image" in ATOMIZED_TYPE. Because the map comes from Map.ofEntries, a duplicate key fails
     * class initialisation, and get with a null key throws NullPointerException instead of
     * returning null.
     */
    public static final Map<String, Class<? extends ComponentFactory>> PIXSO_CLASS_WHITE_LIST =
            Map.ofEntries(
                    Map.entry("SearchBar", ArkTsSearch.class),
                    Map.entry("text", ArkTsText.class),
                    Map.entry("image", ArkTsImage.class),
                    Map.entry("BindSheet", ArkTsBindSheet.class),
                    Map.entry("Group", ArkTsColumnRow.class),
                    Map.entry("Calendar", ArkTsCalendarPicker.class),
                    Map.entry("Tabs", ArkTsTabs.class),
                    Map.entry("Swiper", ArkTsSwiper.class),
                    Map.entry("SegmentButton", ArkTsSegmentButton.class),
                    Map.entry("Toggle", ArkTsToggle.class),
                    Map.entry("SubHeader", ArkTsSubHeader.class),
                    Map.entry("Button", ArkTsButton.class),
                    Map.entry("Radio", ArkTsRadio.class),
                    Map.entry("Navigation", ArkTsNavigation.class)
            );

    /**
     * Pixso逐个生成组件黑名单
     */
    public static final Map<String, Boolean> PIXSO_BLACK_LIST = Map.ofEntries(
            Map.entry("1.StatusBar", true)
    );

    /**
     * Like every Set.of set here, contains(null) throws NullPointerException, so callers must not
     * pass a null name.
     */
    public static final Set<String> CV_GROUP_TYPE = Set.of(
            "GridItem",
            "ListItem"
    );

    /**
     * 参与导航栏计算的元素数据
     */
    public static final Set<String> PIXSO_NAVIGATION_TYPE = Set.of("Tabs", "TabTitleBar",
            "SegmentButton", "Swiper", "Navigation");

    /**
     * 原子化元素
     */
    public static final Set<String> ATOMIZED_TYPE = Set.of(
            "Image",
            "Text",
            "Search", "Toggle", "Button",
            "Radio"
    );

    /**
     * 导航栏类型
     */
    public static final Set<String> NAVIGATION_TYPE = Set.of("Tabs",
            "TabTitleBar", "SegmentButton",
            "BindSheet",
            "Navigation");

    /**
     * 需要移除计算Overlap的元素名
     */
    public static final Set<String> REMOVE_OVERLAP_CALCULATE_NAMES = Set.of("bindSheet");

    /**
     * Header 导航栏类型
     */
    public static final Set<String> HEADER_NAVIGATION_TYPE = Set.of("Navigation", "TabTitleBar");

    /**
     * 重叠导航栏类型
     */
    public static final Set<String> COVERAGE_NAVIGATION_TYPE = Set.of("Swiper", "Tabs");
    /**
     * 非重叠导航栏类型
     */
    public static final Set<String> NON_COVERAGE_NAVIGATION_TYPE = Set.of("SegmentButton", "Navigation");

    public static final String BACKGROUND_STRING = "background";

    public static final String FRAME_STRING = "frame";

    public static final String SET_STRING = "set";

    public static final String GET_STRING = "get";

    /**
     * The value ends with a space, so a name appended to it needs no extra separator.
     */
    public static final String NEW_STRING = "new ";

    public static final String TEXT_TYPE = "text";
}
