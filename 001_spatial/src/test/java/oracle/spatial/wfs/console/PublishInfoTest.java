package oracle.spatial.wfs.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.xml.parser.v2.XMLParseException;

import org.junit.jupiter.api.Test;

class PublishInfoTest {
    @Test
    void readsPublishRequestAfterDroppingCharactersXmlForbids() {
        PublishInfo pi = new PublishInfo("<request><feature action=\"publish\" srid=\"8307\">"
            + "<owner>SCOTT</owner><tableName>ROA\u0001DS</tableName><featureName>Roads \u00e9</featureName>"
            + "</feature></request>");
        assertEquals("publish", pi.getAction());
        assertEquals("8307", pi.getSrid());
        assertEquals("SCOTT", pi.getOwner());
        assertEquals("ROADS", pi.getTableName());
        assertEquals("Roads \u00e9", pi.getFeatureName());
        assertNull(pi.getVersion()); // the request has no <version>
    }

    @Test
    void malformedRequestGivesItsParseError() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new PublishInfo("<request><feature>"));
        assertTrue(e.getCause() instanceof XMLParseException, String.valueOf(e.getCause()));
    }
}
