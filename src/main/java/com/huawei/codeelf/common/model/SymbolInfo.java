package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * JSON keys are pinned by JSONField to the field names, so renaming a field keeps the wire format.
 * There is no no-arg constructor, so build instances with the builder or the all-args constructor.
 * jumpLocation is an untyped JSON object whose keys are documented below.
 */
@Data
@Builder
@AllArgsConstructor
public class SymbolInfo {
    /**
     * 符号类型
     */
    @JSONField(name = "symbolType")
    private String symbolType;
    /**
     * 符号源类型（extends、impl、implement）
     */
    @JSONField(name = "originType")
    private String originType;
    /**
     * 符号名称：若为方法，则不包含括号和参数
     */
    @JSONField(name = "symbolName")
    private String symbolName;
    /**
     * 该符号是方法时，表示该方法完整路径
     */
    @JSONField(name = "symbolPath")
    private String symbolPath;
    /**
     * 起始行
     */
    @JSONField(name = "startLine")
    private int startLine;
    /**
     * 结束行
     */
    @JSONField(name = "endLine")
    private int endLine;
    /**
     * 绝对路径
     */
    @JSONField(name = "absolutePath")
    private String absolutePath;
    /**
     * 跳转地址，该对象包含内容如下：
     * source_uri	String	符号来源路径
     * source_startline	Integer	符号来源起始行
     * source_endline	Integer	符号来源结束行
     * target_uri	String	符号目标路径
     * target_startline	Integer	符号目标起始行
     * target_endline	Integer	符号目标结束行
     */
    @JSONField(name = "jumpLocation")
    private JSONObject jumpLocation;
}
