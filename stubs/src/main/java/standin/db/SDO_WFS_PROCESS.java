/*
 * Stand-in for the database package MDSYS.SDO_WFS_PROCESS (WFS feature type metadata): publishes a relational
 * table or view as a feature type into the MDSYS.WFS_* tables of schema.sql, writes its default schema, drops it;
 * also the DescribeFeatureType write-back block.
 */
package standin.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;


public final class SDO_WFS_PROCESS {
    private SDO_WFS_PROCESS() {
    }

    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String GML = "http://www.opengis.net/gml";

    static {
        // DescribeFeatureType stores the generated schema and reads back both time stamps (WFSServlet,
        // DescribeFeatureTypeProcess11): binds 1 schema, 2 and 3 the id, OUT 4 and 5.
        Translator.register("declare t1 timestamp(6); t2 timestamp(6); begin update mdsys.WFS_FeatureType$"
                + " set DESCRIBEFEATURETYPE = ?, LASTDESCRIBEFEATURETYPEGENTS = sysdate where featureTypeId = ?;"
                + " select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS into t1, t2 from mdsys.WFS_FeatureType$"
                + " where featureTypeId = ?; ? := t1; ?:= t2; end;", (conn, b) -> {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Oracle's sysdate is a DATE read from the database server's clock in whole seconds,
            // but here the stamp comes from the JVM clock with milliseconds, so the stored value
            // and the one read back into b[3] can carry a fraction of a second.
            exec(conn, "update MDSYS.WFS_FEATURETYPE$ set DESCRIBEFEATURETYPE = ?, LASTDESCRIBEFEATURETYPEGENTS = ? where FEATURETYPEID = ?",
                    xml(b[0]), now, b[1]);
            List<Object[]> r = rows(conn, "select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS from MDSYS.WFS_FEATURETYPE$ where FEATURETYPEID = ?", b[2]);
            if (r.isEmpty()) throw new SQLException("ORA-01403: no data found");
            b[3] = r.get(0)[0];
            b[4] = r.get(0)[1];
        });
    }

    /** The schema of a relational feature type: its element, and one element per listed column. */
    public static Clob createDefaultFTXSD(Connection conn, String dataSrc, String ftNsUrl, String ftName, String ftNsAlias,
                                          String[] columnInfo, String wfs_version) throws SQLException {
        String[] ot = ownerTable(dataSrc);
        StringBuilder b = new StringBuilder("<xsd:schema xmlns:xsd=\"" + XSD + "\" xmlns:gml=\"" + GML + "\" xmlns:")
                .append(ftNsAlias).append("=\"").append(esc(ftNsUrl)).append("\" targetNamespace=\"").append(esc(ftNsUrl))
                .append("\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\" version=\"").append(wfs_version)
                .append("\"><xsd:import namespace=\"" + GML + "\" schemaLocation=\"http://schemas.opengis.net/gml/3.1.1/base/gml.xsd\"/>")
                .append("<xsd:element name=\"").append(ftName).append("\" type=\"").append(ftNsAlias).append(':').append(ftName)
                .append("Type\" substitutionGroup=\"gml:_Feature\"/><xsd:complexType name=\"").append(ftName)
                .append("Type\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>");
        for (String col : columnInfo) {
            Column c = column(conn, ot[0], ot[1], col.trim());
            b.append("<xsd:element name=\"").append(c.name).append("\" type=\"").append(GML.equals(c.typeNs) ? "gml:" : "xsd:")
                    .append(c.type).append('"').append(c.nullable ? " nillable=\"true\"" : "").append("/>");
        }
        b.append("</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType></xsd:schema>");
        Clob clob = conn.createClob();
        clob.setString(1, b.toString());
        return clob;
    }

