/*
 * Loads server settings with an HTTP GET of the injected URI and sends no extra headers. The
 * returned text feeds the shared parsing in the base class.
 */
package com.huawei.snap.chat.mcp.source;

import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class McpUrlConfigurationSourceImpl extends BaseMcpConfigurationSource {

    @Inject
    public McpUrlConfigurationSourceImpl(@Named("sourceUri") URI uri) {
        super(uri);
    }

    @Override
    public String getRawResponse() throws IOException {
        var headers = Map.<String, String>of();
        return OkHttpUtil.get(String.valueOf(uri.toURL()), headers, null);
    }

    @Override
    public void saveConfiguration(McpServersConfiguration config) {

    }

    @Override
    public String getConfigPath() {
        return "";
    }

    @Override
    public boolean hasConfig() {
        return false;
    }
}
