/*
 * Stores start and end timestamps of plugin processing phases as long fields, which fastjson
 * serializes under the snake_case keys from @JSONField; Lombok adds accessors, a builder, and both
 * empty and all-argument constructors.
 */
package com.huawei.snap.dotting.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor takes its parameters in field declaration order, so reordering these
 * fields changes its signature.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PluginTime {
  /**
   * Unset fields stay 0 and are still written to JSON, because primitives cannot be null.
   */
  @Getter @Setter
  @JSONField(name = "localcore_start_time")
  private long localcoreStartTime;

  @Getter @Setter
  @JSONField(name ="localcore_end_time")
  private long localcoreEndTime;

  @Getter @Setter
  @JSONField(name ="extension_start_time")
  private long extensionStartTime;

  @Getter @Setter
  @JSONField(name = "extension_end_time")
  private long extensionEndTime;

  @Getter @Setter
  @JSONField(name = "local_code_search_start_time")
  private long localCodeSearchStartTime;

  @Getter @Setter
  @JSONField(name = "local_code_search_end_time")
  private long localCodeSearchEndTime;

  @Getter @Setter
  @JSONField(name = "preprocess_start_time")
  private long preprocessStartTime;

  @Getter @Setter
  @JSONField(name = "preprocess_end_time")
  private long preprocessEndTime;

  @Getter @Setter
  @JSONField(name = "first_token_render_end_time")
  private long firstTokenRenderEndTime;

  @Getter @Setter
  @JSONField(name = "done_render_end_time")
  private long doneRenderEndTime;

}
