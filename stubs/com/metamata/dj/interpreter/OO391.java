/*
 * Stand-in for a type of the interpreter host, under the host's obfuscated
 * names as ch.ralleren.jms.selector.ReflectiveMetaObject uses them. The host
 * is outside code that no package registry serves and is not rebuilt; this
 * file holds only the members the meta object and the example use.
 */
package com.metamata.dj.interpreter;

import com.metamata.dj.store.OO207;

public class OO391 extends OO203 {
    public Object OO223(OO207 frame, int index) throws Throwable {
        throw new Error("unresolved: " + O0746);
    }

    public void OO224(Object o, OO207 frame, int index) throws Throwable {
        throw new Error("unresolved: " + O0746);
    }

    public OO203 OO408(O01337 type) {
        throw new Error("unresolved: " + O0746);
    }
}
