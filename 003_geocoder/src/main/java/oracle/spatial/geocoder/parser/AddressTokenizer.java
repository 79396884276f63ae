package oracle.spatial.geocoder.parser;

import java.util.Vector;

/**
 * This class will tokenize the address into a number of useful address elements
 * for the AddressFormat class to use.
 */
public class AddressTokenizer
{
  private static oracle.spatial.geocoder.util.Logger log =
    oracle.spatial.geocoder.util.Logger.getLogger("oracle.spatial.geocoder.parser.AddressTokenizer");

  /**
   * The method will tokenize the addresses into a number of useful address elements
   * and return an array of tokenized address lines.  The addressLine will be split
   * on whitespace and unit seperators which will be found in the specified Address Format.
   * Tokens that form a country name are moved into an extra last line.
   * Example:
   * Addrs:
   *      1875, and 1877 Bink Drive Ottawa Ont Canada  K0L1R0
   * Tkns:
   *   0          1875
   *   1             ,
   *   2           AND
   *   3          1877
   *   4          BINK
   *   5         DRIVE
   *   6        OTTAWA
   *   7           ONT
   *   8        CANADA
   *   9        K0L1R0
   *
   * @param addresses ( String [] ) The input addresses to tokenize.
   * @param format ( AddressFormat ) The desired address format to structure the tokenized information to.
   * @return String[][] array of tokenized addresses.
   */

  public static String[][] getAddressTokens( String [] addresses, AddressFormat format )
  {
    if( addresses == null || addresses.length==0 )
      return null;

    // The extra last slot receives country-name tokens moved out of the address lines.
    String [][] addressLines = new String[addresses.length+1][];
    String unitSep = format.getUnitSeperators();
    boolean isWhiteSpace = false;
    boolean resetWhiteSpace = false;
    boolean isSeperator = false;
    int      tkCount;
    StringBuffer tkBuffer = new StringBuffer();
    Vector addrTkns = new Vector();

    for(int i=0;i<addresses.length;i++)
    {
      if (addresses[i] == null) {
        addressLines[i]=null; continue;
      }
      addrTkns.clear();

      resetWhiteSpace = false;
      tkCount = 0;
      String address = addresses[i].toUpperCase().trim();

      for(int j=0;j<address.length();j++)
      {
        char ch = address.charAt(j);

        // Code 160 is the non-breaking space, which Character.isWhitespace does not treat as
        // whitespace.
        isWhiteSpace = (Character.isWhitespace(ch) || ch== (char)160);
        isSeperator  = false;
        if (!isWhiteSpace)
          isSeperator = unitSep.indexOf(ch) > -1;

        if (isWhiteSpace) {
          // Runs of whitespace or separators produce one break; whitespace directly after a
          // separator adds no empty token.
          if (!resetWhiteSpace) {
            resetWhiteSpace = true;
            // When the string starts with a non-breaking space, this adds an empty first token
            // because trim leaves that character in place.
            addrTkns.add(tkCount++,new String(tkBuffer));
            tkBuffer.delete(0,tkBuffer.length());
          }
        } else {
          if (isSeperator) {
            // A separator is kept as its own token only when it directly follows text; a separator
            // after whitespace is dropped.
            if (!resetWhiteSpace) {
              resetWhiteSpace = true;
              if (tkBuffer.length() > 0) {
                addrTkns.add(tkCount++,new String(tkBuffer));
                addrTkns.add(tkCount++,"" + ch);
                tkBuffer.delete(0,tkBuffer.length());
              }
            }
          } else {
            resetWhiteSpace = false;
            tkBuffer.append(ch);
          }
        }
      }
      if (tkBuffer.length() > 0 ) {
        addrTkns.add(tkCount++,new String(tkBuffer));
        tkBuffer.delete(0,tkBuffer.length());
      }
      if( addrTkns.size()==0 )
        addressLines[i] = null;
      else
      {
        addressLines[i]= new String[addrTkns.size()];
        for(int j=0;j<addrTkns.size();j++)
          addressLines[i][j] = (String)addrTkns.get(j);
      }
    }

    // Move tokens forming a country name into the extra last line.
    if ( addressLines != null )
    {
      String[] addrs = null; String addr=""; int cnKey = -1;
      int arrLength = 0;
      for(int i=0;i<addresses.length;i++)
      {
        if ( addressLines[i] == null ) continue; // skip null object
        addrs = addressLines[i];
        arrLength = addrs.length;
        int j = 0;
        while( j < addrs.length ) {
          // indexOf on a whole token also matches a substring of unitSep and treats it as a
          // separator; an empty token matches at 0.
          if ( unitSep.indexOf(addrs[j])>0) {
            j++; continue;
          } else if ( unitSep.indexOf(addrs[j]) == 0) {
            log.info("[" + unitSep + "]");
            log.info("Address Tokens");
            log.info(addrs[j]);
            j++; continue;
          }
          else { //other tokens
            // collect the run of tokens up to the next separator
            addr = ""; cnKey=j;
            while( j < addrs.length && unitSep.indexOf(addrs[j]) < 0 ) {
              addr += (" " + addrs[j++]);
            }
            // Counts down once per run of tokens; the break only guards against more runs than
            // tokens.
            arrLength--;
            if( arrLength < 0 ) break;
            if( format.isCountryName(addr.trim()) ) {
              // Move tokens from Address to Addition
              addressLines[addresses.length] = new String[j-cnKey];
              for(int k=cnKey; k<j; k++) {
                // Every token of the country name is kept in the extra line, and a later match
                // replaces an earlier one.
                addressLines[addresses.length][k-cnKey] = addrs[k];
                // Moved tokens leave empty strings behind, so the line keeps its length and
                // positions.
                addrs[k] = "";
              }
            }
          }
        }// end while j
      }// end for i
    }
    return addressLines;
  }
}
