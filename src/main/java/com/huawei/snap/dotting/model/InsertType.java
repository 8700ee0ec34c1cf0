package com.huawei.snap.dotting.model;

/**
 * Records whether generated content was taken in full or only in part.
 */
public enum InsertType {

  ALL, // 接受所有生成内容

  PART; // 部分接收或者保留部分

}
