/*
 * Property editor that turns a Channel into its URL text and back, with "undefined" standing for
 * Channel.UNDEFINED or a null value, and that writes Java source recreating the value.
 */
package ch.ralleren.ibus;

import java.beans.PropertyEditorSupport;
import java.net.MalformedURLException;

public class ChannelEditor extends PropertyEditorSupport
{
    public ChannelEditor()
    {
    }

    // ----------------------------------------------------------------------------------------
    
    /**
     *  returns string representation of channel
     */
    public String getAsText()
    {
    	Channel theChannel = (Channel) getValue();
        // A null value and UNDEFINED both show as "undefined", so a null value read back through
        // setAsText becomes UNDEFINED.
        if ( theChannel != null && theChannel != Channel.UNDEFINED )
            return theChannel.getChannelURL().toString();            
        else
            return "undefined";                
    }

    // ----------------------------------------------------------------------------------------
       
    public String getJavaInitializationString()
    {
        // Built from getAsText, so the generated source matches the text form.
        String url = getAsText();
        
        String returnVal;
        if ( url.equals("undefined") )
            returnVal = "ch.ralleren.ibus.Channel.UNDEFINED";
        else
            returnVal = "new ch.ralleren.ibus.Channel(new ch.ralleren.ibus.ChannelURL(\"" + url + "\"))";
            
        return returnVal;
    }
        
    // ----------------------------------------------------------------------------------------
    
    public void setAsText(String url) throws IllegalArgumentException
    {
    	ChannelURL theURL;
        
        // "undefined", as getAsText writes it, restores the undefined channel.
        if ( url.equals("undefined") )
        {
            setValue(Channel.UNDEFINED);
            return;
        }
        try 
        {
            // Any malformed text is rejected with IllegalArgumentException, as the
            // PropertyEditor contract expects.
            theURL = new ChannelURL( url );
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("Malformed URL");
        }
        
        // Each call builds a new Channel, whose constructor looks up the ChannelImpl for this URL.
        Channel theChannel = new Channel(theURL);
        setValue(theChannel);
    }
}
