/*
 * Stand-in for a type of the interpreter host that loads the meta objects
 * (ch.ralleren.ibus.ReflectiveMetaObject). The host is outside code that no
 * package registry serves and is not rebuilt; this file holds only the
 * members the meta objects and the example use.
 */
package com.metamata.dj.interpreter;

import java.util.Vector;

/**
 * Reflection information of the registered classes, and error reporting.
 */
public class InterpreterSupport {
    private static Vector infos = new Vector();

    /**
     * Registers {field names, method names, parameter type codes, parameter
     * class names, return type codes} of a class and returns its index.
     */
    public static synchronized int addReflectionInfo(Object[] info) {
        infos.addElement(info);
        return infos.size() - 1;
    }

    public static Object[] reflectionInfo(int index) {
        return (Object[]) infos.elementAt(index);
    }

    public static void logError(String message) {
        System.err.println(message);
    }
}
