/*
 * Describes Channel to bean tools: no methods exposed, a bound, preferred channelURL property and
 * a read-only, expert protocolStack property, an expert bean descriptor, and four icons loaded by
 * file name.
 */
package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.BaseBeanInfo;
import ch.ralleren.ibus.util.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;

public class ChannelBeanInfo extends BaseBeanInfo
{
    public static final Log log_ = new Log("ChannelBeanInfo");  /// log object


    /** Method descriptors */
     public MethodDescriptor[] getMethodDescriptors()
    {
         // An empty array, unlike null, tells the Introspector there are no methods to show,
         // instead of falling back to reflection.
         return new MethodDescriptor[]{};
    }

    
    /** property descriptors */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // On IntrospectionException this logs and returns null, which the Introspector takes as no
        // explicit information and falls back to reflection.
        try
        {
            // Finds getChannelURL and setChannelURL by naming convention; a missing accessor
            // raises IntrospectionException.
            PropertyDescriptor channelURL = new PropertyDescriptor(Channel.CHANNEL_URL_PROPERTY, Channel.class);
            // Bound, matching the change event that setChannelURL fires under this name.
            channelURL.setBound(true);
            channelURL.setDisplayName("The iBus ChannelURL");
            channelURL.setShortDescription("channelURL");
            channelURL.setValue( "preferred", new Boolean(true) );
            
            // A null write method makes the property read-only in tools.
            PropertyDescriptor protocolStack = new PropertyDescriptor("protocolStack",
                                                                      Channel.class,
                                                                      "getProtocolStack",
                                                                      null);
                                                                      
            protocolStack.setDisplayName("The Protocol Stack of this Channel");
            protocolStack.setShortDescription("protocolStack");
            protocolStack.setExpert(true);
            
            return new PropertyDescriptor [] { channelURL, protocolStack };
        }
        catch (IntrospectionException e) { log_.warn("IntrospectionException caught" + e); return null; }
    }

        
    /** bean descriptor */
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor channel = new BeanDescriptor( Channel.class );
        channel.setDisplayName("RalleRen iBus Channel");
        channel.setShortDescription("Channel");
        channel.setExpert(true);
        return channel;
    }
    
    /** bean icons */
    public Image getIcon(int iconKind)
    {
        Image result = null;

        // Any other icon kind yields null, meaning no icon.
        switch(iconKind)
        {
            case ICON_COLOR_16x16:
                result = loadImage("channel_co16.gif");
                break;
            case ICON_COLOR_32x32:
                result = loadImage("channel_co32.gif");
                break;
            case ICON_MONO_16x16:
                result = loadImage("channel_bw16.gif");
                break;
            case ICON_MONO_32x32:
                result = loadImage("channel_bw32.gif");
                break;
            default:
                result = null;
                break;
        }
        
        return result;
    }
}
