/*
 * Holds a CV model response read with Jackson. The top-level "det" array becomes a list of
 * SingleResult, and each SingleResult carries its "pred_box" values as untyped objects and its
 * "pixso_item" strings as item ids.
 */
package com.huawei.snap.chat.ux.cvmodel;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * cv模型回参
 */

public class CvResult {
    /**
     * Starts as an empty list, so getResults returns an empty list rather than null when the
     * response has no "det".
     */
    @JsonProperty("det")
    List<SingleResult> results = new ArrayList<>();

    public List<SingleResult> getResults() {
        return results;
    }

    @JsonProperty("det")
    public void setResults(List<SingleResult> results) {
        this.results = results;
    }

    /**
     * 单个结果内存类
     */

    public static class SingleResult {
        @JsonProperty("pred_box")
        private List<Object> cvInformation = new ArrayList<>();

        @JsonProperty("pixso_item")
        private List<String> itemIds;

        public List<Object> getCvInformation() {
            return cvInformation;
        }

        public List<String> getItemIds() {
            return itemIds;
        }

        @JsonProperty("pred_box")
        public void setCvInformation(List<Object> cvInformation) {
            this.cvInformation = cvInformation;
        }

        @JsonProperty("pixso_item")
        public void setItemIds(List<String> itemIds) {
            this.itemIds = itemIds;
        }
    }
}
