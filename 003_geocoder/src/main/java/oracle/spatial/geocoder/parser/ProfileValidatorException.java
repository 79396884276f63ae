package oracle.spatial.geocoder.parser;

/**
 * This class is designed to store exception data when parsing a 
 * profile for the ProfileValidator.  It allows the current and last 
 * successfully parsed profile line to be stored.
 */

public class ProfileValidatorException extends Exception
{
  public ProfileValidatorException()
  {
    super();
  }

  /**
   * The constructor call passes back a String describing the cause of the exception.
   *
   * @param msg Description of the cause of the exception.
   */
  public ProfileValidatorException(String msg)
  {
    super(msg);
  }

  public ProfileValidatorException(String msg, int lineNum, String prevLine, String currentLine)
  {
    // The message is formatted across several lines, showing the line number and both the previous
    // and current lines between star markers.
    super(
           "\n*****\n" +
           msg + "\n" +
           "Line " + lineNum + "\n" +
           "Previous line = " + prevLine + "\n" +
           "Current line = " + currentLine + "\n" +
           "*****\n"
         );
  }
}
