/*
 * Stand-in for the Python plug-in's member info (a class member as offered by the refactoring dialogs).
 */
package com.jetbrains.python.refactoring.classes.membersManager;

import com.jetbrains.python.psi.PyElement;

public class PyMemberInfo<T extends PyElement> {
    private final T member;

    public PyMemberInfo(T member) {
        this.member = member;
    }

    public T getMember() {
        return member;
    }
}
