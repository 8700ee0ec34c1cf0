/*
 * Holds one accepted-code telemetry record that fastjson maps to the snake_case keys in each
 * @JSONField; outside the package, only the Lombok builder can construct it.
 */
package com.huawei.snap.dotting.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class CodeHubTelemetryAcceptContent {

  /**
   * An unset repositoryId serializes as 0, while unset object fields stay null.
   */
  @JSONField(name = "repository_id")
  int repositoryId;
  @JSONField(name = "filepath")
  String filePath;
  @JSONField(name = "ai_code")
  String aiCode;
  @JSONField(name = "timestamp")
  Long timestamp;
  @JSONField(name = "request_id")
  String requestId;
  @JSONField(name = "repository_array")
  List<Integer> repositoryArray;
  @JSONField(name = "diff_info")
  List<JSONObject> diffInfo;
}
