/*
 * Writes a multi-polygon and a 3D line as GML through GML2 and GML3 and reads them back through
 * GML and GML3g unchanged, then checks srsName output, rectangle and point text, reading an
 * Envelope and a coord Point, and DataException for a Curve.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class GMLTest {
    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    @Test
    void writtenGeometriesReadBackTheSame() throws Exception {
        JGeometry multi = new JGeometry(2007, 4326, new int[] {1, 1003, 1, 11, 2003, 1, 19, 1003, 1},
            new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 3, 3, 3, 2, 2, 20, 20, 21, 20, 21, 21, 20, 20});
        JGeometry line = JGeometry.createLinearLineString(new double[] {1.5, 2, 3, 4.25, 5, 6}, 3, 8307);
        for (JGeometry g : new JGeometry[] {multi, line}) {
            JGeometry v2 = GML.fromNodeToGeometry(parse(GML2.to_GMLGeometry(JGeometry.storeJS(g, null), "FALSE", 0, null)));
            JGeometry v3 = GML3g.fromNodeToGeometry(parse(GML3.to_GML3Geometry(JGeometry.storeJS(g, null), "TRUE", 0, null)));
            for (JGeometry back : new JGeometry[] {v2, v3}) {
                assertEquals(g.toStringFull(), back.toStringFull());
            }
        }
    }

    @Test
    void rectanglePointAndSrsNames() throws Exception {
        String box = GML2.to_GMLGeometry(JGeometry.storeJS(new JGeometry(1, 2, 3, 4, 4326), null), "urn:x:", "x", "FALSE", 2, null);
        assertTrue(box.contains("xmlns:x=\"urn:x:\" srsName=\"x:4326\""), box);
        assertTrue(box.contains(">2,1 2,3 4,3 4,1 2,1<"), box);
        String pt = GML3.to_GML3Geometry(JGeometry.storeJS(new JGeometry(2001, 0, new int[] {1, 1, 1}, new double[] {7, 8}), null), "urn:ogc:def:crs:EPSG::", 0, null);
        assertEquals("<gml:Point xmlns:gml=\"http://www.opengis.net/gml\"><gml:pos srsDimension=\"2\">7 8</gml:pos></gml:Point>", pt);

        JGeometry env = GML3g.fromNodeToGeometry(parse("<gml:Envelope xmlns:gml='http://www.opengis.net/gml' srsName='http://www.opengis.net/gml/srs/epsg.xml#27700'>"
            + "<gml:lowerCorner>1 2</gml:lowerCorner><gml:upperCorner>3 4</gml:upperCorner></gml:Envelope>"));
        assertEquals(new JGeometry(1, 2, 3, 4, 27700).toStringFull(), env.toStringFull());
        JGeometry p = GML.fromNodeToGeometry(parse("<gml:Point xmlns:gml='http://www.opengis.net/gml' srsName='p:8307'><gml:coord><gml:X>5</gml:X><gml:Y>6</gml:Y></gml:coord></gml:Point>"));
        assertArrayEquals(new double[] {5, 6}, p.getPoint());
        assertEquals(8307, p.getSRID());
        assertThrows(DataException.class, () -> GML.fromNodeToGeometry(parse("<gml:Curve xmlns:gml='http://www.opengis.net/gml'/>")));
    }
}
