/*
 * Describes one agent as fastjson maps it from snake_case JSON: ids, Chinese and English names,
 * IDE and version lists, icon data, help text, tasks and category. Identity rests on agentId
 * alone, because equals and hashCode ignore every other field. Two entries with the same agent_id
 * but different names or tasks therefore count as duplicates in sets and as one map key. It is a
 * plain mutable bean, and Lombok's ToString prints all fields.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.ToString;

import java.util.ArrayList;
import java.util.Objects;

/**
 * pojo PromptGPT.java
 * 悟空智能体
 */
@ToString
public class PromptGPT {
    /**
     * Kept apart from agentId and not used in equals or hashCode.
     */
    @JSONField(name = "real_agent_id")
    private String realAgentId;
    /**
     * A primitive int, so an index missing from the JSON stays 0 rather than null.
     */
    @JSONField(name = "index")
    private int index;
    @JSONField(name = "agent_id")
    private String agentId;
    @JSONField(name = "zh_name")
    private String zhName;
    @JSONField(name = "en_name")
    private String enName;
    /**
     * The supported and filtered IDE lists are stored independently, and this class does not check
     * curIde against either one.
     */
    @JSONField(name = "supported_ide")
    private ArrayList<String> supportedIde;
    @JSONField(name = "filtered_ide")
    private ArrayList<String> filteredIde;
    @JSONField(name = "supported_version")
    private ArrayList<String> supportedVersion;
    @JSONField(name = "description")
    private String description;
    @JSONField(name = "icon")
    private String icon;
    @JSONField(name = "icon_background")
    private String iconBackground;
    @JSONField(name = "help_desc")
    private String helpDescription;
    @JSONField(name = "tasks")
    private ArrayList<PromptGptTask> tasks;
    @JSONField(name = "cur_ide")
    private String curIde;
    /**
     * An Integer, so an absent category stays null, and unboxing it into an int would throw
     * NullPointerException.
     */
    @JSONField(name = "category")
    private Integer category;

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain PromptGPT
     * even when the agentId matches. Two instances with null agentId are equal, because
     * Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PromptGPT promptGPT = (PromptGPT) o;
        return Objects.equals(agentId, promptGPT.agentId);
    }

    /**
     * Objects.hash wraps the id in an array and yields 31 + agentId.hashCode(), or 31 when agentId
     * is null. This stays consistent with equals, because both read only agentId.
     */
    @Override
    public int hashCode() {
        return Objects.hash(agentId);
    }

    public String getRealAgentId() {
        return realAgentId;
    }

    public int getIndex() {
        return index;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getZhName() {
        return zhName;
    }

    public String getEnName() {
        return enName;
    }

    public ArrayList<String> getSupportedIde() {
        return supportedIde;
    }

    public ArrayList<String> getFilteredIde() {
        return filteredIde;
    }

    public ArrayList<String> getSupportedVersion() {
        return supportedVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconBackground() {
        return iconBackground;
    }

    public String getHelpDescription() {
        return helpDescription;
    }

    public ArrayList<PromptGptTask> getTasks() {
        return tasks;
    }

    public String getCurIde() {
        return curIde;
    }

    public Integer getCategory() {
        return category;
    }

    public void setRealAgentId(String realAgentId) {
        this.realAgentId = realAgentId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Changing agentId on an instance already held in a hash-based set or used as a map key
     * changes its hash, so the instance can no longer be found there. Set the id before inserting.
     */
    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setZhName(String zhName) {
        this.zhName = zhName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    /**
     * The list setters store the given list itself, and the getters return that same live list, so
     * callers can change an agent's lists in place.
     */
    public void setSupportedIde(ArrayList<String> supportedIde) {
        this.supportedIde = supportedIde;
    }

    public void setFilteredIde(ArrayList<String> filteredIde) {
        this.filteredIde = filteredIde;
    }

    public void setSupportedVersion(ArrayList<String> supportedVersion) {
        this.supportedVersion = supportedVersion;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconBackground(String iconBackground) {
        this.iconBackground = iconBackground;
    }

    public void setHelpDescription(String helpDescription) {
        this.helpDescription = helpDescription;
    }

    public void setTasks(ArrayList<PromptGptTask> tasks) {
        this.tasks = tasks;
    }

    public void setCurIde(String curIde) {
        this.curIde = curIde;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }
}
