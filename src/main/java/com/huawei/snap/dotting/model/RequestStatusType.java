/*
 * Request outcomes, each with a getValue string equal to its ordinal written as a digit from 0 to
 * 5.
 */
package com.huawei.snap.dotting.model;

public enum RequestStatusType {

  SUCCESS("0"),

  TIMEOUT("1"),

  CANCEL("2"),

  EXCEPTION("3"),

  IGNORE_GENERATING("4"),

  IGNORE_GENERATED("5");

  private String value;

  RequestStatusType(String value){
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
