/*
 * Binds each constant to one fixed dotted key string, so code names a properties entry by constant
 * instead of by a literal key. The constructor sets the key once, and it is exposed both as the
 * public final field value and through getValue. The enum itself reads no file and holds no other
 * state. It has no lookup from a key back to its constant, so a caller holding a key string must
 * match it against value.
 */
package com.huawei.codeelf.common.util;

/**
 * Keys of the service addresses and links in env.properties, read through EnvUtils.
 */
public enum EnvPropertiesKey {
    /**
     * Each constant name is its key in upper case with every dot turned into an underscore, e.g.
     * agent.center.api.url becomes AGENT_CENTER_API_URL; keeping that rule lets a maintainer find
     * a constant from a key seen in the properties file.
     */
    AGENT_CENTER_API_URL("agent.center.api.url"),

    AGENT_DETAIL_QUERY_URL("agent.detail.query.url"),

    APIG_URL("apig.url"),

    /**
     * This key is separate from apig.url and has its own constant; the enum does nothing to relate
     * the two, so any choice between them is made where they are read.
     */
    APIG_URL_BAK("apig.url.bak"),

    BENEFIT_GATEWAY_CONFIG_URL("benefit.gateway.config.url"),

    CHAT_COMPLETIONS_URL("chat.completions.url"),

    CHAT_FEEDBACK("chat.feedback"),

    CHAT_FEEDBACK_IMAGE_URL("chat.feedback.image.url"),

    CLAIM_BENEFIT_URL("claim.benefit.url"),

    CODEBASE_GUIDE_URL("codebase.guide.url"),

    CODEBASE_SEARCH_URL("codebase.search.url"),

    CODEMATE_FAQS_URL("codemate.faqs.url"),

    CODEMATE_HOME_URL("codemate.home.url"),

    CODEMATE_RELEASE_URL("codemate.release.url"),

    CREDIT_USAGE_URL("credit.usage.url"),

    DEEP_THINKING_QUERY_URL("deep.thinking.query.url"),

    EDUCATION_GATEWAY_CONFIG_URL("education.gateway.config.url"),

    FREE_BENEFIT_DETAIL_URL("free.benefit.detail.url"),

    GATEWAY_CONFIG_URL("gateway.config.url"),

    GET_USER_AGENT_URL("get.user.agent.url"),

    /**
     * The constants are listed in ASCII order of their names, where an underscore sorts after
     * letters, which is why G_PING_HOST follows GET_USER_AGENT_URL and MEMORY_URL follows
     * MEMORYSERVICE_URL.
     */
    G_PING_HOST("g.ping.host"),

    HC_ASSET_LIST_URL("hc.asset.list.url"),

    HC_CHAT_RECORD_REQUEST_URL("hc.chat.record.request.url"),

    HC_CHAT_VOTE_ANSWER_URL("hc.chat.vote.answer.url"),

    HC_CODE_ACCEPT_ANSWER_URL("hc.code.accept.answer.url"),

    HC_CREATE_USER_PROJECT("hc.create.user.project"),

    HC_GET_AGENT_MCPS_URL("hc.get.agent.mcps.url"),

    HC_GET_CHAT_ANSWER_URL("hc.get.chat.answer.url"),

    HC_GET_CHAT_SESSION_URL("hc.get.chat.session.url"),

    HC_GET_EMBEDDINGS_RETRIEVAL_URL("hc.get.embeddings.retrieval.url"),

    HC_GET_EXTERNAL_ANSWER_URL("hc.get.external.answer.url"),

    HC_KNOWLEDGE_REPO_LIST_URL("hc.knowledge.repo.list.url"),

    HC_KNOWLEDGE_REPO_MANAGEMENT_URL("hc.knowledge.repo.management.url"),

    HC_MARKETPLACE_PLUGINS_URL("hc.marketplace.plugins.url"),

    HC_POLICY_BUNDLE_URL("hc.policy.bundle.url"),

    HC_PRIVACY_URL("hc.privacy.url"),

    HC_RAG_URL("hc.rag.url"),

    HC_USER_CONTENT_USAGE_URL("hc.user.content.usage.url"),

    HC_USER_PROJECT("hc.user.project"),

    INFERHUB_URL("inferhub.url"),

    INTERNAL_PROMPTCENTER_SKILL_MARKET_DOWNLOAD_URL("internal.promptcenter.skill.market.download.url"),

    JCEF_NOT_SUPPORT_HELP_URL("jcef.not.support.help.url"),

    KERNEL_START_FAIL_AVX_URL("kernel.start.fail.avx.url"),

    KERNEL_START_FAIL_OS_URL("kernel.start.fail.os.url"),

    /**
     * Not every key ends in url or host: KNOWLEDGE, CHAT_FEEDBACK and UPGRADE_INSTRUCTIONS carry
     * one- or two-part keys, so the suffix of a name says nothing certain about the kind of value
     * stored.
     */
    KNOWLEDGE("knowledge"),

    LLM_VENDORS_URL("llm.vendors.url"),

    MAMMOTH_OPENTELEMETRY_URL("mammoth.opentelemetry.url"),

