package com.huawei.utcore.java.codegen.template.bean.branch;

/**
 * Condition
 */
public class Condition {
}
