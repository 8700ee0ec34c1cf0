/*
 * Describes one function's place in a call chain by ID: the function itself, the functions called
 * before it and the functions it calls. Instances start with empty lists, whether from the
 * no-argument constructor or from a builder where a list was never set, and merge folds another
 * instance's lists into this one without duplicates. Setters return this instance, so calls can be
 * chained. Equality and hashing use the ID and both lists in order.
 */
package com.huawei.snap.chat.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * @Description: 函数链调用数据信息对象，包含当前函数id、当前函数前调用的函数Id，当前函数内调用的函数Id
 */
public class FunctionChainById {
    //当前函数id
    private String currentFunctionId;
    //当前函数前调用的函数Id
    private List<String> formerFunctionIds;
    //当前函数内调用的函数Id
    private List<String> subFunctionIds;

    /**
     * 合并另一个 FunctionChain 对象
     * 规则：
     * 1. currentFunctionId 不合并
     * 2. formerFunctionIds 去重合并
     * 3. subFunctionIds 去重合并
     */
    public void merge(FunctionChainById other) {
        // A null argument leaves this object as it was.
        if (other == null) {
            return;
        }

        // 合并 formerFunctionIds（去重）
        if (this.formerFunctionIds == null) {
            // A null list is replaced by an empty one first, so the set below always has a source.
            this.formerFunctionIds = new ArrayList<>();
        }
        // LinkedHashSet keeps first-seen order and drops repeats, including repeats already in
        // this list, e.g. this [a, b, a] merged with other [b, c] gives [a, b, c].
        Set<String> formerSet = new LinkedHashSet<>(this.formerFunctionIds);
        if (other.getFormerFunctionIds() != null) {
            formerSet.addAll(other.getFormerFunctionIds());
        }
        // The field is replaced with a new list, so a caller still holding the old list object
        // does not see the merged result.
        this.formerFunctionIds = new ArrayList<>(formerSet);

        // 合并 subFunctionIds（去重）
        if (this.subFunctionIds == null) {
            // The same null-to-empty step as above, applied to the called-function list.
            this.subFunctionIds = new ArrayList<>();
        }
        Set<String> subSet = new LinkedHashSet<>(this.subFunctionIds);
        if (other.getSubFunctionIds() != null) {
            subSet.addAll(other.getSubFunctionIds());
        }
        // After merge both lists are non-null and free of duplicates, even when other was this
        // object itself.
        this.subFunctionIds = new ArrayList<>(subSet);
    }

    /**
     * Returns a new list on each call, so instances never share a default list.
     */
    private static List<String> defaultFormerFunctionIds() {
        return new ArrayList<>();
    }

    private static List<String> defaultSubFunctionIds() {
        return new ArrayList<>();
    }


    public static FunctionChainByIdBuilder builder() {
        return new FunctionChainByIdBuilder();
    }

    public String getCurrentFunctionId() {
        return this.currentFunctionId;
    }

    public List<String> getFormerFunctionIds() {
        return this.formerFunctionIds;
    }

    public List<String> getSubFunctionIds() {
        return this.subFunctionIds;
    }

    /**
     * Unlike plain setters this returns this, allowing chained calls.
     */
    public FunctionChainById setCurrentFunctionId(String currentFunctionId) {
        this.currentFunctionId = currentFunctionId;
        return this;
    }

    /**
     * Stores the given reference as is; passing null here undoes the empty-list default until
     * merge runs.
     */
    public FunctionChainById setFormerFunctionIds(List<String> formerFunctionIds) {
        this.formerFunctionIds = formerFunctionIds;
        return this;
    }

    public FunctionChainById setSubFunctionIds(List<String> subFunctionIds) {
        this.subFunctionIds = subFunctionIds;
        return this;
    }

