/*
 * Describes Port-based classes to JavaBeans tools. It exposes one property, the channel, which the
 * introspector binds to Port's getChannel and setChannel. The property is marked bound because
 * setChannel fires change events. No methods are listed.
 */
package ch.ralleren.ibus;

import ch.ralleren.ibus.util.Log;

import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo to show bean properties of Port based classes.
 *
 * @see Port
 */
public class PortBeanInfo
extends SimpleBeanInfo {
    public static final Log log_ = new Log("PortBeanInfo");

    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor channel = null;
        
        try {
            channel = new PropertyDescriptor(Port.CHANNEL_PROPERTY, Port.class);
        } catch (IntrospectionException e) {
            log_.warn("IntrospectionException caught");
            // A null result tells the introspector that no explicit property list is given, so it
            // falls back to its own analysis.
            return null;
        }

        channel.setBound(true);
        channel.setDisplayName("The iBus Channel");
        channel.setShortDescription("channel");
        channel.setValue("preferred", new Boolean(true));

        return new PropertyDescriptor [] {channel};
    }
    
    public MethodDescriptor[] getMethodDescriptors() {
        return new MethodDescriptor[] {};
    }
}
