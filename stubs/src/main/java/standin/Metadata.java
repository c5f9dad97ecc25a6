// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SHOW and DESC[RIBE] commands, answered from H2's INFORMATION_SCHEMA in the service's column
 * order, with their IN ACCOUNT/DATABASE/SCHEMA/TABLE scope and LIKE pattern.
 */
final class Metadata {
    private Metadata() {
    }

    /** Schemas of the stand-in's own that no SHOW lists. */
    static boolean hidden(String schema) {
        return "STANDIN".equals(schema);
    }

    private static boolean notListed(String schema) {
        return hidden(schema) || "INFORMATION_SCHEMA".equals(schema);
    }

    /** A parsed SHOW: what, LIKE pattern, scope kind and scope name parts. */
    private static final class Show {
        String what;
        Pattern like;
        String scope; // ACCOUNT, DATABASE, SCHEMA, TABLE, SESSION or null
        List<String> name = new ArrayList<>();
        String database, schema, table;
    }

    private static final Pattern SHOW = Pattern.compile(
        "(?is)^SHOW\\s+(DATABASES|SCHEMAS|TABLES|VIEWS|OBJECTS|COLUMNS|PRIMARY\\s+KEYS|IMPORTED\\s+KEYS|EXPORTED\\s+KEYS|"
            + "USER\\s+PROCEDURES|PROCEDURES|PARAMETERS|STAGES)"
            + "(?:\\s+LIKE\\s+'((?:[^']|'')*)')?"
            + "(?:\\s+IN\\s+(?:(ACCOUNT|SESSION)|(?:(DATABASE|SCHEMA|TABLE|VIEW)\\s+)?(\"(?:[^\"]|\"\")*\"|[^\\s\"]+)(?:\\.(\"(?:[^\"]|\"\")*\"|[^\\s\".]+))*))?\\s*$");

    static ResultData show(Session s, String sql) throws SfError, SQLException {
        Matcher m = SHOW.matcher(sql);
        if (!m.find()) {
            // The reported position is always 5 here, whereas the real service reports where the
            // parse actually failed.
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error line 1 at position 5 unexpected '" + sql.substring(Math.min(5, sql.length())) + "'.");
        }
        Show sh = new Show();
        sh.what = m.group(1).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (m.group(2) != null) {
            sh.like = likePattern(m.group(2).replace("''", "'"));
        }
        if (m.group(3) != null) {
            sh.scope = m.group(3).toUpperCase(Locale.ROOT);
        } else if (m.group(5) != null) {
            sh.name = Session.parseName(sql.substring(m.start(5)).trim());
            sh.scope = m.group(4) == null ? null : m.group(4).toUpperCase(Locale.ROOT);
            if (sh.scope == null) {
                // IN <name>: a database for SHOW SCHEMAS, a table for keys and columns, else by the parts
                if (sh.what.equals("SCHEMAS")) {
                    sh.scope = "DATABASE";
                } else if (sh.name.size() == 3 || sh.what.endsWith("KEYS") || sh.what.equals("COLUMNS")) {
                    sh.scope = sh.name.size() == 1 && !sh.what.endsWith("KEYS") && !sh.what.equals("COLUMNS") ? "DATABASE" : "TABLE";
                } else {
                    sh.scope = sh.name.size() == 2 ? "SCHEMA" : "DATABASE";
                }
            }
        }
        resolveScope(s, sh);
        switch (sh.what) {
            case "DATABASES":
                return databases(s, sh);
            case "SCHEMAS":
                return schemas(s, sh);
            case "TABLES":
            case "VIEWS":
            case "OBJECTS":
                return objects(s, sh);
            case "COLUMNS":
                return columns(s, sh);
            case "PRIMARY KEYS":
                return primaryKeys(s, sh);
            case "IMPORTED KEYS":
            case "EXPORTED KEYS":
                return foreignKeys(s, sh, sh.what.startsWith("IMPORTED"));
            // SHOW PROCEDURES and SHOW USER PROCEDURES answer alike here and list user procedures
            // only. The real SHOW PROCEDURES also lists the service's built-in procedures, with
            // is_builtin Y.
            case "PROCEDURES":
            case "USER PROCEDURES":
                return procedures(s, sh);
            case "PARAMETERS":
                return parameters(s, sh);
            default:
                return s.server.stages.show(s, sh.like, "ACCOUNT".equals(sh.scope) ? null : sh.database, sh.schema);
        }
    }

