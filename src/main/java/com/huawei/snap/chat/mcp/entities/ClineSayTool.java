/*
 * Describes one tool action reported in chat as a Lombok bean that Jackson reads and writes, with
 * each field under a key equal to its name. The tool kind is an enum whose constants map to
 * camelCase strings through a map built when the enum class loads.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Data;
import lombok.ToString;

import java.util.HashMap;
import java.util.Map;

@Data
@ToString
public class ClineSayTool {
  @JsonProperty("tool")
  private ClineSayToolType tool;

  @JsonProperty("path")
  private String path;

  @JsonProperty("diff")
  private String diff;

  @JsonProperty("content")
  private String content;

  @JsonProperty("regex")
  private String regex;

  @JsonProperty("filePattern")
  private String filePattern;

  /**
   * Each constant carries its camelCase wire form, and toString returns it, so READ_FILE is
   * written as "readFile".
   */
  public enum ClineSayToolType {
    EDITED_EXISTING_FILE("editedExistingFile"),
    NEW_FILE_CREATED("newFileCreated"),
    READ_FILE("readFile"),
    LIST_FILES_TOP_LEVEL("listFilesTopLevel"),
    LIST_FILES_RECURSIVE("listFilesRecursive"),
    LIST_CODE_DEFINITION_NAMES("listCodeDefinitionNames"),
    SEARCH_FILES("searchFiles");

    private final String value;
    private static final Map<String, ClineSayToolType> valueMap = new HashMap<>();

    static {
      // Fills the lookup map once at class load, so fromValue becomes a single hash lookup by wire
      // string.
      for (ClineSayToolType type : ClineSayToolType.values()) {
        valueMap.put(type.value, type);
      }
    }

    ClineSayToolType(String value) {
      this.value = value;
    }

    @JsonCreator
    public static ClineSayToolType fromValue(String value) {
      // Null throws, but a string with no matching constant, such as "deleteFile", returns null
      // instead of failing.
      if (value == null) {
        throw new IllegalArgumentException("Value cannot be null");
      }
      return valueMap.get(value);
    }

    @Override
    @JsonValue
    public String toString() {
      return value;
    }
  }
}
