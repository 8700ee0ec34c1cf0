/*
 * Value object for one completion request: force, refresh, proactive-trigger and accept flags plus
 * a trigger-type string. Code outside the package can create it only through the nested builder
 * and read it only through the getters. The fields are package-private and non-final, so code in
 * the same package can still change them after build.
 */
package com.huawei.snap.code.completions.model;

public class CompletionParams {
    // 是否强制
    boolean force;
    // 是否刷新
    boolean refresh;
    // 是否主动补全
    boolean proactivelyTrigger;

    boolean whetherAccept;


    /**
     * Plain String rather than CodeTriggerType, so no value is checked; it is null when the
     * builder never set it.
     */
    String triggerType;

    CompletionParams(boolean force, boolean refresh, boolean proactivelyTrigger, boolean whetherAccept, String triggerType) {
        this.force = force;
        this.refresh = refresh;
        this.proactivelyTrigger = proactivelyTrigger;
        this.whetherAccept = whetherAccept;
        this.triggerType = triggerType;
    }

    public static CompletionParamsBuilder builder() {
        return new CompletionParamsBuilder();
    }

    public boolean isForce() {
        return this.force;
    }

    public boolean isRefresh() {
        return this.refresh;
    }

    public boolean isProactivelyTrigger() {
        return this.proactivelyTrigger;
    }

    public boolean isWhetherAccept() {
        return this.whetherAccept;
    }

    public String getTriggerType() {
        return this.triggerType;
    }

    /**
     * Fluent builder in which each setter stores its argument and returns this, so calls chain.
     * Unset fields keep Java defaults; for example, builder().force(true).build() yields
     * force=true, refresh=false, proactivelyTrigger=false, whetherAccept=false and
     * triggerType=null.
     */
    public static class CompletionParamsBuilder {
        private boolean force;
        private boolean refresh;
        private boolean proactivelyTrigger;
        private boolean whetherAccept;
        private String triggerType;

        CompletionParamsBuilder() {
        }

        public CompletionParamsBuilder force(boolean force) {
            this.force = force;
            return this;
        }

        public CompletionParamsBuilder refresh(boolean refresh) {
            this.refresh = refresh;
            return this;
        }

        public CompletionParamsBuilder proactivelyTrigger(boolean proactivelyTrigger) {
            this.proactivelyTrigger = proactivelyTrigger;
            return this;
        }

        public CompletionParamsBuilder whetherAccept(boolean whetherAccept) {
            this.whetherAccept = whetherAccept;
            return this;
        }

        public CompletionParamsBuilder triggerType(String triggerType) {
            this.triggerType = triggerType;
            return this;
        }

        /**
         * Copies the current values into a fresh instance, so reusing the builder afterwards does
         * not alter objects already built.
         */
        public CompletionParams build() {
            return new CompletionParams(this.force, this.refresh, this.proactivelyTrigger, this.whetherAccept, this.triggerType);
        }

        /**
         * Describes the builder's pending values, not those of a built CompletionParams.
         */
        @Override
        public String toString() {
            return "CompletionParams.CompletionParamsBuilder(force=" + this.force + ", refresh=" + this.refresh + ", proactivelyTrigger=" + this.proactivelyTrigger + ", whetherAccept=" + this.whetherAccept + ", triggerType=" + this.triggerType + ")";
        }
    }
}
