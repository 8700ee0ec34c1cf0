package com.huawei.toolkit.service;

import com.huawei.toolkit.api.ToolkitPlatformApiExtensionPoint;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.enums.VersionCompatibleStatusEnum;
import com.huawei.toolkit.helper.ValidatorHelper;
import com.huawei.toolkit.helper.VersionCompareHelper;
import com.huawei.toolkit.util.CommonUtil;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.util.IconUtil;

import icons.ToolkitPlatformIcons;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import lombok.Generated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 不同版本之间的兼容性校验
 */
public class VersionCompatibleService {
    private static final Logger log = LoggerFactory.getLogger(VersionCompatibleService.class);
    private static final VersionCompatibleService INSTANCE = new VersionCompatibleService();
    private static final String ICON_PATH = CommonConstants.IS_PLUGIN_HCS ? "icons/hcs-logo.png" : "icons/logo.png";
    private HashMap<String, String> dependenceInfoMap = new HashMap<>(); //存储依赖途径资源文件获取到的信息

    private final Map<String, Icon> pluginIconMap = new ConcurrentHashMap<>();

    /***** 不兼容的插件集合 *****/
    private boolean isCompatibleForPlugins = true;
    private Set<String> incompatiblePluginSet = new HashSet<>();
    private List<String> pluginWhiteList = new ArrayList<>();

    private VersionCompatibleService() {
        pluginWhiteList.add(CommonConstants.PLATFORM_ID);
    }

    public static VersionCompatibleService getInstance() {
        return INSTANCE;
    }

    public boolean isCompatibleForPlugins() {
        return isCompatibleForPlugins;
    }

    public String getIncompatiblePluginItems() {
        List<String> pluginList = new ArrayList<>(incompatiblePluginSet);
        pluginList.sort(Comparator.comparing(String::toString));
        AtomicInteger index = new AtomicInteger(1);
        List<String> names = new ArrayList<>();
        pluginList.forEach(pluginId -> {
            PluginDescriptor plugin = com.huawei.codeelf.common.util.CommonUtil.getPlugin(PluginId.getId(pluginId));
            if (ObjectUtils.isNotEmpty(plugin)) {
                names.add(String.format("<p><span>&nbsp;%s.&nbsp;%s</span><p>", index.getAndIncrement(), plugin.getName()));
            }
        });
        return String.join("<br/>", names);
    }

    public Icon getPluginIcon(PluginDownloader downloader) {
        String pluginId = downloader.getId().getIdString();
        return pluginIconMap.getOrDefault(pluginId, ToolkitPlatformIcons.LOGO_ICON);
    }

    /**
     * 设置各插件实现的图标
     *
     * @param extension 插件扩展点
     * @param pluginId 插件ID
     */
    public void setIcon(ToolkitPlatformApiExtensionPoint extension, String pluginId) {
        if (ObjectUtils.isEmpty(extension) || StringUtils.isBlank(pluginId)) {
            return;
        }
        try (InputStream inputStream = extension.getClass().getClassLoader().getResourceAsStream(ICON_PATH)) {
            if (ObjectUtils.isEmpty(inputStream)) {
                return;
            }
            Image image = ImageIO.read(inputStream);
            pluginIconMap.put(pluginId, IconUtil.createImageIcon(image));
        } catch (IOException ex) {
            log.error("[EXCEPTION] Icon file is not exist, execute got IOException!");
        }
    }

    /**
     * 不同版本之间的兼容性校验
     *
     * @param extension 插件扩展点
     * @param pluginDescriptor 插件详情
     * @return VersionCompatibleStatusEnum
     */
    public VersionCompatibleStatusEnum getVersionCompatibleStatus(@NotNull ToolkitPlatformApiExtensionPoint extension,
                                                                  @NotNull PluginDescriptor pluginDescriptor) {
        if (!isInitDependencePluginFile(extension)) {
            return VersionCompatibleStatusEnum.NO_EXIST;
        }

        PluginDescriptor ideaPluginDescriptor =
                com.huawei.codeelf.common.util.CommonUtil.getPlugin(PluginId.getId(CommonConstants.PLATFORM_ID));
        String startVersion = dependenceInfoMap.getOrDefault("START_VERSION", "");
        String pluginId = pluginDescriptor.getPluginId().getIdString();

        //平台插件不存在或起始版本无效时返回NO_EXIST
        if (ObjectUtils.isEmpty(ideaPluginDescriptor) || ValidatorHelper.invalidToolkitVersion(startVersion)) {
            log.error("Failed to load toolkitconfig.json, PluginId:{}, START_VERSION:{}", pluginId, startVersion);
            return VersionCompatibleStatusEnum.NO_EXIST;
        }

        String currenVersion = ideaPluginDescriptor.getVersion();
        if (VersionCompareHelper.compareVersion(currenVersion, startVersion) < 0) {
            isCompatibleForPlugins = false;
            incompatiblePluginSet.add(pluginDescriptor.getPluginId().getIdString());
            return VersionCompatibleStatusEnum.INCOMPATIBLE;
        }
        return VersionCompatibleStatusEnum.COMPATIBLE;
    }

    /**
     * 读取插件中META-INF/toolkitconfig.json的依赖信息
     *
     * @param extension 插件扩展点
     * @return 读取成功返回true
     */
    @Generated
    private boolean isInitDependencePluginFile(ToolkitPlatformApiExtensionPoint extension) {
        try (InputStream fileInputSteam = extension.getClass().getClassLoader().getResourceAsStream("META-INF/toolkitconfig.json")) {
            if (fileInputSteam == null) {
                log.error("[NULL] Toolkit config file is not exist");
                return false;
            }
            dependenceInfoMap = CommonUtil.OBJECT_MAPPER.readValue(fileInputSteam, HashMap.class);
            return true;
        } catch (IOException exception) {
            log.error("[EXCEPTION] Failed to get dependence info, execute got IOException!");
            return false;
        }
    }

    public Map<String, Icon> getPluginIconMap() {
        return pluginIconMap;
    }

    public void setPluginWhiteList(List<String> pluginWhiteList) {
        this.pluginWhiteList = pluginWhiteList;
    }

    public List<String> getPluginWhiteList() {
        return pluginWhiteList;
    }
}
