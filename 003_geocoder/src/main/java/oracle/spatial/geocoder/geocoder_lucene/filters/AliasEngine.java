package oracle.spatial.geocoder.geocoder_lucene.filters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps each word to the set of its aliases. It is Serializable so the whole dictionary can be
 * written to a file by the indexer and loaded back as one object.
 */
public class AliasEngine implements Serializable {

    private static final long serialVersionUID = 112358;
    private Map<String, Set<String>> map = new HashMap<String, Set<String>>();

    /**
     * Add a new alias (synonym) to a word
     */
    public void addAlias(String word, String alias) {
        if (!map.containsKey(word)) {
            Set set = new HashSet<String>();
            map.put(word, set);
        }
        // A word's set is created on first use, and a repeated alias is stored only once.
        map.get(word).add(alias);
    }

    /**
     * Get a set with all synonyms for a specific word.
     */
    public Set<String> getSynonymsSet(String word) {
        // Returns null, not an empty set, when the word has no aliases. Callers must check for
        // null.
        return map.get(word);
    }
}
