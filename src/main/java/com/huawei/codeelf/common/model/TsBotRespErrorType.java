package com.huawei.codeelf.common.model;

/**
 * The trailing comma after the last constant is legal Java; the order defines ordinal values.
 */
public enum TsBotRespErrorType {
    INVALID_TOKEN,  // 无效token
    EXPIRED_TOKEN,  // token过期
    TIMEOUT,  // 超时
    OTHER_ERROR,  // 其他错误
    UNKNOWN_ERROR,  // 未知错误
    INVALID_DOMAIN, // 无效域名
    INVALID_WHITELIST, // 无效白名单
    LIMITED_REQUEST,// 频繁请求次数
    INVALID_AUTHORIZATION, // 无效授权
}
