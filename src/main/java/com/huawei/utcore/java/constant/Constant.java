/*
 * Declares one interface constant, MAX_UT_JAVA_FILE_LENGTH, fixed at 10.
 */
package com.huawei.utcore.java.constant;

public interface Constant {
    int MAX_UT_JAVA_FILE_LENGTH = 10;
}
