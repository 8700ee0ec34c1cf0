/*
 * Saves the user's last test-generation choices as JSON under one of two config keys, one for
 * controller classes and one for all others, and reads them back. setCache builds a ConfigCache
 * from the model, stamped with the current time. getCache picks the key by flag and parses it.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.ConfigUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.bean.ConfigCache;
import com.huawei.utcore.java.codegen.GenerateTestsModel;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ConfigCacheUtil {

    public static void setCache(GenerateTestsModel model) {
        // A null model leaves the stored settings unchanged. The framework getters must not return
        // null, since getValue is called on each.
        if (model == null) {
            return;
        }
        ConfigCache configCache = new ConfigCache();
        configCache.setTestFramework(model.getTestFramework().getValue());
        configCache.setMockFramework(model.getMockFramework().getValue());
        configCache.setMockStaticMethods(model.getStaticMock());
        configCache.setUpdateTime(System.currentTimeMillis());
        configCache.setEnhanceData(model.isEnhancesData());
        configCache.setAssertionFramework(model.getAssertionFramework().getValue());
        // Separate keys keep controller and non-controller preferences from overwriting each
        // other.
        boolean controller = PsiClassUtil.isController(model.getSrcClass());
        String value = Constant.GSON.toJson(configCache);
        if (controller) {
            ConfigUtil.setValue("controller_user_config_cache_key", value);
        } else {
            ConfigUtil.setValue("non_controller_user_config_cache_key", value);
        }
    }

    public static Optional<ConfigCache> getCache(boolean isController) {
        String value;
        if (isController) {
            value = ConfigUtil.getValue("controller_user_config_cache_key");
        } else  {
            value = ConfigUtil.getValue("non_controller_user_config_cache_key");
        }
        // A missing or blank value gives empty. Otherwise Gson parses the JSON, and malformed text
        // makes fromJson throw.
        if (StringUtils.isNotBlank(value)) {
            return Optional.of(Constant.GSON.fromJson(value, ConfigCache.class));
        }
        return Optional.empty();
    }

}
