/*
 * Base Lucene analyzer for the geocoder. It holds the optional alias engine and the language code
 * used by the standard, French and CJK subclasses, which build their own token chains in
 * createComponents. Constructors given no code store "default". It sets the gap between values of
 * a multi-valued field to zero, so positions run on across values.
 */
package oracle.spatial.geocoder.geocoder_lucene.analyzers;

import oracle.spatial.geocoder.geocoder_lucene.filters.AliasEngine;
import oracle.spatial.geocoder.geocoder_lucene.utils.Utils;

import org.apache.lucene.analysis.Analyzer;

public abstract class GeocoderAnalyzer extends Analyzer {

    /**
     * Zero gap: with two values added to one field, the first token of the second value directly
     * follows the last token of the first.
     */
    private final static int POSITION_INCREMENT_GAP = 0;
    private AliasEngine aliasEngine;
    private String langCode;

    public GeocoderAnalyzer(AliasEngine aliasEngine, String langCode) {
        this.aliasEngine = aliasEngine;
        this.langCode = langCode;
    }

    public GeocoderAnalyzer(AliasEngine aliasEngine) {
        this(aliasEngine, "default");
    }

    public GeocoderAnalyzer() {
        this(null, "default");
    }

    /**
     * Read again each time createComponents runs, so the change reaches only components built
     * afterwards.
     */
    public void setAliasEngine(AliasEngine aliasEngine) {
        this.aliasEngine = aliasEngine;
    }

    public String getLangCode() {
        return langCode;
    }

    public AliasEngine getAliasEngine() {
        return aliasEngine;
    }

    /**
     * Returns 0 for every field name. A null fieldName throws NullPointerException at equals.
     */
    @Override
    public int getPositionIncrementGap(String fieldName) {
        if (fieldName.equals(Utils.getFieldName("content")) || fieldName.equals(Utils.getFieldName("content", langCode))) {
            return POSITION_INCREMENT_GAP;
        } else {
            return POSITION_INCREMENT_GAP;
        }
    }

    @Override
    abstract protected TokenStreamComponents createComponents(String arg0);

}
