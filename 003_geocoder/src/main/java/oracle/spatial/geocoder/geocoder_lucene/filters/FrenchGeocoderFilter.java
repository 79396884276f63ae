/*
 * Builds the analysis chain for French text as a fixed sequence of stages. It removes elided
 * articles before lowercasing and drops stop words. It marks exclusion words as keywords and then
 * applies light stemming. Each call builds fresh character sets from the static arrays. The
 * keyword and stemming stages are added only when the exclusion set is non-empty, so with the
 * empty arrays shown only elision, lowercasing and an empty stop set take effect.
 */
package oracle.spatial.geocoder.geocoder_lucene.filters;

import java.util.Arrays;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.miscellaneous.SetKeywordMarkerFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.util.ElisionFilter;

public class FrenchGeocoderFilter {

    // Default articles
    private static final String[] DEFAULT_ARTICLES = {
        "l", "m", "t", "qu", "n", "s", "j", "d", "c",
        "jusqu", "quoiqu", "lorsqu", "puisqu"
    };

    // Stop words
    private static final String[] STOP_WORDS = {};

    // Exclusion words
    private static final String[] EXCLUSION_WORDS = {};

    private static CharArraySet getStopWords() {
        return StopFilter.makeStopSet(Arrays.asList(STOP_WORDS));
    }

    private static CharArraySet getExclusionWords() {
        return StopFilter.makeStopSet(Arrays.asList(EXCLUSION_WORDS));
    }

    private static CharArraySet getDefaultArticles() {
        // The true flag makes matching case-insensitive, so an uppercase "L" before an apostrophe
        // is also removed even though elision runs before lowercasing.
        return new CharArraySet(Arrays.asList(DEFAULT_ARTICLES), true);
    }

    public static TokenStream getFilter(Tokenizer tokenizer) {
        //Chain filter
        TokenStream filter = new StandardFilter(tokenizer);
        filter = new ElisionFilter(filter, getDefaultArticles());
        filter = new LowerCaseFilter(filter);
        filter = new StopFilter(filter, getStopWords());
        CharArraySet exclusionWords = getExclusionWords();
        // The stemmer is skipped together with the marker, so stemming never runs while
        // EXCLUSION_WORDS is empty.
        if (!exclusionWords.isEmpty()) {
            filter = new SetKeywordMarkerFilter(filter, exclusionWords);
            filter = new FrenchLightStemFilter(filter);
        }
        return filter;

    }
}
