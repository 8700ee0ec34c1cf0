package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 云端通用响应：code、success、message 与类型化的 data
 *
 * @param <T> data 类型
 */
@Data
public class CommonResponse<T> {
    /**
     * 响应码
     */
    private Integer code;

    /**
     * 是否成功
     */
    private Boolean success;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 数据
     */
    private T data;
}
