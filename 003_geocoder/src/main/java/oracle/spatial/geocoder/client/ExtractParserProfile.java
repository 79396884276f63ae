/*
 * Exports one country's geocoder parser profile from an Oracle database into a UTF-8 text file
 * made of named sections, each written as a label, an equals sign and a brace-delimited block.
 * main reads flag/value pairs from the command line into the static fields, opens a JDBC thin
 * connection by SID or by service name, and then writes the sections in a fixed order: the country
 * name section, the address format strings, then eleven keyword sections.
 * getGCParserProfileSection queries gc_parser_profiles for one section label and formats each row
 * according to that label, using flattenKeywordArray to join the row's keyword array.
 * getGCParserProfileAFS copies CLOB text from gc_parser_profileafs. The static fields are set only
 * in main and must be filled before the connection and queries run.
 */
package oracle.spatial.geocoder.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;

/**
 * Write the content of the GC_PARSER_PROFILE* table to parser profile file.
 */
public class ExtractParserProfile 
{
  private static String m_host;
  private static String m_port;
  /**
   * m_sid and m_svc start as null; main tests m_sid == null to decide whether to connect by
   * service name.
   */
  private static String m_sid = null;
  private static String m_svc = null;
  private static String m_user;
  private static String m_password;
  private static String m_outputFileName;
  /**
   * Holds the upper-cased -c value, which main checks to be exactly two characters long.
   */
  private static String m_ccode;

  /**
   * Joins the array elements with ", " and no trailing separator; for example {"A", "B", "C"}
   * becomes "A, B, C", and an empty array gives an empty string.
   */
  private static String flattenKeywordArray(ARRAY array) throws SQLException  
  {
    String answer;
    String[] arrayTemp = (String[])array.getArray();
    String buff = "";
    for (int i = 0; i < arrayTemp.length; i++)
    {
      if (i == 0)
    	  buff = arrayTemp[0];
      else
    	  buff += ", " + arrayTemp[i];
    }
    answer = buff;
    return answer;
  }

  /**
   * Writes an ADDRESS_FORMAT_STRING block for the upper-cased country code. Each CLOB line is
   * prefixed with a newline, and a newline follows each row. With no matching rows the output is
   * "ADDRESS_FORMAT_STRING = \n{}\n\n".
   */
  private static void getGCParserProfileAFS(String ccode,Connection conn,
 		 Writer out) throws SQLException, Exception 
 		 {
 		   ResultSet rs =null;
 		   String sql = "SELECT address_format_string FROM gc_parser_profileafs WHERE country_code=?";
 		   OracleResultSet ors = null;
 		   PreparedStatement ps = null;
 		   Clob clobValue = null;
 		   try
 		   {
 		     ps = conn.prepareStatement(sql);
 		     ps.setString(1, ccode.toUpperCase());
 		     rs = ps.executeQuery();
 		     out.write("ADDRESS_FORMAT_STRING = \n{");
 		     while (rs.next())
 		     {
 		       ors =  (OracleResultSet)rs;
 		       clobValue = ((oracle.jdbc.OracleResultSet)ors).getClob (1);
 		       // Reads the CLOB as a character stream one line at a time, so line terminators are
 		       // rebuilt as "\n" whatever they were in the stored text.
 		       BufferedReader buffreader = new BufferedReader(clobValue.getCharacterStream());
 		       String line = buffreader.readLine();
 		       String temp = "";
 	       
 		       while (line != null)
 		       {
 		    	 // Encodes the line to UTF-8 bytes and decodes it back; for well-formed text the
 		    	 // result equals the input.
 		    	 byte[] bytes = line.getBytes("UTF-8");
 		    	 String tmp = new String(bytes, "UTF-8");
 		         temp = temp + "\n" + tmp;
 		         line = buffreader.readLine();
 		       }
 		       out.write(temp);
 		       out.write("\n");
 		     }
 		   }
 		   catch (SQLException e)
 		   {
 		     // Rethrown unchanged, so the closing brace is not written and main prints the message
 		     // and ends with exit code 1.
 		     throw e;
 		   }	
 		   out.write("}\n\n");
 		   rs.close();
 		   ps.close();
 	   }
   
