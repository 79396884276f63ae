package oracle.spatial.georaster;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A raster of the database's raster store (table RASTER_STORE: the user table, raster column, raster
 * data table, raster id and the metadata document) with its metadata.
 */
public class JGeoRaster
{
	/** When set, the metadata classes print the stack traces of the values they skip. */
	public static boolean m_debug = false;

	private Connection m_connection;
	private String m_schemaName;
	private String m_geoRasterTable;
	private String m_geoRasterColumn;
	private String m_rasterDataTable;
	private Long m_rasterID;
	private JGeoRasterMeta m_geoRasterMeta;

	/**
	 * Reads the raster's row of the raster store and its metadata document.
	 * @throws GeoRasterException when the store has no such raster, or no metadata for it
	 */
	public JGeoRaster(Connection conn, String rasterDataTable, long rasterId)
		throws SQLException, GeoRasterException
	{
		m_connection = conn;
		String metadata = null;
		// The raster data table and raster id pick the row. Only the first matching row is read.
		PreparedStatement stmt = conn.prepareStatement(
			"SELECT OWNER, TABLE_NAME, COLUMN_NAME, METADATA FROM RASTER_STORE WHERE RDT_TABLE_NAME = ? AND RASTER_ID = ?");
		try
		{
			stmt.setString(1, rasterDataTable);
			stmt.setLong(2, rasterId);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
				throw new GeoRasterException("Raster " + rasterDataTable + "/" + rasterId + " not found");
			m_schemaName = rs.getString(1);
			m_geoRasterTable = rs.getString(2);
			m_geoRasterColumn = rs.getString(3);
			metadata = rs.getString(4);
			rs.close();
		}
		finally
		{
			// Runs also when the raster is not found, so the statement is closed on that path too.
			stmt.close();
		}
		m_rasterDataTable = rasterDataTable;
		m_rasterID = Long.valueOf(rasterId);
		// Null or blank metadata is rejected before any parsing.
		if (metadata == null || metadata.trim().length() == 0)
			throw new GeoRasterException("Raster " + rasterDataTable + "/" + rasterId + " has no metadata");
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(metadata)));
			m_geoRasterMeta = new JGeoRasterMeta(this, doc.getDocumentElement());
		}
		catch (Exception e)
		{
			// Parser errors and errors while reading the metadata both become GeoRasterException.
			// Only the message is kept.
			throw new GeoRasterException("Invalid metadata: " + e.getMessage());
		}
	}

	public JGeoRasterMeta getGeoRasterMeta()
	{
		return m_geoRasterMeta;
	}

	/** The value of a geometry OUT parameter as a Struct. */
	static Struct getOracleSTRUCT(Object value)
	{
		// Both variants only cast, so a value that is not a Struct throws ClassCastException.
		return (Struct) value;
	}

	/** The value of a geometry OUT parameter as a Struct. */
	static Struct getOracleSTRUCTJS(Object value)
	{
		return (Struct) value;
	}

	Connection getConnection()
	{
		return m_connection;
	}

	String getSchemaName()
	{
		return m_schemaName;
	}

	String getGeoRasterTable()
	{
		return m_geoRasterTable;
	}

	String getGeoRasterColumn()
	{
		return m_geoRasterColumn;
	}

	String getRasterDataTable()
	{
		return m_rasterDataTable;
	}

	/**
	 * Boxed from the long given to the constructor, so it is never null.
	 */
	Number getRasterID()
	{
		return m_rasterID;
	}
}
