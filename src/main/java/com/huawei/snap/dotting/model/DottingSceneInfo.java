/*
 * Lists scene constants, each with a string returned by getSceneInfo.
 */
package com.huawei.snap.dotting.model;

public enum DottingSceneInfo {
  ESPACE("ESPACE"),
  MOVE_CARET("MOVE_CARET"),
  CHANGE_DOCUMENT("CHANGE_DOCUMENT"),
  /**
   * Its string is SLECTION_CHANGED, so name() and getSceneInfo() differ only for this constant.
   */
  CHANGE_SLECTION("SLECTION_CHANGED"),
  TAB_ACCEPT("TAB_ACCEPT");

  private String sceneInfo;

  DottingSceneInfo(String sceneInfo){
    this.sceneInfo = sceneInfo;
  }

  public String getSceneInfo() {
    return sceneInfo;
  }
}
