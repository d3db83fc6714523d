/*
 * Stand-in for a type of the interpreter host that loads the meta objects
 * (ch.ralleren.ibus.ReflectiveMetaObject). The host is outside code that no
 * package registry serves and is not rebuilt; this file holds only the
 * members the meta objects and the example use.
 */
package com.metamata.dj.interpreter;

import com.metamata.dj.store.StackFrame;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Runs the constructors and methods of one class for the interpreter.
 */
public abstract class MetaObject {
    /** True in the process that runs the user's classes. */
    public static boolean inUserProcess = true;

    /** Meta objects of packages, keyed by package prefix ("a.b."). */
    public static Hashtable packageMetaObjects = new Hashtable();

    /** Name of the class this meta object stands for. */
    public String className;

    public abstract Object newInstance(StackFrame frame, int index) throws Throwable;

    public abstract void invokeMethod(Object o, StackFrame frame, int index) throws Throwable;

    public abstract MetaObject resolveMetaObject(ClassInfo type);

    /** Calls method on o with args. */
    public Object invokeReflectively(Object o, Method method, Object[] args) throws Throwable {
        return method.invoke(o, args);
    }
}
