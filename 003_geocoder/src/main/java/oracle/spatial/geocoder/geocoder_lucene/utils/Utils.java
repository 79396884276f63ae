package oracle.spatial.geocoder.geocoder_lucene.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.geocoder.geocoder_lucene.analyzers.GeocoderAnalyzer;
import oracle.spatial.geocoder.geocoder_lucene.resources.Definitions;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Utility methods for SimpleLucene.
 */
public class Utils {
    // The Logger for this class
    private static final Logger LOGGER =
            Logger.getLogger(Utils.class.getName());

    /**
     * Tokenize a string using a `GeocoderAnalyzer`.
     * 
     * @param analyzer `GeocoderAnalyzer` used for the analysis of the string.
     * @param str Input string.
     * @return List of terms obtained by the analysis of the string.
     */
    public static List<String> tokenizeQuery(GeocoderAnalyzer analyzer, String str) {

        List<String> terms = new ArrayList<>();
        try {
            // The field name passed here only selects the analysis chain; no index field is read.
            TokenStream stream = analyzer.tokenStream("dummy", new StringReader(str));
            CharTermAttribute termAtt = stream.getAttribute(CharTermAttribute.class);
            // Lucene requires reset before incrementToken; termAtt is updated in place for each
            // token, so it is copied with toString.
            stream.reset();

            while (stream.incrementToken()) {
                terms.add(termAtt.toString());
            }

            // close is skipped if an IOException is thrown earlier; on failure, whatever terms
            // were collected so far are returned.
            stream.close();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return terms;
    }

    /**
     * Creates a `PhraseQuery` for a given field and string.
     *
     * @param analyzer `GeocoderAnalyzer` used for the analysis of the phrase.
     * @param field Field of the index on which the query is intended to be run.
     * @param phrase The phrase (string) that is used for the query.
     * @return Returns a `PhraseQuery` to be used with a `IndexSearcher`.
     */
    public static PhraseQuery createPhraseQuery(GeocoderAnalyzer analyzer, String field,
            String phrase) {

        PhraseQuery.Builder pqb = new PhraseQuery.Builder();
        // Each token becomes the next position, so a multi-word phrase must match consecutive
        // terms in the field.
        List<String> terms = tokenizeQuery(analyzer, phrase);
        for (String term : terms) {
            pqb.add(new Term(field, term));
        }

        // With no tokens the phrase query has no terms and matches nothing.
        return pqb.build();
    }

    /**
     * Creates a `TermQuery` for a given field and string.
     *
     * @param field Field of the index on which the query is intended to be run.
     * @param term The phrase (string) that is used for the query.
     * @return Returns a `TermQuery` to be used with a `IndexSearcher`.
     */
    public static TermQuery createTermQuery(String field, String term) {

        Term positiveTerm = new Term(field, term);
        TermQuery tq = new TermQuery(positiveTerm);

        return tq;
    }
    
    /**
     * Used to get the number of hits for a term in a given field.
     *
     * @param indexSearcher A `IndexSearcher` associated to the Lucene index.
     * @param analyzer `GeocoderAnalyzer` used for the analysis of the phrase.
     * @param field Field of the index on which the query is intended to be run.
     * @param phrase The phrase (string) that is used for the query.
     * @return Returns the count of hits.
     */
    public static int hitCount(IndexSearcher indexSearcher, GeocoderAnalyzer analyzer,
            String field, String phrase) {
        int hits = 0;
        PhraseQuery q = createPhraseQuery(analyzer, field, phrase);
        try {
            // Only the total count matters, so a single top document is requested; on error the
            // count stays 0.
            hits = indexSearcher.search(q, 1).totalHits;
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return hits;
    }
    
    /**
     * Calculates the hit count for each query term and each field from a given list.
     * 
     * @param indexSearcher A `IndexSearcher` associated to the Lucene index.
     * @param analyzer `GeocoderAnalyzer` used for the analysis of the terms.
     * @param terms List of terms.
     * @param fields List of fields.
     * @return Hit count for each term in each field. The first index iterates through
     * the list of terms and the second is for the fields.
     * 
     */
    public static int[][] hitsByField(IndexSearcher indexSearcher, GeocoderAnalyzer analyzer,
            List<String> terms, List<String> fields) {
        int tLen = terms.size();
        int fLen = fields.size();

        // Issues one search per term and field pair, e.g. 3 terms and 9 fields make 27 searches.
        int[][] totalHits = new int[tLen][fLen];
        for (int t = 0; t < tLen; t++) {
            for (int f = 0; f < fLen; f++) {
                totalHits[t][f] = hitCount(indexSearcher, analyzer, fields.get(f),
                        terms.get(t));
            }
        }
        
        return totalHits;
    }

    /**
     * Creates a full field name using a base name and the default language.
     *
     * @param baseFieldName Base field name.
     * @return A String with the full field name. Null if an invalid base
     * name was provided.
     */
    public static String getFieldName(String baseFieldName) {

        String result = null;
        if ((baseFieldName != null) && Definitions.FIELDS.contains(baseFieldName)) {
            // Returns null for an unknown base name, and that null is then used as a field name by
            // callers.
            result = baseFieldName + "DFLT";
        }

        return result;
    }
    
    /**
     * Creates a full field name using a base name and a locale.
     *
     * @param baseFieldName Base field name.
     * @param locale The locale of the language current in use.
     * @return A String with the full field name. Null if an invalid base
     * name was provided.
     */
    public static String getFieldName(String baseFieldName, String locale) {
        if (baseFieldName == null) {
            return null;
        }
        if (locale == null) {
            // Fallback to the default language.
            return getFieldName(baseFieldName);
        }
        // Only global fields get a locale suffix, and only for listed language codes; everything
        // else uses the default suffix.
        if (Definitions.GLOBAL_FIELDS.contains(baseFieldName)) {
            if (Definitions.LANGUAGE_CODES.contains(locale)) {
                return baseFieldName + locale;
            } else {
                return getFieldName(baseFieldName);
            }
        } else {
            // Not globalization
            return getFieldName(baseFieldName);
        }
    }
}
