/*
 * Stand-in for a type of the interpreter host, under the host's obfuscated
 * names as ch.ralleren.jms.selector.ReflectiveMetaObject uses them. The host
 * is outside code that no package registry serves and is not rebuilt; this
 * file holds only the members the meta object and the example use.
 */
package com.metamata.dj.store;

public interface O05230 {
    void OO300(Object o, OO207 frame, int index);

    void getField(Object o, OO207 frame, int index);
}
