/*
 * Base for coverage suite listeners that owns one Disposable, which is disposed once coverage has
 * been gathered. Subclasses supply the hooks run before and after a suite is chosen. Equality,
 * hash code and text form depend only on that Disposable.
 */
package com.huawei.utcore.java.listener;

import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.CoverageSuiteListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import org.jetbrains.annotations.NotNull;

/**
 * 覆盖率监听器
 */
public abstract class CoverageListener implements CoverageSuiteListener {
    /**
     * Disposable {@link Disposable}
     */
    private Disposable disposable = Disposer.newDisposable("CoverageListener");


    /**
     * Disposes this Disposable together with any children registered under it through Disposer; it
     * is not replaced, so getDisposable afterwards returns the disposed one.
     */
    @Override
    public void coverageGathered(@NotNull CoverageSuite suite) {
        Disposer.dispose(disposable);
    }

    /**
     * 选择覆盖运行前执行
     */
    public abstract void beforeSuiteChosen();

    /**
     * 选择覆盖运行后执行
     */
    public abstract void afterSuiteChosen();

    /**
     * getDisposable
     *
     * @return Disposable
     */
    public Disposable getDisposable() {
        return this.disposable;
    }

    /**
     * setDisposable
     *
     * @param disposable {@link CoverageListener#disposable}
     */
    public void setDisposable(Disposable disposable) {
        // Replaces the object that coverageGathered will dispose; equals and hashCode change with
        // it.
        this.disposable = disposable;
    }

    /**
     * equals
     *
     * @param o Object
     * @return boolean
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CoverageListener)) {
            return false;
        } else {
            CoverageListener other = (CoverageListener) o;
            // canEqual lets a subclass that overrides it refuse equality with plain
            // CoverageListener instances, keeping equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$disposable;
                Object other$disposable;
                this$disposable = this.getDisposable();
                other$disposable = other.getDisposable();
                // Two null Disposables count as equal.
                if (this$disposable == null) {
                    if (other$disposable != null) {
                        return false;
                    }
                } else if (!this$disposable.equals(other$disposable)) {
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * canEqual
     *
     * @param other Object
     * @return boolean
     */
    protected boolean canEqual(Object other) {
        return other instanceof CoverageListener;
    }

    /**
     * hashCode
     *
     * @return int
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object disposable = this.getDisposable();
        // Starts at 1 and multiplies by 59, using 43 when the Disposable is null: a null
        // Disposable gives 1 * 59 + 43 = 102.
        result = result * PRIME + (disposable == null ? 43 : disposable.hashCode());
        return result;
    }

    /**
     * toString
     *
     * @return String
     */
    public String toString() {
        return "CoverageListener(disposable=" + this.getDisposable() + ")";
    }
}
