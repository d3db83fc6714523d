package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.BaseBeanInfo;
import ch.ralleren.ibus.util.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.MethodDescriptor;

/**
 * Subscriber's BeanInfo object.
 * This class is an extension of the java.beans.SimpleBeanInfo
 * It specifies the methods a visual builder tool can do with a Subscriber.
 * 
 * @see java.beans.SimpleBeanInfo
 * @see ch.ralleren.ibus.Subscriber
 */
public class SubscriberBeanInfo extends BaseBeanInfo {
	/**
	 * This SubscriberBeanInfo's Log object
	 */
    public final static Log log_ = new Log("SubscriberBeanInfo");

	/**
	 * Do nothing Constructor
	 */
    public SubscriberBeanInfo() {
        super();
    }

    /**
     * Returns a array of subscriber's MethodDescriptors
     *
     * @return Array of MethodDescriptors
     */
    public MethodDescriptor[] getMethodDescriptors() {
        // An empty array exposes no methods, whereas a null return would leave the methods to
        // introspection.
        MethodDescriptor[] ret = {};
        return ret;
    }

    /**
     * Returns the subscriber's BeanDescriptor
     *
     * @return The subscriber's BeanDescriptor
     */
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor ret;

        ret = new BeanDescriptor(Subscriber.class);
        ret.setDisplayName("RalleRen iBus Subscriber");
        ret.setShortDescription("Subscriber");
        return ret;
    }

    /**
     * Returns the subscriber's icon
     *
     * @param iconKind
     * An icontype request from BeanInfo
     *
     * @return The subscriber's requested icon
     */
    public Image getIcon(int iconKind) {
        Image ret = null;

        // Only the four standard BeanInfo icon kinds map to a file; any other kind returns null.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                ret = loadImage("subscriber_co16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                ret = loadImage("subscriber_co32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                ret = loadImage("subscriber_bw16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                ret = loadImage("subscriber_bw32.gif");
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }
}
