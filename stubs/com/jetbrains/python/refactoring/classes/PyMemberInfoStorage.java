/*
 * Stand-in for the Python plug-in's member infos of a class: one per function defined in the class body.
 */
package com.jetbrains.python.refactoring.classes;

import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyElement;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.refactoring.classes.membersManager.PyMemberInfo;

import java.util.ArrayList;
import java.util.List;

public class PyMemberInfoStorage {
    private final PyClass pyClass;

    public PyMemberInfoStorage(PyClass pyClass) {
        this.pyClass = pyClass;
    }

    public List<PyMemberInfo<PyElement>> getClassMemberInfos(PyClass forClass) {
        List<PyMemberInfo<PyElement>> infos = new ArrayList<>();
        // Only methods; the real storage adds fields, superclasses.
        for (PyFunction function : (forClass == null ? pyClass : forClass).getMethods()) {
            infos.add(new PyMemberInfo<>(function));
        }
        return infos;
    }
}
