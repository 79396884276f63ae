/*
 * Stand-in for the network engine's configuration manager. It reads an LODConfigs document (the
 * stand-in's own format, see stubs/README.md): a defaultLODConfig and one networkConfig per
 * network, each naming an optional partition BLOB translator, optional linkUserData columns
 * (loaded as category 0) and the user data readers by category. Loading a document replaces the
 * entries it names and keeps the others.
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.spatial.network.lod.util.XMLUtility;

public class LODConfigManager {
    /** The configuration of one network. */
    static class LODConfig {
        PartitionBlobTranslator translator;
        List<String> linkUserDataColumns = new ArrayList<>();
        Map<Integer, LODUserDataIO> userDataIOs = new HashMap<>();
    }

    private LODConfig defaultConfig = new LODConfig();
    private final Map<String, LODConfig> networkConfigs = new HashMap<>();

    LODConfigManager() {
    }

    public synchronized void loadConfig(InputStream is) throws LODNetworkException {
        if (is == null)
            throw new LODNetworkException("No LOD configuration given");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(is).getDocumentElement();
            for (Element e : children(root, null)) {
                if ("defaultLODConfig".equals(e.getLocalName())) {
                    defaultConfig = parseConfig(first(e, "LODConfig"));
                } else if ("networkConfig".equals(e.getLocalName())) {
                    String network = XMLUtility.getFirstChildElementValue(e, null, "network");
                    if (network == null)
                        throw new LODNetworkException("networkConfig without network");
                    networkConfigs.put(network.trim().toUpperCase(), parseConfig(first(e, "LODConfig")));
                }
            }
        } catch (LODNetworkException e) {
            throw e;
        } catch (Exception e) {
            throw new LODNetworkException(e);
        }
        LODNetworkManager.dropCachedNetworkIOs();
    }

    synchronized LODConfig getConfig(String network) {
        LODConfig config = networkConfigs.get(network.toUpperCase());
        return config != null ? config : defaultConfig;
    }

    private static LODConfig parseConfig(Element e) throws Exception {
        LODConfig config = new LODConfig();
        if (e == null)
            return config;
        String translator = XMLUtility.getFirstChildElementValue(e, null, "partitionBlobTranslator");
        if (translator != null) {
            Method m = Class.forName(translator.trim()).getDeclaredMethod("getPartitionBlobTranslator");
            m.setAccessible(true);
            config.translator = (PartitionBlobTranslator) m.invoke(null);
        }
        Element columns = first(e, "linkUserData");
        if (columns != null)
            for (Element c : children(columns, "column"))
                config.linkUserDataColumns.add(c.getTextContent().trim());
        for (Element io : children(e, "userDataIO")) {
            int category = Integer.parseInt(XMLUtility.getFirstChildElementValue(io, null, "categoryId").trim());
            String className = XMLUtility.getFirstChildElementValue(io, null, "className").trim();
            Object reader = Class.forName(className).getConstructor().newInstance();
            if (reader instanceof XMLConfigurable)
                ((XMLConfigurable) reader).init(first(io, "parameters"));
            if (reader instanceof LODUserDataIOSDO)
                ((LODUserDataIOSDO) reader).setCategoryId(category);
            config.userDataIOs.put(category, (LODUserDataIO) reader);
        }
        return config;
    }

    private static Element first(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
                list.add((Element) n);
        return list;
    }
}
