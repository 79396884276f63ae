package oracle.spatial.ws;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * A path of a feature type document: its elements' values joined by SPATIALPATHELEMSEP (">").
 */
public class Path {
    private final List<PathElement> elements = new ArrayList<PathElement>();

    public void add(PathElement e) {
        elements.add(e);
    }

    /**
     * No elements give an empty string. Two elements give "v1>v2", with no leading or trailing
     * separator.
     */
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        for (PathElement e : elements) {
            if (sb.length() > 0)
                sb.append(CacheConstants.SPATIALPATHELEMSEP);
            sb.append(e.getValue());
        }
        return sb.toString();
    }
}
