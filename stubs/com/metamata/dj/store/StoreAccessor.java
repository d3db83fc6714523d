/*
 * Stand-in for a type of the interpreter host that loads the meta objects
 * (ch.ralleren.ibus.ReflectiveMetaObject). The host is outside code that no
 * package registry serves and is not rebuilt; this file holds only the
 * members the meta objects and the example use.
 */
package com.metamata.dj.store;

/**
 * Reads and writes the fields of objects through the interpreter's stacks.
 */
public interface StoreAccessor {
    /** Sets field index of o to the value on top of the stack of its type. */
    void setField(Object o, StackFrame frame, int index);

    /** Pushes the value of field index of o onto the stack of its type. */
    void getField(Object o, StackFrame frame, int index);
}
