/*
 * Builds the analysis chain for CJK text: it normalizes character width, lowercases, then forms
 * bigrams.
 */
package oracle.spatial.geocoder.geocoder_lucene.filters;

import java.util.Arrays;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.cjk.CJKBigramFilter;
import org.apache.lucene.analysis.cjk.CJKWidthFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;

public class CJKGeocoderFilter {

    // Stop words
    private static final String[] STOP_WORDS = {};

    private static CharArraySet getStopWords() {
        return StopFilter.makeStopSet(Arrays.asList(STOP_WORDS));
    }

    public static TokenStream getFilter(Tokenizer tokenizer) {
        //Chain filter
        TokenStream filter = new CJKWidthFilter(tokenizer);
        filter = new LowerCaseFilter(filter);
        // Bigrams come last, so they are built from width-normalized, lowercased characters.
        filter = new CJKBigramFilter(filter);
        return filter;
    }
}
