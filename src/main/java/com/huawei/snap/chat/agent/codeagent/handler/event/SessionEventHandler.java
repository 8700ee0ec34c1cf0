/*
 * Defines the template every session event handler follows: handle runs a skip check, then
 * preHandle, doHandle and postHandle in that order, and turns the outcome into a boolean.
 * Subclasses supply the event types they accept and the doHandle body, and may override
 * getSessionId so that isNotSkipLine can consult the kernel service's per-session status map. Two
 * runtime exceptions let a subclass end processing early without it counting as a failure.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for session event handlers
 * Specifies the processing logic for each session event type.
 */
public abstract class SessionEventHandler {

    private static final Logger log = LoggerFactory.getLogger(SessionEventHandler.class);

    /**
     * Returns false when the event is skipped up front or when any other exception escapes a hook.
     * Returns true after a normal run, and also after EventHandlingExitException or
     * EventSkipException, which are only logged at info level. Being final, this order cannot be
     * changed by subclasses.
     */
    public final boolean handle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        try {
            if(!this.isNotSkipLine(kernelService,jsonRes)) {
                log.info("event  {} skip ", this.getEventType());
                return false;
            }
            this.preHandle(jsonRes, chatMessageManager, kernelService);
            this.doHandle(jsonRes, chatMessageManager, kernelService);
            this.postHandle(jsonRes, chatMessageManager, kernelService);
        } catch (EventHandlingExitException ex) {
            log.info("event  {} : {}", this.getEventType(), ex.getMessage());
        } catch (EventSkipException ex) {
            log.info("event  {} : {}", this.getEventType(), ex.getMessage());
        } catch (Exception ex) {
            log.error(" event  {} ", this.getEventType(), ex);
            return false;
        }
        return true;
    }

    /**
     * Exception handling of ending session events
     */
    protected static class EventHandlingExitException extends RuntimeException {
        public EventHandlingExitException(String message) {
            super(message);
        }
    }

    /**
     * Skip exception handling of events
     */
    protected static class EventSkipException extends RuntimeException {
        public EventSkipException(String message) {
            super(message);
        }
    }

    /**
     * Event type
     *
     * @return List of supported eventTypes
     */
    public abstract Set<String> getEventType();

    /**
     * Checks whether the event type is supported.
     * @param eventType Event type
     * @return Whether to support it
     */
    public boolean supports(String eventType) {
        return getEventType().contains(eventType);
    }

    /**
     * Event processing
     */
    protected abstract void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService);

    protected void preHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        // Reserved
    }

    protected void postHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        // Reserved
    }

    /**
     * Sends a finished message
     */
    protected void sendDoneMessage(ChatMessageManager chatMessageManager, String status){
        CodeAgentKernelService.sendDoneMessage(chatMessageManager, status, "");
    }

    /**
     * The default getSessionId yields no id, so this returns true. A subclass that returns a real
     * id is skipped only when the kernel's session status map holds false for it, and an id
     * missing from the map counts as not skipped.
     */
    protected boolean isNotSkipLine(CodeAgentKernelService codeAgentKernelService, JSONObject chatMessagePost) {
        String sessionId = getSessionId(chatMessagePost);
        if (StringUtils.isEmpty(sessionId)) {
            return true;
        }
        return codeAgentKernelService.getSessionStatus().getOrDefault(sessionId, true);
    }

    protected String getSessionId(JSONObject chatMessagePost) {
        return "";
    }

    /**
     * Synchronized on this handler instance, so appends made through the same handler are
     * serialized; appends through different handlers are not coordinated by this lock.
     */
    public synchronized void addMessageQuene(CodeAgentKernelService kernelService, JSONObject jsonObject) {
        kernelService.getAgentMessageQueue().addLast(jsonObject);
    }

}
