package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.LBSException;

/** A geocoder failure; the thrower fills in the description, sub-component and severity. */
public class GeocoderException extends LBSException
{
  /**
   * Read from the thrower's side only; nothing here sets or checks them.
   */
  public String subComponent;
  public int severityLevel;

  /**
   * The cast picks the String constructor, and the description is set by the thrower afterwards.
   */
  public GeocoderException() { super((String) null); }
}
