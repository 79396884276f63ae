/*
 * Publishes GeoRaster columns or single rasters as WCS coverages, unpublishes them, and lists
 * GeoRaster objects and coverages for the admin console. Each public method gets its own
 * connection from DBUtil, runs one SQL text or PL/SQL block from the constants below, and closes
 * its resources in finally blocks, so calls share no state. Failures are logged and turned into an
 * error string, null, an empty list, or no output, and are never thrown. The listing methods write
 * comma-separated rows to the servlet's Writer. init prepares the WCS schema, and getGeoRaster
 * writes a hint to call it when a table is missing.
 */
package oracle.spatial.wcs.adminConsole;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.Util;

public class AdminConsoleDAO {

	private static final Logger logger = Logger.getLogger(AdminConsoleDAO.class.getName());

	/**
	 * Distinct owner/table/column triples that hold GeoRaster objects; read by getGeoRasterTables.
	 */
	public static final String GET_ALL_GEORASTER_COLUMNS = "SELECT DISTINCT OWNER, TABLE_NAME, COLUMN_NAME FROM ALL_SDO_GEOR_SYSDATA";
	/**
	 * A non-zero count means the triple names a known GeoRaster column; publishGeoRasterTable
	 * requires this before publishing.
	 */
	public static final String VALIDATE_PUBLISH_PARAMETERS = "SELECT count(*) FROM ALL_SDO_GEOR_SYSDATA WHERE OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?";
	public static final String CALL_PUBLISH_COVERAGE = "{call MDSYS.SDO_WCS.publishCoverage(?,?,?)}";
	/**
	 * Unpublishes each coverage registered for the owner, table and column in turn; a triple with
	 * no coverages runs the loop zero times and still succeeds.
	 */
	public static final String CALL_UNPUBLISH_TABLER = "BEGIN FOR i IN (SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE COVERAGE_OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?) LOOP MDSYS.SDO_WCS.unpublishCoverage(i.COVERAGE_ID); END LOOP;END;";
	public static final String CALL_UNPUBLISH_COVERAGE = "{call MDSYS.SDO_WCS.unpublishCoverage(?)}";
	public static final String GET_PUBLISHED_COVERAGES = "SELECT COVERAGE_ID, COVERAGE_OWNER, TABLE_NAME, COLUMN_NAME, DATA_ID, DATA_TABLE FROM SDO_WCS_COVERAGE";
	/**
	 * The left outer join keeps every GeoRaster object, and COVERAGE_ID is null when no coverage
	 * matches on all five keys.
	 */
	public static final String LIST_GEORASTER = "SELECT C.COVERAGE_ID, A.OWNER, A.TABLE_NAME, A.COLUMN_NAME, A.RASTER_ID, A.RDT_TABLE_NAME FROM ALL_SDO_GEOR_SYSDATA A LEFT OUTER JOIN SDO_WCS_COVERAGE C "
			+ "ON A.OWNER = C.COVERAGE_OWNER AND A.TABLE_NAME = C.TABLE_NAME AND A.COLUMN_NAME=C.COLUMN_NAME AND A.RASTER_ID = C.DATA_ID AND A.RDT_TABLE_NAME=C.DATA_TABLE ";
	public static final String LIST_NOT_PUBLISHED_GEORASTER = "SELECT C.COVERAGE_ID, A.OWNER, A.TABLE_NAME, A.COLUMN_NAME, A.RASTER_ID, A.RDT_TABLE_NAME " +
	        "FROM ALL_SDO_GEOR_SYSDATA A LEFT OUTER JOIN SDO_WCS_COVERAGE C " +
	        "ON A.OWNER = C.COVERAGE_OWNER AND A.TABLE_NAME = C.TABLE_NAME AND A.COLUMN_NAME=C.COLUMN_NAME " +
	        "AND A.RASTER_ID = C.DATA_ID AND A.RDT_TABLE_NAME=C.DATA_TABLE " +
	        " WHERE C.COVERAGE_ID IS NULL";//NOT_PUBLISHED
	
