/*
 * Holds two string sets and a row number on top of the state inherited from CollectPathReturn. Its
 * equality and hashing combine the parent's result with these three fields. Getters and setters
 * pass the sets by reference rather than copying them. A caller that adds to a returned set
 * therefore changes this object's equality and hash.
 */
package com.huawei.utcore.cxx.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * CollectPaths
 *
 */
public class CollectPaths extends CollectPathReturn {
    /**
     * Starts as an empty set, so an instance built with the no-argument constructor can be read
     * and added to without a null check. The full constructor or a setter can still replace it
     * with null.
     */
    private Set<String> gmockTemplateSet = new HashSet<>();
    private Set<String> cppStubTemplateSet = new HashSet<>();
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int row;

    /**
     * CollectPaths.
     *
     * @param gmockTemplateSet gmockTemplateSet
     * @param cppStubTemplateSet cppStubTemplateSet
     * @param row row
     */
    public CollectPaths(Set<String> gmockTemplateSet, Set<String> cppStubTemplateSet, int row) {
        // Stores the caller's sets themselves, so later changes made through the caller's
        // references show up here and in equals and hashCode.
        this.gmockTemplateSet = gmockTemplateSet;
        this.cppStubTemplateSet = cppStubTemplateSet;
        this.row = row;
    }

    /**
     * CollectPaths.
     */
    public CollectPaths() {}

    /**
     * getGmockTemplateSet.
     *
     * @return this.gmockTemplateSet
     */
    public Set<String> getGmockTemplateSet() {
        return this.gmockTemplateSet;
    }

    /**
     * getCppStubTemplateSet.
     *
     * @return this.cppStubTemplateSet
     */
    public Set<String> getCppStubTemplateSet() {
        return this.cppStubTemplateSet;
    }

    /**
     * getRow.
     *
     * @return this.row
     */
    public int getRow() {
        return this.row;
    }

    /**
     * setGmockTemplateSet.
     *
     * @param gmockTemplateSet gmockTemplateSet
     */
    public void setGmockTemplateSet(Set<String> gmockTemplateSet) {
        this.gmockTemplateSet = gmockTemplateSet;
    }

    /**
     * setCppStubTemplateSet.
     *
     * @param cppStubTemplateSet cppStubTemplateSet
     */
    public void setCppStubTemplateSet(Set<String> cppStubTemplateSet) {
        this.cppStubTemplateSet = cppStubTemplateSet;
    }

    /**
     * setRow.
     *
     * @param row row
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * toString.
     *
     * @return String
     */
    public String toString() {
        return "CollectPaths(gmockTemplateSet=" + this.getGmockTemplateSet()
                + ", cppStubTemplateSet=" + this.getCppStubTemplateSet()
                + ", row=" + this.getRow() + ")";
    }

    /**
     * equals.
     *
     * @param o o
     * @return boolean
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CollectPaths)) {
            return false;
        } else {
            CollectPaths other = (CollectPaths) o;
            // canEqual lets a subclass that overrides it refuse to equal a plain CollectPaths, so
            // the answer is the same whichever object equals is called on.
            if (!other.canEqual(this)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else if (this.getRow() != other.getRow()) {
                return false;
            } else {
                // Breaking out of the block means the sets match, and falling through to the
                // return means they differ. A null set matches only another null, so a null set
                // and an empty set are unequal.
                label47:
                {
                    Object this$gmockTemplateSet = this.getGmockTemplateSet();
                    Object other$gmockTemplateSet = other.getGmockTemplateSet();
                    if (this$gmockTemplateSet == null) {
                        if (other$gmockTemplateSet == null) {
                            break label47;
                        }
                    } else if (this$gmockTemplateSet.equals(other$gmockTemplateSet)) {
                        break label47;
                    }
                    return false;
                }
                Object this$cppStubTemplateSet = this.getCppStubTemplateSet();
                Object other$cppStubTemplateSet = other.getCppStubTemplateSet();
                if (this$cppStubTemplateSet == null) {
                    if (!(other$cppStubTemplateSet == null)) {
                        return false;
                    }
                } else if (!this$cppStubTemplateSet.equals(other$cppStubTemplateSet)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * canEqual.
     *
     * @param other other
     * @return boolean
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CollectPaths;
    }

    /**
     * hashCode.
     *
     * @return int
     */
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        // Worked example: with a parent hash of 1, row 2 and both sets null, result goes from 1 to
        // 1*59+2=61. It then becomes 61*59+43=3642, and finally 3642*59+43=214921. For larger
        // values the int arithmetic wraps around silently.
        result = result * 59 + this.getRow();
        Object $gmockTemplateSet = this.getGmockTemplateSet();
        // 43 stands for null, while an empty HashSet hashes to 0. Null and empty sets therefore
        // hash differently, just as equals treats them as different.
        result = result * 59 + ($gmockTemplateSet == null ? 43 : $gmockTemplateSet.hashCode());
        Object $cppStubTemplateSet = this.getCppStubTemplateSet();
        result = result * 59 + ($cppStubTemplateSet == null ? 43 : $cppStubTemplateSet.hashCode());
        return result;
    }
}
