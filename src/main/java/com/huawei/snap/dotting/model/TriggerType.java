/*
 * Trigger kinds as plain constants with no attached value or code.
 */
package com.huawei.snap.dotting.model;

public enum TriggerType {

  ENTER,

  AUTO_TRIGGER,

  SHORTCUT_KEYS,

  COMMENT_SLASH,

  INLINECHAT
}
