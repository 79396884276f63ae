/*
 * Base class for the searchers, holding the index searcher, analyzer factory and spell checker
 * they share. Subclasses implement free-text search, while this class provides category search and
 * category filters, spelling suggestions from the content field, and lookup by area id. Text
 * clauses are built by createBooleanQuery: for each token it adds a whole-word phrase, analyzer
 * sub-tokens at boost 0.5, and one spelling suggestion with a length-based boost. Search methods
 * log an IOException and return null.
 */
package oracle.spatial.geocoder.geocoder_lucene.searchers;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Pair;

import oracle.spatial.geocoder.geocoder_lucene.analyzers.AnalyzerFactory;
import oracle.spatial.geocoder.geocoder_lucene.analyzers.GeocoderAnalyzer;
import oracle.spatial.geocoder.geocoder_lucene.utils.Utils;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.spell.SpellChecker;

public abstract class GeocoderSearcher {
	private IndexSearcher indexSearcher;
	private AnalyzerFactory analyzerFactory;
	private SpellChecker spellChecker;	

	private static final Logger LOGGER = Logger.getLogger(GeocoderSearcher.class .getName());
	/**
	 * Boost per letter of a spelling suggestion; createBooleanQuery caps the product at 1.0.
	 */
	protected static final float SUGGESTION_WEIGHT = 0.075f;
	
	public GeocoderSearcher(IndexSearcher indexSearcher, AnalyzerFactory analyzerFactory, SpellChecker spellChecker) throws IOException {
		this.indexSearcher = indexSearcher;
		this.analyzerFactory = analyzerFactory;
		this.spellChecker = spellChecker;		
	}
	
	public AnalyzerFactory getAnalyzerFactory() {
		return this.analyzerFactory;
	}
	
	public IndexSearcher getIndexSearcher() {
		return this.indexSearcher;
	}
	
	/**
	 * Every later search uses the searcher set here.
	 */
	public void setIndexSearcher(IndexSearcher indexSearcher) {
	    this.indexSearcher = indexSearcher;	
	}
	
	public abstract TopDocs search(String inputQuery, String localeID, int maxDocs, Query filterQuery);
	
	/**
	 * Each category names a field and a query text. Every category whose field name is non-null
	 * becomes a MUST subquery, so a hit must match all of them. An empty list gives an empty
	 * BooleanQuery, which matches no documents.
	 */
	public TopDocs searchByCategory(String localeID, int maxDocs, List<Pair<String, String>> categories) {
		TopDocs docs = null;
		GeocoderAnalyzer analyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		GeocoderAnalyzer tempAnalyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		tempAnalyzer.setAliasEngine(null);
		
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for(Pair<String, String> category : categories) {
			String fieldName = Utils.getFieldName(category.getKey(),localeID);
			String inputQuery = category.getValue();
			if(fieldName != null) {							
			    BooleanQuery.Builder subquery = createBooleanQuery(inputQuery, fieldName, analyzer, tempAnalyzer);
			    query.add(subquery.build(), BooleanClause.Occur.MUST);
			}
		}
		
		try {
			docs = indexSearcher.search(query.build(), maxDocs);
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
		
		return docs;
	}
	
	/**
	 * Builds the same MUST-combined query as searchByCategory but does not run it; the result is
	 * meant to be passed as filterQuery to search.
	 */
	public Query getCategoryFilter(String localeID, List<Pair<String, String>> categories) {
		GeocoderAnalyzer analyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		GeocoderAnalyzer tempAnalyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		tempAnalyzer.setAliasEngine(null);
		
		BooleanQuery.Builder filter = new BooleanQuery.Builder();
		for(Pair<String, String> category : categories) {
			String fieldName = Utils.getFieldName(category.getKey(),localeID);
			String inputQuery = category.getValue();
			if(fieldName != null) {
			    BooleanQuery.Builder subquery = createBooleanQuery(inputQuery, fieldName, analyzer, tempAnalyzer);
			    filter.add(subquery.build() , BooleanClause.Occur.MUST);
			}
		}
		
		return filter.build();
	}

	/**
	 * Suggestions are drawn only from the unlocalized content field; null is returned on
	 * IOException.
	 */
	public String[] getSuggestions(String inputQuery, int numberOfSuggestions) {
		String[] result = null;
		try {			
			result = spellChecker.suggestSimilar(inputQuery, numberOfSuggestions, 
					                             indexSearcher.getIndexReader(),
                                                 Utils.getFieldName("content"), 
			                                    null);
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
        
		return result;
	}
	
	/**
	 * areaId is indexed as an untokenized StringField, so only the exact id matches, and at most
	 * one hit is returned.
	 */
	public TopDocs searchById(String id) {		
		TermQuery query = Utils.createTermQuery(Utils.getFieldName("areaId"), id);
		
		TopDocs result = null;
		try {
			result = indexSearcher.search(query, 1);
		} catch (IOException ex) {
			Logger.getLogger(GeocoderSearcher.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		return result;
	}
	
	public BooleanQuery.Builder createBooleanQuery(String inputQuery, String field, GeocoderAnalyzer analyzer, GeocoderAnalyzer tempAnalyzer) {
		BooleanQuery.setMaxClauseCount(2000);

		BooleanQuery.Builder query = new BooleanQuery.Builder();

		// The tokens come from the locale analyzer of a new AnalyzerFactory, chosen by the given
		// analyzer's language code.
		List<String> tokens = Utils.tokenizeQuery(new AnalyzerFactory().getLocaleAnalyzer(analyzer.getLangCode()), inputQuery);

		for (String token : tokens) {
			//Whole word
			PhraseQuery pQuery = Utils.createPhraseQuery(tempAnalyzer, field, token);
			query.add(pQuery, BooleanClause.Occur.SHOULD);

			//Analyzer tokens
			List<String> atoms = Utils.tokenizeQuery(analyzer, token);
			for (String atom : atoms) {
				// An atom is skipped when re-analyzing it gives back the whole token, so a token
				// that analyzes to itself is not added twice.
				if (!Utils.tokenizeQuery(tempAnalyzer, atom).contains(token)) {
					PhraseQuery apQuery = Utils.createPhraseQuery(tempAnalyzer, field, atom);
					BoostQuery bQuery = new BoostQuery(apQuery, 0.5f);
					query.add(bQuery , BooleanClause.Occur.SHOULD);
				}
			}

			//Spellcheck
			if (!field.equals(Utils.getFieldName("postalCode"))) {
				String[] suggestions = getSuggestions(token, 1);
				for (String suggestion : suggestions) {
					PhraseQuery spQuery = Utils.createPhraseQuery(tempAnalyzer, field, suggestion);
					//Favors words with a lot of letters
					BoostQuery bQuery = new BoostQuery(spQuery, (float) Math.min(1.0, SUGGESTION_WEIGHT * suggestion.length()));
					query.add(bQuery , BooleanClause.Occur.SHOULD);
				}
			}
		}
		
		return query;
	}
}