  /**
   * Writes "TAG =\n{\n", then one line per row in output_keyword order, then "}\n\n", where TAG is
   * the upper-cased label also used as the query bind. Each formatted line is echoed to standard
   * output as well.
   */
  protected static void getGCParserProfileSection(String ccode, String tag, 
    Connection conn, Writer out) throws SQLException, Exception 
  {
    ResultSet rs = null;
    String sql = "SELECT position, separateness, output_keyword, keywords FROM gc_parser_profiles WHERE country_code=? AND section_label=? ORDER BY output_keyword";
    PreparedStatement ps = null;
    String keywords = "";
    String outputKeyword = "";
    String separateness = "";
    String position = "";
    StringBuffer buff = null;
    
    String tempTag = tag.toUpperCase();

    buff = new StringBuffer();
    
    try 
    {
      ps = conn.prepareStatement(sql);
      ps.setString(1, ccode.toUpperCase());
      ps.setString(2, tempTag);
      rs = ps.executeQuery();
      
      out.write(tempTag + " =\n{\n");
      System.out.println(tempTag);
      
      while (rs.next()) 
      {
    	 int colIndex = 1;
    	 position = rs.getString(colIndex++);
    	 separateness = rs.getString(colIndex++);
    	 outputKeyword = rs.getString(colIndex++);
    	  // A null output keyword becomes empty text, because calling getBytes on null would throw
    	  // a NullPointerException.
    	  if (outputKeyword == null)
    		  outputKeyword = "";
    	  byte[] bytes = outputKeyword.getBytes("UTF-8");
    	  outputKeyword = new String(bytes, "UTF-8");
    	  // The keywords column is read as an Oracle ARRAY and flattened into one comma-separated
    	  // string.
    	  keywords = flattenKeywordArray((ARRAY)rs.getArray(colIndex++));
    	  bytes = keywords.getBytes("UTF-8");
    	  keywords = new String(bytes, "UTF-8");
       
    	  // The row layout depends on the label. With position P, separateness S, output keyword K
    	  // and keywords {X, Y}, the street type labels give "P, S, K, X, Y", SECOND_UNIT_KEYWORD
    	  // gives "P, K, X, Y", and the dictionary and list labels give "K, X, Y".
    	  // PLACE_NAME_KEYWORD gives "K", and the prefix, suffix and country name labels give "X,
    	  // Y".
    	  if ((tempTag.equals("STREET_TYPE_KEYWORD")) || (tempTag.equals("IN_LINE_STREET_TYPE_KEYWORD")))
    		  buff.append(position).append(", ").append(separateness).append(", ").append(outputKeyword).append(", ").append(keywords);
    	  else if (tempTag.equals("SECOND_UNIT_KEYWORD"))
    		  buff.append(position).append(", ").append(outputKeyword).append(", ").append(keywords);
    	  else if ((tempTag.equals("STREET_KEYWORD_DICTIONARY")) || (tempTag.equals("REGION_LIST")) || (tempTag.equals("PO_BOX_KEYWORD")) ||
    			   (tempTag.equals("CITY_LIST")) || (tempTag.equals("LOCALITY_KEYWORD_DICTIONARY")))
    		  buff.append(outputKeyword).append(", ").append(keywords);
           else if (tempTag.equals("PLACE_NAME_KEYWORD"))
        	  buff.append(outputKeyword);
    	   else if ((tempTag.equals("STREET_PREFIX_KEYWORD")) || (tempTag.equals("STREET_SUFFIX_KEYWORD")) || (tempTag.equals("COUNTRY_NAME")))
            buff.append(keywords);
           else
    	   {
    		 // This check runs only inside the row loop, so an unknown label that matches no rows
    		 // still produces an empty section; with rows, the process ends at the first row.
    		 System.out.println("Section not found.");
    		 System.exit(1);
    	   }
       
    	  out.write(buff.toString());
    	  System.out.println(buff.toString());
    	  out.write("\n");
    	  // A fresh buffer for each row keeps one row's text from being repeated in the next line.
    	  buff = new StringBuffer();
      }

      out.write("}\n\n");
      rs.close();
      ps.close();
    } 
    catch (SQLException e) 
    {
      throw e;
    } 
    
    return;
  }

