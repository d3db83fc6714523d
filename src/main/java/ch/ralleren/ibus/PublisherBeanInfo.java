package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.BaseBeanInfo;
import ch.ralleren.ibus.util.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.MethodDescriptor;
import java.io.Serializable;

/**
 * BeanInfo object for Publisher Bean. Provides additional information about
 * published methods and shown icons.
 * @see Publisher
 **/
public class PublisherBeanInfo
	extends BaseBeanInfo
{
	
	public static final Log log_ = new Log("PublisherBeanInfo");
	
	/**
	 * Returns an array of the available
	 * methods in the PublisherBean class, to be shown in a Bean Builder.
	 * @see java.beans.BeanInfo#getMethodDescriptors
	 **/
	public MethodDescriptor[] getMethodDescriptors() {
		try {
			final MethodDescriptor methodDispose = new MethodDescriptor(Publisher.class.getMethod("dispose", (Class[]) null));
			
			// The publish overload is looked up by its exact parameter types, so only
			// publish(Serializable) is shown, not the form that also takes a Dictionary.
			final Class[] params = new Class[] {Serializable.class};
			
			final MethodDescriptor methodPublish = new MethodDescriptor(Publisher.class.getMethod("publish", params));
			
			return new MethodDescriptor[] {methodDispose, methodPublish};
		} catch (java.lang.NoSuchMethodException e) {
			log_.warn("Caught a NoSuchMethodException");
			// If either method is missing, the whole array is null instead of a partial list.
			return null;
		}
	}
	
	/**
	 * @see java.beans.BeanInfo#getBeanDescriptor
	 **/
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor publisherBeanDescriptor = new BeanDescriptor(Publisher.class);
		publisherBeanDescriptor.setDisplayName("RalleRen iBus Publisher");
		publisherBeanDescriptor.setShortDescription("Publisher");
		return publisherBeanDescriptor;
	}
	
	/**
	 * @see java.beans.BeanInfo#getIcon
	 **/
	public Image getIcon(int iconKind) {
		Image result = null;
		// Any icon kind other than the four standard ones gives a null image.
		switch (iconKind) {
		case java.beans.BeanInfo.ICON_COLOR_16x16:
			result = loadImage("publisher_co16.gif");
			break;
		case java.beans.BeanInfo.ICON_COLOR_32x32:
			result = loadImage("publisher_co32.gif");
			break;
		case java.beans.BeanInfo.ICON_MONO_16x16:
			result = loadImage("publisher_bw16.gif");
			break;
		case java.beans.BeanInfo.ICON_MONO_32x32:
			result = loadImage("publisher_bw32.gif");
			break;
		default:
			result = null;
			break;
		}
		return result;
	}
}
