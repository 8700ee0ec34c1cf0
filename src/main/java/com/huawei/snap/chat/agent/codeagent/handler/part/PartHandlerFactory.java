package com.huawei.snap.chat.agent.codeagent.handler.part;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that resolves the part handler responsible for a given part type.
 */
public class PartHandlerFactory {
    private static final Logger log = LoggerFactory.getLogger(PartHandlerFactory.class);
    
    /**
     * Registration order decides which handler wins when several support the same part type, since
     * getHandler returns the first match.
     */
    private static final List<PartHandler> HANDLERS = new ArrayList<>();
    
    static {
        HANDLERS.add(new TextPartHandler());
        HANDLERS.add(new StepFinishPartHandler());
        HANDLERS.add(new ToolPartHandler());
        HANDLERS.add(new TooAskHandler());
        HANDLERS.add(new MessageIdHandler());
        HANDLERS.add(new QuestionAskHandler());
        HANDLERS.add(new ReasoningPartHandler());
    }
    
    /**
     * Returns the first registered handler supporting the given part type.
     *
     * @param partType part type
     * @return matching handler, or null if none supports the type
     */
    public static PartHandler getHandler(String partType) {
        // Linear scan in registration order; a null or unknown type falls through to the warning
        // and a null result, so callers must check for null.
        for (PartHandler handler : HANDLERS) {
            if (handler.supports(partType)) {
                log.debug("\u627e\u5230\u5904\u7406\u5668: {} \u5904\u7406\u7c7b\u578b: {}", handler.getClass().getSimpleName(), partType);
                return handler;
            }
        }
        log.warn("\u672a\u627e\u5230\u7c7b\u578b\u4e3a {} \u7684\u5904\u7406\u5668", partType);
        return null;
    }
    
    /**
     * Returns a copy of all registered handlers.
     *
     * @return list of all handlers
     */
    public static List<PartHandler> getAllHandlers() {
        // A fresh copy each call, so callers can change the returned list without touching the
        // registry.
        return new ArrayList<>(HANDLERS);
    }
}
