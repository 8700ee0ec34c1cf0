/*
 * Gives the preprocess hook its own return type, inheriting all of its state from
 * ExtensionResponse.
 */
package com.huawei.codemate.localcore.extension.response;

import com.huawei.codemate.localcore.extension.ExtensionResponse;

public class ExtensionPreprocessResponse extends ExtensionResponse {
}
