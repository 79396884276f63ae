/*
 * Stand-in for the XML parser library's oracle.xml.parser.schema.XSDElement: a global element
 * declaration of a schema.
 */
package oracle.xml.parser.schema;

public class XSDElement {
    private final String name;

    XSDElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
