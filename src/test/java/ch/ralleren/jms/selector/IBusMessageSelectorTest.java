/*
 * Selectors are parsed by IBusMessageSelector and evaluated against a proxy Message. Malformed
 * selectors must throw InvalidSelectorException from the constructor. MsgSelScanner is run on its
 * own to fix the kind number and image of each token.
 */
package ch.ralleren.jms.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.metamata.parse.ScanError;
import com.metamata.parse.Scanner;
import com.metamata.parse.Token;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import org.junit.Test;

/**
 * Every operator node asks for the selector's Log, which meets the licence check, so only
 * selectors without operators are parsed and evaluated here.
 */
public class IBusMessageSelectorTest {

    /**
     * The proxy answers only propertyExists and getObjectProperty from the map. Any other Message
     * call throws, so evaluation must use nothing else.
     */
    private static Message messageWith(final Map<String, Object> properties) {
        return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(),
                new Class[] { Message.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("propertyExists")) {
                            // containsKey makes a key that maps to null still count as present.
                            return properties.containsKey(args[0]);
                        }
                        if (m.getName().equals("getObjectProperty")) {
                            return properties.get(args[0]);
                        }
                        throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    @Test
    public void selectorsWithoutOperatorsAreParsedAndEvaluated() throws Exception {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("urgent", Boolean.TRUE);
        Message m = messageWith(props);

        // The literals ignore case, surrounding spaces and redundant parentheses. A bare
        // identifier evaluates to the property's boolean value.
        assertTrue(new IBusMessageSelector("TRUE").select(m));
        assertFalse(new IBusMessageSelector(" false ").select(m));
        assertTrue(new IBusMessageSelector("((true))").select(m));
        assertTrue(new IBusMessageSelector("urgent").select(m));
    }

    @Test
    public void malformedSelectorsAreRejected() {
        // Each of these must fail in the constructor, before any message is seen.
        String[] malformed = {
            "",                        // empty selector
            "a =",                     // missing operand at the end of input
            "a b",                     // trailing token
            "'abc",                    // unterminated string
            "a # b",                   // unknown character
            "a LIKE 'x%' ESCAPE 'ab'"  // ESCAPE not one character
        };
        for (String s : malformed) {
            try {
                new IBusMessageSelector(s);
                fail("accepted: " + s);
            } catch (InvalidSelectorException expected) {
            }
        }
    }

    /**
     * The helper writes "kind:image" for each token until kind 0 marks the end of input.
     */
    private static String scan(String selector) {
        Scanner scanner = MsgSelScanner.createNewScanner(new StringReader(selector));
        StringBuilder sb = new StringBuilder();
        for (Token t = scanner.getNextToken(); t.kind != 0; t = scanner.getNextToken()) {
            sb.append(t.kind).append(':').append(t.image).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void scannerFindsTheLongestTokenOfEachKind() {
        // Keywords match in any case and take kinds 7 to 17 in this order, while the image keeps
        // the input's case.
        assertEquals("7:and 8:Between 9:ESCAPE 10:False 11:in 12:IS 13:like 14:NOT 15:null 16:Or 17:true",
                scan("and Between ESCAPE False in IS like NOT null Or true"));
        // "andy" is a single identifier, not "and" followed by "y", because the longest match
        // wins; "_" and "$" are identifier characters.
        assertEquals("22:andy 22:Price_2 22:$x", scan("andy Price_2 $x"));
        // "7." and ".5" are floating point numbers, and a lone "e" is an identifier, not an
        // exponent.
        assertEquals("18:42 19:4.5 19:7. 19:.5 19:1e3 19:2.5E-2 18:3 22:e",
                scan("42 4.5 7. .5 1e3 2.5E-2 3 e"));
        // The image keeps the outer quotes but turns a doubled quote inside into one, so 'it''s'
        // becomes 'it's'.
        assertEquals("21:'it's' 21:'' 21:'a b'", scan("'it''s' '' 'a b'"));
        assertEquals("25:( 26:) 27:, 28:= 29:> 30:< 31:<= 32:>= 33:<> 34:+ 35:- 36:* 37:/",
                scan("( ) , = > < <= >= <> + - * /"));
        // Without spaces, ">=<=" splits as ">=" then "<=", with the longest operator taken first.
        assertEquals("30:< 29:> 32:>= 31:<=", scan("< > >=<="));
        try {
            // A character outside the token set raises ScanError rather than producing a token.
            scan("a ; b");
            fail("accepted ;");
        } catch (ScanError expected) {
        }
    }
}
