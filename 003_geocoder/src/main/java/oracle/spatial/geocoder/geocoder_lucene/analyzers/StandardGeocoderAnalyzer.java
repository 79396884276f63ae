/*
 * Default analyzer: it tokenizes with StandardTokenizer, applies the chain from
 * StandardGeocoderFilter, and adds an AliasFilter only when an alias engine is present. The
 * factory also uses it for any language code it does not match.
 */
package oracle.spatial.geocoder.geocoder_lucene.analyzers;

import oracle.spatial.geocoder.geocoder_lucene.filters.AliasEngine;
import oracle.spatial.geocoder.geocoder_lucene.filters.AliasFilter;
import oracle.spatial.geocoder.geocoder_lucene.filters.StandardGeocoderFilter;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class StandardGeocoderAnalyzer extends GeocoderAnalyzer {

    public StandardGeocoderAnalyzer(AliasEngine aliasEngine) {
        super(aliasEngine, "default");
    }

    /**
     * The base no-arg constructor leaves the engine null and the code "default".
     */
    public StandardGeocoderAnalyzer() {
        super();
    }

    /**
     * The filter order is tokenizer, standard filters, then aliases, so aliases see tokens that
     * are already normalized.
     */
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer tokenizer = new StandardTokenizer();
        TokenStream result = StandardGeocoderFilter.getFilter(tokenizer);

        if (getAliasEngine() != null) {
            result = new AliasFilter(result, getAliasEngine());
        }

        return new TokenStreamComponents(tokenizer, result);
    }

}
