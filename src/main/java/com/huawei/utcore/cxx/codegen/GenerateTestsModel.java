/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.huawei.utcore.cxx.codegen;

public class GenerateTestsModel {}
