package oracle.spatial.network.apps.multimodal;

import java.io.Serializable;

/**
 * An interface to the hashed linked list.
 */
public interface HashedLinkedList extends Serializable
{


/**
 * Returns a clone of the hashed linked list.
 *
 */
public Object clone()
  throws CloneNotSupportedException;

}
