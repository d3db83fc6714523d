package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.BaseBeanInfo;
import ch.ralleren.ibus.util.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.MethodDescriptor;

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
			// Each Class object is loaded once on first use and cached in a static field. The
			// repeated null checks allow whichever method runs first to fill the cache.
			final MethodDescriptor methodDispose = new MethodDescriptor((publisherClass != null
				? publisherClass
				: (publisherClass = loadClass("ch.ralleren.ibus.Publisher"))).getMethod("dispose", (Class[]) null));
			
			// The publish overload is looked up by its exact parameter types, so only
			// publish(Serializable) is shown, not the form that also takes a Dictionary.
			final Class[] params = new Class[] {serializableClass != null
				? serializableClass
				: (serializableClass = loadClass("java.io.Serializable"))};
			
			final MethodDescriptor methodPublish = new MethodDescriptor((publisherClass != null
				? publisherClass
				: (publisherClass = loadClass("ch.ralleren.ibus.Publisher"))).getMethod("publish", params));
			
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
		BeanDescriptor publisherBeanDescriptor = new BeanDescriptor(publisherClass != null
			? publisherClass
			: (publisherClass = loadClass("ch.ralleren.ibus.Publisher")));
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
	
	static Class publisherClass;
	
	static Class serializableClass;
	
	/**
	 * A missing class is turned into an Error, so callers do not have to handle a checked
	 * exception.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
