package ch.ralleren.ibus.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns stack traces into text.
 */
public class StacktraceHelper {
    /**
     * Returns the stack trace of <code>t</code> as a String.
     */
    public static String printStacktrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flush so all the text is in the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