	/**
	 * Bind positions follow the '?' markers: 1 column, 2 raster data table, 3 raster id as text, 4
	 * owner, 5 table, 6 the OUT coverage id. Owner, table and column go through
	 * DBMS_ASSERT.ENQUOTE_NAME before they are spliced into the dynamic SELECT, while the data
	 * table and the id are passed as bind values. TO_NUMBER makes a non-numeric id fail the whole
	 * block.
	 */
	private static final String PUBLISH_GEORASTER = "DECLARE\n"+
			"GEOR SDO_GEORASTER;\n"+
			"COL VARCHAR2(130);\n"+
			"RDT VARCHAR2(130);\n"+
			"RID NUMBER;\n"+
			"RIDCHAR VARCHAR2(10);\n"+
			"BEGIN\n"+
			"COL := DBMS_ASSERT.ENQUOTE_NAME(?);\n"+
			"RDT := ?;\n"+
			"RIDCHAR := ?;\n"+
			"RID := TO_NUMBER(RIDCHAR);\n"+
			"EXECUTE IMMEDIATE 'SELECT ' || COL ||' FROM '|| DBMS_ASSERT.ENQUOTE_NAME(?)||'.'||DBMS_ASSERT.ENQUOTE_NAME(?)||" +
			"' R WHERE R.'||COL||'.RASTERDATATABLE = :1 AND R.'|| COL || '.RASTERID = :2'"+
			" INTO GEOR USING RDT, RID;\n"+
			"MDSYS.SDO_WCS.publishCoverage(GEOR,'FALSE');\n"+
			"SELECT COVERAGE_ID INTO ? FROM SDO_WCS_COVERAGE WHERE DATA_TABLE = RDT AND DATA_ID = RID;\n"+
			"END;";
	
