/*
 * PropertyList is checked against the JMS property conversion rules: which getter reads which
 * stored type and which reads throw IBusJMSPropertyNotAccessibleException. Also checked are
 * not-found lookups, and byte slices being copied, bounds-checked, compared by content and
 * surviving serialisation.
 */
package ch.ralleren.jms.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.ralleren.jms.IBusJMSBadArraySliceException;
import ch.ralleren.jms.IBusJMSPropertyNotAccessibleException;
import ch.ralleren.jms.IBusJMSPropertyNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PropertyListTest {

    @Test
    public void valuesReadBackThroughTheJmsConversions() throws Exception {
        PropertyList p = new PropertyList("props");
        p.setByte("b", (byte) 7);
        p.setInt("i", 70000);
        p.setFloat("f", 1.5f);
        p.setString("n", "12");
        p.setString("t", "TRUE");

        // widening: byte -> short and float -> double
        assertEquals(7, p.getShort("b"));
        // A delta of 0 works because 1.5 is exact in both float and double.
        assertEquals(1.5, p.getDouble("f"), 0);
        // strings parse into integers, floating point numbers and booleans
        assertEquals(12L, p.getLong("n"));
        // "12" must also parse as a floating point number.
        assertEquals(12.0f, p.getFloat("n"), 0);
        // Upper case "TRUE" must still read as true.
        assertTrue(p.getBoolean("t"));
        // anything reads as a string
        assertEquals("70000", p.getString("i"));
    }

    @Test
    public void conversionsTheSpecForbidsAreNotAccessible() throws Exception {
        PropertyList p = new PropertyList("props");
        p.setInt("i", 1);
        p.setDouble("d", 1.0);
        p.setBoolean("z", true);
        p.setString("c", "x");
        // Each pair is a read the table forbids: int to short and double to float both narrow;
        // boolean and int do not convert either way; a String does not become a char; an int does
        // not become byte[].
        String[][] forbidden = {
            { "i", "short" }, { "d", "float" },
            { "z", "int" }, { "i", "boolean" }, { "c", "char" }, { "i", "byte[]" }
        };
        for (String[] f : forbidden) {
            try {
                get(p, f[0], f[1]);
                fail(f[0] + " read as " + f[1]);
            } catch (IBusJMSPropertyNotAccessibleException e) {
                // The exception must name the property that was read.
                assertEquals(f[0], e.getKey());
            }
        }
    }

    /**
     * Any type not matched above falls through to getBytes, which is how "byte[]" reaches it.
     */
    private static Object get(PropertyList p, String name, String type) throws Exception {
        if (type.equals("short")) return p.getShort(name);
        if (type.equals("float")) return p.getFloat(name);
        if (type.equals("int")) return p.getInt(name);
        if (type.equals("boolean")) return p.getBoolean(name);
        if (type.equals("char")) return p.getChar(name);
        return p.getBytes(name);
    }

    @Test
    public void missingNamesAndClearedListsAreNotFound() throws Exception {
        PropertyList p = new PropertyList("props");
        p.setInt("i", 1);
        assertTrue(p.propertyExists("i"));
        // After clearing, a name that existed is reported as not found, just like one never set.
        p.clearProperties();
        assertFalse(p.propertyExists("i"));
        try {
            p.getInt("i");
            fail();
        } catch (IBusJMSPropertyNotFoundException expected) {
        }
        try {
            p.getString("other");
            fail();
        } catch (IBusJMSPropertyNotFoundException expected) {
        }
    }

    @Test
    public void byteSlicesAreCopiedAndCheckedAndCompareByContent() throws Exception {
        byte[] data = { 1, 2, 3, 4, 5 };
        PropertyList p = new PropertyList("body");
        p.setBytes("all", data);
        // Offset 1 and length 3 select data[1..3], which is { 2, 3, 4 }.
        p.setBytes("part", data, 1, 3);
        // Changing the source after both calls leaves "part" and "all" unchanged, which shows that
        // each was copied.
        data[2] = 9;
        assertArrayEquals(new byte[] { 2, 3, 4 }, p.getBytes("part"));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, p.getBytes("all"));

        // Against a length of 5, these fail as follows: a negative offset; offset 5, which leaves
        // no bytes; length 0; and 2 + 4 = 6, which runs past the end.
        int[][] bad = { { -1, 1 }, { 5, 1 }, { 0, 0 }, { 2, 4 } };
        for (int[] b : bad) {
            try {
                p.setBytes("bad", data, b[0], b[1]);
                fail("offset " + b[0] + " length " + b[1]);
            } catch (IBusJMSBadArraySliceException expected) {
            }
        }
        // A rejected slice stores nothing under its name.
        assertFalse(p.propertyExists("bad"));

        PropertyList q = new PropertyList("body");
        q.setBytes("all", new byte[] { 1, 2, 3, 4, 5 });
        q.setBytes("part", new byte[] { 2, 3, 4 });
        // Equality and hashing go by array contents, not array identity.
        assertEquals(p, q);
        assertTrue(new HashSet<PropertyList>(Arrays.asList(p)).contains(q));
        q.setBytes("part", new byte[] { 2, 3, 5 });
        // Changing one byte, 4 to 5, is enough to make the lists unequal.
        assertFalse(p.equals(q));

        // a list survives serialisation with its byte arrays intact
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectOutputStream(bos).writeObject(p);
        // Reading the serialised bytes back must give a list equal to p, byte arrays included.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        assertEquals(p, copy);
    }
}
