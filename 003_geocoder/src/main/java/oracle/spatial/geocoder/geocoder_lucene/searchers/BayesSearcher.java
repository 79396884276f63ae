/*
 * Ranks a free-text query by weighting each token-and-field pair by how often that token actually
 * hits that field in the index. The query is tokenized, hit counts are gathered per token per
 * field, and from them come each field's share of all hits and each token's share of a field's
 * hits. One boosted phrase clause is built per token per field, and the combined query is run,
 * optionally under a filter. An IOException is logged and null is returned.
 */
package oracle.spatial.geocoder.geocoder_lucene.searchers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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

public class BayesSearcher extends GeocoderSearcher
{

	private static final Logger LOGGER = Logger.getLogger(BayesSearcher.class.getName());

	public BayesSearcher(IndexSearcher indexSearcher, AnalyzerFactory analyzerFactory, SpellChecker spellChecker) throws IOException
	{
		super(indexSearcher, analyzerFactory, spellChecker);
	}

	@Override
	public TopDocs search(String inputQuery, String localeID, int maxDocs, Query filterQuery)
	{

		LOGGER.log(Level.INFO, "Running Bayes search algorithm");

		TopDocs docs = null;

		IndexSearcher searcher = getIndexSearcher();
		AnalyzerFactory analyzerFactory = getAnalyzerFactory();

		GeocoderAnalyzer analyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		// Hit counting and phrase building use this second locale analyzer with its alias engine
		// set to null, while the input is tokenized with the first.
		GeocoderAnalyzer tempAnalyzer = analyzerFactory.getLocaleAnalyzer(localeID);
		tempAnalyzer.setAliasEngine(null);

		List<String> tokens = Utils.tokenizeQuery(analyzer, inputQuery);

		BooleanQuery.Builder bayesQuery = new BooleanQuery.Builder();

		// Seven localized level-name fields plus the unlocalized countryCode and postalCode
		// fields, nine in all.
		List<String> fields = new ArrayList<>();

		fields.add(Utils.getFieldName("levelAreaName1", localeID));
		fields.add(Utils.getFieldName("levelAreaName2", localeID));
		fields.add(Utils.getFieldName("levelAreaName3", localeID));
		fields.add(Utils.getFieldName("levelAreaName4", localeID));
		fields.add(Utils.getFieldName("levelAreaName5", localeID));
		fields.add(Utils.getFieldName("levelAreaName6", localeID));
		fields.add(Utils.getFieldName("levelAreaName7", localeID));
		fields.add(Utils.getFieldName("countryCode"));
		fields.add(Utils.getFieldName("postalCode"));

		int i, j;

		int num_tokens = tokens.size();
		int num_fields = fields.size();

		// Indexed as hitCount[token][field], which is how the loops below read it.
		int[][] hitCount = Utils.hitsByField(searcher, tempAnalyzer, tokens, fields);

		int[] hitTokens = new int[num_tokens];
		int[] hitFields = new int[num_fields];
		int totalHits = 0;

		// getting total number of hits by token and by field
		for (i = 0; i < num_tokens; i++)
		{
			hitTokens[i] = 0;

			for (int k = 0; k < num_fields; k++)
			{
				hitTokens[i] += hitCount[i][k];
				totalHits += hitCount[i][k];
			}
		}

		for (i = 0; i < num_fields; i++)
		{
			hitFields[i] = 0;

			for (j = 0; j < num_tokens; j++)
				hitFields[i] += hitCount[j][i];
		}

		double dWeight[][] = new double[num_tokens][num_fields];
		double dProb[][] = new double[num_tokens][num_fields];

		double dFieldProb[] = new double[num_fields];
		double dTokenProb[] = new double[num_tokens];

		// dFieldProb is a field's share of all hits. It is left at 0 when nothing hit, which
		// avoids dividing by zero.
		for (i = 0; i < num_fields; i++)
		{
			if (totalHits > 0)
				dFieldProb[i] = ((double) hitFields[i]) / totalHits;
			else
				dFieldProb[i] = 0;
		}

		for (i = 0; i < num_tokens; i++)
		{
			for (j = 0; j < num_fields; j++)
			{
				// dProb is the share of a field's hits that came from this token.
				if (hitFields[j] > 0)
					dProb[i][j] = ((double) hitCount[i][j]) / hitFields[j];
				else
					dProb[i][j] = 0.0;
			}
		}

		for (i = 0; i < num_tokens; i++)
		{
			dTokenProb[i] = 0.0;
			for (j = 0; j < num_fields; j++)
				dTokenProb[i] += dProb[i][j] * dFieldProb[j];

			for (j = 0; j < num_fields; j++)
			{
				// The product reduces to hitCount[i][j]/totalHits. For example, if a field has 3
				// hits from this token and 1 from another, out of 8 hits in total: dFieldProb is
				// 0.5, dProb is 0.75, the weight is 0.375 and the boost is 1.375. Pairs with no
				// hits still get a clause with boost 1, giving tokens times 9 clauses.
				dWeight[i][j] = dProb[i][j] * dFieldProb[j];
				PhraseQuery pQuery = Utils.createPhraseQuery(tempAnalyzer, fields.get(j), tokens.get(i));
				BoostQuery bQuery = new BoostQuery(pQuery, 1 + (float) dWeight[i][j]);

				bayesQuery.add(bQuery, BooleanClause.Occur.SHOULD);
			}
		}

		try
		{
			// With a FILTER clause present, the SHOULD clause is no longer required to match; it
			// only adds score, while the filter limits which documents qualify.
			if (filterQuery == null)
			{
				docs = searcher.search(bayesQuery.build(), maxDocs);
			} else
			{
				BooleanQuery.Builder filteredBayesQuery = new BooleanQuery.Builder();
				filteredBayesQuery.add(bayesQuery.build(), BooleanClause.Occur.SHOULD);
				filteredBayesQuery.add(filterQuery, BooleanClause.Occur.FILTER);
				docs = searcher.search(filteredBayesQuery.build(), maxDocs);
			}
		} catch (IOException ex)
		{
			LOGGER.log(Level.SEVERE, null, ex);
		}

		return docs;
	}
}
