/*
 * Rewrites each token's term with a regular-expression replacement. By default it removes every
 * apostrophe, so "o'neil" becomes "oneil". Tokens whose text is unchanged pass through with their
 * attributes untouched. Tokens whose text is changed get the new text and a position increment of
 * 1. Both constructors register the same attributes; only the pattern and the replacement differ.
 */
package oracle.spatial.geocoder.geocoder_lucene.filters;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public class ReplaceFilter extends TokenFilter {

    //These values match with `'`
    public static final String REPLACE_FILTER_REGEX = "\'";
    public static final String REPLACE_FILTER_REPLACEMENT = "";
    private String word;
    private CharTermAttribute termAtt;
    private PositionIncrementAttribute posIncrAtt;
    private String regex;
    private String newString;

    /**
     * Default constructor. It replaces all `'` by nothing
     */
    public ReplaceFilter(TokenStream input) {
        super(input);
        //Default values
        this.regex = REPLACE_FILTER_REGEX;
        this.newString = REPLACE_FILTER_REPLACEMENT;
        termAtt = addAttribute(CharTermAttribute.class);
        posIncrAtt = addAttribute(PositionIncrementAttribute.class);
    }

    /**
     * Constructor with parameters
     */
    public ReplaceFilter(TokenStream input, String regex, String newString) {
        super(input);
        this.regex = regex;
        this.newString = newString;
        termAtt = addAttribute(CharTermAttribute.class);
        posIncrAtt = addAttribute(PositionIncrementAttribute.class);
    }

    @Override
    public final boolean incrementToken() throws IOException {
        // Cleared on every call, so the field holds the rewritten text only for the token just
        // returned.
        word = null;

        if (input.incrementToken() == false) {
            return false;
        }

        String value = input.getAttribute(CharTermAttribute.class).toString();
        // replaceAll compiles the pattern on each token, and "$" and "\" in the replacement are
        // special; with the defaults "l'anse" becomes "lanse".
        String newValue = value.replaceAll(regex, newString);

        if (!value.equals(newValue)) {
            word = newValue;
            termAtt.setEmpty().append(word);
            // A changed token gets increment 1 even if the upstream increment was larger, for
            // example a gap left by a removed stop word.
            posIncrAtt.setPositionIncrement(1);
        }

        return true;

    }
}