    /** Publishes a relational table or view: the feature type row, its tags, key attribute and SRS prefixes. */
    public static void publishFeatureType(Connection conn, String dataSrc, String ftNsUrl, String ftName, String ftNsAlias,
                                          Object featureDesc, String schemaLocation, String pkeyCol, String[] columnInfo,
                                          String pSpatialCol, String featureMemberNs, String featureMemberName, String srsNs,
                                          String srsNsAlias, String featureCollectionNS, String featureCollectionName,
                                          String isGML3, String formattedkeyCols, String viewTableName, String viewTablepkeyCol,
                                          String viewTableFmtKeyCols, String[] mandatoryColumnInfo, String wfs_version,
                                          Object ftXSD, String customSrsNamePrefixes) throws SQLException {
        String[] ot = ownerTable(dataSrc);
        List<Column> cols = new ArrayList<>();
        List<String> spatial = new ArrayList<>();
        for (String name : columnInfo) {
            Column c = column(conn, ot[0], ot[1], name.trim());
            cols.add(c);
            if (c.dbType.endsWith("SDO_GEOMETRY")) spatial.add(c.name);
        }
        List<String> mandatory = new ArrayList<>();
        for (String m : mandatoryColumnInfo == null ? new String[0] : mandatoryColumnInfo) mandatory.add(m.trim().toUpperCase(Locale.ROOT));
        boolean view = viewTableName != null && !viewTableName.isEmpty();
        String[] vtables = view ? viewTableName.toUpperCase(Locale.ROOT).split(";") : null;
        String[] vkeys = null;
        if (view) {
            vkeys = new String[vtables.length];
            Arrays.fill(vkeys, viewTablepkeyCol);
        }
        long id = ((Number) rows(conn, "select NEXT VALUE FOR MDSYS.FT_SQ$ from dual").get(0)[0]).longValue();
        exec(conn, "insert into MDSYS.WFS_FEATURETYPE$ (FEATURETYPEID, FEATURETYPENAME, FEATUREDESC, FEATURETYPEXSD,"
                        + " LASTFEATUREUPDATETS, NAMESPACEPREFIX, NAMESPACEURL, KEYCOLS, DATAPOINTER, ISDOCBASED, SPATIALCOLS,"
                        + " PRIMARYSPATIALCOL, ISMTABLEVIEW, VTABLELIST, TKEYCOLSLIST, VKEYCOLSLIST, ISGML3, WFS_VERSION)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, 'N', ?, ?, ?, ?, ?, ?, ?, ?)",
                id, ftName, xml(featureDesc), xml(ftXSD), new Timestamp(System.currentTimeMillis()), ftNsAlias, ftNsUrl,
                pkeyCol, dataSrc.toUpperCase(Locale.ROOT), spatial.toArray(new String[0]), pSpatialCol, view ? "Y" : "N",
                vtables, vkeys, vkeys, isGML3, wfs_version);
        int seq = 1;
        for (Column c : cols) {
            exec(conn, "insert into MDSYS.WFS_FEATURETYPETAGS$ (FEATURETYPEID, TAGNAME, TAGSEQNO, TAGTYPE, COLUMNNAME, ISNULLABLE,"
                            + " DATALENGTH, ISMANDATORY, DBTYPENAME, TAGTYPENSURL, FTVARYINGNSALIAS) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, c.name, seq++, c.type, c.name, c.nullable ? "Y" : "N", c.length, mandatory.contains(c.name) ? "Y" : "N",
                    c.dbType, c.typeNs, ftNsAlias);
        }
        if ("1.1.0".equals(wfs_version) && pkeyCol != null && !pkeyCol.contains(";")) {
            exec(conn, "insert into MDSYS.WFS_FEATURETYPEATTRS$ (FEATURETYPEID, ATTRNAME, ATTRSEQNO, ATTRTYPE, COLUMNNAME, ISNULLABLE,"
                    + " DATALENGTH, ISMANDATORY, DBTYPENAME, ATTRTYPENSURL) values (?, 'gml:id', 1, 'ID', ?, 'N', 0, 'Y', ?, ?)",
                    id, pkeyCol, column(conn, ot[0], ot[1], pkeyCol).dbType, XSD);
        }
        if (customSrsNamePrefixes != null && !customSrsNamePrefixes.isEmpty()) {
            exec(conn, "insert into MDSYS.WFS_SRS$ (FEATURETYPEID, CUSTOMSRSNAMEPREFIXES) values (?, ?)", id, customSrsNamePrefixes);
        }
    }

    /** Drops a feature type: its rows in every WFS metadata table. */
    public static void dropFeatureType(Connection conn, String ftNsUrl, String ftName) throws SQLException {
        for (Object[] r : rows(conn, "select FEATURETYPEID from MDSYS.WFS_FEATURETYPE$ where NAMESPACEURL = ? and FEATURETYPENAME = ?", ftNsUrl, ftName)) {
            for (String t : new String[]{"WFS_FEATURETYPETAGS$", "WFS_FEATURETYPEATTRS$", "WFS_FEATURETYPESIMPLETAGATTRS$",
                    "WFS_SRS$", "WFS_FEATURETYPEXMLCOLINFO$", "WFS_FEATURETYPE$"}) {
                exec(conn, "delete from MDSYS." + t + " where FEATURETYPEID = ?", r[0]);
            }
        }
    }

    /** Grants a user access to a published feature type (a row of WFS_GRANTS$); an unknown type is an error. */
    public static void grantFeatureTypeToUser(Connection conn, String ftNsUrl, String ftName, String userName) throws SQLException {
        if (rows(conn, "select 1 from MDSYS.WFS_FEATURETYPE$ where NAMESPACEURL = ? and FEATURETYPENAME = ?", ftNsUrl, ftName).isEmpty())
            throw new SQLException("ORA-01403: no data found");
        revokeFeatureTypeFromUser(conn, ftNsUrl, ftName, userName);
        exec(conn, "insert into MDSYS.WFS_GRANTS$ (NAMESPACEURL, FEATURETYPENAME, GRANTEE) values (?, ?, ?)", ftNsUrl, ftName,
                userName.toUpperCase(Locale.ROOT));
    }