  public static void main(String[] args) throws IOException  
  {
    ExtractParserProfile epp = new ExtractParserProfile();
    Connection conn = null;
    boolean failed = false;
    
    final String MISSING_KEY = "The following key/value is missing: ";
    final String USAGE_PRINT = "USAGE: java -cp [ORACLE_HOME]/jdbc/lib/ojdbc14.jar;./sdoutl.jar;./sdogcdr.jar ExtractParserProfile -h db_host -p db_port -s db_sid -u db_username -d db_password -c country_code]";
    final String USAGE_EXPLAIN_LINE1 = "Usage explanation (parameters used):";
    final String USAGE_EXPLAIN_LINE2 = "<-h>: Host machine with existing Oracle database";
    final String USAGE_EXPLAIN_LINE3 = "<-p>: Host machine's port with existing Oracle database (e.g. 1521)";
    final String USAGE_EXPLAIN_LINE4 = "<-s>: Host machine's SID with existing Oracle database";
    final String USAGE_EXPLAIN_LINE4a = "<-v>: Host machine's Service Name with existing Oracle database";
    final String USAGE_EXPLAIN_LINE5 = "<-u>: Database user";
    final String USAGE_EXPLAIN_LINE6 = "<-d>: Database user's password";
    final String USAGE_EXPLAIN_LINE7 = "<-c>: Country code";
    
    Writer out = null;
    HashMap<String,String> h = new HashMap<String,String>();
    Vector<String> v = new Vector<String>();

    //Check Arguments for two or greater
    if (args.length <= 1)
    {
         // Fewer than two arguments cannot form even one flag/value pair, so the usage text is
         // printed and the program exits with code 1.
         System.err.println(USAGE_PRINT);
         System.out.println(USAGE_EXPLAIN_LINE1);
         System.out.println(USAGE_EXPLAIN_LINE2);
         System.out.println(USAGE_EXPLAIN_LINE3);
         System.out.println(USAGE_EXPLAIN_LINE4);
         System.out.println(USAGE_EXPLAIN_LINE4a);
         System.out.println(USAGE_EXPLAIN_LINE5);
         System.out.println(USAGE_EXPLAIN_LINE6);
         System.out.println(USAGE_EXPLAIN_LINE7);
         System.exit(1);
    }
    else
    {
      //Grab command line arguments
      for (int i = 0; args.length > i; i++)
      {
           v.add(i, args[i]);
      }

      // Arguments are consumed two at a time as flag then value. With an odd count the final
      // nextElement throws, and the catch exits with code 1. A repeated flag keeps its last value
      // because HashMap.put overwrites.
      Enumeration<String> e = v.elements();
      while (e.hasMoreElements())
      {
        try
        {
          String key = e.nextElement();
          String value = e.nextElement();
          if ((key != null) && (value != null))
            h.put(key, value);
        }
        catch (Exception ex)
        {
          System.out.println("One of your key-value pairs failed.  Please try again");
          System.exit(1);
        }
      }
    } //END: Two or greater arguments

    //Fill in key-value pair 
    if (h.containsKey("-h"))
    {
      System.out.println("host: " + h.get("-h"));
      m_host = h.get("-h");
    }
    else
    {
      System.out.println(MISSING_KEY + "-h db_host");
      System.exit(1);
    }

    if (h.containsKey("-p"))
    {
          System.out.println("port: " + h.get("-p"));
          m_port = h.get("-p");
    }
    else
    {
         System.out.println(MISSING_KEY + "-p db_port");
         System.exit(1);
    }


    // At least one of -s and -v is required. If both are given, m_sid is non-null, so the SID form
    // of the URL is used and the service name is ignored.
    if (h.containsKey("-s") || h.containsKey("-v"))
    {
    	if (h.containsKey("-s"))
    	{
          System.out.println("sid: " + h.get("-s"));
          m_sid = h.get("-s");
    	}
        if (h.containsKey("-v"))
        {
           System.out.println("db_service_name: " + h.get("-v"));
           m_svc = h.get("-v");
        }
    }
    else
    {
          System.out.println(MISSING_KEY + "-s db_sid OR -v db_service_name");
          System.exit(1);
    }

    if (h.containsKey("-u"))
    {
       System.out.println("db_username: " + h.get("-u"));
       m_user = h.get("-u");
    }
    else
    {
       System.out.println(MISSING_KEY + "-u db_username");
       System.exit(1);
    }

    if (h.containsKey("-d"))
    {
      // The password value is masked here and in the summary line below.
      System.out.println("db_password: ********");
      m_password = h.get("-d");
    }
    else
    {
      System.out.println(MISSING_KEY + "-d password");
      System.exit(1);
    }

    if (h.containsKey("-f"))
    {
      System.out.println("output_file: " + h.get("-f"));
      m_outputFileName = h.get("-f");
    }
    else
    {
      System.out.println(MISSING_KEY + "-f output_file");
      System.exit(1);
    }

    if (h.containsKey("-c"))
    {
       System.out.println("country_code: "+ h.get("-c"));
       m_ccode = h.get("-c").toUpperCase();
       // The length is checked after upper-casing, so "us" is accepted as "US", while "USA" or "U"
       // ends the program with exit code 1.
       if (m_ccode.length() != 2)
       {
    	 System.out.println("ISO 2-letter country code required");
    	 System.exit(1);
       }
    }
    else
    {
       System.out.println(MISSING_KEY + "-c country_code");
       System.exit(1);
    }

    System.out.println("Connecting to Oracle Database using...");
    System.out.println(m_host + ", " +
                       m_port + ", " +
                       m_sid + ", " +
                       m_user + ", " +
                       "********, " +
                       m_outputFileName + ", " +
                       m_ccode);

    //Get connection
    if (m_sid == null){
    // The service-name path builds a full connect descriptor from host, port and m_svc. Any
    // connection error prints its message and exits with code 1.
    try {
	   conn = DriverManager.getConnection
	   ("jdbc:oracle:thin:@(DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = "+m_host+")(PORT = "+m_port+")) (LOAD_BALANCE = yes) (CONNECT_DATA = (SERVER = DEDICATED)(SERVICE_NAME = "+m_svc+")) )",
	      m_user, m_password);
    	} catch (Exception ex) {System.err.println(ex.getMessage()); System.exit(1);}} 
    else  {
		// The SID path uses the host:port:sid URL form.
		String sDBURL = "jdbc:oracle:thin:@ " + 
				m_host + ":" +
				m_port + ":" +
				m_sid;
		try{
		conn = DriverManager.getConnection(sDBURL, m_user, m_password);
		} catch (Exception ex){System.err.println(ex.getMessage()); System.exit(1);}
    	  }
    
    // Opening the FileOutputStream creates or truncates the output file before any section is
    // written, and all text is encoded as UTF-8.
    out = new BufferedWriter(
    		new OutputStreamWriter(
    		   new FileOutputStream(m_outputFileName), "UTF-8"));

    try
    {
      // The call order fixes the order of sections in the file; the first failing call stops every
      // later section.
      epp.getGCParserProfileSection(m_ccode, "COUNTRY_NAME", conn, out);
      getGCParserProfileAFS(m_ccode,conn, out); 
      epp.getGCParserProfileSection(m_ccode, "IN_LINE_STREET_TYPE_KEYWORD", conn, out);
      epp.getGCParserProfileSection(m_ccode, "STREET_TYPE_KEYWORD", conn, out);
      epp.getGCParserProfileSection(m_ccode, "SECOND_UNIT_KEYWORD", conn, out);
      epp.getGCParserProfileSection(m_ccode, "STREET_PREFIX_KEYWORD", conn, out);
      epp.getGCParserProfileSection(m_ccode, "STREET_SUFFIX_KEYWORD", conn, out);
      epp.getGCParserProfileSection(m_ccode, "PO_BOX_KEYWORD", conn, out);
      epp.getGCParserProfileSection(m_ccode, "REGION_LIST", conn, out);
      epp.getGCParserProfileSection(m_ccode, "CITY_LIST", conn, out);
      epp.getGCParserProfileSection(m_ccode, "LOCALITY_KEYWORD_DICTIONARY", conn, out);
      epp.getGCParserProfileSection(m_ccode, "STREET_KEYWORD_DICTIONARY", conn, out);
      epp.getGCParserProfileSection(m_ccode, "PLACE_NAME_KEYWORD", conn, out);
    }
    catch (SQLException e)
    {
      // Failures stop the extraction with their message and exit code 1; what was written so
      // far is kept.
      System.err.println(e.getMessage());
      failed = true;
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      failed = true;
    }
    finally 
    {
    	// Closing the buffered writer flushes any pending text to the file. Errors from close are
    	// ignored so that the connection is still closed.
    	try 
    	{
           if (out != null)
             out.close();
    	} catch (Throwable ignore) {}
    	
        try 
        {
            if (conn != null)
              conn.close();
        } catch (Throwable ignore) {}
    }
    // The exit code is set only after the writer and the connection have been closed in the
    // finally block.
    if (failed)
      System.exit(1);
  }
}
