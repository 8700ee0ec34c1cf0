/*
 * Fixed English error message prefixes, each ending in a space so a detail can be appended
 * directly.
 */
package com.huawei.toolkit.constants;

public class ErrorCodeConstants {
    public static final String JSON_ERROR = "Json Processing Error. ";

    public static final String CONNECT_ERROR = "Connection exception, please check proxy. ";

    public static final String AKSK_ERROR = "Incorrect AK/SK. ";

    public static final String RESPONSE_ERROR = "Response Processing Error. ";


}
