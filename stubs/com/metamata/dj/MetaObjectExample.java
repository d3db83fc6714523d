/*
 * Stand-in that does the interpreter host's part for the two meta objects,
 * with the stand-in host in this folder: it registers a small class,
 * resolves its meta object through each ReflectiveMetaObject, constructs an
 * instance, calls a method with arguments, and gets and sets a field, all
 * through the interpreter's stacks.
 */
package com.metamata.dj;

import com.metamata.dj.interpreter.ClassInfo;
import com.metamata.dj.interpreter.InterpreterSupport;
import com.metamata.dj.interpreter.MetaObject;
import com.metamata.dj.interpreter.O01337;
import com.metamata.dj.interpreter.OO203;
import com.metamata.dj.interpreter.OO410;
import com.metamata.dj.store.O05230;
import com.metamata.dj.store.OO207;
import com.metamata.dj.store.StackFrame;
import com.metamata.dj.store.StoreAccessor;

public class MetaObjectExample {

    /** The class the interpreter reaches through a meta object. */
    public static class Counter {
        public int count;

        public Counter(int start) {
            count = start;
        }

        public long add(int n, long m) {
            count += n;
            return count + m;
        }
    }

    /**
     * Reflection information of Counter: field names, method names (constructors
     * share the method indices), parameter type codes (4 int, 5 long, 8 object),
     * parameter class names (null for primitives), return type codes.
     */
    private static final Object[] COUNTER_INFO = {
        new String[] { "count" },
        new String[] { "<init>", "add" },
        new int[][] { { 4 }, { 4, 5 } },
        new String[][] { { null }, { null, null } },
        new int[] { 8, 5 }
    };
    private static final int[] COUNTER_FIELD_TYPES = { 4 };

    /** Runs Counter through ch.ralleren.ibus.ReflectiveMetaObject; returns sum, count, count after set. */
    public static long[] runReadable() throws Throwable {
        ClassInfo info = new ClassInfo(Counter.class.getName(),
                InterpreterSupport.addReflectionInfo(COUNTER_INFO), COUNTER_FIELD_TYPES, false);
        MetaObject meta = ch.ralleren.ibus.ReflectiveMetaObject.instance.resolveMetaObject(info);
        meta.className = info.metaObject.className;
        info.metaObject = meta;
        StoreAccessor store = (StoreAccessor) meta;

        StackFrame frame = new StackFrame(8);
        frame.ints[frame.intTop + 1] = 5;                  // new Counter(5)
        Object counter = meta.newInstance(frame, 0);
        frame.ints[frame.intTop + 1] = 3;                  // add(3, 4L)
        frame.longs[frame.longTop + 1] = 4L;
        meta.invokeMethod(counter, frame, 1);
        long sum = frame.longs[frame.longTop--];
        store.getField(counter, frame, 0);
        long count = frame.ints[frame.intTop--];
        frame.ints[++frame.intTop] = 42;                   // count = 42
        store.setField(counter, frame, 0);
        frame.intTop--;
        store.getField(counter, frame, 0);
        return new long[] { sum, count, frame.ints[frame.intTop--] };
    }

    /** The same through ch.ralleren.jms.selector.ReflectiveMetaObject. */
    public static long[] runObfuscated() throws Throwable {
        O01337 info = new O01337(Counter.class.getName(),
                OO410.addReflectionInfo(COUNTER_INFO), COUNTER_FIELD_TYPES, false);
        OO203 meta = ch.ralleren.jms.selector.ReflectiveMetaObject.INSTANCE.OO408(info);
        meta.O0746 = info.O05233.O0746;
        info.O05233 = meta;
        O05230 store = (O05230) meta;

        OO207 frame = new OO207(8);
        frame.OO273[frame.OO272 + 1] = 5;
        Object counter = meta.OO223(frame, 0);
        frame.OO273[frame.OO272 + 1] = 3;
        frame.OO284[frame.OO283 + 1] = 4L;
        meta.OO224(counter, frame, 1);
        long sum = frame.OO284[frame.OO283--];
        store.getField(counter, frame, 0);
        long count = frame.OO273[frame.OO272--];
        frame.OO273[++frame.OO272] = 42;
        store.OO300(counter, frame, 0);
        frame.OO272--;
        store.getField(counter, frame, 0);
        return new long[] { sum, count, frame.OO273[frame.OO272--] };
    }

    public static void main(String[] args) throws Throwable {
        long[] r = runReadable();
        System.out.println("ibus.ReflectiveMetaObject: new Counter(5).add(3, 4) = " + r[0]
                + ", count = " + r[1] + ", count after setting 42 = " + r[2]);
        r = runObfuscated();
        System.out.println("jms.selector.ReflectiveMetaObject: new Counter(5).add(3, 4) = " + r[0]
                + ", count = " + r[1] + ", count after setting 42 = " + r[2]);
    }
}