    MCP_FAQ_URL("mcp.faq.url"),

    MCP_LEARN_WIKI_URL("mcp.learn.wiki.url"),

    MCP_MARKETPLACE_CATEGORIES_URL("mcp.marketplace.categories.url"),

    MCP_MARKETPLACE_PUBLISHERS_URL("mcp.marketplace.publishers.url"),

    MCP_MARKETPLACE_QUERY_URL("mcp.marketplace.query.url"),

    MCP_MARKETPLACE_RANKLIST_INDEX_URL("mcp.marketplace.ranklist.index.url"),

    MCP_MARKETPLACE_RANKLIST_MORE_URL("mcp.marketplace.ranklist.more.url"),

    MCP_MARKETPLACE_SERVER_CALL_COMPLETE("mcp.marketplace.server.call.complete"),

    MCP_MARKETPLACE_SERVER_DETAIL_URL("mcp.marketplace.server.detail.url"),

    MCP_MARKETPLACE_SERVER_DOWNLOAD_COMPLETE("mcp.marketplace.server.download.complete"),

    MCP_MARKETPLACE_TAGS_URL("mcp.marketplace.tags.url"),

    MEMORYSERVICE_URL("memoryservice.url"),

    MEMORY_URL("memory.url"),

    MODEL_BUILTIN_URL("model.builtin.url"),

    NETWORK_DIAGNOSTICS_URL("network.diagnostics.url"),

    NODEJS_BASE_URL("nodejs.base.url"),

    OPS_CLAIM_URL("ops.claim.url"),

    OPS_CONFIRM_URL("ops.confirm.url"),

    OPS_DELIVERY_URL("ops.delivery.url"),

    OPS_EVENTS_CONVERSATION_URL("ops.events.conversation.url"),

    OPS_INVITE_GENERATE_URL("ops.invite.generate.url"),

    OPS_TASKS_CONVERSATION_URL("ops.tasks.conversation.url"),

    PACKAGE_PRICE_URL("package.price.url"),

    PERSONAL_USAGE_SETTINGS("personal.usage.settings"),

    PORTAL_AGENT_CENTER_HELP_URL("portal.agent.center.help.url"),

    PORTAL_AGENT_CENTER_URL("portal.agent.center.url"),

    PORTAL_WORKSPACE_URL("portal.workspace.url"),

    PRIVACY_POLICY_URL("privacy.policy.url"),

    PRIVACY_POLICY_URL_ZH("privacy.policy.url.zh"),

    QUEUE_STATUS_URL("queue.status.url"),

    REPOSITORY_ISOLATED_URL("repository.isolated.url"),

    SANDBOX_CUSTOM_CONFIG_GUIDE_URL("sandbox.custom.config.guide.url"),

    SANDBOX_MEMORY_LIMIT_EXCEEDED_GUIDE_URL("sandbox.memory.limit.exceeded.guide.url"),

    SESSION_MANAGE_URL("session.manage.url"),

    SKILL_CENTER_QUERY_URL("skill.center.query.url"),

    SKILL_CENTER_URL("skill.center.url"),

    SKILL_CREATE_GUIDE_URL("skill.create.guide.url"),

    SKILL_DOWNLOAD_FILE_URL("skill.download.file.url"),

    SKILL_RULES_OPERATE_URL("skill.rules.operate.url"),

    SNAP_CURRENT_USER_URL("snap.current.user.url"),

    SNAP_MEMBER_ROLES_URL("snap.member.roles.url"),

    TENANT_SETTINGS_URL("tenant.settings.url"),

    THIRD_PARTY_MODEL_LIST_URL("third.party.model.list.url"),

    TOKENS_BALANCE_URL("tokens.balance.url"),

    TOKEN_BILLING_RECHARGE_URL("token.billing.recharge.url"),

    TOKEN_BILLING_SUBSCRIPTION_URL("token.billing.subscription.url"),

    TOKEN_BILLING_USAGE_URL("token.billing.usage.url"),

    UPGRADE_INSTRUCTIONS("upgrade.instructions"),

    UPGRADE_NEW_PACKAGE_URL("upgrade.new.package.url"),

    USER_GUIDE_URL("user.guide.url"),

    UV_BASE_URL("uv.base.url"),

    UX_CV_MODEL_URL("ux.cv.model.url"),

    WELINK_CONFIGINTEGRATION_URL("welink.configintegration.url"),

    WISH_WALL_URL("wish.wall.url"),

    /**
     * The semicolon closes the constant list; a new key goes in its sorted place above it, and a
     * duplicate key string would compile but leave two constants reading the same entry.
     */
    Y_PING_HOST("y.ping.host");

    /**
     * Property key in env.properties (and aicode.properties for the prompt center addresses).
     */
    public final String value;

    /**
     * Enum constructors are implicitly private, so the set of keys is closed to the constants
     * listed here.
     */
    EnvPropertiesKey(String value) {
        this.value = value;
    }

    /**
     * Returns the same string as the public field value, so the two ways of reading the key never
     * differ.
     */
    public String getValue() {
        return value;
    }
}
