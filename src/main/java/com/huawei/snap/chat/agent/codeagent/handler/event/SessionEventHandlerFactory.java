/*
 * Keeps one instance of each concrete event handler in a static map keyed by lower-cased event
 * type, filled once when the class loads. getHandler lower-cases the incoming type the same way,
 * so lookup ignores case. getAllHandlers returns each registered instance once, even though a
 * handler listing several types occupies several keys. The map is written only during static
 * initialization and is only read afterwards.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event;

import com.huawei.snap.chat.agent.codeagent.handler.event.impl.BrowserOpenRequestEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.CronPathExpiringEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.ExperienceCompletedEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.GoalSseEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.MessagePartDeltaEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.MessagePartUpdatedEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.MessageUpdatedEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.PermissionAskedEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.QuestionAskedEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.SessionCreatedEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.SessionErrorEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.SessionIdleEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.SessionInfoEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.SessionStatusEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.impl.SessionUpdatedEventHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event processor factory class
 * Manages all event handlers and provides event matching and routing capabilities
 */
public class SessionEventHandlerFactory {

    private static final Logger log = LoggerFactory.getLogger(SessionEventHandlerFactory.class);

    // Store all event handlers. Map uses event type as key and handler instance as value.
    private static final Map<String, SessionEventHandler> HANDLERS = new HashMap<>();

    static {
        // Static block registration event processer
        registerHandler(new SessionStatusEventHandler());
        // HashMap.put overwrites, so if two handlers declared the same type, the later
        // registration would own that key; the order of these lines decides that.
        registerHandler(new SessionIdleEventHandler());
        registerHandler(new SessionCreatedEventHandler());
        registerHandler(new SessionUpdatedEventHandler());
        registerHandler(new SessionErrorEventHandler());
        registerHandler(new SessionInfoEventHandler());
        registerHandler(new BrowserOpenRequestEventHandler());
        registerHandler(new MessageUpdatedEventHandler());
        registerHandler(new MessagePartDeltaEventHandler());
        registerHandler(new MessagePartUpdatedEventHandler());
        registerHandler(new QuestionAskedEventHandler());
        registerHandler(new PermissionAskedEventHandler());
        registerHandler(new CronPathExpiringEventHandler());
        registerHandler(new ExperienceCompletedEventHandler());
        registerHandler(new GoalSseEventHandler());
    }

    /**
     * Register event processor
     * Register the event processer in the event type mapping table
     */
    private static void registerHandler(SessionEventHandler handler) {
        // A handler returning {"goal.created","goal.deleted"} is stored under both keys as the
        // same instance, and a type such as "Goal.Created" is stored as "goal.created".
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        handler.getEventType().forEach(eventType -> HANDLERS.put(eventType.toLowerCase(Locale.ROOT), handler));
    }

    /**
     * Obtain an event processer based on the event type.
     */
    public static SessionEventHandler getHandler(String eventType) {
        // A null type yields null instead of failing in toLowerCase. Null is also returned for any
        // unregistered type, so callers must check the result.
        if(eventType == null) {
            return null;
        }
        return HANDLERS.get(eventType.toLowerCase(Locale.ROOT));

    }

    public static List<SessionEventHandler> getAllHandlers() {
        // distinct collapses the repeated values, so GoalSseEventHandler, stored under five keys,
        // appears once. The order follows HashMap iteration, not registration order.
        return HANDLERS.values().stream().distinct().collect(Collectors.toList());
    }
}
