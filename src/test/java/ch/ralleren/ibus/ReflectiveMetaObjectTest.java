/*
 * Each scenario runs twice, once on ch.ralleren.ibus.ReflectiveMetaObject with ClassInfo,
 * MetaObject and StackFrame, and once on ch.ralleren.jms.selector.ReflectiveMetaObject with
 * O01337, OO203 and OO207, using the same reflection info array. In both, a class is registered, a
 * meta object is resolved from it, and arguments are placed one slot above the frame's top index
 * before a call picks a member by its index. The checks are that a constructor and a method with
 * arguments give the right numbers, that the target's exception reaches the caller as thrown, and
 * that an unknown member name fails loudly.
 */
package ch.ralleren.ibus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.metamata.dj.MetaObjectExample;
import com.metamata.dj.interpreter.ClassInfo;
import com.metamata.dj.interpreter.InterpreterSupport;
import com.metamata.dj.interpreter.MetaObject;
import com.metamata.dj.interpreter.O01337;
import com.metamata.dj.interpreter.OO203;
import com.metamata.dj.interpreter.OO410;
import com.metamata.dj.store.OO207;
import com.metamata.dj.store.StackFrame;

import org.junit.Test;

/**
 * Both meta objects, ch.ralleren.ibus.ReflectiveMetaObject and
 * ch.ralleren.jms.selector.ReflectiveMetaObject, driven as the interpreter host drives them.
 */
public class ReflectiveMetaObjectTest {

    /**
     * add(3, 4L) returns 12 because count goes from 5 to 5 + 3 = 8 and 8 + 4 = 12.
     */
    @Test
    public void readableMetaObjectConstructsCallsAndReachesFields() throws Throwable {
        // new Counter(5).add(3, 4L) returns 12 and leaves count 8; then count is set to 42
        assertArrayEquals(new long[] { 12, 8, 42 }, MetaObjectExample.runReadable());
    }

    /**
     * Both paths must give the same three numbers.
     */
    @Test
    public void obfuscatedMetaObjectConstructsCallsAndReachesFields() throws Throwable {
        assertArrayEquals(new long[] { 12, 8, 42 }, MetaObjectExample.runObfuscated());
    }

    /**
     * Throwing the text it was given lets a test tell whether the message passed through the meta
     * object unchanged.
     */
    public static class Failing {
        public void fail(String why) {
            throw new IllegalStateException(why);
        }
    }

    /**
     * There are no fields and the members are "<init>" and "fail". The constructor's parameter
     * entries are null, so it takes no arguments. fail takes one parameter of type code 8 with
     * class java.lang.String.
     */
    private static final Object[] FAILING_INFO = {
        new String[0], new String[] { "<init>", "fail" }, new int[][] { null, { 8 } },
        new String[][] { null, { "java.lang.String" } }, new int[] { 8, -1 }
    };

    @Test
    public void exceptionOfTheTargetMethodReachesTheCaller() throws Throwable {
        // addReflectionInfo returns the index at which FAILING_INFO was stored, and the ClassInfo
        // keeps it. The empty array means there are no field type codes.
        ClassInfo info = new ClassInfo(Failing.class.getName(),
                InterpreterSupport.addReflectionInfo(FAILING_INFO), new int[0], false);
        MetaObject meta = ReflectiveMetaObject.instance.resolveMetaObject(info);
        StackFrame frame = new StackFrame(4);
        // Index 0 is "<init>", which takes no arguments, so nothing is pushed before this call.
        Object target = meta.newInstance(frame, 0);
        // The argument goes one slot above objectTop, which is where the call reads it from.
        // MetaObjectExample places int and long arguments the same way.
        frame.objects[frame.objectTop + 1] = "readable";
        try {
            // The catch expects the IllegalStateException itself. A meta object that let the
            // InvocationTargetException from Method.invoke through would fail here.
            meta.invokeMethod(target, frame, 1);
            fail("no exception");
        } catch (IllegalStateException e) {
            assertEquals("readable", e.getMessage());
        }

        // A different message on this path shows that each meta object passed on its own call's
        // exception.
        O01337 ref = new O01337(Failing.class.getName(), OO410.addReflectionInfo(FAILING_INFO), new int[0], false);
        OO203 meta2 = ch.ralleren.jms.selector.ReflectiveMetaObject.INSTANCE.OO408(ref);
        OO207 stack = new OO207(4);
        Object target2 = meta2.OO223(stack, 0);
        stack.OO289[stack.OO288 + 1] = "obfuscated";
        try {
            meta2.OO224(target2, stack, 1);
            fail("no exception");
        } catch (IllegalStateException e) {
            assertEquals("obfuscated", e.getMessage());
        }
    }

    /**
     * The field and the method are both named "absent", which Failing lacks, so the lookup cannot
     * succeed. The method has an empty parameter list.
     */
    private static final Object[] MISSING_INFO = {
        new String[] { "absent" }, new String[] { "absent" }, new int[][] { {} },
        new String[][] { {} }, new int[] { -1 }
    };

    @Test
    public void missingMembersAreThrownNotSwallowed() throws Throwable {
        // The single field type code 4 is the int code, given for the one "absent" field.
        ClassInfo info = new ClassInfo(Failing.class.getName(),
                InterpreterSupport.addReflectionInfo(MISSING_INFO), new int[] { 4 }, false);
        // The cast is needed because getField is called on the ibus class, and MetaObject declares
        // no getField.
        ReflectiveMetaObject meta = (ReflectiveMetaObject) ReflectiveMetaObject.instance.resolveMetaObject(info);
        try {
            // NoSuchMethodException is checked, so it can only arrive here if the meta object
            // rethrows the lookup failure.
            meta.invokeMethod(new Failing(), new StackFrame(4), 0);
            fail("missing method swallowed");
        } catch (NoSuchMethodException expected) {
        }
        try {
            // Any RuntimeException counts, since only a silent return is ruled out.
            meta.getField(new Failing(), new StackFrame(4), 0);
            fail("missing field swallowed");
        } catch (RuntimeException expected) {
        }

        // Only the method lookup is checked on the jms.selector path.
        O01337 ref = new O01337(Failing.class.getName(), OO410.addReflectionInfo(MISSING_INFO), new int[] { 4 }, false);
        OO203 meta2 = ch.ralleren.jms.selector.ReflectiveMetaObject.INSTANCE.OO408(ref);
        try {
            meta2.OO224(new Failing(), new OO207(4), 0);
            fail("missing method swallowed");
        } catch (NoSuchMethodException expected) {
        }
    }
}
