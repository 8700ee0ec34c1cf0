/*
 * Carries the timing, status and token counts of one chat request as public mutable fields; the
 * constructor fills all but promptTokens and prompt, which start at 0 and null until a caller
 * assigns them directly.
 */
package com.huawei.snap.dotting.model;

import com.huawei.snap.chat.model.ChatMessage;

public class DottingRequestInfo {

  public DottingRequestInfo(ChatMessage lastestChatMessage, long respStartTime, long respEndTime,
      long firstTokenTime, long startTime, com.huawei.snap.dotting.model.RequestStatusType requestStatus, int completionTokens,
      int attemptNumber){
    this.lastestChatMessage = lastestChatMessage;
    this.respStartTime = respStartTime;
    this.respEndTime = respEndTime;
    this.firstTokenTime = firstTokenTime;
    this.startTime = startTime;
    this.requestStatus = requestStatus;
    this.completionTokens = completionTokens;
    this.attemptNumber = attemptNumber;
  }
  public ChatMessage lastestChatMessage;
  public long respStartTime;
  public long respEndTime;
  public long firstTokenTime;
  public long startTime;
  public RequestStatusType requestStatus;
  public int completionTokens;
  /**
   * The constructor does not set this, so it stays 0 unless assigned after construction.
   */
  public int promptTokens;
  public int attemptNumber;
  public String prompt;
}
