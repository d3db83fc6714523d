/*
 * Stand-in for a type of the interpreter host, under the host's obfuscated
 * names as ch.ralleren.jms.selector.ReflectiveMetaObject uses them. The host
 * is outside code that no package registry serves and is not rebuilt; this
 * file holds only the members the meta object and the example use.
 */
package com.metamata.dj.interpreter;

import java.util.Vector;

public class OO410 {
    private static Vector infos = new Vector();

    public static synchronized int addReflectionInfo(Object[] info) {
        infos.addElement(info);
        return infos.size() - 1;
    }

    public static Object[] O01343(int index) {
        return (Object[]) infos.elementAt(index);
    }

    public static void O05203(String message) {
        System.err.println(message);
    }
}
