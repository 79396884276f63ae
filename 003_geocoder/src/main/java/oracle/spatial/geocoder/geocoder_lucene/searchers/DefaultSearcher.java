/*
 * Searches the locale's content field for a free-text query, using the shared per-token clause
 * builder. When the whole input phrase has hits in the localized areaName field, a phrase clause
 * on that field with boost 2 is added. An optional filter is applied as a non-scoring FILTER
 * clause, and an IOException is logged with null returned.
 */
package oracle.spatial.geocoder.geocoder_lucene.searchers;

import java.io.IOException;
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

public class DefaultSearcher extends GeocoderSearcher
{

	private static final Logger LOGGER = Logger.getLogger(DefaultSearcher.class.getName());

	public DefaultSearcher(IndexSearcher indexSearcher, AnalyzerFactory analyzerFactory, SpellChecker spellChecker) throws IOException
	{
		super(indexSearcher, analyzerFactory, spellChecker);
	}

	@Override
	public TopDocs search(String inputQuery, String localeID, int maxDocs, Query filterQuery)
	{
		TopDocs docs = null;

		IndexSearcher searcher = getIndexSearcher();
		AnalyzerFactory analyzerFactory = getAnalyzerFactory();

		GeocoderAnalyzer analyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		GeocoderAnalyzer tempAnalyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		tempAnalyzer.setAliasEngine(null);

		String field = Utils.getFieldName("content", localeID);

		// The clause limit is static in Lucene, so this changes it for every BooleanQuery in the
		// JVM.
		BooleanQuery.setMaxClauseCount(2000);

		BooleanQuery.Builder query = createBooleanQuery(inputQuery, field, analyzer, tempAnalyzer);    

		// The areaName phrase is added only when it matches at least one document, so inputs that
		// are not an area name add no extra clause.
		int hitCount = Utils.hitCount(searcher, tempAnalyzer, Utils.getFieldName("areaName", localeID), inputQuery);

		if (hitCount > 0)
		{
			PhraseQuery pQuery = Utils.createPhraseQuery(tempAnalyzer, Utils.getFieldName("areaName", localeID), inputQuery);
			BoostQuery boostQuery = new BoostQuery(pQuery, 2.f);
			query.add(boostQuery, BooleanClause.Occur.SHOULD);
		}

		try
		{
			if (filterQuery == null)
			{
				docs = searcher.search(query.build(), maxDocs);
			} else
			{
				// The built query is wrapped as SHOULD beside the FILTER; the filter limits
				// matches without scoring.
				BooleanQuery.Builder filteredQuery = new BooleanQuery.Builder();
				filteredQuery.add(query.build(), BooleanClause.Occur.SHOULD);
				filteredQuery.add(filterQuery, BooleanClause.Occur.FILTER);
				docs = searcher.search(filteredQuery.build(), maxDocs);
			}
		} catch (IOException ex)
		{
			LOGGER.log(Level.SEVERE, null, ex);
		}
		return docs;
	}
}
