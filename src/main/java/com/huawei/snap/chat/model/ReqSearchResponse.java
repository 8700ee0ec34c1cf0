/*
 * Mutable result holder pairing a page descriptor and an output type string with a list of
 * fastjson objects.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReqSearchResponse{
    /**
     * 分页参数
     */
    private Page page;

    /**
     * 输出文档类型
     */
    private String type;

    /**
     * 需求内容
     */
    private List<JSONObject> requirements = new ArrayList<>();

    public Page getPage() {
        return page;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the live list, which is empty by default, so anything the caller adds changes this
     * object.
     */
    public List<JSONObject> getRequirements() {
        return requirements;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A null argument replaces the default empty list, so getRequirements then returns null.
     */
    public void setRequirements(List<JSONObject> requirements) {
        this.requirements = requirements;
    }
}
