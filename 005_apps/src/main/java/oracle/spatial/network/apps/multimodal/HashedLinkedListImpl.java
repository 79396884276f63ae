/*
 * Serializable implementation of HashedLinkedList whose clone builds a fresh instance through the
 * constructor instead of copying this object's state.
 */
package oracle.spatial.network.apps.multimodal;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Implements the hashed linked list.
 */
public class HashedLinkedListImpl implements HashedLinkedList, Serializable
{
  private LinkedList scheduleList;


  public HashedLinkedListImpl()
  {
    super();
  }




  public Object clone()
  {
    return new HashedLinkedListImpl();
  }


}
