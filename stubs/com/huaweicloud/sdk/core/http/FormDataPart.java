/* Stand-in for the cloud SDK's multipart form part: a value sent as one part of a form. */
package com.huaweicloud.sdk.core.http;

public class FormDataPart<T> {
    private final T value;

    public FormDataPart(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
