package oracle.spatial.geocoder.geocoder_lucene.searchers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.geocoder.geocoder_lucene.analyzers.AnalyzerFactory;
import oracle.spatial.geocoder.geocoder_lucene.analyzers.GeocoderAnalyzer;
import oracle.spatial.geocoder.geocoder_lucene.utils.Utils;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.spell.SpellChecker;

/**
 * Searcher that assigns each query term to the index field in which it has the
 * largest share of its hits, and boosts the resulting phrase queries by that share.
 */
public class MaximumFieldSearcher extends GeocoderSearcher {
    
    // Defines the logger associated to this class.
    private static final Logger LOGGER =
            Logger.getLogger(MaximumFieldSearcher.class.getName());

    public MaximumFieldSearcher(IndexSearcher indexSearcher,
            AnalyzerFactory analyzerFactory, SpellChecker spellChecker)
            throws IOException {
        super(indexSearcher, analyzerFactory, spellChecker);
    }
    
    /**
     * Entry point for running the algorithm. The ranking of terms is obtained from
     * the number of hits of each query term in each field.
     * 
     * @param addrLine Is the query string.
     * @param locale Indicates the language used for querying.
     * @param numHits Number of documents to return.
     * @param boostQuery Query filter that must be applied to all documents in the result.
     * @return Result documents from the search.
     * 
     */
    @Override
    public TopDocs search(String addrLine, String locale, int numHits, Query boostQuery) {
        LOGGER.log(Level.INFO, "Running \"Maximum Field\" search "
                        + "algorithm");
        TopDocs rst = null;
        IndexSearcher indexSearcher = getIndexSearcher();
        AnalyzerFactory analyzerFactory = getAnalyzerFactory();
        GeocoderAnalyzer locAnalyzer = analyzerFactory.getLocaleAnalyzer(locale);
        // A second analyzer instance is fetched so that clearing its alias engine below leaves
        // locAnalyzer's aliasing in place for tokenizing the query.
        GeocoderAnalyzer aliasTestAnalyzer = analyzerFactory.getLocaleAnalyzer(locale);
        // No aliasing here.
        aliasTestAnalyzer.setAliasEngine(null);

        // Duplicate terms collapse into one set entry, so a repeated word adds a single clause;
        // HashSet order is unspecified, so clause order may vary between runs.
        List<String> terms = Utils.tokenizeQuery(locAnalyzer, addrLine);
        // Generate a list of unique terms for query term ranking.
        Set<String> termsSet = new HashSet<>(terms);
        List<String> termsUniqueList = new ArrayList<>(termsSet);

        BooleanQuery.Builder bqb = new BooleanQuery.Builder();

        //List of index fields on which we want to search.
        List<String> fieldList = new ArrayList<>();
        // Locale-aware names fall back to the default-language field when the locale is null or
        // not a listed language code.
        fieldList.add(Utils.getFieldName("levelAreaName1", locale));
        fieldList.add(Utils.getFieldName("levelAreaName2", locale));
        fieldList.add(Utils.getFieldName("levelAreaName3", locale));
        fieldList.add(Utils.getFieldName("levelAreaName4", locale));
        fieldList.add(Utils.getFieldName("levelAreaName5", locale));
        fieldList.add(Utils.getFieldName("levelAreaName6", locale));
        fieldList.add(Utils.getFieldName("levelAreaName7", locale));
        // Calls getFieldName without a locale, so this field is always the default-language name,
        // or null if the base name is not a known field.
        fieldList.add(Utils.getFieldName("countryCode"));
        fieldList.add(Utils.getFieldName("postalCode"));

        // Number of unique terms.
        int termsSize = termsSet.size();
        // Number of fields.
        int fieldListSize = fieldList.size();

        // Get the total number of hits of each query term in each field (no aliasing).
        // The first index iterates through the list of terms and the second through
        // the list of fields.

        int[][] totalHitsPerTermPerField = Utils.hitsByField(indexSearcher,
                aliasTestAnalyzer, termsUniqueList, fieldList);

        // Rows follow termsUniqueList order, which matches the rows returned by hitsByField
        // because both are built from the same list.
        int[] totalHitsPerTerm = new int[termsSize];
        double[][] EPerTermPerField = new double[termsSize][fieldListSize];

        // Preprocess data for each query term. We obtain the ratio of number of hits of
        // a query term in a field to the number of hits of the query term in all fields.

        for (int t = 0; t < termsSize; t++) {
            // A share of hits per field is computed, e.g. hits {6, 2, 0} give 8 in total and
            // shares 0.75, 0.25, 0.
            totalHitsPerTerm[t] = 0;
            for (int f = 0; f < fieldListSize; f++) {
                totalHitsPerTerm[t] += totalHitsPerTermPerField[t][f];
            }
            for (int f = 0; f < fieldListSize; f++) {
                // A term with no hits in any field gets all-zero shares instead of dividing by
                // zero.
                if (totalHitsPerTerm[t] > 0) {
                    EPerTermPerField[t][f] = (double) totalHitsPerTermPerField[t][f]
                            / totalHitsPerTerm[t];
                } else {
                    EPerTermPerField[t][f] = 0;
                }
            }
        }

        // This loop make the final selection of a field for each query term.
        // When more than one field offers the same ratio for a given query term, the
        // first one is selected.
        for (int t = 0; t < termsSize; t++) {
            // Starting at 0 with a strict comparison means a term whose shares are all zero keeps
            // maxCol at -1 and adds no clause; on ties the earliest field wins.
            double maxE = 0;
            int maxCol = -1;
            for (int f = 0; f < fieldListSize; f++) {
                if (EPerTermPerField[t][f] > maxE) {
                    maxE = EPerTermPerField[t][f];
                    maxCol = f;
                }
            }
            if (maxCol != -1) {
                // Generate the phrase query.
                PhraseQuery pq = Utils.createPhraseQuery(aliasTestAnalyzer,
                        fieldList.get(maxCol), termsUniqueList.get(t));
                // The boost ranges from just above 1 to 2, e.g. a share of 0.75 gives a boost of
                // 1.75.
                BoostQuery bq = new BoostQuery(pq, 1 + (float) maxE);
                bqb.add(bq, BooleanClause.Occur.SHOULD);
            }
        }

        // Run the actual query with the provided boost query.
        try {
            // With no terms or no hits the builder is empty, and the search runs on a query with
            // no clauses.
            if (boostQuery == null) {
                rst = indexSearcher.search(bqb.build(), numHits);
            } else {
                BooleanQuery.Builder bqf = new BooleanQuery.Builder();
                bqf.add(bqb.build(), BooleanClause.Occur.SHOULD);
                // FILTER restricts the results to documents matching boostQuery without adding to
                // their score.
                bqf.add(boostQuery, BooleanClause.Occur.FILTER);

                rst = indexSearcher.search(bqf.build(), numHits);
            }

        } catch (IOException ex) {
            // On an I/O failure the error is only logged and null is returned, so callers must
            // handle a null TopDocs.
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return rst;
    }
}
