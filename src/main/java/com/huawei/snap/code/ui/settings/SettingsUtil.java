/*
 * Provides settings helpers: an open-source retrieval switch that needs both a bundle flag and a
 * stored property, and two RAG lookups that fetch the knowledge repository list and one
 * repository's asset list with a synchronous GET through the login service. Query parameter names
 * are chosen once at class load, in camelCase or snake_case depending on a bundle flag. Both
 * lookups read data.list from the response body into an id-to-name map and return an empty map if
 * the response is missing, unsuccessful or fails to parse.
 */
package com.huawei.snap.code.ui.settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsUtil {
    private static final Logger log = LoggerFactory.getLogger(SettingsUtil.class);
    /**
     * Both lookups request only page 1 with a size of 999, so entries past that first page are
     * never fetched.
     */
    private static final int DEFAULT_RAG_PAGE_NUMBER = 1;
    private static final int DEFAULT_RAG_PAGE_SIZE = 999;
    /**
     * When the bundle's hump-format message equals the enable value, the names are
     * pageNum/pageSize/kbSn; otherwise they are page_num/page_size/kb_sn.
     */
    private static final String PAGE_NUM_PARAM =
            CommonSwitchEnum.enable.value.equals(CommonBundle.message("repo.url.param.hump.format")) ?
                    "pageNum" : "page_num";
    private static final String PAGE_SIZE_PARAM =
            CommonSwitchEnum.enable.value.equals(CommonBundle.message("repo.url.param.hump.format")) ?
                    "pageSize" : "page_size";
    private static final String KBSN_PARAM =
            CommonSwitchEnum.enable.value.equals(CommonBundle.message("repo.url.param.hump.format")) ?
                    "kbSn" : "kb_sn";

    public static boolean isRetrievalInOpenSourceEnabled() {
        // True only if the bundle flag parses as "true" (case-insensitive) and the stored property
        // equals the enable value; an unset property gives false.
        return Boolean.parseBoolean(CommonBundle.message("settings.code.generation.retrievalInOpenSource"))
                && CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval"));
    }


    /**
     * 获取代码仓库列表
     *
     * @return 知识库 sn 到名称的映射
     */
    public static Map<String, String> getCodeKnowledgeRepoList() {
        // 设置请求头部
        Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
        Map<String, String> repoMap = new HashMap<>();
        try {
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_KNOWLEDGE_REPO_LIST_URL);
            // A LinkedHashMap keeps the query parameters in insertion order, page number first and
            // then page size, with each value wrapped in a one-element list.
            LinkedHashMap<String, @NotNull List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_NUMBER));
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_SIZE));
                        }
                    });
                }
            };
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(null, url, headers, params);
            // A missing response is logged and yields the still-empty map.
            if (response.isEmpty()) {
                log.error("Get code knowledge repo list failed, response is empty!");
                return repoMap;
            }
            log.info("Get code knowledge repo list. response code:{}, response:{}", response.get().getStatusCode(),
                    LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            // A non-success status skips parsing and returns an empty map without an error log.
            if (OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                JSONObject jsonResult = JSON.parseObject(response.get().getBodyAsString());
                // A body without a data object makes the next line throw, and the catch below
                // returns the empty map.
                JSONObject data = jsonResult.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        String kbSn = jsonObject.getString("sn");
                        String repoName = jsonObject.getString("name");
                        // Entries are keyed by serial number, so a repeated sn keeps the last name
                        // seen.
                        repoMap.put(kbSn, repoName);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Get Code generate knowledge repo list error: {}", e.getMessage());
        }
        return repoMap;
    }

    /**
     * Same request and parsing as the repository list, with the serial number added as a third
     * query parameter and results keyed by paasAssetId.
     */
    public static Map<String, String> getAssetList(String kbSn) {
        // 设置请求头部
        Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
        Map<String, String> assetMap = new HashMap<>();
        try {
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_ASSET_LIST_URL);
            LinkedHashMap<String, @NotNull List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_NUMBER));
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_SIZE));
                        }
                    });
                    // The serial number is sent as given, so a null kbSn puts a null value into
                    // the parameter list.
                    put(KBSN_PARAM, new ArrayList<String>() {
                        {
                            add(kbSn);
                        }
                    });
                }
            };
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(null, url, headers, params);
            if (response.isEmpty()) {
                log.error("Get code knowledge repo list failed, response is empty!");
                return assetMap;
            }
            log.info("Get code knowledge asset list. response code:{}, response:{}", response.get().getStatusCode(),
                    LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            if (OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                JSONObject jsonResult = JSON.parseObject(response.get().getBodyAsString());
                JSONObject data = jsonResult.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        String paasAssetId = jsonObject.getString("paasAssetId");
                        String assetName = jsonObject.getString("name");
                        // A repeated paasAssetId keeps the last name seen.
                        assetMap.put(paasAssetId, assetName);
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged; the map returned is empty or, if parsing
            // failed partway through the list, holds the entries read so far.
            log.error("Get assert list error: {}", e.getMessage());
        }
        return assetMap;
    }

    public static List<LanguageInfo> getLanguageList() {
        return Collections.emptyList();
    }

    public static boolean checkLanguageEnable(String extension, String storeKey) {
        return true;
    }

    public static List<LanguageInfo> readLanguageDefaultConfig() {
        return Collections.emptyList();
    }

    public static Map<String, LanguageInfo> getLocalLanguage(String storeKey) {
        return new HashMap<>();
    }

    public static boolean isWidgetStatusDisable(@NotNull Project project, String extension) {
        return true;
    }

    public static void readLanguageExtensionConfig() {

    }

    public static Map<String, Set<String>> getExtensionToLanguageMap() {
        return null;
    }

}
