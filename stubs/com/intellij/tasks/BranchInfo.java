/*
 * Stand-in for the Tasks plug-in's BranchInfo: a VCS branch bound to a task (name, repository, original branch).
 */
package com.intellij.tasks;

import java.util.Objects;

public class BranchInfo {
    public String name;

    public String repository;

    public boolean original;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BranchInfo)) {
            return false;
        }
        BranchInfo other = (BranchInfo) o;
        return original == other.original && Objects.equals(name, other.name)
            && Objects.equals(repository, other.repository);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, repository, original);
    }
}
