/*
 * Holds shared constants: a newline string and an integer limit.
 */
package com.huawei.code.spirit.util;

public class Constants {
    public static final String NEWLINE = "\n";

    public static final int TEXT_RANGE = 20000;
}
