package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.BaseBeanInfo;
import ch.ralleren.ibus.util.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.MethodDescriptor;
import java.io.Serializable;

/**
 * Requester's BeanInfo object.
 * This class is an extension of the java.beans.SimpleBeanInfo
 * It specifies the methods a visual builder tool can do with a Requester.
 *
 * @see java.beans.SimpleBeanInfo
 * @see ch.ralleren.ibus.Requester
 */
public class RequesterBeanInfo extends BaseBeanInfo {
	/**
	 * This RequesterBeanInfo's Log object
	 */
    public final static Log log_ = new Log("RequesterBeanInfo");

	/**
	 * Do nothing constructor
	 */
    public RequesterBeanInfo() {
        super();
    }

    /**
     * Returns a array of requester's MethodDescriptors
     *
     * @return Array of MethodDescriptors
     */
    public MethodDescriptor[] getMethodDescriptors() {
        try {
            MethodDescriptor dispose = new MethodDescriptor(Requester.class.getMethod("dispose", null));
            // The request method is matched by its exact parameter type, java.io.Serializable; an
            // overload with any other parameter type is not found.
            Class[] args = {Serializable.class};
            MethodDescriptor request = new MethodDescriptor(Requester.class.getMethod("request", args));
            MethodDescriptor[] ret = {dispose, request};
            return ret;
        } catch (NoSuchMethodException e) {
            log_.warn("Caught a NoSuchMethodException");
            return null;
        }
    }

    /**
     * Returns the requester's BeanDescriptor
     *
     * @return The requester's BeanDescriptor
     */
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor ret;

        ret = new BeanDescriptor(Requester.class);
        ret.setDisplayName("RalleRen iBus Requester");
        ret.setShortDescription("Requester");
        return ret;
    }

    /**
     * Returns the requester's icon
     *
     * @param iconKind
     * An icontype request from BeanInfo
     *
     * @return The requester's requested icon
     */
    public Image getIcon(int iconKind) {
        Image ret = null;

        // Only the four standard BeanInfo icon kinds map to a file; any other kind returns null.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                ret = loadImage("requester_co16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                ret = loadImage("requester_co32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                ret = loadImage("requester_bw16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                ret = loadImage("requester_bw32.gif");
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }
}
