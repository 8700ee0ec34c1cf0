package com.huawei.snap.dotting.model;

/**
 * Separates requests raised from the editor from those raised by the Q&A assistant.
 */
public enum RequestType {

  EDITOR, // 编辑器请求

  QA // 问答助手
}
