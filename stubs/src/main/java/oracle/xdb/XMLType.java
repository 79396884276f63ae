/*
 * Stand-in for the JDBC driver library's oracle.xdb.XMLType: an XML value of the database, kept as
 * its text; bound by setObject as that text.
 */
package oracle.xdb;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.w3c.dom.Document;

import oracle.jdbc.OracleConnection;
import standin.db.StandinSQLXML;

public class XMLType {
    private final String text;

    private XMLType(String text) {
        this.text = text;
    }

    /** Reads the XML text (UTF-8) of the stream. */
    public static XMLType createXML(OracleConnection conn, InputStream in) throws SQLException {
        try (InputStream stream = in) {
            return new XMLType(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public String getStringVal() {
        return text;
    }

    /** The document parsed from the text (an XMLDocument). */
    public Document getDocument() throws SQLException {
        return StandinSQLXML.parse(text);
    }
}