    public static void revokeFeatureTypeFromUser(Connection conn, String ftNsUrl, String ftName, String userName) throws SQLException {
        exec(conn, "delete from MDSYS.WFS_GRANTS$ where NAMESPACEURL = ? and FEATURETYPENAME = ? and GRANTEE = ?", ftNsUrl, ftName,
                userName.toUpperCase(Locale.ROOT));
    }

    /** Grants a user read access to the WFS metadata (a WFS_GRANTS$ row without a feature type). */
    public static void grantMDAccessToUser(Connection conn, String userName) throws SQLException {
        revokeMDAccessFromUser(conn, userName);
        exec(conn, "insert into MDSYS.WFS_GRANTS$ (GRANTEE) values (?)", userName.toUpperCase(Locale.ROOT));
    }

    public static void revokeMDAccessFromUser(Connection conn, String userName) throws SQLException {
        exec(conn, "delete from MDSYS.WFS_GRANTS$ where FEATURETYPENAME is null and GRANTEE = ?", userName.toUpperCase(Locale.ROOT));
    }

    /** Records the processing package WFS_FT_<id>_PROC of a published type (dropped with the type). */
    public static void genRecordTypeProcessingLogic(Connection conn, String ftNsUrl, String ftName) throws SQLException {
        List<Object[]> r = rows(conn, "select FEATURETYPEID, DATAPOINTER from MDSYS.WFS_FEATURETYPE$ where NAMESPACEURL = ? and FEATURETYPENAME = ?",
                ftNsUrl, ftName);
        if (r.isEmpty()) throw new SQLException("ORA-01403: no data found");
        String owner = ((String) r.get(0)[1]).substring(0, ((String) r.get(0)[1]).indexOf('.'));
        String pkg = (owner + ".WFS_FT_" + PlSql.text(r.get(0)[0]) + "_PROC").toUpperCase(Locale.ROOT);
        exec(conn, "delete from MDSYS.WFS_PROC_PACKAGES$ where PACKAGENAME = ?", pkg);
        exec(conn, "insert into MDSYS.WFS_PROC_PACKAGES$ (PACKAGENAME) values (?)", pkg);
    }

    // ---- export and import: the chosen types' rows, sequences and geometry metadata into *_exp$ tables of the
    // current schema, which travel with the export; names of the tables to export are returned ----

    public static String prepare_for_export_all(Connection conn, String data) throws SQLException {
        return export(conn, "1 = 1", data);
    }

    public static String prepare_for_export_user(Connection conn, String data) throws SQLException {
        return export(conn, "DATAPOINTER like USER || '.%'", data);
    }

    public static String prepare_for_export_fts(Connection conn, String[][] fts, String data) throws SQLException {
        StringBuilder where = new StringBuilder("1 = 0");
        for (String[] ft : fts)
            where.append(" or (NAMESPACEURL = '").append(ft[0].replace("'", "''")).append("' and FEATURETYPENAME = '")
                    .append(ft[1].replace("'", "''")).append("')");
        return export(conn, where.toString(), data);
    }

    private static String export(Connection conn, String where, String data) throws SQLException {
        exec(conn, "create table if not exists WFS_FeatureType_exp$ as select * from MDSYS.WFS_FEATURETYPE$ where 1 = 0");
        exec(conn, "create table if not exists all_sequences_exp$ (SEQUENCE_OWNER VARCHAR2(128), SEQUENCE_NAME VARCHAR2(128), LAST_NUMBER NUMBER)");
        exec(conn, "create table if not exists all_sdo_geom_metadata_exp$ (OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128),"
                + " COLUMN_NAME VARCHAR2(1024), DIMINFO VARCHAR2(4000), SRID NUMBER)");
        for (String t : new String[] {"WFS_FeatureType_exp$", "all_sequences_exp$", "all_sdo_geom_metadata_exp$"}) exec(conn, "delete from " + t);
        exec(conn, "insert into WFS_FeatureType_exp$ select * from MDSYS.WFS_FEATURETYPE$ where " + where);
        StringBuilder tables = new StringBuilder("WFS_FEATURETYPE_EXP$,ALL_SEQUENCES_EXP$,ALL_SDO_GEOM_METADATA_EXP$");
        for (Object[] r : rows(conn, "select FEATURETYPEID, DATAPOINTER from WFS_FeatureType_exp$")) {
            String[] ot = ownerTable((String) r[1]);
            exec(conn, "insert into all_sequences_exp$ select SEQUENCE_SCHEMA, SEQUENCE_NAME, BASE_VALUE from INFORMATION_SCHEMA.SEQUENCES"
                    + " where SEQUENCE_SCHEMA = ? and SEQUENCE_NAME = ?", ot[0], "FT_" + PlSql.text(r[0]) + "_SQ$");
            exec(conn, "insert into all_sdo_geom_metadata_exp$ (OWNER, TABLE_NAME, COLUMN_NAME, SRID) select OWNER, TABLE_NAME, COLUMN_NAME, SRID"
                    + " from MDSYS.ALL_SDO_GEOM_METADATA where OWNER = ? and (TABLE_NAME = ? or TABLE_NAME like ?)", ot[0], ot[1],
                    "WFS\\_FT\\_" + PlSql.text(r[0]) + "\\_CL%$");
            if ("TRUE".equalsIgnoreCase(data)) tables.append(',').append(r[1]);
        }
        return tables.toString();
    }

