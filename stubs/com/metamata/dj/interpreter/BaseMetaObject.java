/*
 * Stand-in for a type of the interpreter host that loads the meta objects
 * (ch.ralleren.ibus.ReflectiveMetaObject). The host is outside code that no
 * package registry serves and is not rebuilt; this file holds only the
 * members the meta objects and the example use.
 */
package com.metamata.dj.interpreter;

import com.metamata.dj.store.StackFrame;

/**
 * Meta object of a class the host has not resolved yet: it knows the class
 * name and can do nothing else.
 */
public class BaseMetaObject extends MetaObject {
    public Object newInstance(StackFrame frame, int index) throws Throwable {
        throw new Error("unresolved: " + className);
    }

    public void invokeMethod(Object o, StackFrame frame, int index) throws Throwable {
        throw new Error("unresolved: " + className);
    }

    public MetaObject resolveMetaObject(ClassInfo type) {
        throw new Error("unresolved: " + className);
    }
}
