/*
 * The database stand-in's own java.sql.SQLXML: an XML value kept as its text. Its DOMSource holds the
 * document parsed by the XML parser stand-in's DOMParser (namespace-aware; the nodes are XMLDocument,
 * XMLElement, which the code casts to).
 */
package standin.db;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import oracle.xml.parser.v2.DOMParser;

/**
 * Keeps an XML value as a string and serves it as text, streams, or a DOM or stream source; its
 * stream and result setters throw.
 */
public final class StandinSQLXML implements SQLXML {
    private String text;

    public StandinSQLXML(String text) {
        this.text = text;
    }

    /** The document parsed from the text by the XML parser stand-in. */
    public static org.w3c.dom.Document parse(String text) throws SQLException {
        try {
            DOMParser parser = new DOMParser();
            parser.parse(new StringReader(text));
            return parser.getDocument();
        } catch (org.xml.sax.SAXException | java.io.IOException e) {
            throw new SQLException("Invalid XML: " + e.getMessage(), "2200M", e);
        }
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public void setString(String value) {
        text = value;
    }

    /** DOMSource (also for null) or StreamSource. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
        if (sourceClass == null || sourceClass == DOMSource.class) {
            return (T) new DOMSource(parse(text));
        }
        if (sourceClass == StreamSource.class) {
            return (T) new StreamSource(new StringReader(text));
        }
        throw new SQLFeatureNotSupportedException("SQLXML source " + sourceClass.getName());
    }

    @Override
    public Reader getCharacterStream() {
        return new StringReader(text);
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OutputStream setBinaryStream() throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML.setBinaryStream");
    }

    @Override
    public Writer setCharacterStream() throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML.setCharacterStream");
    }

    @Override
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML.setResult");
    }

    /**
     * Does nothing, so the value stays readable afterwards; JDBC has calls other than free fail
     * with SQLException after free.
     */
    @Override
    public void free() {
    }
}
