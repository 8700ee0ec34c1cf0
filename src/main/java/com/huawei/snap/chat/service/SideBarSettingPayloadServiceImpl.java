/*
 * Implements the payload service without overrides, so every default method stays empty.
 */
package com.huawei.snap.chat.service;

public class SideBarSettingPayloadServiceImpl implements SideBarSettingPayloadService {

}
