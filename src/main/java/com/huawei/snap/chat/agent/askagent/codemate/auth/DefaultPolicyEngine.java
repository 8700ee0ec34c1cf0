package com.huawei.snap.chat.agent.askagent.codemate.auth;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default policy engine implementation with in-memory state.
 * Supports allow/deny lists and kind-based defaults.
 */
public class DefaultPolicyEngine implements PolicyEngine {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultPolicyEngine.class);
    
    // Always allowed tools
    private final Set<String> alwaysAllowed = ConcurrentHashMap.newKeySet();
    
    // Always denied tools
    private final Set<String> alwaysDenied = ConcurrentHashMap.newKeySet();
    
    // Default policies by tool kind
    private final Map<ToolKind, PolicyDecision> kindPolicies = new EnumMap<>(ToolKind.class);
    
    // Auto mode (allow all)
    private boolean autoMode = false;
    
    /**
     * Starts with READ, SEARCH and THINK mapped to ALLOW; every other kind has no entry, so
     * evaluate falls through to ASK_USER for it.
     */
    public DefaultPolicyEngine() {
        // Default: read-only tools are allowed, mutating tools need confirmation
        kindPolicies.put(ToolKind.READ, PolicyDecision.ALLOW);
        kindPolicies.put(ToolKind.SEARCH, PolicyDecision.ALLOW);
        kindPolicies.put(ToolKind.THINK, PolicyDecision.ALLOW);
        // Others default to ASK_USER (enforced in evaluate)
    }
    
    /**
     * Order matters: the deny list beats the allow list, and both beat auto mode and kind policy.
     * A denied tool stays denied even in auto mode. The params map is not consulted here.
     */
    @Override
    public PolicyDecision evaluate(String toolName, ToolKind kind, Map<String, Object> params) {
        // Check deny list first (highest priority)
        if (alwaysDenied.contains(toolName)) {
            logger.debug("Tool '{}' denied by blacklist", toolName);
            return PolicyDecision.DENY;
        }
        
        // Check allow list
        if (alwaysAllowed.contains(toolName)) {
            logger.debug("Tool '{}' allowed by whitelist", toolName);
            return PolicyDecision.ALLOW;
        }
        
        // Auto mode allows everything
        if (autoMode) {
            return PolicyDecision.ALLOW;
        }
        
        // Check kind-based policy
        PolicyDecision kindDecision = kindPolicies.get(kind);
        // A kind with no entry in the map, including a null kind, returns null here, so it reaches
        // the ASK_USER default below.
        if (kindDecision != null) {
            logger.debug("Tool '{}' decision by kind {}: {}", toolName, kind, kindDecision);
            return kindDecision;
        }
        
        // Default: ask user
        logger.debug("Tool '{}' requires user confirmation", toolName);
        return PolicyDecision.ASK_USER;
    }
    
    @Override
    public void recordAllowDecision(String toolName, boolean always) {
        // A one-time approval (always == false) leaves no trace, so the next call asks again.
        if (always) {
            alwaysAllowed.add(toolName);
            logger.debug("Tool '{}' added to always-allow list", toolName);
        }
    }
    
    @Override
    public void reset() {
        // Only the allow list is cleared; deny entries, kind policies and auto mode survive a
        // reset.
        alwaysAllowed.clear();
    }
    
    // ========== Configuration Methods ==========
    
    /**
     * Add tools to always-allow list.
     */
    public void allow(String... toolNames) {
        // Allow and deny remove each other's entries, so one name is never on both lists; the last
        // call wins.
        alwaysAllowed.addAll(Arrays.asList(toolNames));
        for (String name : toolNames) {
            alwaysDenied.remove(name);
        }
    }
    
    /**
     * Add tools to always-deny list.
     */
    public void deny(String... toolNames) {
        alwaysDenied.addAll(Arrays.asList(toolNames));
        for (String name : toolNames) {
            alwaysAllowed.remove(name);
        }
    }
    
    /**
     * Set default policy for a tool kind.
     */
    public void setKindPolicy(ToolKind kind, PolicyDecision decision) {
        kindPolicies.put(kind, decision);
    }
    
    /**
     * Require confirmation for all mutating tools.
     */
    public void requireConfirmationForMutators() {
        for (ToolKind kind : ToolKind.values()) {
            if (kind.isMutator()) {
                kindPolicies.put(kind, PolicyDecision.ASK_USER);
            }
        }
    }
    
    /**
     * Allow all tools (auto-approve mode).
     */
    public void allowAll() {
        // This changes kind policies only, not auto mode. The deny and allow lists still take
        // precedence, and setKindPolicy or requireConfirmationForMutators can undo it per kind.
        for (ToolKind kind : ToolKind.values()) {
            kindPolicies.put(kind, PolicyDecision.ALLOW);
        }
    }
    
    /**
     * autoMode is a plain field and kindPolicies is a plain EnumMap. Unlike the two concurrent
     * sets, changes here are not guaranteed visible to other threads.
     */
    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }
}
