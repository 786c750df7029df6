/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject: a module that Python.getModule named, or the
 * str() of a value that a call in the Python child process returned (see Python.java here).
 */
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String module;
    private final String text;

    PyObject(Python python, String module, String text) {
        this.python = python;
        this.module = module;
        this.text = text;
    }

    /** Calls the module's function key in the Python child process; null stands for None. */
    public PyObject callAttr(String key, Object... args) {
        String value = python.call(module, key, args);
        return value == null ? null : new PyObject(python, null, value);
    }

    @Override
    public String toString() {
        return text;
    }
}
