/*
 * Stand-in for the network engine's XMLConfigurable: a plug-in that the config manager initialises
 * from the parameters element of its entry in the LODConfigs document.
 */
package oracle.spatial.network.lod;

import org.w3c.dom.Element;

public interface XMLConfigurable {
    String getXMLSchema();

    void init(Element parameters);
}
