/*
 * Opens a Lucene geocoding index under a base path and builds a spell-checker index from its
 * content field. Searches go through a GeocoderSearcher picked by name. Each search method gets
 * TopDocs from that searcher, loads each hit's stored document through the shared IndexSearcher,
 * and maps it to a GeocoderLuceneEntry. The reader and searcher are shared with the
 * GeocoderSearcher, and update() swaps them in both places. close() releases the reader and
 * directory.
 */
package oracle.spatial.geocoder.geocoder_lucene.core;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Pair;

import oracle.spatial.geocoder.geocoder_lucene.analyzers.AnalyzerFactory;
import oracle.spatial.geocoder.geocoder_lucene.searchers.BayesSearcher;
import oracle.spatial.geocoder.geocoder_lucene.searchers.DefaultSearcher;
import oracle.spatial.geocoder.geocoder_lucene.searchers.GeocoderSearcher;
import oracle.spatial.geocoder.geocoder_lucene.searchers.MaximumFieldSearcher;
import oracle.spatial.geocoder.geocoder_lucene.utils.Utils;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class GeocoderLucene implements AutoCloseable {

    private Directory indexDir;
    private DirectoryReader indexReader;
    private IndexSearcher indexSearcher;
    private AnalyzerFactory analyzerFactory;
    private SpellChecker spellChecker;
    private GeocoderSearcher geocoderSearcher;
    /**
     * Row count used by the searchQuery overloads that take no rows argument.
     */
    private final static int NSUGGESTIONS = 10;
    private final static Logger LOGGER = Logger.getLogger(GeocoderLucene.class.getName());

    public GeocoderLucene(String basePath) throws IOException, ClassNotFoundException {
        this(basePath, "default", false);
    }

    public GeocoderLucene(String basePath, boolean loadAliases) throws IOException, ClassNotFoundException {
        this(basePath, "default", loadAliases);
    }

    /**
     * basePath must end with a separator, because "index" and "spell_checker" are appended
     * directly. Steps run in a fixed order: the reader must be open before the spell dictionary is
     * read from it, and the factory and spell checker must exist before getSearcher passes them to
     * the chosen searcher.
     */
    public GeocoderLucene(String basePath, String searchingMethod, boolean loadAliases) throws IOException, ClassNotFoundException {

        LOGGER.log(Level.INFO, "Creating Index Searcher from index directory");

        long startTime, endPhaseTime, totalTime;

        startTime = System.currentTimeMillis();

        indexDir = FSDirectory.open(new File(basePath + "index" + File.separator).toPath());
        // Throws IOException if no index exists in that directory.
        indexReader = DirectoryReader.open(indexDir);
        indexSearcher = new IndexSearcher(indexReader);

        endPhaseTime = System.currentTimeMillis();
        totalTime = endPhaseTime - startTime;

        LOGGER.log(Level.INFO, "Index Searcher fully created (Total time: {0})", totalTime);

        analyzerFactory = new AnalyzerFactory(basePath, loadAliases);

        //Building Spell Checker based on the index
        LOGGER.log(Level.INFO, "Building Spell Checker Index...");

        startTime = System.currentTimeMillis();

        Directory directory = FSDirectory.open(new File(basePath + "spell_checker" + File.separator).toPath());
        IndexWriterConfig config = new IndexWriterConfig(analyzerFactory.getStandardAnalyzer());

        spellChecker = new SpellChecker(directory);
        // Adds each term of the content field to the spell index on every construction. Passing
        // true merges that index fully afterwards.
        spellChecker.indexDictionary(new LuceneDictionary(indexReader, Utils.getFieldName("content")), config, true);

        endPhaseTime = System.currentTimeMillis();
        totalTime = endPhaseTime - startTime;
        LOGGER.log(Level.INFO, "Spell Checker indexing took {0}", totalTime);

        // Names other than "maxfield" and "bayes" select the default searcher.
        geocoderSearcher = getSearcher(searchingMethod);
    }

    /**
     * Returns the entry for the first hit only. It returns null when nothing matches, or when
     * loading the document fails, in which case the IOException is logged.
     */
    public GeocoderLuceneEntry searchById(String id) {
        TopDocs topDocs;
        GeocoderLuceneEntry lucEntry = null;
        Document doc;

        topDocs = geocoderSearcher.searchById(id);

        if (topDocs.scoreDocs.length == 0) {
            return null;
        }

        try {
            doc = indexSearcher.doc(topDocs.scoreDocs[0].doc);
            lucEntry = createGeocoderLuceneEntry(doc);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return lucEntry;
    }

    /**
     * The area name is read from the field for the document's own stored langCode. For example, a
     * document with langCode "FRE" supplies Utils.getFieldName("areaName", "FRE"). A missing
     * coordinate makes parseDouble throw NullPointerException, and a non-numeric one throws
     * NumberFormatException.
     */
    private GeocoderLuceneEntry createGeocoderLuceneEntry(Document doc) {
        String nlsLang = doc.get(Utils.getFieldName("langCode"));
        String areaName = doc.get(Utils.getFieldName("areaName", nlsLang));
        String areaId = doc.get(Utils.getFieldName("areaId"));
        GeocoderLuceneEntry lucEntry;

        lucEntry = new GeocoderLuceneEntry(areaName, areaId);

        lucEntry.setCountryCode(doc.get(Utils.getFieldName("countryCode")));
        lucEntry.setCenterLatitude(Double.parseDouble(doc.get(Utils.getFieldName("centerLatitude"))));
        lucEntry.setCenterLongitude(Double.parseDouble(doc.get(Utils.getFieldName("centerLongitude"))));
        lucEntry.setSearchKey(doc.get(Utils.getFieldName("searchKey")));
        // Seven hierarchy levels are always added. doc.get returns null for an absent field, and
        // that null is passed on unchanged.
        lucEntry.addHierarchyId("levelAreaId1", doc.get(Utils.getFieldName("levelAreaId1")));
        lucEntry.addHierarchyId("levelAreaId2", doc.get(Utils.getFieldName("levelAreaId2")));
        lucEntry.addHierarchyId("levelAreaId3", doc.get(Utils.getFieldName("levelAreaId3")));
        lucEntry.addHierarchyId("levelAreaId4", doc.get(Utils.getFieldName("levelAreaId4")));
        lucEntry.addHierarchyId("levelAreaId5", doc.get(Utils.getFieldName("levelAreaId5")));
        lucEntry.addHierarchyId("levelAreaId6", doc.get(Utils.getFieldName("levelAreaId6")));
        lucEntry.addHierarchyId("levelAreaId7", doc.get(Utils.getFieldName("levelAreaId7")));

        return lucEntry;
    }

    /**
     * Convenience overloads fill in "default" for nlsLang and locale, NSUGGESTIONS for rows, and
     * null for query.
     */
    public GeocoderLuceneEntry[] searchQuery(String searchText) throws IOException {
        return searchQuery(searchText, "default", "default", NSUGGESTIONS, null);
    }

    public GeocoderLuceneEntry[] searchQuery(String searchText, int rows) throws IOException {
        return searchQuery(searchText, "default", "default", rows, null);
    }

    public GeocoderLuceneEntry[] searchQuery(String searchText, String nlsLang) throws IOException {
        return searchQuery(searchText, nlsLang, "default", NSUGGESTIONS, null);
    }

    public GeocoderLuceneEntry[] searchQuery(String searchText, String nlsLang, int rows) throws IOException {
        return searchQuery(searchText, nlsLang, "default", rows, null);
    }

    public GeocoderLuceneEntry[] searchQuery(String searchText, String nlsLang, String locale, int rows) throws IOException {
        return searchQuery(searchText, nlsLang, locale, rows, null);
    }

    /**
     * The array is sized to the hit count and keeps the searcher's order. If loading a document
     * throws, the loop stops and the error is logged, leaving the rest null. For example, 5 hits
     * with a failure on the third return [e0, e1, null, null, null].
     */
    public GeocoderLuceneEntry[] searchQuery(String searchText, String nlsLang, String locale, int rows, Query query) throws IOException {
        TopDocs docs;
        Document doc;
        GeocoderLuceneEntry lucEntry;
        GeocoderLuceneEntry[] entries;
        int i = 0;

        docs = geocoderSearcher.search(searchText, nlsLang, rows, query);
        entries = new GeocoderLuceneEntry[docs.scoreDocs.length];

        try {
            for (ScoreDoc sdoc : docs.scoreDocs) {
                doc = indexSearcher.doc(sdoc.doc);

                lucEntry = createGeocoderLuceneEntry(doc);
                entries[i++] = lucEntry;
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return entries;
    }

    /**
     * Uses the same mapping and failure handling as searchQuery, but the hits come from the
     * searcher's category search.
     */
    public GeocoderLuceneEntry[] searchByCategory(String categoryName, int rows, List<Pair<String, String>> categories) throws IOException {
        TopDocs docs;
        Document doc;
        GeocoderLuceneEntry lucEntry;
        GeocoderLuceneEntry[] entries;
        int i = 0;

        docs = geocoderSearcher.searchByCategory(categoryName, rows, categories);
        entries = new GeocoderLuceneEntry[docs.scoreDocs.length];

        try {
            for (ScoreDoc sdoc : docs.scoreDocs) {
                doc = indexSearcher.doc(sdoc.doc);

                lucEntry = createGeocoderLuceneEntry(doc);
                entries[i++] = lucEntry;
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return entries;
    }

    /**
     * The returned Query can be passed as the query argument of searchQuery to restrict results.
     */
    public Query getCategoryFilter(String nlsLang, List<Pair<String, String>> categories) {
        return geocoderSearcher.getCategoryFilter(nlsLang, categories);
    }

    /**
     * The new searcher is built from the current IndexSearcher, analyzer factory and spell
     * checker.
     */
    public void setSearchingMethod(String searchingMethod) {
        geocoderSearcher = getSearcher(searchingMethod);
    }

    /**
     * Returns null when a searcher's constructor throws IOException; the exception is logged.
     */
    private GeocoderSearcher getSearcher(String searchingMethod) {
        try {
            switch (searchingMethod) {
                case "maxfield":
                    return new MaximumFieldSearcher(indexSearcher, analyzerFactory, spellChecker);
                case "bayes":
                    return new BayesSearcher(indexSearcher, analyzerFactory, spellChecker);
                case "default":
                    return new DefaultSearcher(indexSearcher, analyzerFactory, spellChecker);
                default:
                    return new DefaultSearcher(indexSearcher, analyzerFactory, spellChecker);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return null;
    }

    public String[] getSuggestions(String searchText, int rows) {
        return geocoderSearcher.getSuggestions(searchText, rows);
    }

    /**
     * Swaps in a fresh reader only when the index on disk has changed. The old reader is closed
     * before the new one is stored.
     */
    public void update() {
        DirectoryReader newReader;

        try {
            // openIfChanged returns null when the index has not changed
            newReader = DirectoryReader.openIfChanged(indexReader);
            if (newReader != null && newReader != indexReader) {
                indexReader.close();
                indexReader = newReader;
                indexSearcher = new IndexSearcher(indexReader);
                // The GeocoderSearcher must get the new IndexSearcher, or later searches through
                // it would keep using the closed reader.
                geocoderSearcher.setIndexSearcher(indexSearcher);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closes the reader before the directory it reads from.
     */
    @Override
    public void close() throws IOException {
        indexReader.close();
        indexDir.close();
    }

}
