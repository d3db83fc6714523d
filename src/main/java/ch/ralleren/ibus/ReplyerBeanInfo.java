package ch.ralleren.ibus;

import ch.ralleren.ibus.internal.BaseBeanInfo;
import ch.ralleren.ibus.util.Log;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.MethodDescriptor;

/**
 * BeanInfo object for Replyer Bean. Provides additional information about
 * published methods and shown icons.
 * @see Replyer
 **/
public class ReplyerBeanInfo
	extends BaseBeanInfo
{
	
	public static final Log log_ = new Log("ReplyerBeanInfo");
	
	/**
	 * Returns an array of the available
	 * methods in the ReplyerBean class, to be shown in a Bean Builder.
	 * @see java.beans.BeanInfo#getMethodDescriptors
	 **/
	public MethodDescriptor[] getMethodDescriptors() {
		// No methods are exposed to bean builders for a Replyer.
		return new MethodDescriptor[0];
	}
	
	/**
	 * @see java.beans.BeanInfo#getBeanDescriptor
	 **/
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor replyerBeanDescriptor = new BeanDescriptor(Replyer.class);
		replyerBeanDescriptor.setDisplayName("RalleRen iBus Replyer");
		replyerBeanDescriptor.setShortDescription("Replyer");
		return replyerBeanDescriptor;
	}
	
	/**
	 * @see java.beans.BeanInfo#getIcon
	 **/
	public Image getIcon(int iconKind) {
		Image result = null;
		switch (iconKind) {
		case java.beans.BeanInfo.ICON_COLOR_16x16:
			result = loadImage("replyer_co16.gif");
			break;
		case java.beans.BeanInfo.ICON_COLOR_32x32:
			result = loadImage("replyer_co32.gif");
			break;
		case java.beans.BeanInfo.ICON_MONO_16x16:
			result = loadImage("replyer_bw16.gif");
			break;
		case java.beans.BeanInfo.ICON_MONO_32x32:
			result = loadImage("replyer_bw32.gif");
			break;
		default:
			result = null;
			break;
		}
		return result;
	}
}