	/**
	 * Here :1 and :2 are not bind variables: publishByQuery replaces them as text with the quoted
	 * column and with the quoted table plus its WHERE clause, which leaves two '?' markers. Each
	 * row runs in its own block whose handler drops any error, so a failing row is skipped and not
	 * counted. Any action other than 'publish' takes the unpublish branch.
	 */
	private static final String PUBLISH_UNPUBLISH_BY_QUERY = "DECLARE\n" +
			"publishedCount NUMBER;\n" +
			"coverageID VARCHAR2(4000);\n" +
			"publishAction VARCHAR2(20);\n" +
			"BEGIN\n" +
			"publishedCount := 0;\n" +
			"publishAction := ?;\n" +
			"FOR i IN (SELECT :1 FROM :2 )\n" +
			"LOOP\n" +
			"BEGIN\n" +
			"  IF publishAction = 'publish' THEN\n" +
			"    MDSYS.SDO_WCS.publishCoverage(i.:1);\n" +
			"  ELSE\n" +
			"    SELECT COVERAGE_ID INTO coverageID FROM SDO_WCS_COVERAGE WHERE DATA_ID=i.:1.RASTERID AND DATA_TABLE=i.:1.RASTERDATATABLE;\n" +
			"    MDSYS.SDO_WCS.unpublishCoverage(coverageID);\n" +
			"  END IF;\n" +
			"  publishedCount := publishedCount + 1;\n" +
			"EXCEPTION WHEN OTHERS THEN NULL;\n" +
			"END;\n" +
			"END LOOP;\n" +
			"? := publishedCount;\n" +
			"END;";
	
		
	/**
	 * Returns one {owner, table, column} array per row. On any failure it logs at FINEST and
	 * returns an empty immutable list, so callers cannot tell an error from having no GeoRaster
	 * columns.
	 */
	public static List<String[]> getGeoRasterTables() {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DBUtil.getConnection();
			stmt = con.prepareStatement(GET_ALL_GEORASTER_COLUMNS);
			rs = stmt.executeQuery();

			List<String[]> tables = new LinkedList<String[]>();
			while (rs.next()) {
				String owner = rs.getString(1);
				String georTable = rs.getString(2);
				String column = rs.getString(3);
                tables.add(new String[]{owner, georTable, column});
            }
			return tables;
		} catch (Exception e) {
			logger.log(Level.FINEST, "Error discover GeoRaster", e);
		} finally {
			DBUtil.close(rs);
			DBUtil.close(stmt);
			DBUtil.close(con);
		}
		return Collections.emptyList();
	}

	public static String publishGeoRasterTable(String owner, String table, String column) {
		Connection con = null;
		ResultSet rs = null;
		// Stays as the returned message unless every step below completes.
		String result = "Error when publish coverage";
		try {
			con = DBUtil.getConnection();
			PreparedStatement stmt = null;
			try {
				stmt = con.prepareStatement(VALIDATE_PUBLISH_PARAMETERS);
				stmt.setString(1, owner);
				stmt.setString(2, table);
				stmt.setString(3, column);
				rs = stmt.executeQuery();
				// count(*) always yields exactly one row, so the return value of next() is not
				// checked.
				rs.next();
				int count = rs.getInt(1);
				if (count == 0) {
					logger.log(Level.SEVERE, "validatePublishParameters error, expected > 0, found "+count);
					// Goes to the outer catch, which skips the publish call and leaves result as
					// the error message.
					throw new IllegalStateException();
				}
			} finally {
				DBUtil.close(rs);
				DBUtil.close(stmt);
			}
			CallableStatement cstmt = null;
			try {
				cstmt = con.prepareCall(CALL_PUBLISH_COVERAGE);
				cstmt.setString(1, owner);
				cstmt.setString(2, table);
				cstmt.setString(3, column);
				cstmt.executeUpdate();
			} finally {
				DBUtil.close(cstmt);
			}

			result = "Publish Coverage completed.";
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Publish Coverage", e);
		} finally {
			DBUtil.close(con);
		}
		return result;
	}

	/**
	 * Unpublishes all coverages of the column in one server-side block; result becomes the success
	 * text only if executeUpdate returns normally.
	 */
	public static String unpublishGeoRasterTable(String owner, String table, String column) {
		Connection con = null;
		String result = "Error when unpublish coverage";
		try {
			con = DBUtil.getConnection();
			CallableStatement cstmt = null;
			try {
				cstmt = con.prepareCall(CALL_UNPUBLISH_TABLER);
				cstmt.setString(1, owner);
				cstmt.setString(2, table);
				cstmt.setString(3, column);
				cstmt.executeUpdate();
			} finally {
				DBUtil.close(cstmt);
			}

			result = "Unpublish Coverage completed.";
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error on Unpublish Coverage", e);
		} finally {
			DBUtil.close(con);
		}
		return result;
	}
	
	
	/**
	 * Passes only if every character is a letter, a digit, or one of . space _ > < - + = * ( ) % /
	 * ' " and an empty string passes too. For example, "ID > 10" passes, and "a;b" fails at the
	 * semicolon.
	 */
	private static boolean validSQLClause(String clause){
		for(int i =0; i < clause.length(); i++){
			char ch = clause.charAt(i);
			if(Character.isLetterOrDigit(ch))
				continue;
			switch(ch){
				case '.':
				case ' ':
				case '_':
				case '>':
				case '<':
				case '-':
				case '+':
				case '=':
				case '*':
				case '(':
				case ')':
				case '%':
				case '/':
				case '\'':
				case '\"':
					break;
				default:
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Publishes or unpublishes the GeoRaster in rasterColumn of each row of the schema-qualified
	 * table that matches query, and returns a count message or an error message.
	 */
	public static String publishByQuery(String rasterColumn, String schema, String query, boolean doPublish){
		Connection conn = null;
		String errorMsg = "Error during publish coverage";
		try{
			// An empty filter becomes 1=1, so every row of the table is processed.
			if(Util.isEmpty(query))
				query = "1=1";
			
			// The schema and the filter are both spliced into the block as text, so each must pass
			// validSQLClause. On failure the exception is caught below and errorMsg is returned.
			if(Util.isEmpty(rasterColumn) || Util.isEmpty(schema) 
					|| !validSQLClause(schema) || !validSQLClause(query))
				throw new IllegalArgumentException();
			
			conn = DBUtil.getConnection();
			CallableStatement cstmt = null;
			int publishedCount = 0;
			try{
				// literal replacement: quoted identifiers may contain '$'
				cstmt = conn.prepareCall(PUBLISH_UNPUBLISH_BY_QUERY.replace(":1", oracle.spatial.util.Util.enquoteColumnName(conn, rasterColumn))
                        .replace(":2", oracle.spatial.util.Util.enquoteTableName(conn, schema) + " WHERE (" + query + ")"));
				// After the text replacement, index 1 is the action and index 2 is the OUT count.
				cstmt.setString(1, doPublish ? "publish" : "unpublish");
				cstmt.registerOutParameter(2, java.sql.Types.NUMERIC);
				cstmt.executeUpdate();
				// Counts only the rows whose per-row block did not fail. For example, five
				// matching rows of which two raise errors give 3.
				publishedCount = cstmt.getInt(2);
				
			}finally{
				DBUtil.close(cstmt);
			}
			return publishedCount + " GeoRasters " + (doPublish ? "published" : "unpublished") + " successfully."; 
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Error during publish coverage", ex);
		}finally{
			DBUtil.close(conn);
		}
		
		return errorMsg;
	}

	/**
	 * Writes each coverage as six comma-separated fields and a newline; a null column prints as
	 * the text "null" through string concatenation. An error is logged at FINEST and only ends the
	 * output early.
	 */
	public static void getPublishedCoverages(AdminConsoleServlet.Writer writer) {
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try {
			c = DBUtil.getConnection();
			s = c.createStatement();
			rs = s.executeQuery(GET_PUBLISHED_COVERAGES);
			while (rs.next()) {
				writer.write(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6) + "" + "\n");
			}

		} catch (Exception e) {
			logger.log(Level.FINEST, "Error discover Coverages", e);
		} finally {
			DBUtil.close(rs);
			DBUtil.close(s);
			DBUtil.close(c);
		}
	}

	/**
	 * Unpublishes one coverage by its id and returns a completion or error message.
	 */
	public static String unpublishCoverage(String coverageID) {
		Connection con = null;
		CallableStatement cstmt = null;
		String result = "Error unpublishing coverage";
		try {
			con = DBUtil.getConnection();
			cstmt = con.prepareCall(CALL_UNPUBLISH_COVERAGE);
			cstmt.setString(1, coverageID);
			cstmt.executeUpdate();
			result = "Unpublish coverage completed";
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Unpublish Coverage", e);
		} finally {
			DBUtil.close(cstmt);
			DBUtil.close(con);
		}
		return result;
	}

	public static void getGeoRaster(AdminConsoleServlet.Writer writer) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DBUtil.getConnection();
			stmt = con.prepareStatement(LIST_GEORASTER);
			rs = stmt.executeQuery();

			while (rs.next()) {
				writer.write(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6) + "" + "\n");
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, "Error discover GeoRasters", e);
			// ORA-00942 means a table or view does not exist. In that case the writer gets the
			// init call text instead of rows.
			if (e.getMessage() != null && e.getMessage().contains("ORA-00942"))
				writer.write("CALL MDSYS.SDO_WCS.init()");
		} finally {
			DBUtil.close(rs);
			DBUtil.close(stmt);
			DBUtil.close(con);
		}
	}

	/**
	 * Runs init and then createTempTable on the same connection. If init throws, the temp table
	 * call is skipped and the error is only logged.
	 */
	public static void init() {
		Connection con = null;
		CallableStatement stmt = null;
		CallableStatement stmt1 = null;
		try {
			con = DBUtil.getConnection();
			stmt = con.prepareCall("{CALL MDSYS.SDO_WCS.init()}");
			stmt.execute();
			
			//create a temp table 
			stmt1 = con.prepareCall("{call MDSYS.SDO_WCS.createTempTable()}");
			stmt1.execute();
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Error running wcs init", e);
		} finally {
			DBUtil.close(stmt1);
			DBUtil.close(stmt);
			DBUtil.close(con);
		}
	}

	/**
	 * Uses the same row format as getGeoRaster, but only for rasters with no coverage, so the
	 * first field is always the text "null".
	 */
	public static void getNotPublishedGeoRaster(AdminConsoleServlet.Writer writer) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DBUtil.getConnection();
			stmt = con.prepareStatement(LIST_NOT_PUBLISHED_GEORASTER);
			rs = stmt.executeQuery();

			while (rs.next()) {
				writer.write(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6) + "" + "\n");
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, "Error discover GeoRasters", e);
		} finally {
			DBUtil.close(rs);
			DBUtil.close(stmt);
			DBUtil.close(con);
		}
	}

	/**
	 * Publishes one raster, identified by its data table and id inside owner.table.column, and
	 * returns the new coverage id, or null on any failure.
	 */
	public static String publishGeoraster(String owner, String table, String column, String rasterId, String rasterDataTable) {
		Connection con = null;
		CallableStatement stmt = null;
		try {
			con = DBUtil.getConnection();
			stmt = con.prepareCall(PUBLISH_GEORASTER);
			// Indexes are set out of parameter order because they follow the '?' positions in
			// PUBLISH_GEORASTER.
			stmt.setString(4, owner);
			stmt.setString(5, table);
			stmt.setString(1, column);
			stmt.setString(2, rasterDataTable);
			stmt.setString(3, rasterId);
			stmt.registerOutParameter(6, java.sql.Types.VARCHAR);

			stmt.execute();
			// The OUT value is read from the SELECT INTO that runs after publishCoverage; if no
			// coverage row matches the data table and id, the block raises and the method returns
			// null.
			return stmt.getString(6);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.FINEST, "Error Publish GeoRaster", e);
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(con);
		}
		return null;
	}
}
