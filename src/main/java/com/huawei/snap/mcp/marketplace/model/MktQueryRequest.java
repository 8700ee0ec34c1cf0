package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 插件市场-查询插件请求
 * 插件查询请求参数
 *
 */
@Data
@Builder
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class MktQueryRequest {
    /**
     * 查询的页码
     */
    @JSONField(name = "pageNum")
    private Integer pageNum;

    /**
     * 查询每页的条数
     */
    @JSONField(name = "pageSize")
    private Integer pageSize;

    /**
     * 查询类型
     */
    @JSONField(name = "trend")
    private String trend;

    /**
     * 关键词
     */
    @JSONField(name = "keyWord")
    private String keyword;

    /**
     * mcp插件二级类目 id 数组
     */
    @JSONField(name = "categoryIdList")
    private List<Integer> categoryIdList;

    /**
     * tagId 数组
     */
    @JSONField(name = "tagIdList")
    private List<String> tagIdList;

    /**
     * 多标签查询-二维数组
     */
    @JSONField(name = "advancedTagQuery")
    private List<List<String>> advancedTagQuery;

    /**
     * mcp插件发布者 userId
     */
    @JSONField(name = "publisherId")
    private Long publisherId;

    /**
     * mcp插件服务模式
     */
    @JSONField(name = "mcpMode")
    private Integer mcpMode;

    /**
     * 官方插件标识
     */
    @JSONField(name = "isOfficial")
    private Integer isOfficial;

    /**
     * 查询创建人
     */
    @JSONField(name = "createBy")
    private String createBy;

    /**
     * 查询排序类型
     */
    @JSONField(name = "sortBy")
    private String sortBy;

}
