/*
 * Expands a token stream with synonyms taken from an AliasEngine. Each token passes through
 * unchanged first. If the engine holds synonyms for its exact text, the filter saves the token's
 * attributes. On the following calls it emits one synonym per call at the same position, before it
 * reads the next input token. The pending synonyms stack and the saved state are shared between
 * calls.
 */
package oracle.spatial.geocoder.geocoder_lucene.filters;

import java.io.IOException;
import java.util.Set;
import java.util.Stack;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

public class AliasFilter extends TokenFilter {

    public static final String TOKEN_TYPE_SYNONYM = "SYNONYM";
    private Stack<String> synonymsStack = new Stack<String>();
    private AliasEngine engine;
    private AttributeSource.State current;
    private CharTermAttribute termAtt;
    private PositionIncrementAttribute posIncrAtt;

    public AliasFilter(TokenStream in, AliasEngine dictionary) {
        super(in);
        this.engine = dictionary;
        termAtt = addAttribute(CharTermAttribute.class);
        posIncrAtt = addAttribute(PositionIncrementAttribute.class);
    }

    @Override
    public final boolean incrementToken() throws IOException {
        // Pending synonyms are drained before the input is advanced, so they stay attached to the
        // token that produced them; their order follows the set's iteration, reversed by the
        // stack.
        if (synonymsStack.isEmpty() == false) {
            String alias = synonymsStack.pop();
            // Restoring the saved state keeps the original token's attributes for the synonym, and
            // only the term text is overwritten.
            restoreState(current);
            char[] tempArr = alias.toCharArray();
            termAtt.resizeBuffer(tempArr.length);
            termAtt.copyBuffer(tempArr, 0, tempArr.length);
            // An increment of 0 places the synonym at the same position as the original word.
            posIncrAtt.setPositionIncrement(0);
            return true;
        }

        if (!input.incrementToken()) {
            return false;
        }

        // The state is captured after the lookup, while the attributes still hold the original
        // token that is about to be returned.
        if (getCurrentSynonyms()) {
            current = captureState();
        }
        return true;

    }

    private boolean getCurrentSynonyms() throws IOException {
        // get synonyms set for the current word
        Set<String> set = engine.getSynonymsSet(termAtt.toString());
        if (set == null) {
            return false;
        }
        synonymsStack.addAll(set);
        return true;
    }
}
