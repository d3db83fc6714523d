/*
 * Stand-in for a type of the interpreter host that loads the meta objects
 * (ch.ralleren.ibus.ReflectiveMetaObject). The host is outside code that no
 * package registry serves and is not rebuilt; this file holds only the
 * members the meta objects and the example use.
 */
package com.metamata.dj.interpreter;

import java.util.Hashtable;

/**
 * What the host knows of a class: its meta object, its index in the
 * reflection information, the type codes of its fields, and whether its
 * package brings its own meta object.
 */
public class ClassInfo {
    public MetaObject metaObject;
    public int index;
    public int[] fieldTypes;
    public boolean packageSpecific;

    private static Hashtable byClassName = new Hashtable();

    /** Registers a class; its meta object stays unresolved until the host sets another. */
    public ClassInfo(String className, int index, int[] fieldTypes, boolean packageSpecific) {
        metaObject = new BaseMetaObject();
        metaObject.className = className;
        this.index = index;
        this.fieldTypes = fieldTypes;
        this.packageSpecific = packageSpecific;
        byClassName.put(className, this);
    }

    /** Returns the information of the class of o, or null if it is not registered. */
    public static ClassInfo forObject(Object o) {
        return (ClassInfo) byClassName.get(o.getClass().getName());
    }
}
