/*
 * Stand-in for a type of the interpreter host, under the host's obfuscated
 * names as ch.ralleren.jms.selector.ReflectiveMetaObject uses them. The host
 * is outside code that no package registry serves and is not rebuilt; this
 * file holds only the members the meta object and the example use.
 */
package com.metamata.dj.store;

public class OO207 {
    public int[] OO273;
    public int OO272 = -1;
    public long[] OO284;
    public int OO283 = -1;
    public float[] OO258;
    public int OO257 = -1;
    public double[] OO245;
    public int OO244 = -1;
    public Object[] OO289;
    public int OO288 = -1;

    public OO207(int size) {
        OO273 = new int[size];
        OO284 = new long[size];
        OO258 = new float[size];
        OO245 = new double[size];
        OO289 = new Object[size];
    }
}
