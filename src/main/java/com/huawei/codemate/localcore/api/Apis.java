/*
 * Empty class with no members, so it offers nothing to call.
 */
package com.huawei.codemate.localcore.api;

public class Apis {
}
