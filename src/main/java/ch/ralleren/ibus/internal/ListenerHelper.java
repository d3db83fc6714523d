/*
 * Base for listener registries: keeps a Vector of listeners for one source object, adds each
 * listener at most once, and reports the list size after each change while holding the list's
 * lock.
 */
package ch.ralleren.ibus.internal;

import java.util.Vector;

public abstract class ListenerHelper {
  public ListenerHelper(Object source) {
    source_ = source;
  }

  // Protected methods
  protected final int addListener(Object listener) {
    synchronized (listener_) {
      if (!listener_.contains(listener)) {
        listener_.addElement(listener);
      }
      return listener_.size();
    }
  }

  protected final int removeListener(Object listener) {
    synchronized (listener_) {
      listener_.removeElement(listener);
      return listener_.size();
    }
  }

  public final int getSize() {
    return listener_.size();
  }

  public final Object getSource() {
    return source_;
  }

  // Fields
  protected Vector listener_ = new Vector();
  protected Object source_ = null;
}
