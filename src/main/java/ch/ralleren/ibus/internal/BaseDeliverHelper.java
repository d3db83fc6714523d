/*
 * Keeps a shared Vector of receivers for subclasses. doAdd and doRemove change it while holding
 * the Vector's lock and return its size right after the change, so a result of 1 marks the first
 * add and 0 the last removal.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.util.Log;

import java.util.Vector;

/**
 * can be used for Deliver, DeliverObject, and DeliverRequest
 */

public class BaseDeliverHelper
{
   public static final Log log_ =
                                         new Log("BaseDeliverHelper");

   protected Vector receiver_ = new Vector();

   public final int getSize() {
      int _size = receiver_.size();

      if (_size < 0) {
         log_.panic("getSize: Vector reported negative size.");
      }

      return _size;
   }

   protected final int doRemove(Object o) {
      int number;

      synchronized (receiver_) {
         if (!receiver_.removeElement(o)) {
            log_.warn("doRemove: Attempt to remove a non-existent Deliverer.");
         }

         number = receiver_.size();
      }

      return number;
   }

   protected final int doAdd(Object o) {
      synchronized (receiver_) {
         int _size = receiver_.size();

         // A duplicate is only logged, and the object is still appended, so adding it twice leaves
         // two entries.
         for (int i = 0; i < _size; i++) {
            if (receiver_.elementAt(i) == o) {
               log_.warn("add: Deliverer has been added twice.");
               break;
            }
         }

         receiver_.addElement(o);

         return receiver_.size();
      }
   }
}
