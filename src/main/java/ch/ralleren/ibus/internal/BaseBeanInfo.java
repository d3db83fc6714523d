/*
 * Loads bean icons from an icons directory. loadImage first tries a path with a forward slash. If
 * that returns null, it retries with the platform's file separator in place of the slash.
 */
package ch.ralleren.ibus.internal;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

/**
 * Base Class for all BeanInfo classes in the iBus library
 */
public class BaseBeanInfo extends SimpleBeanInfo 
{
   /**
     * Load an icon
     */
   public Image loadImage(String iconName) {                                           
       String iconPath = "icons/";                                  
       Image result = super.loadImage(iconPath + iconName);                        

       if (result == null) {
          // If the file.separator property is null, the retry is skipped and the first null result
          // is returned.
          iconPath = System.getProperty("file.separator");
       
          if (iconPath != null) {
             iconPath = "icons" + iconPath; 
          
             result = super.loadImage(iconPath + iconName);
          }
       }
   
       return result;
  }

}
