package com.huawei.snap.dotting;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect dot information
 */
public class DottingServiceImpl extends DottingService {
    private static final Logger log = LoggerFactory.getLogger(DottingServiceImpl.class);

    // Constructor injection
    DottingServiceImpl(Project project) {
        super(project);
    }

    /**
     * Get class instance
     */
    @NotNull
    public static DottingService getInstance(@NotNull Project project){
        // Looks up the service by the abstract DottingService type, so callers receive whatever
        // implementation is registered for the project, not necessarily this class.
        return project.getService(DottingService.class);
    }

    /**
     * Configure dot request information
     *
     * @param requestInfo       Request Information
     * @param isChatRequest     Is chat request
     * @param shouldDotRender   Should dot rendering
     */
    @Override
    public void dotRequest(@NotNull RequestInfo requestInfo, boolean isChatRequest, boolean shouldDotRender) {
    }

    /**
     * get headers
     * @param isChatRequest request type
     * @return headers
     */
    @Override
    public Map<String, String> getHeaders(boolean isChatRequest) {
        // Chat requests get chat agent headers, and every other request gets code agent headers.
        return LoginService.handleHeaders(null, isChatRequest ? AgentType.AGENT_CHAT : AgentType.AGENT_CODE);
    }
}
