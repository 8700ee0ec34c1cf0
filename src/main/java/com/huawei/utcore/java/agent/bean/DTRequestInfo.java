/*
 * Empty request type with no fields or methods; it carries no data.
 */
package com.huawei.utcore.java.agent.bean;

public class DTRequestInfo {
}
