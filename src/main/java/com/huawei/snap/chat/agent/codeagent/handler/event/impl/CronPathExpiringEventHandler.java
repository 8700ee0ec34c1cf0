/*
 * Reacts to a cron.path.expiring event by asking the kernel service to reload its cron tasks;
 * neither the event payload nor the chat manager is used.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles cron.path.expiring events by refreshing the cron tasks
 */
public class CronPathExpiringEventHandler extends SessionEventHandler {

    private static final Logger log = LoggerFactory.getLogger(CronPathExpiringEventHandler.class);

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        log.info("cron.path.expiring event received, refresh cron tasks");
        // getSessionId is not overridden, so the base-class skip check always passes and this runs
        // for every such event regardless of session status.
        kernelService.getCronTasks(true,"");
    }

    @Override
    public Set<String> getEventType() {
        return Collections.singleton("cron.path.expiring");
    }
}