    /** Re-inserts the exported feature type rows missing from WFS_FEATURETYPE$. */
    public static void initialize_after_import(Connection conn) throws SQLException {
        exec(conn, "insert into MDSYS.WFS_FEATURETYPE$ select * from WFS_FeatureType_exp$ e"
                + " where not exists (select 1 from MDSYS.WFS_FEATURETYPE$ f where f.FEATURETYPEID = e.FEATURETYPEID)");
    }

    // ---- helpers ----

    /** A column as the dictionary gives it, with the XML type it is published as. */
    static final class Column {
        String name, dbType, type, typeNs = XSD;
        int length;
        boolean nullable;
    }

    static Column column(Connection conn, String owner, String table, String name) throws SQLException {
        List<Object[]> r = rows(conn, "select t.COLUMN_NAME, t.DATA_TYPE, c.CHARACTER_MAXIMUM_LENGTH, c.NUMERIC_SCALE,"
                + " case c.IS_NULLABLE when 'NO' then 'N' else 'Y' end from MDSYS.ALL_TAB_COLS t join INFORMATION_SCHEMA.COLUMNS c"
                + " on c.TABLE_SCHEMA = t.OWNER and c.TABLE_NAME = t.TABLE_NAME and c.COLUMN_NAME = t.COLUMN_NAME"
                + " where t.OWNER = ? and t.TABLE_NAME = ? and t.COLUMN_NAME = ?", owner, table, name.toUpperCase(Locale.ROOT));
        if (r.isEmpty()) throw new SQLException("ORA-00904: \"" + name + "\": invalid identifier");
        Column c = new Column();
        c.name = (String) r.get(0)[0];
        String type = ((String) r.get(0)[1]).toUpperCase(Locale.ROOT);
        c.nullable = !"N".equals(r.get(0)[4]);
        if (type.endsWith("SDO_GEOMETRY")) {
            c.dbType = "MDSYS.SDO_GEOMETRY";
            c.type = "GeometryPropertyType";
            c.typeNs = GML;
            return c;
        }
        if (type.endsWith("XMLTYPE")) {
            c.dbType = "SYS.XMLTYPE";
            c.type = "anyType";
            return c;
        }
        c.dbType = type.startsWith("TIMESTAMP") ? "TIMESTAMP" : type;
        if (type.contains("CHAR")) {
            c.type = "string";
            c.length = r.get(0)[2] == null ? 0 : ((Number) r.get(0)[2]).intValue();
        } else if (type.equals("NUMBER") || type.equals("INTEGER")) {
            c.type = r.get(0)[3] != null && ((Number) r.get(0)[3]).intValue() == 0 ? "integer" : "double";
        } else if (type.startsWith("BINARY_") || type.equals("FLOAT")) {
            c.type = "double";
        } else if (type.equals("DATE")) {
            c.type = "date";
        } else if (type.startsWith("TIMESTAMP")) {
            c.type = "dateTime";
        } else {
            c.type = "string";
        }
        return c;
    }

    static String[] ownerTable(String dataSrc) {
        String s = dataSrc.toUpperCase(Locale.ROOT);
        int dot = s.indexOf('.');
        return new String[]{s.substring(0, dot), s.substring(dot + 1)};
    }

    static String xml(Object v) throws SQLException {
        if (v instanceof SQLXML x) return x.getString();
        if (v instanceof Clob c) return c.getSubString(1, (int) c.length());
        return v == null ? null : v.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static void exec(Connection conn, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    static List<Object[]> rows(Connection conn, String sql, Object... args) throws SQLException {
        List<Object[]> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) r[i] = rs.getObject(i + 1);
                    out.add(r);
                }
            }
        }
        return out;
    }
}
