/*
 * An empty class with no fields or methods, so instances carry no data.
 */
package com.huawei.snap.chat.mcp.entities;

public class UseInfo {
}
