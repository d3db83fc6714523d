/*
 * Stand-in for a type of the interpreter host, under the host's obfuscated
 * names as ch.ralleren.jms.selector.ReflectiveMetaObject uses them. The host
 * is outside code that no package registry serves and is not rebuilt; this
 * file holds only the members the meta object and the example use.
 */
package com.metamata.dj.interpreter;

import java.util.Hashtable;

public class O01337 {
    public OO203 O05233;
    public int index;
    public int[] O05236;
    public boolean O05234;

    private static Hashtable byClassName = new Hashtable();

    public O01337(String name, int index, int[] types, boolean specific) {
        O05233 = new OO391();
        O05233.O0746 = name;
        this.index = index;
        O05236 = types;
        O05234 = specific;
        byClassName.put(name, this);
    }

    public static O01337 O05219(Object o) {
        return (O01337) byClassName.get(o.getClass().getName());
    }
}
