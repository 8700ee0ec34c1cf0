/*
 * Stand-in for the Python plug-in's PSI element PyDecoratorList.
 */
package com.jetbrains.python.psi;


public interface PyDecoratorList extends PyElement {
    PyDecorator[] getDecorators();

    /** The decorator with that name (the last part of a dotted name counts too), null when there is none. */
    PyDecorator findDecorator(String name);
}
