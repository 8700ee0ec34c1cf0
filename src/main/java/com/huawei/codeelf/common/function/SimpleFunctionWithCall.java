/*
 * Same callback shape as SimpleFunction with an added okhttp Call argument; it may also throw
 * IOException.
 */
package com.huawei.codeelf.common.function;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.ResponseBody;

/**
 * functional interface
 *
 */
@FunctionalInterface
public interface SimpleFunctionWithCall {
    void doSomethingWithCall(ResponseBody responseBody, int code, String message, Call call) throws IOException;
}
