/*
 * Mutable bean of nine string fields that identify a finished response and tie it to its menu
 * task, agent, parent message and chat; nothing is initialized, so each getter returns null until
 * its setter runs, and no setter checks or converts its argument.
 */
package com.huawei.snap.chat.model;

/**
 * 响应的DONE消息
 */
public class ResponseDoneMessage{

    /**
     * 类型
     */
    private String type;

    /**
     * 消息id
     */
    private String id;

    /**
     * 菜单任务
     */
    private String menuTask;

    /**
     * 状态
     */
    private String status;

    /**
     * 回答内容
     */
    private String reAnswerData;

    /**
     * 业务流id
     */
    private String agentId;

    /**
     * 父id
     */
    private String parentId;

    /**
     * 对话id
     */
    private String chatId;

    /**
     * 临时id
     */
    private String tmpChatId;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getMenuTask() {
        return menuTask;
    }

    /**
     * Status is free text; no set of allowed values is enforced here.
     */
    public String getStatus() {
        return status;
    }

    public String getReAnswerData() {
        return reAnswerData;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * The chat id and the temporary chat id are stored separately, and setting one leaves the
     * other unchanged, so callers set each on its own.
     */
    public String getChatId() {
        return chatId;
    }

    public String getTmpChatId() {
        return tmpChatId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMenuTask(String menuTask) {
        this.menuTask = menuTask;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReAnswerData(String reAnswerData) {
        this.reAnswerData = reAnswerData;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setTmpChatId(String tmpChatId) {
        this.tmpChatId = tmpChatId;
    }
}
