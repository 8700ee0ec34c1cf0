/*
 * Callback receiving an okhttp response body, status code and message; it may throw IOException.
 */
package com.huawei.codeelf.common.function;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * functional interface
 *
 */
@FunctionalInterface
public interface SimpleFunction {
    void doSomething(ResponseBody responseBody, int code, String message) throws IOException;
}
