package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * One output item of a model answer: text, or a function call with its name and arguments.
 */
@Data
public class ModelOutPut {
    private String id;

    /**
     * output_text or function_call
     */
    private String type;

    /**
     * name and arguments go with a function_call item, and text with an output_text one.
     */
    private String name;

    private String text;

    private JSONObject arguments;

    /**
     * The raw piece of a streamed answer (a delta), as it came.
     */
    private String raw;
}