    /** Fills database/schema/table from the scope, checking that they exist. */
    private static void resolveScope(Session s, Show sh) throws SfError, SQLException {
        List<String> n = sh.name;
        if (sh.scope == null) {
            // no IN: the current schema, else the current database, else the account
            if (s.schema != null && !sh.what.equals("DATABASES") && !sh.what.equals("SCHEMAS")) {
                sh.scope = "SCHEMA";
                sh.database = s.database;
                sh.schema = s.schema;
            } else if (s.database != null && !sh.what.equals("DATABASES")) {
                sh.scope = "DATABASE";
                sh.database = s.database;
            } else {
                sh.scope = "ACCOUNT";
            }
            return;
        }
        switch (sh.scope) {
            case "DATABASE":
                sh.database = n.isEmpty() || n.get(0).isEmpty() ? s.database : n.get(0);
                break;
            case "SCHEMA":
                sh.database = n.size() >= 2 ? n.get(0) : s.database;
                sh.schema = n.isEmpty() || n.get(n.size() - 1).isEmpty() ? s.schema : n.get(n.size() - 1);
                break;
            case "TABLE":
            case "VIEW":
                sh.scope = "TABLE";
                sh.table = n.get(n.size() - 1);
                sh.schema = n.size() >= 2 ? n.get(n.size() - 2) : s.schema;
                sh.database = n.size() >= 3 ? n.get(0) : s.database;
                break;
            default:
                return;
        }
        if (sh.database == null || !sh.database.equals(s.server.databaseName())) {
            throw SfError.cannotPerform();
        }
        if (sh.schema != null && !s.schemaExists(sh.schema) && !"INFORMATION_SCHEMA".equals(sh.schema)) {
            throw SfError.cannotPerform();
        }
        if (sh.table != null) {
            try (PreparedStatement ps = s.conn.prepareStatement(
                    "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
                ps.setString(1, sh.schema);
                ps.setString(2, sh.table);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw SfError.notExist("Table '" + sh.table + "'");
                    }
                }
            }
        }
    }

    static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static boolean likes(Show sh, String name) {
        return sh.like == null || sh.like.matcher(name).matches();
    }

    /** The WHERE filter of the scope on an INFORMATION_SCHEMA view with the given column names. */
    private static boolean inScope(Show sh, String schema, String table) {
        if (notListed(schema) && !"INFORMATION_SCHEMA".equals(sh.schema)) {
            return false;
        }
        if (sh.schema != null && !sh.schema.equals(schema)) {
            return false;
        }
        return sh.table == null || sh.table.equals(table);
    }

    private static ResultData.Column ts(String name) {
        ResultData.Column c = new ResultData.Column(name, "timestamp_ltz");
        c.precision = 0;
        c.scale = 9;
        return c;
    }

    private static ResultData.Column txt(String name) {
        return ResultData.Column.text(name);
    }

    private static ResultData.Column num(String name) {
        return ResultData.Column.fixed(name, 38, 0);
    }

    private static ResultData result(ResultData.Column... cols) {
        ResultData r = new ResultData();
        for (ResultData.Column c : cols) {
            r.add(c);
        }
        r.statementTypeId = 0x4400;
        return r;
    }

    private static OffsetDateTime created(Session s) {
        return s.server.startedAt;
    }

    private static ResultData databases(Session s, Show sh) {
        ResultData r = result(ts("created_on"), txt("name"), txt("is_default"), txt("is_current"), txt("origin"),
            txt("owner"), txt("comment"), txt("options"), txt("retention_time"));
        String db = s.server.databaseName();
        if (likes(sh, db)) {
            // Only the one H2 database is ever listed, and is_default is always N and owner always
            // SYSADMIN. The real service lists each database the role can see, with its actual
            // owner role.
            r.row(created(s), db, "N", db.equals(s.database) ? "Y" : "N", "", "SYSADMIN", "", "", "1");
        }
        return r;
    }

    private static ResultData schemas(Session s, Show sh) throws SQLException {
        ResultData r = result(ts("created_on"), txt("name"), txt("is_default"), txt("is_current"), txt("database_name"),
            txt("owner"), txt("comment"), txt("options"), txt("retention_time"));
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT CATALOG_NAME, SCHEMA_NAME, REMARKS FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY SCHEMA_NAME");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(2);
                if (hidden(name) || !likes(sh, name)) {
                    continue;
                }
                r.row(created(s), name, "N", name.equals(s.schema) ? "Y" : "N", rs.getString(1),
                    "INFORMATION_SCHEMA".equals(name) ? "" : "SYSADMIN", nz(rs.getString(3)), "", "1");
            }
        }
        return r;
    }

    private static ResultData objects(Session s, Show sh) throws SQLException {
        boolean views = sh.what.equals("VIEWS");
        ResultData r;
        if (views) {
            r = result(ts("created_on"), txt("name"), txt("reserved"), txt("database_name"), txt("schema_name"),
                txt("owner"), txt("comment"), txt("text"), txt("is_secure"), txt("is_materialized"));
        } else {
            r = result(ts("created_on"), txt("name"), txt("database_name"), txt("schema_name"), txt("kind"),
                txt("comment"), txt("cluster_by"), num("rows"), num("bytes"), txt("owner"), txt("retention_time"));
        }
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT T.TABLE_CATALOG, T.TABLE_SCHEMA, T.TABLE_NAME, T.TABLE_TYPE, T.REMARKS, T.ROW_COUNT_ESTIMATE, V.VIEW_DEFINITION "
                    + "FROM INFORMATION_SCHEMA.TABLES T LEFT JOIN INFORMATION_SCHEMA.VIEWS V "
                    + "ON V.TABLE_SCHEMA = T.TABLE_SCHEMA AND V.TABLE_NAME = T.TABLE_NAME "
                    + "ORDER BY T.TABLE_SCHEMA, T.TABLE_NAME");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String schema = rs.getString(2);
                String name = rs.getString(3);
                String type = rs.getString(4);
                boolean isView = "VIEW".equals(type);
                if (!inScope(sh, schema, null) || !likes(sh, name) || "INFORMATION_SCHEMA".equals(schema)) {
                    continue;
                }
                if (views) {
                    if (isView) {
                        // is_secure and is_materialized are always false here, whatever the view
                        // is, and owner is always SYSADMIN.
                        r.row(created(s), name, "", rs.getString(1), schema, "SYSADMIN", nz(rs.getString(5)),
                            "CREATE VIEW " + name + " AS " + nz(rs.getString(7)), "false", "false");
                    }
                    continue;
                }
                if (sh.what.equals("TABLES") && isView) {
                    continue;
                }
                String kind = isView ? "VIEW" : type.contains("TEMPORARY") ? "TEMPORARY" : "TABLE";
                BigDecimal rows = isView ? null : BigDecimal.valueOf(rowCount(s, schema, name));
                r.row(created(s), name, rs.getString(1), schema, kind, nz(rs.getString(5)), "",
                    rows, isView ? null : BigDecimal.valueOf(rows.longValue() * 64), "SYSADMIN", "1");
            }
        }
        return r;
    }

    private static long rowCount(Session s, String schema, String table) {
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT COUNT(*) FROM \"" + schema.replace("\"", "\"\"") + "\".\"" + table.replace("\"", "\"\"") + "\"");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    private static ResultData columns(Session s, Show sh) throws SQLException {
        ResultData r = result(txt("table_name"), txt("schema_name"), txt("column_name"), txt("data_type"), txt("null?"),
            txt("default"), txt("kind"), txt("expression"), txt("comment"), txt("database_name"), txt("autoincrement"));
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, IS_NULLABLE, COLUMN_DEFAULT, DATA_TYPE, "
                    + "CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION, DOMAIN_NAME, "
                    + "IS_IDENTITY, IDENTITY_START, IDENTITY_INCREMENT, REMARKS, GENERATION_EXPRESSION "
                    + "FROM INFORMATION_SCHEMA.COLUMNS ORDER BY TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String schema = rs.getString(2);
                String table = rs.getString(3);
                String column = rs.getString(4);
                if (!inScope(sh, schema, table) || !likes(sh, column) || "INFORMATION_SCHEMA".equals(schema)) {
                    continue;
                }
                boolean nullable = "YES".equals(rs.getString(5));
                String sfType = sfType(rs.getString(7), rs.getString(12));
                StringBuilder dt = new StringBuilder("{\"type\":\"").append(sfType).append('"');
                switch (sfType) {
                    case "FIXED":
                        dt.append(",\"precision\":").append(Math.min(rs.getInt(9), 38)).append(",\"scale\":").append(rs.getInt(10));
                        break;
                    case "TEXT":
                    case "BINARY": {
                        long len = rs.getLong(8);
                        long max = sfType.equals("TEXT") ? 16777216L : 8388608L;
                        len = len <= 0 || len > max ? max : len;
                        long bytes = sfType.equals("TEXT") ? Math.min(len * 4, 16777216L) : len;
                        dt.append(",\"length\":").append(len).append(",\"byteLength\":").append(bytes);
                        break;
                    }
                    case "TIME":
                    case "TIMESTAMP_NTZ":
                    case "TIMESTAMP_LTZ":
                    case "TIMESTAMP_TZ":
                        dt.append(",\"precision\":0,\"scale\":").append(rs.getInt(11));
                        break;
                    default:
                        break;
                }
                dt.append(",\"nullable\":").append(nullable);
                if (sfType.equals("TEXT") || sfType.equals("BINARY")) {
                    dt.append(",\"fixed\":false");
                }
                dt.append('}');
                String auto = "YES".equals(rs.getString(13))
                    ? "IDENTITY START " + rs.getString(14) + " INCREMENT " + rs.getString(15) : "";
                r.row(table, schema, column, dt.toString(), Boolean.toString(nullable),
                    "YES".equals(rs.getString(13)) ? null : rs.getString(6), "COLUMN", rs.getString(17),
                    nz(rs.getString(16)), rs.getString(1), auto);
            }
        }
        return r;
    }

    /** The service's type name (as in data_type) of an H2 column type. */
    static String sfType(String h2Type, String domain) {
        if ("VARIANT".equals(domain)) {
            return "VARIANT";
        }
        if ("TIMESTAMP_LTZ".equals(domain)) {
            return "TIMESTAMP_LTZ";
        }
        String t = h2Type == null ? "" : h2Type.toUpperCase(Locale.ROOT);
        if (t.startsWith("NUMERIC") || t.startsWith("DECIMAL") || t.equals("INTEGER") || t.equals("BIGINT")
                || t.equals("SMALLINT") || t.equals("TINYINT")) {
            return "FIXED";
        }
        if (t.startsWith("DOUBLE") || t.equals("REAL") || t.equals("FLOAT") || t.equals("DECFLOAT")) {
            return "REAL";
        }
        if (t.startsWith("TIMESTAMP") && t.contains("ZONE")) {
            return "TIMESTAMP_TZ";
        }
        if (t.startsWith("TIMESTAMP")) {
            return "TIMESTAMP_NTZ";
        }
        if (t.startsWith("TIME")) {
            return "TIME";
        }
        if (t.equals("DATE")) {
            return "DATE";
        }
        if (t.equals("BOOLEAN")) {
            return "BOOLEAN";
        }
        if (t.contains("BINARY") || t.equals("BLOB")) {
            return "BINARY";
        }
        return "TEXT";
    }

    /** A SQL type text as SHOW PROCEDURES / DESC PROCEDURE write it (NUMBER(38,0), VARCHAR, ...). */
    static String sqlTypeName(String h2Type, String domain, int precision, int scale, long length) {
        switch (sfType(h2Type, domain)) {
            case "FIXED":
                return precision > 0 && precision <= 38 ? "NUMBER(" + precision + "," + Math.max(scale, 0) + ")" : "NUMBER";
            case "REAL":
                return "FLOAT";
            case "TEXT":
                return length > 0 && length < 16777216 ? "VARCHAR(" + length + ")" : "VARCHAR";
            case "BINARY":
                return "BINARY";
            default:
                return sfType(h2Type, domain);
        }
    }

    private static ResultData primaryKeys(Session s, Show sh) throws SQLException {
        ResultData r = result(ts("created_on"), txt("database_name"), txt("schema_name"), txt("table_name"),
            txt("column_name"), num("key_sequence"), txt("constraint_name"), txt("rely"), txt("comment"));
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT K.TABLE_CATALOG, K.TABLE_SCHEMA, K.TABLE_NAME, K.COLUMN_NAME, K.ORDINAL_POSITION, K.CONSTRAINT_NAME, C.REMARKS "
                    + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K "
                    + "ON K.CONSTRAINT_SCHEMA = C.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME "
                    + "WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY K.TABLE_SCHEMA, K.TABLE_NAME, K.ORDINAL_POSITION");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (!inScope(sh, rs.getString(2), rs.getString(3))) {
                    continue;
                }
                r.row(created(s), rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    BigDecimal.valueOf(rs.getInt(5)), rs.getString(6), "false", rs.getString(7));
            }
        }
        return r;
    }

    private static ResultData foreignKeys(Session s, Show sh, boolean imported) throws SQLException {
        ResultData r = result(ts("created_on"), txt("pk_database_name"), txt("pk_schema_name"), txt("pk_table_name"),
            txt("pk_column_name"), txt("fk_database_name"), txt("fk_schema_name"), txt("fk_table_name"),
            txt("fk_column_name"), num("key_sequence"), txt("update_rule"), txt("delete_rule"), txt("fk_name"),
            txt("pk_name"), txt("deferrability"), txt("rely"), txt("comment"));
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT PK.TABLE_CATALOG, PK.TABLE_SCHEMA, PK.TABLE_NAME, PK.COLUMN_NAME, "
                    + "FK.TABLE_CATALOG, FK.TABLE_SCHEMA, FK.TABLE_NAME, FK.COLUMN_NAME, FK.ORDINAL_POSITION, "
                    + "R.UPDATE_RULE, R.DELETE_RULE, R.CONSTRAINT_NAME, R.UNIQUE_CONSTRAINT_NAME "
                    + "FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R "
                    + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE FK ON FK.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND FK.CONSTRAINT_NAME = R.CONSTRAINT_NAME "
                    + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE PK ON PK.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA "
                    + "AND PK.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND PK.ORDINAL_POSITION = FK.POSITION_IN_UNIQUE_CONSTRAINT "
                    + "ORDER BY PK.TABLE_SCHEMA, PK.TABLE_NAME, FK.TABLE_SCHEMA, FK.TABLE_NAME, FK.ORDINAL_POSITION");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                boolean ok = imported ? inScope(sh, rs.getString(6), rs.getString(7)) : inScope(sh, rs.getString(2), rs.getString(3));
                if (!ok) {
                    continue;
                }
                r.row(created(s), rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                    BigDecimal.valueOf(rs.getInt(9)), rule(rs.getString(10)), rule(rs.getString(11)), rs.getString(12),
                    rs.getString(13), "NOT DEFERRABLE", "false", null);
            }
        }
        return r;
    }

    /** One procedure: its schema, name, return type and "NAME TYPE" arguments. */
    static final class Proc {
        String catalog, schema, name, specific, returns, body, language, remarks;
        List<String[]> args = new ArrayList<>();

        String argTypes() {
            StringBuilder sb = new StringBuilder();
            for (String[] a : args) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(a[1]);
            }
            return sb.toString();
        }

        String signature() {
            StringBuilder sb = new StringBuilder("(");
            for (String[] a : args) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(a[0]).append(' ').append(a[1]);
            }
            return sb.append(')').toString();
        }
    }

    static List<Proc> procs(Session s) throws SQLException {
        List<Proc> out = new ArrayList<>();
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, SPECIFIC_NAME, DATA_TYPE, ROUTINE_DEFINITION, "
                    + "EXTERNAL_NAME, EXTERNAL_LANGUAGE, REMARKS, NUMERIC_PRECISION, NUMERIC_SCALE, CHARACTER_MAXIMUM_LENGTH "
                    + "FROM INFORMATION_SCHEMA.ROUTINES ORDER BY ROUTINE_SCHEMA, ROUTINE_NAME, SPECIFIC_NAME");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (notListed(rs.getString(2))) {
                    continue;
                }
                Proc p = new Proc();
                p.catalog = rs.getString(1);
                p.schema = rs.getString(2);
                p.name = rs.getString(3);
                p.specific = rs.getString(4);
                p.returns = rs.getString(5) == null ? "TABLE ()"
                    : sqlTypeName(rs.getString(5), null, rs.getInt(10), rs.getInt(11), rs.getLong(12));
                p.body = rs.getString(6) != null ? rs.getString(6) : rs.getString(7);
                p.language = rs.getString(8) == null ? "JAVA" : rs.getString(8);
                p.remarks = rs.getString(9);
                out.add(p);
            }
        }
        try (PreparedStatement ps = s.conn.prepareStatement(
                "SELECT SPECIFIC_SCHEMA, SPECIFIC_NAME, PARAMETER_NAME, DATA_TYPE, NUMERIC_PRECISION, NUMERIC_SCALE, "
                    + "CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.PARAMETERS ORDER BY SPECIFIC_SCHEMA, SPECIFIC_NAME, ORDINAL_POSITION");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                for (Proc p : out) {
                    if (p.schema.equals(rs.getString(1)) && p.specific.equals(rs.getString(2))) {
                        p.args.add(new String[] {rs.getString(3),
                            sqlTypeName(rs.getString(4), null, rs.getInt(5), rs.getInt(6), rs.getLong(7)).replaceAll("\\(.*\\)", "")});
                    }
                }
            }
        }
        return out;
    }

    private static ResultData procedures(Session s, Show sh) throws SQLException {
        ResultData r = result(ts("created_on"), txt("name"), txt("schema_name"), txt("is_builtin"), txt("is_aggregate"),
            txt("is_ansi"), num("min_num_arguments"), num("max_num_arguments"), txt("arguments"), txt("description"),
            txt("catalog_name"), txt("is_table_function"), txt("valid_for_clustering"), txt("is_secure"));
        for (Proc p : procs(s)) {
            if (!inScope(sh, p.schema, null) || !likes(sh, p.name)) {
                continue;
            }
            r.row(created(s), p.name, p.schema, "N", "N", "N", BigDecimal.valueOf(p.args.size()),
                BigDecimal.valueOf(p.args.size()), p.name + "(" + p.argTypes() + ") RETURN " + p.returns,
                p.remarks == null ? "user-defined procedure" : p.remarks, p.catalog,
                p.returns.startsWith("TABLE") ? "Y" : "N", "N", "N");
        }
        return r;
    }

    private static ResultData parameters(Session s, Show sh) {
        ResultData r = result(txt("key"), txt("value"), txt("default"), txt("level"), txt("description"), txt("type"));
        for (Map.Entry<String, String> e : s.params.entrySet()) {
            if (!likes(sh, e.getKey())) {
                continue;
            }
            String def = "";
            String desc = "";
            String type = "STRING";
            for (String[] p : Session.PARAMETERS) {
                if (p[0].equals(e.getKey())) {
                    def = p[1];
                    type = p[2];
                    desc = p[3];
                }
            }
            r.row(e.getKey(), e.getValue(), def, e.getValue().equals(def) ? "" : "SESSION", desc, type);
        }
        return r;
    }

    // ---------------------------------------------------------------- DESCRIBE

    static ResultData describe(Session s, String sql) throws SfError, SQLException {
        Matcher m = Pattern.compile("(?is)^DESC(?:RIBE)?\\s+(PROCEDURE|STAGE)\\s+(.+?)\\s*$").matcher(sql);
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error line 1 at position 0 unexpected '" + sql + "'.");
        }
        String kind = m.group(1).toUpperCase(Locale.ROOT);
        String target = m.group(2);
        if (kind.equals("STAGE")) {
            return s.server.stages.describe(s, target);
        }
        int paren = target.indexOf('(');
        String namePart = paren < 0 ? target : target.substring(0, paren);
        String argPart = paren < 0 ? "" : target.substring(paren + 1, target.lastIndexOf(')') < 0 ? target.length() : target.lastIndexOf(')'));
        List<String> name = Session.parseName(namePart);
        String pname = name.get(name.size() - 1);
        String pschema = name.size() >= 2 ? name.get(name.size() - 2) : s.schema;
        int argc = argPart.trim().isEmpty() ? 0 : Session.splitTopLevel(argPart, ',').size();
        for (Proc p : procs(s)) {
            if (p.name.equals(pname) && p.schema.equals(pschema) && p.args.size() == argc) {
                ResultData r = result(txt("property"), txt("value"));
                r.statementTypeId = 0x4500;
                r.row("signature", p.signature());
                r.row("returns", p.returns);
                r.row("language", p.language);
                // null handling, volatility and execute as are fixed values here, while the real
                // service reports what the procedure was created with.
                r.row("null handling", "CALLED ON NULL INPUT");
                r.row("volatility", "VOLATILE");
                r.row("execute as", "OWNER");
                r.row("body", p.body);
                return r;
            }
        }
        throw SfError.notExist("Procedure '" + pname + "(" + argPart.trim().toUpperCase(Locale.ROOT) + ")'");
    }

    private static String rule(String h2Rule) {
        return "RESTRICT".equals(h2Rule) ? "NO ACTION" : h2Rule;
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }
}
