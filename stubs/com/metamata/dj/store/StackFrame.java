/*
 * Stand-in for a type of the interpreter host that loads the meta objects
 * (ch.ralleren.ibus.ReflectiveMetaObject). The host is outside code that no
 * package registry serves and is not rebuilt; this file holds only the
 * members the meta objects and the example use.
 */
package com.metamata.dj.store;

/**
 * The interpreter's operand stacks, one per kind of value, each with the
 * index of its top element (-1 when empty).
 */
public class StackFrame {
    public int[] ints;
    public int intTop = -1;
    public long[] longs;
    public int longTop = -1;
    public float[] floats;
    public int floatTop = -1;
    public double[] doubles;
    public int doubleTop = -1;
    public Object[] objects;
    public int objectTop = -1;

    public StackFrame(int size) {
        ints = new int[size];
        longs = new long[size];
        floats = new float[size];
        doubles = new double[size];
        objects = new Object[size];
    }
}
