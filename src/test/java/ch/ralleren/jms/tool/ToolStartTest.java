/*
 * The dumper tool runs in a separate JVM, as a user would start it, with this test's classpath.
 * Its combined output is read to the end, and the test checks that the tool printed the licence
 * failure and exited with status 1.
 */
package ch.ralleren.jms.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * No licence file is installed, so a tool started as its user starts it meets the licence check
 * and ends with status 1.
 */
public class ToolStartTest {

    @Test
    public void dumperStopsAtTheLicenceCheck() throws Exception {
        // This uses the same Java installation that runs the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "ch.ralleren.jms.tool.dumper", "-t", "news").redirectErrorStream(true).start();
        // Closing the child's stdin means any read from it gets end of input instead of waiting.
        p.getOutputStream().close();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        // waitFor returns false if the process is still running after 60 seconds.
        assertTrue("tool did not end", p.waitFor(60, TimeUnit.SECONDS));
        String output = out.toString();
        assertTrue(output, output.contains("IBUS LICENSE FAILURE"));
        assertTrue(output, output.contains("License file \"/license.txt\" not found"));
        assertEquals(1, p.exitValue());
    }
}
