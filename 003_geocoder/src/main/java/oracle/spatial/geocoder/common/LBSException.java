package oracle.spatial.geocoder.common;

/**
 * The geocoder's error: description holds the message that is shown to the client.
 */
public class LBSException extends Exception
{
  public String description;

  public LBSException(String description)
  {
    super(description);
    // The message is also kept as a field so callers can read it directly.
    this.description = description;
  }

  public LBSException(String description, Exception cause)
  {
    super(description, cause);
    this.description = description;
  }

  public LBSException(int code, String description) { this(description); }

  public LBSException(int code, String description, Exception cause) { this(description, cause); }
}
