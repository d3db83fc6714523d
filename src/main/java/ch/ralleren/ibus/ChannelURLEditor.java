/*
 * Converts ChannelURL values to and from text for JavaBeans property editing: a null value or
 * NULL_URL becomes "undefined", which setAsText turns back into NULL_URL, and
 * getJavaInitializationString builds source code that recreates the current value.
 */
package ch.ralleren.ibus;

import java.beans.PropertyEditorSupport;
import java.net.MalformedURLException;

public class ChannelURLEditor extends PropertyEditorSupport {

    /**
     * Returns the value as String.
     */
    public String getAsText() {
        ChannelURL value = (ChannelURL) getValue();
        // The test is by identity, so a distinct URL equal to NULL_URL still prints its full
        // string.
        if (value == null || value == ChannelURL.NULL_URL)
            return "undefined";
        else
            return value.toString();
    }

    /**
     * Returns Java source code for initialization
     */
    public String getJavaInitializationString() {
        String asText = getAsText();
        String returnVal = "";
        if (asText.equals("undefined"))
            returnVal = "ch.ralleren.ibus.ChannelURL.NULL_URL";
        else
            returnVal = "new ch.ralleren.ibus.ChannelURL(\"" + asText + "\")";
        return returnVal;
    }

    /**
     * Sets the value from String.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        ChannelURL url;
        // "undefined", as getAsText writes it, restores NULL_URL.
        if (text.equals("undefined")) {
            setValue(ChannelURL.NULL_URL);
            return;
        }
        try {
            url = new ChannelURL(text);
        } catch (MalformedURLException e) {
            // The parser's detail message is replaced, so callers see only "Malformed URL".
            throw new IllegalArgumentException("Malformed URL");
        }
        setValue(url);
    }

}
