package com.huawei.utcore.java.codegen.template.bean.branch;

/**
 * Exception a called method can throw inside a try block; a try condition holds it for the catch
 * branch.
 */
public class MethodException {
}