    /**
     * Lists compare element by element in order, so [a, b] and [b, a] differ, as do a null list
     * and an empty one.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FunctionChainById)) return false;
        final FunctionChainById other = (FunctionChainById) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$currentFunctionId = this.getCurrentFunctionId();
        final Object other$currentFunctionId = other.getCurrentFunctionId();
        if (this$currentFunctionId == null ? other$currentFunctionId != null : !this$currentFunctionId.equals(other$currentFunctionId))
            return false;
        final Object this$formerFunctionIds = this.getFormerFunctionIds();
        final Object other$formerFunctionIds = other.getFormerFunctionIds();
        if (this$formerFunctionIds == null ? other$formerFunctionIds != null : !this$formerFunctionIds.equals(other$formerFunctionIds))
            return false;
        final Object this$subFunctionIds = this.getSubFunctionIds();
        final Object other$subFunctionIds = other.getSubFunctionIds();
        if (this$subFunctionIds == null ? other$subFunctionIds != null : !this$subFunctionIds.equals(other$subFunctionIds))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FunctionChainById;
    }

    /**
     * For a default-built object the ID is null and both lists are empty with hash code 1, giving
     * 1, then 1 * 59 + 43 = 102, then 102 * 59 + 1 = 6019, then 6019 * 59 + 1 = 355122.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $currentFunctionId = this.getCurrentFunctionId();
        result = result * PRIME + ($currentFunctionId == null ? 43 : $currentFunctionId.hashCode());
        final Object $formerFunctionIds = this.getFormerFunctionIds();
        result = result * PRIME + ($formerFunctionIds == null ? 43 : $formerFunctionIds.hashCode());
        final Object $subFunctionIds = this.getSubFunctionIds();
        result = result * PRIME + ($subFunctionIds == null ? 43 : $subFunctionIds.hashCode());
        return result;
    }

    public String toString() {
        return "FunctionChainById(currentFunctionId=" + this.getCurrentFunctionId() + ", formerFunctionIds=" + this.getFormerFunctionIds() + ", subFunctionIds=" + this.getSubFunctionIds() + ")";
    }

    /**
     * Starts both lists as new empty lists, while currentFunctionId stays null.
     */
    public FunctionChainById() {
        this.formerFunctionIds = FunctionChainById.defaultFormerFunctionIds();
        this.subFunctionIds = FunctionChainById.defaultSubFunctionIds();
    }

    /**
     * Stores the given lists as is, null included, so this path can create an object whose lists
     * are null.
     */
    public FunctionChainById(final String currentFunctionId, final List<String> formerFunctionIds, final List<String> subFunctionIds) {
        this.currentFunctionId = currentFunctionId;
        this.formerFunctionIds = formerFunctionIds;
        this.subFunctionIds = subFunctionIds;
    }

    public static class FunctionChainByIdBuilder {
        private String currentFunctionId;
        /**
         * The set flags tell "never set" apart from "set to null": only an unset list gets the
         * empty default in build.
         */
        private boolean formerFunctionIds$set;
        private List<String> formerFunctionIds$value;
        private boolean subFunctionIds$set;
        private List<String> subFunctionIds$value;

        FunctionChainByIdBuilder() {
        }

        public FunctionChainByIdBuilder currentFunctionId(final String currentFunctionId) {
            this.currentFunctionId = currentFunctionId;
            return this;
        }

        /**
         * Marks the list as set even when the argument is null, so build then keeps null.
         */
        public FunctionChainByIdBuilder formerFunctionIds(final List<String> formerFunctionIds) {
            this.formerFunctionIds$value = formerFunctionIds;
            this.formerFunctionIds$set = true;
            return this;
        }

        public FunctionChainByIdBuilder subFunctionIds(final List<String> subFunctionIds) {
            this.subFunctionIds$value = subFunctionIds;
            this.subFunctionIds$set = true;
            return this;
        }

        /**
         * Unset lists get a new empty list on each build, so two objects from one builder never
         * share a default list.
         */
        public FunctionChainById build() {
            List<String> formerFunctionIds$value = this.formerFunctionIds$value;
            if (!this.formerFunctionIds$set) {
                formerFunctionIds$value = FunctionChainById.defaultFormerFunctionIds();
            }
            List<String> subFunctionIds$value = this.subFunctionIds$value;
            if (!this.subFunctionIds$set) {
                subFunctionIds$value = FunctionChainById.defaultSubFunctionIds();
            }
            return new FunctionChainById(this.currentFunctionId, formerFunctionIds$value, subFunctionIds$value);
        }

        /**
         * Prints the pending list values, showing null for lists not yet set even though build
         * would give them empty defaults.
         */
        public String toString() {
            return "FunctionChainById.FunctionChainByIdBuilder(currentFunctionId=" + this.currentFunctionId + ", formerFunctionIds$value=" + this.formerFunctionIds$value + ", subFunctionIds$value=" + this.subFunctionIds$value + ")";
        }
    }
}
