/*
 * Builds a Lucene index on disk from LocationEntry records and gathers their aliases in an
 * AliasEngine. The constructor maps each default field name to the standard analyzer and each
 * global field, paired with each language code, to that language's analyzer, then opens the
 * writer. Each index call turns one entry into a Document that holds every name value in both a
 * plain field and a locale-suffixed field. Callers must call close when done, because closing the
 * writer is what commits the buffered documents.
 */
package oracle.spatial.geocoder.geocoder_lucene.indexer;

import static oracle.spatial.geocoder.geocoder_lucene.resources.Definitions.FIELDS;
import static oracle.spatial.geocoder.geocoder_lucene.resources.Definitions.GLOBAL_FIELDS;
import static oracle.spatial.geocoder.geocoder_lucene.resources.Definitions.LANGUAGE_CODES;
import static oracle.spatial.geocoder.geocoder_lucene.utils.Utils.getFieldName;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.spatial.geocoder.geocoder_lucene.analyzers.AnalyzerFactory;
import oracle.spatial.geocoder.geocoder_lucene.filters.AliasEngine;

import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LocationIndexer implements AutoCloseable
{

	private final Directory indexDir;
	private final IndexWriter indexWriter;
	AnalyzerFactory analyzerFactory;

	private AliasEngine aliasEngine;

	public LocationIndexer(String basePath) throws IOException
	{
		// The "index" folder name is appended directly to basePath, so basePath must end with a
		// separator: "/data/" gives "/data/index/".
		indexDir = FSDirectory.open(new File(basePath + "index" + File.separator).toPath());
		analyzerFactory = new AnalyzerFactory();

		Map analyzerPerField = new HashMap<>();

		for (String field : FIELDS)
		{
			analyzerPerField.put(getFieldName(field), analyzerFactory.getStandardAnalyzer());
		}
		for (String globalField : GLOBAL_FIELDS)
		{
			for (String localeID : LANGUAGE_CODES)
			{
				// Nine global fields times four language codes gives 36 locale-specific entries,
				// which sit beside the default-field entries.
				analyzerPerField.put(getFieldName(globalField, localeID), analyzerFactory.getLocaleAnalyzer(localeID));
			}
		}

		// Any field name not in the map, such as a levelAreaName past 7, falls back to the
		// standard analyzer given first.
		PerFieldAnalyzerWrapper wrapper = new PerFieldAnalyzerWrapper(analyzerFactory.getStandardAnalyzer(), analyzerPerField);
		IndexWriterConfig config = new IndexWriterConfig(wrapper);
		// CREATE mode replaces any index already in the directory instead of appending to it.
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

		indexWriter = new IndexWriter(indexDir, config);

		// This one engine collects aliases across every index call, and getAliasEngine hands it to
		// callers after indexing.
		aliasEngine = new AliasEngine();
	}

	public void index(LocationEntry entry) throws IOException
	{

		Document document = new Document();

		String localeID = entry.getLangCode();
		
		if (entry.getAreaId() != null)
		{
			document.add(new StringField(getFieldName("areaId"), entry.getAreaId(), Field.Store.YES));
		}
		if (entry.getAreaName() != null)
		{
			// Lucene allows repeated field names, so each name value is added to the catch-all
			// content field and to its own field, each in plain and locale-suffixed form.
			document.add(new TextField(getFieldName("content"), entry.getAreaName(), Field.Store.YES));
			document.add(new TextField(getFieldName("areaName"), entry.getAreaName(), Field.Store.YES));		
			document.add(new TextField(getFieldName("content", localeID), entry.getAreaName(), Field.Store.YES));
			document.add(new TextField(getFieldName("areaName", localeID), entry.getAreaName(), Field.Store.YES));
		}
		if (entry.getPostalCode() != null)
		{
			document.add(new TextField(getFieldName("postalCode"), entry.getPostalCode(), Field.Store.YES));
			document.add(new TextField(getFieldName("content"), entry.getPostalCode(), Field.Store.YES));	
			document.add(new TextField(getFieldName("content", localeID), entry.getPostalCode(), Field.Store.YES));
		}
		if (entry.getCountryCode() != null)
		{
			document.add(new TextField(getFieldName("countryCode"), entry.getCountryCode(), Field.Store.YES));
			document.add(new TextField(getFieldName("content"), entry.getCountryCode(), Field.Store.YES));
			document.add(new TextField(getFieldName("content", localeID), entry.getCountryCode(), Field.Store.YES));
		}

		// split takes a regex, and a bare "|" is an empty alternation, so it must be quoted to
		// split on the literal bar.
		String quoteStr = "" + Pattern.quote("|");
		if (entry.getKey() != null)
		{
			String[] hierarchy = entry.getKey().split(quoteStr);
			int levelNum = 0;

			// The key is read from its last segment back, so that segment becomes level 1: the key
			// "A|B|C" gives levelAreaName1=C, levelAreaName2=B and levelAreaName3=A.
			for (int i = hierarchy.length - 1; i >= 0; i--, levelNum++)
			{
				document.add(new TextField(getFieldName("levelAreaName" + (levelNum + 1)), hierarchy[i], Field.Store.YES));
				document.add(new TextField(getFieldName("content"), hierarchy[i], Field.Store.YES));			
				document.add(new TextField(getFieldName("levelAreaName" + (levelNum + 1), localeID), hierarchy[i], Field.Store.YES));
				document.add(new TextField(getFieldName("content", localeID), hierarchy[i], Field.Store.YES));
			}

		}

		if (entry.getAliases() != null)
		{
			// Each alias is cut at its first ':', so "abc:x|def:y" yields "abc" and "def"; each is
			// lowercased and mapped to the lowercased area name.
			String[] aliases = entry.getAliases().split(quoteStr);

			for (int i = 0; i < aliases.length; i++)
			{
				aliases[i] = aliases[i].substring(0, aliases[i].indexOf(':'));
				aliasEngine.addAlias(aliases[i].toLowerCase(), entry.getAreaName().toLowerCase());
			}
		}

		if (entry.getLevelAreaId() != null)
		{
			List levelAreaIds = entry.getLevelAreaId();
			for (int i = 0; i < levelAreaIds.size(); i++)
			{
				// Level ids are numbered in list order from 1, unlike level names, which are
				// reversed. StringField is not tokenized, so these ids match only as whole values.
				String fieldID = getFieldName("levelAreaId" + (i + 1));
				String levelAreaId = (String) levelAreaIds.get(i);
				document.add(new StringField(fieldID, levelAreaId, Field.Store.YES));
			}
		}

		// StoredField values are kept but not indexed, so they can be read from hits but not
		// searched. adminLevel and the two center coordinates are added for every entry.
		document.add(new StoredField(getFieldName("adminLevel"), entry.getAdminLevel()));

		if (entry.getRealName() != null)
		{
			document.add(new StoredField(getFieldName("realName"), entry.getRealName()));
		}

		if (entry.getGovCode() != null)
		{
			document.add(new StoredField(getFieldName("govCode"), entry.getGovCode()));
		}

		if (entry.getLangCode() != null)
		{
			document.add(new StoredField(getFieldName("langCode"), entry.getLangCode()));
		}

		if (entry.getSearchKey() != null)
		{
			document.add(new StoredField(getFieldName("searchKey"), entry.getSearchKey()));
		}

		document.add(new StoredField(getFieldName("centerLongitude"), entry.getCenterLongitude()));
		document.add(new StoredField(getFieldName("centerLatitude"), entry.getCenterLatitude()));

		// The document is buffered by the writer and becomes visible to readers only after a
		// commit or close.
		indexWriter.addDocument(document);
	}

	public AliasEngine getAliasEngine()
	{
		return aliasEngine;
	}

	@Override
	public void close() throws IOException
	{
		// The writer is closed before the directory because it writes through that directory.
		indexWriter.close();
		indexDir.close();
	}

}
