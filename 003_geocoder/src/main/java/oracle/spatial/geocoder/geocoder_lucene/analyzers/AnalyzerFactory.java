/*
 * Builds the geocoder analyzers and gives each one the same alias engine, which is passed in, left
 * null, or read from a serialized file under the base path. The engine is stored once per factory
 * and handed to every analyzer it creates, so all of them apply the same aliases. When the engine
 * is null, the analyzers leave out alias filtering. getLocaleAnalyzer picks a CJK, French or
 * standard analyzer from a language code.
 */
package oracle.spatial.geocoder.geocoder_lucene.analyzers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.geocoder.geocoder_lucene.filters.AliasEngine;

public class AnalyzerFactory {

    /**
     * Shared by every analyzer this factory returns. Null means no AliasFilter is added to their
     * token chains.
     */
    private AliasEngine aliasEngine;
    private static final Logger LOGGER = Logger.getLogger(AnalyzerFactory.class.getName());

    public AnalyzerFactory() {
        aliasEngine = null;
    }

    public AnalyzerFactory(AliasEngine aliasEngine) {
        this.aliasEngine = aliasEngine;
    }

    /**
     * basePath is joined by plain concatenation, so it must end with a separator: "/geo/" gives
     * "/geo/aliases/synonyms.ser". If loadAliases is false or the file is absent, the factory
     * stays alias-free without error. A corrupt file or a missing class throws.
     */
    public AnalyzerFactory(String basePath, boolean loadAliases) throws IOException, ClassNotFoundException {
        aliasEngine = null;

        File aliasesFile = new File(basePath + "aliases" + File.separator + "synonyms.ser");
        FileInputStream fis;
        ObjectInputStream ois;
        long startTime, totalTime;

        if (loadAliases && aliasesFile.exists()) {
            LOGGER.log(Level.INFO, "Deserealizing synonyms file");
            startTime = System.currentTimeMillis();
            fis = new FileInputStream(aliasesFile);
            ois = new ObjectInputStream(fis);
            // The file must hold a serialized AliasEngine, or the cast throws ClassCastException.
            aliasEngine = (AliasEngine) ois.readObject();
            ois.close();
            fis.close();
            totalTime = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.INFO, "End of deserealizing process (Total time: {0})", totalTime);
        }
    }

    public GeocoderAnalyzer getStandardAnalyzer() {
        return new StandardGeocoderAnalyzer(aliasEngine);
    }

    public GeocoderAnalyzer getLocaleAnalyzer() {
        return getStandardAnalyzer();
    }

    /**
     * A null langCode makes the string switch throw NullPointerException. Any unmatched code, like
     * the explicit "default" case, yields the standard analyzer.
     */
    public GeocoderAnalyzer getLocaleAnalyzer(String langCode) {
        switch (langCode) {
            case "CHI":
            case "JPN":
            case "KOR":
                // The CJK analyzer is the only one that keeps the caller's code, which it passes
                // on to the base class.
                return new CJKGeocoderAnalyzer(aliasEngine, langCode);
            case "FRE":
                return new FrenchGeocoderAnalyzer(aliasEngine);
            case "default":
                return new StandardGeocoderAnalyzer(aliasEngine);
            default:
                return new StandardGeocoderAnalyzer(aliasEngine);
        }
    }

}
