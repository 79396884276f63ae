/*
 * Builds the default analysis chain: lowercase, remove apostrophes, join prefix words to the
 * following word, drop stop words, then fold accents to ASCII. Order matters here. Because joining
 * runs before stop-word removal, "los angeles" becomes "los-angeles" and survives, although "los"
 * alone is a stop word.
 */
package oracle.spatial.geocoder.geocoder_lucene.filters;

import java.util.Arrays;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;

public class StandardGeocoderFilter {

    // Default stop words
    private static final String[] DEFAULT_STOP_WORDS = {"los", "del", "de", "el", "la", "the", "of", "in"};
    // Prefix words joined with the following word
    private static final String[] BIGRAM_WORDS = {"new", "los", "san", "sn", "nuevo", "las", "baja", "loma"};

    private static CharArraySet getStopWords() {
        return StopFilter.makeStopSet(Arrays.asList(DEFAULT_STOP_WORDS));
    }

    public static TokenStream getFilter(Tokenizer tokenizer) {
        //Chain filter
        TokenStream filter = new LowerCaseFilter(tokenizer);
        // Apostrophes are removed after lowercasing and before prefix matching, so the bigram
        // lookup sees the cleaned text.
        filter = new ReplaceFilter(filter);
        filter = new BigramFilter(filter, Arrays.asList(BIGRAM_WORDS));
        filter = new StopFilter(filter, getStopWords());
        // Folding runs last, so the prefix and stop lists are compared against unfolded text.
        filter = new ASCIIFoldingFilter(filter);

        return filter;

    }
}
