/* Part of the database stand-in: the outcome of translating one statement text (see Translator). */
package standin.db;

public final class Translation {
    /** H2 SQL text to run, when call == null. */
    public final String sql;
    /** Non-null for {CALL ...}, begin ... end; and declare blocks: run this instead. */
    public final RoutedCall call;
    /** True when the H2 text returns rows (SELECT/WITH/TABLE...); DDL/DML false. */
    public final boolean isQuery;

    Translation(String sql, RoutedCall call, boolean isQuery) {
        this.sql = sql;
        this.call = call;
        this.isQuery = isQuery;
    }
}
