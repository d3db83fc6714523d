package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.PublishEvent;

import java.util.Vector;

/**
 * Internal helper class that makes working with listener
 * lists a little easier.
 *
 */
public class DeliverObjectHelper
  extends BaseDeliverHelper
  implements DeliverObject
{

  /**
   * Constructor.
   */
  public DeliverObjectHelper()
  {
  }

  /**
   * Adds a DeliverObject listener to the listener list.
   *
   * @param deliverer The DeliverObject listener to add.
   * @return  The result of {@code doAdd}.
   */
  public int add(DeliverObject deliverer)
  {
    return doAdd(deliverer);
  }


  /**
   * Removes a DeliverObject listener from the listener list.
   *
   * @param deliverer The DeliverObject listener to remove.
   * @return  The result of {@code doRemove}.
   */
  public int remove(DeliverObject deliverer)
  {
    return doRemove(deliverer);
  }



  /**
   * Dispatches the given event to all receivers which have
   * been given to this helper with {@link #add}.
   *
   * @param event The event to dispatch.
   */
  public void deliverObject(PublishEvent event)
  {
    Vector recv;
    int i, recvSize;

    // The listener list is copied first, so listeners added or removed during delivery do not
    // affect this pass. An exception from one listener stops delivery to the later ones.
    recv = (Vector) (receiver_.clone());
    recvSize = recv.size();

    for (i = 0; i < recvSize; i++) {
      ((DeliverObject)recv.elementAt(i)).deliverObject(event);
    }
  }
}
