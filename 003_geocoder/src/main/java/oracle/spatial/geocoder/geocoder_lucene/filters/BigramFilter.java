package oracle.spatial.geocoder.geocoder_lucene.filters;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Joins a prefix word with the word that follows it, for example "san" and "jose" become
 * "san-jose". Other tokens pass through unchanged.
 */
public class BigramFilter extends TokenFilter {

    private CharTermAttribute termAtt;
    private String previousWord = null;
    private List<String> prefixList;

    public BigramFilter(TokenStream input, List<String> prefix) {
        super(input);
        this.prefixList = prefix;
        termAtt = addAttribute(CharTermAttribute.class);
    }

    @Override
    public final boolean incrementToken() throws IOException {

        //If it is the last word return false
        if (input.incrementToken() == false) {
            return false;
        }

        //Get the current word
        String currentWord = input.getAttribute(CharTermAttribute.class).toString();

        //If current word is a prefix
        if (prefixList.contains(currentWord) && (previousWord == null || prefixList.contains(previousWord) == false)) {
            // A prefix is merged only when the previous word was not a prefix itself. A prefix
            // that follows another prefix is joined to the earlier one instead.
            previousWord = currentWord;
            State prefixState = captureState();
            //Get the next word
            if (input.incrementToken() == false) {
                // A prefix that is the last token is given as it is.
                restoreState(prefixState);
                return true;
            } else {
                currentWord = input.getAttribute(CharTermAttribute.class).toString();
            }
        }
        //The previous word was a prefix?
        if (previousWord != null && prefixList.contains(previousWord)) {
            // For example, previousWord "los" and currentWord "angeles" give "los-angeles". Only
            // the term text is rewritten, and the other attributes keep the second word's values.
            termAtt.setEmpty().append(previousWord + "-" + currentWord);
            previousWord = currentWord;
            return true;
        }
        previousWord = currentWord;
        return true;

    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // a new text starts with no word before it
        previousWord = null;
    }
}
