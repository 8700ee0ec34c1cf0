/*
 * Carries the parameters for a complaint interface call: app, scene and sub-scene ids, a device
 * id, an access token, an upload switch, extra context and a theme map, each under the JSON key
 * named on it. Lombok's @Data skips the accessors, equals, hashCode and toString written out here,
 * while @AllArgsConstructor adds a constructor taking all eight fields in declaration order.
 * equals and hashCode use every field, so two messages are equal exactly when all eight values
 * match.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Map;

/**
 * 投诉接口消息
 */
@Data
@AllArgsConstructor
public class ComplainInterfaceMessage {
    @JSONField(name = "appId")
    private String appId;

    @JSONField(name = "sceneId")
    private String sceneId;

    @JSONField(name = "subSceneId")
    private String subSceneId;

    @JSONField(name = "deviceId")
    private String deviceId;

    @JSONField(name = "accessToken")
    private String accessToken;

    @JSONField(name = "disableUserUpload")
    private boolean disableUserUpload;

    @JSONField(name = "additionalContext")
    private Map<String,Object> additionalContext;

    /**
     * Serialized under the key theme, not themeMap.
     */
    @JSONField(name = "theme")
    private Map<String,String> themeMap;

    public String getAppId() {
        return appId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getSubSceneId() {
        return subSceneId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isDisableUserUpload() {
        return disableUserUpload;
    }

    public Map<String, Object> getAdditionalContext() {
        return additionalContext;
    }

    public Map<String, String> getThemeMap() {
        return themeMap;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public void setSubSceneId(String subSceneId) {
        this.subSceneId = subSceneId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDisableUserUpload(boolean disableUserUpload) {
        this.disableUserUpload = disableUserUpload;
    }

    public void setAdditionalContext(Map<String, Object> additionalContext) {
        this.additionalContext = additionalContext;
    }

    public void setThemeMap(Map<String, String> themeMap) {
        this.themeMap = themeMap;
    }

    /**
     * Compares the boolean first, then each object field in declaration order, treating two nulls
     * as equal; the Map fields compare by their entries through Map.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ComplainInterfaceMessage)) return false;
        final ComplainInterfaceMessage other = (ComplainInterfaceMessage) o;
        // Asking other.canEqual(this) keeps equality symmetric if a subclass overrides canEqual to
        // reject base instances.
        if (!other.canEqual((Object) this)) return false;
        if (this.isDisableUserUpload() != other.isDisableUserUpload()) return false;
        final Object this$appId = this.getAppId();
        final Object other$appId = other.getAppId();
        if (this$appId == null ? other$appId != null : !this$appId.equals(other$appId)) return false;
        final Object this$sceneId = this.getSceneId();
        final Object other$sceneId = other.getSceneId();
        if (this$sceneId == null ? other$sceneId != null : !this$sceneId.equals(other$sceneId)) return false;
        final Object this$subSceneId = this.getSubSceneId();
        final Object other$subSceneId = other.getSubSceneId();
        if (this$subSceneId == null ? other$subSceneId != null : !this$subSceneId.equals(other$subSceneId))
            return false;
        final Object this$deviceId = this.getDeviceId();
        final Object other$deviceId = other.getDeviceId();
        if (this$deviceId == null ? other$deviceId != null : !this$deviceId.equals(other$deviceId)) return false;
        final Object this$accessToken = this.getAccessToken();
        final Object other$accessToken = other.getAccessToken();
        if (this$accessToken == null ? other$accessToken != null : !this$accessToken.equals(other$accessToken))
            return false;
        final Object this$additionalContext = this.getAdditionalContext();
        final Object other$additionalContext = other.getAdditionalContext();
        if (this$additionalContext == null ? other$additionalContext != null : !this$additionalContext.equals(other$additionalContext))
            return false;
        final Object this$themeMap = this.getThemeMap();
        final Object other$themeMap = other.getThemeMap();
        if (this$themeMap == null ? other$themeMap != null : !this$themeMap.equals(other$themeMap)) return false;
        return true;
    }

    /**
     * A subclass that adds fields can override this to refuse equality with plain
     * ComplainInterfaceMessage objects.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ComplainInterfaceMessage;
    }

    @Override
    public int hashCode() {
        // Folds each field into result with the multiplier 59, using 79 or 97 for the boolean and
        // 43 for null, so equal messages hash alike. For example, with disableUserUpload false and
        // every other field null, 1*59+97 gives 156, then 156*59+43 gives 9247 after appId, and so
        // on for the six remaining fields; int overflow simply wraps.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isDisableUserUpload() ? 79 : 97);
        final Object $appId = this.getAppId();
        result = result * PRIME + ($appId == null ? 43 : $appId.hashCode());
        final Object $sceneId = this.getSceneId();
        result = result * PRIME + ($sceneId == null ? 43 : $sceneId.hashCode());
        final Object $subSceneId = this.getSubSceneId();
        result = result * PRIME + ($subSceneId == null ? 43 : $subSceneId.hashCode());
        final Object $deviceId = this.getDeviceId();
        result = result * PRIME + ($deviceId == null ? 43 : $deviceId.hashCode());
        final Object $accessToken = this.getAccessToken();
        result = result * PRIME + ($accessToken == null ? 43 : $accessToken.hashCode());
        final Object $additionalContext = this.getAdditionalContext();
        // Map.hashCode sums the entry hashes, so the same entries in any order give the same
        // value.
        result = result * PRIME + ($additionalContext == null ? 43 : $additionalContext.hashCode());
        final Object $themeMap = this.getThemeMap();
        result = result * PRIME + ($themeMap == null ? 43 : $themeMap.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field under its Java name, themeMap rather than theme, including the access
        // token value.
        return "ComplainInterfaceMessage(appId=" + this.getAppId() + ", sceneId=" + this.getSceneId() + ", subSceneId=" + this.getSubSceneId() + ", deviceId=" + this.getDeviceId() + ", accessToken=" + this.getAccessToken() + ", disableUserUpload=" + this.isDisableUserUpload() + ", additionalContext=" + this.getAdditionalContext() + ", themeMap=" + this.getThemeMap() + ")";
    }
}
