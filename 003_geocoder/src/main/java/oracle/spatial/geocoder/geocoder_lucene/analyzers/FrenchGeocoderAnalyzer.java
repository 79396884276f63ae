/*
 * Analyzer fixed to the "FRE" code. It tokenizes with StandardTokenizer, applies the chain from
 * FrenchGeocoderFilter, and adds an AliasFilter on top only when an alias engine is set.
 */
package oracle.spatial.geocoder.geocoder_lucene.analyzers;

import oracle.spatial.geocoder.geocoder_lucene.filters.AliasEngine;
import oracle.spatial.geocoder.geocoder_lucene.filters.AliasFilter;
import oracle.spatial.geocoder.geocoder_lucene.filters.FrenchGeocoderFilter;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class FrenchGeocoderAnalyzer extends GeocoderAnalyzer {

    public FrenchGeocoderAnalyzer(AliasEngine aliasEngine) {
        super(aliasEngine, "FRE");
    }

    /**
     * No alias engine, so French analysis runs without alias filtering unless one is set later.
     */
    public FrenchGeocoderAnalyzer() {
        super(null, "FRE");
    }

    /**
     * The alias check runs when Lucene builds components, so an engine set after that is not seen
     * by components Lucene already holds for reuse.
     */
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer tokenizer = new StandardTokenizer();
        TokenStream result = FrenchGeocoderFilter.getFilter(tokenizer);

        if (getAliasEngine() != null) {
            result = new AliasFilter(result, getAliasEngine());
        }

        return new TokenStreamComponents(tokenizer, result);
    }

}
