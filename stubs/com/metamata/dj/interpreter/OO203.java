/*
 * Stand-in for a type of the interpreter host, under the host's obfuscated
 * names as ch.ralleren.jms.selector.ReflectiveMetaObject uses them. The host
 * is outside code that no package registry serves and is not rebuilt; this
 * file holds only the members the meta object and the example use.
 */
package com.metamata.dj.interpreter;

import com.metamata.dj.store.OO207;

import java.lang.reflect.Method;
import java.util.Hashtable;

public abstract class OO203 {
    public static boolean O01456 = true;

    public static Hashtable O05455 = new Hashtable();

    public String O0746;

    public abstract Object OO223(OO207 frame, int index) throws Throwable;

    public abstract void OO224(Object o, OO207 frame, int index) throws Throwable;

    public abstract OO203 OO408(O01337 type);

    public Object OO413(Object o, Method method, Object[] args) throws Throwable {
        return method.invoke(o, args);
    }
}
