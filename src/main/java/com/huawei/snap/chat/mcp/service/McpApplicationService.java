/*
 * Fills an MCP server record's display metadata (name, icon URL, both descriptions, manifest and
 * publisher ids, alias) from a persisted map of marketplace server details stored as JSON strings.
 * When that map has no match, it can fetch the detail remotely and write the result back into the
 * map. Which path runs depends on the build flags from VersionUtil. The application-wide instance
 * comes from getInstance, and its constructor has the shared injector fill its dependencies.
 */
package com.huawei.snap.chat.mcp.service;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.mcp.Injector;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.mcp.marketplace.model.MktDetailRequest;
import com.huawei.snap.mcp.marketplace.model.MktServerDetail;
import com.huawei.snap.mcp.marketplace.util.MktMcpServerPersistentState;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The type Mcp application service.
 *
 */
public class McpApplicationService implements Disposable {
    public McpApplicationService() {
        // Injection runs in the constructor, so the service is ready as soon as the platform
        // creates it.
        Injector.getInstance().getAppComponent().inject(this);
    }

    /**
     * Update server dao condition.
     *
     */
    public void updateServerDAO(@NotNull ExtensionMessage.McpServerDAO mcpServerDAO) {
        // This path matches by substring rather than exact key: with alias "fs" and manifest id
        // "m1" the key is "fs.m1", and a record id of "fs" matches it. The first match in the
        // map's iteration order wins; with no match, control falls through to the checks below.
        if (VersionUtil.isHc()) {
            Map<String, String> cache = MktMcpServerPersistentState.getInstance().getServerDetailMap();
            for (String value : cache.values()) {
                MktServerDetail detail = JSON.parseObject(value, MktServerDetail.class);
                String key = StringUtils.join(detail.getAliasName(), ".", detail.getManifestId());
                if (StringUtils.isEmpty(key) || !key.contains(mcpServerDAO.getId())) {
                    continue;
                }
                mcpServerDAO.setName(detail.getName());
                mcpServerDAO.setIconUrl(detail.getIconUrl());
                mcpServerDAO.setDescription(detail.getDescription());
                mcpServerDAO.setManifestId(detail.getManifestId());
                mcpServerDAO.setPublisherId(detail.getPublisherId());
                mcpServerDAO.setAliasName(detail.getAliasName());
                mcpServerDAO.setDescriptionEn(detail.getDescriptionEn());
                return;
            }
        }
        // Outside internal builds nothing is looked up: the id becomes the display name and the
        // other fields are left unchanged.
        if (!VersionUtil.isInternal()) {
            mcpServerDAO.setName(mcpServerDAO.getId());
            return;
        }
        Map<String, String> cache = MktMcpServerPersistentState.getInstance().getServerDetailMap();
        // Exact lookup: the record id is used directly as the map key.
        if (cache.containsKey(mcpServerDAO.getId())) {
            MktServerDetail detail = JSON.parseObject(cache.get(mcpServerDAO.getId()), MktServerDetail.class);
            mcpServerDAO.setName(detail.getName());
            mcpServerDAO.setIconUrl(detail.getIconUrl());
            mcpServerDAO.setDescription(detail.getDescription());
            mcpServerDAO.setManifestId(detail.getManifestId());
            mcpServerDAO.setPublisherId(detail.getPublisherId());
            mcpServerDAO.setAliasName(detail.getAliasName());
            mcpServerDAO.setDescriptionEn(detail.getDescriptionEn());
            return;
        }
        // The id is split into two parts: the first is passed to getDetail and the second becomes
        // the request's publisher id. If either part is blank, the record is left untouched.
        Pair<String, String> pair = MktServerUtil.getIdsByKey(mcpServerDAO.getId());
        if (StringUtils.isAnyBlank(pair.getFirst(), pair.getSecond())) {
            return;
        }

        MktDetailRequest request = MktDetailRequest.builder()
            .publisherId(pair.getSecond())
            .build();

        MktServerDetail detail = MktServerUtil.getDetail(pair.getFirst(), request);

        // A failed or empty remote lookup leaves the record unchanged and caches nothing.
        if (detail == null) {
            return;
        }

        // The detail is cached before the record is filled, so a later call whose id equals the
        // stored key is answered by the exact lookup above without a remote call.
        updateServerDetailCache(detail);

        mcpServerDAO.setName(detail.getName());
        mcpServerDAO.setIconUrl(detail.getIconUrl());
        mcpServerDAO.setDescription(detail.getDescription());
        mcpServerDAO.setManifestId(detail.getManifestId());
        mcpServerDAO.setPublisherId(detail.getPublisherId());
        mcpServerDAO.setAliasName(detail.getAliasName());
        mcpServerDAO.setDescriptionEn(detail.getDescriptionEn());
    }

    /**
     * Stores the detail as JSON under the key built from its manifest and publisher ids, replacing
     * any earlier entry with the same key.
     */
    public void updateServerDetailCache(MktServerDetail serverDetail) {
        Map<String, String> cache = MktMcpServerPersistentState.getInstance().getServerDetailMap();
        cache.put(MktServerUtil.getServerKey(serverDetail.getManifestId(), serverDetail.getPublisherId()),
            JSON.toJSONString(serverDetail));
    }

    public static McpApplicationService getInstance() {
        return ApplicationManager.getApplication().getService(McpApplicationService.class);
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void dispose() {
    }
}
