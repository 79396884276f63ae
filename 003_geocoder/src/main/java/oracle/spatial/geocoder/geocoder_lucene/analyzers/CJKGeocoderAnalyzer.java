/*
 * Analyzer used for the "CHI", "JPN" and "KOR" codes. Each field is split by Lucene's
 * StandardTokenizer and passed through the chain from CJKGeocoderFilter. Only when an alias engine
 * is present does it then go through an AliasFilter.
 */
package oracle.spatial.geocoder.geocoder_lucene.analyzers;

import oracle.spatial.geocoder.geocoder_lucene.filters.AliasEngine;
import oracle.spatial.geocoder.geocoder_lucene.filters.AliasFilter;
import oracle.spatial.geocoder.geocoder_lucene.filters.CJKGeocoderFilter;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class CJKGeocoderAnalyzer extends GeocoderAnalyzer {

    public CJKGeocoderAnalyzer(AliasEngine aliasEngine, String langCode) {
        super(aliasEngine, langCode);
    }

    /**
     * Stores the code with no alias engine, so no alias filtering happens unless setAliasEngine is
     * called first.
     */
    public CJKGeocoderAnalyzer(String langCode) {
        super(null, langCode);
    }

    /**
     * The tokenizer is returned apart from the end of the chain so that Lucene can feed it new
     * input while reusing the whole chain.
     */
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer tokenizer = new StandardTokenizer();
        TokenStream result = CJKGeocoderFilter.getFilter(tokenizer);

        if (getAliasEngine() != null) {
            result = new AliasFilter(result, getAliasEngine());
        }

        return new TokenStreamComponents(tokenizer, result);
    }
}
