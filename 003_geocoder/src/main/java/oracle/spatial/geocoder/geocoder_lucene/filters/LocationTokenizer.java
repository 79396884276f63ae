/*
 * Splits text into maximal runs of ASCII letters, ASCII digits and code points 192 through 383
 * inclusive; every other character separates tokens.
 */
package oracle.spatial.geocoder.geocoder_lucene.filters;

import org.apache.lucene.analysis.util.CharTokenizer;

public class LocationTokenizer extends CharTokenizer {

    @Override
    protected boolean isTokenChar(int c) {
        return ((c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || (c >= 'a' && c <= 'z')
                || (c >= 192 && c <= 383));
    }
}
