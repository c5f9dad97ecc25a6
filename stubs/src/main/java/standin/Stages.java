// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stages: CREATE/DROP/SHOW/DESCRIBE STAGE, PUT and GET (answered with the stageInfo of the
 * stand-in's storage endpoint for the cloud of its region), LIST, REMOVE, COPY INTO from staged CSV
 * files, and the rows of a bindStage. Staged files are the objects the driver uploaded to the
 * storage endpoint, kept in memory.
 */
final class Stages {
    static final String BUCKET = "standin-stage";
    private static final JsonNodeFactory F = JsonNodeFactory.instance;

    /** One stage: where its files live (a key prefix in storage) and its file format. */
    static final class Stage {
        String database, schema, name, id, url, comment = "";
        boolean temporary;
        /** ENCRYPTION = (TYPE = 'SNOWFLAKE_FULL'): files are encrypted by the client with keys wrapped by this master key. */
        byte[] masterKey;
        Session owner;
        final Map<String, String> format = new LinkedHashMap<>();

        String prefix() {
            return BUCKET + "/stages/" + id + "/";
        }
    }

    private final SnowflakeStandIn server;
    private final Map<String, Stage> stages = new LinkedHashMap<>();

    Stages(SnowflakeStandIn server) {
        this.server = server;
    }

    private static String key(String db, String schema, String name) {
        return db + "." + schema + "." + name;
    }

    // ---------------------------------------------------------------- statements

    /** The answer to a stage statement, or null when sql is none. */
    ResultData execute(Session s, String sql, String first) throws SfError, SQLException {
        String up = sql.toUpperCase(Locale.ROOT);
        if ((first.equals("CREATE") && up.matches("(?s)CREATE\\s+(OR\\s+REPLACE\\s+)?((TEMPORARY|TEMP)\\s+)?STAGE\\s.*"))) {
            return create(s, sql);
        }
        if (first.equals("DROP") && up.matches("(?s)DROP\\s+STAGE\\s.*")) {
            return drop(s, sql);
        }
        if (first.equals("LIST") || first.equals("LS")) {
            return list(s, sql);
        }
        if (first.equals("REMOVE") || first.equals("RM")) {
            return remove(s, sql);
        }
        if (first.equals("COPY")) {
            return copy(s, sql);
        }
        return null;
    }

    private static final Pattern CREATE = Pattern.compile(
        "(?is)^CREATE\\s+(OR\\s+REPLACE\\s+)?((?:TEMPORARY|TEMP)\\s+)?STAGE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?((?:\"(?:[^\"]|\"\")*\"|[^\\s\"(])+)(.*)$");

    private ResultData create(Session s, String sql) throws SfError {
        Matcher m = CREATE.matcher(sql);
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error unexpected '" + sql + "'.");
        }
        Stage st = new Stage();
        resolveName(s, Session.parseName(m.group(4)), st);
        st.temporary = m.group(2) != null;
        st.owner = s;
        st.id = UUID.randomUUID().toString();
        // Only FILE_FORMAT, ENCRYPTION and URL are read from the rest of the statement. A COMMENT
        // clause is ignored, so comment stays empty in this stub, unlike Snowflake, which stores
        // the comment and shows it in SHOW STAGES.
        String rest = m.group(5);
        String ff = parenthesized(rest, "FILE_FORMAT");
        if (ff != null) {
            st.format.putAll(options(ff));
        }
        String enc = parenthesized(rest, "ENCRYPTION");
        if (enc != null && "SNOWFLAKE_FULL".equalsIgnoreCase(options(enc).get("TYPE"))) {
            st.masterKey = new byte[16];
            new java.security.SecureRandom().nextBytes(st.masterKey);
        }
        Matcher url = Pattern.compile("(?is)\\bURL\\s*=\\s*'([^']*)'").matcher(rest);
        if (url.find()) {
            st.url = url.group(1);
        }
        String k = key(st.database, st.schema, st.name);
        synchronized (stages) {
            if (stages.containsKey(k)) {
                if (m.group(3) != null) {
                    return Session.status(st.name + " already exists, statement succeeded.", 0x6000);
                }
                if (m.group(1) == null) {
                    throw new SfError("002002", "42710", "SQL compilation error:\nObject '" + st.name + "' already exists.");
                }
            }
            stages.put(k, st);
        }
        return Session.status("Stage area " + st.name + " successfully created.", 0x6000);
    }

    private ResultData drop(Session s, String sql) throws SfError {
        Matcher m = Pattern.compile("(?is)^DROP\\s+STAGE\\s+(IF\\s+EXISTS\\s+)?(.+)$").matcher(sql);
        m.find();
        Stage probe = new Stage();
        resolveName(s, Session.parseName(m.group(2)), probe);
        Stage st;
        synchronized (stages) {
            st = stages.remove(key(probe.database, probe.schema, probe.name));
        }
        if (st == null) {
            if (m.group(1) != null) {
                return Session.status("Drop statement executed successfully (" + probe.name + " already dropped).", 0x6000);
            }
            throw SfError.notExist("Stage '" + probe.name + "'");
        }
        server.deleteObjects(st.prefix());
        return Session.status(st.name + " successfully dropped.", 0x6000);
    }

    private void resolveName(Session s, List<String> parts, Stage st) {
        st.name = parts.get(parts.size() - 1);
        st.schema = parts.size() >= 2 ? parts.get(parts.size() - 2) : s.schema;
        st.database = parts.size() >= 3 ? parts.get(0) : s.database;
    }

    /** The stage and path of a location such as @"DB"."S"."ST"/a/b, '@st/x', @~/p or @%table. */
    Stage locate(Session s, String location, String[] pathOut) throws SfError {
        String loc = location.trim();
        if (loc.startsWith("'") && loc.endsWith("'")) {
            loc = loc.substring(1, loc.length() - 1).replace("''", "'");
        }
        if (loc.startsWith("@")) {
            loc = loc.substring(1);
        }
        int slash = -1;
        boolean quoted = false;
        for (int i = 0; i < loc.length(); i++) {
            char ch = loc.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == '/' && !quoted) {
                slash = i;
                break;
            }
        }
        String namePart = slash < 0 ? loc : loc.substring(0, slash);
        pathOut[0] = slash < 0 ? "" : loc.substring(slash + 1);
        Stage probe = new Stage();
        // the user's stage (~) and table stages (%T) exist without CREATE; "~" is a named stage
        boolean implicit = namePart.equals("~") || namePart.startsWith("%");
        if (implicit) {
            probe.database = s.database;
            probe.schema = s.schema;
            // A table stage is created here for any %name without checking that the table exists.
            // Snowflake instead reports an error for the stage of a table that does not exist.
            probe.name = namePart.equals("~") ? "~" + s.user : "%" + Session.parseName(namePart.substring(1)).get(0);
        } else {
            resolveName(s, Session.parseName(namePart), probe);
        }
        synchronized (stages) {
            Stage st = stages.get(key(probe.database, probe.schema, probe.name));
            if (st == null && implicit) {
                probe.id = UUID.randomUUID().toString();
                probe.owner = s;
                stages.put(key(probe.database, probe.schema, probe.name), probe);
                st = probe;
            }
            if (st == null) {
                throw SfError.notExist("Stage '" + probe.database + "." + probe.schema + "." + probe.name + "'");
            }
            return st;
        }
    }

    /** Drops the temporary stages of a closed session. */
    void sessionClosed(Session s) {
        synchronized (stages) {
            stages.values().removeIf(st -> st.temporary && st.owner == s);
        }
    }

    // ---------------------------------------------------------------- PUT / GET

    private static final Pattern TRANSFER = Pattern.compile(
        "(?is)^(PUT|GET)\\s+('(?:[^']|'')*'|\\S+)\\s+('(?:[^']|'')*'|\\S+)(.*)$");

    /** The data of a PUT or GET answer: where the driver uploads to or downloads from. */
    ObjectNode transfer(Session s, String sql) throws SfError {
        Matcher m = TRANSFER.matcher(sql.trim());
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error unexpected '" + sql + "'.");
        }
        boolean put = m.group(1).equalsIgnoreCase("PUT");
        String local = unquote(put ? m.group(2) : m.group(3));
        String[] path = new String[1];
        Stage st = locate(s, put ? m.group(3) : m.group(2), path);
        Map<String, String> opts = options(m.group(4));
        String dir = path[0].isEmpty() || path[0].endsWith("/") ? path[0] : path[0] + "/";

        ObjectNode d = F.objectNode();
        d.put("command", put ? "UPLOAD" : "DOWNLOAD");
        ArrayNode src = d.putArray("src_locations");
        // a PUT of one file gets the presigned URL of that file in the target directory
        String name = local.substring(local.replace('\\', '/').lastIndexOf('/') + 1);
        boolean singleFile = put && name.indexOf('*') < 0 && name.indexOf('?') < 0;
        ObjectNode info = stageInfo(st, put ? dir : "", singleFile ? dir + name : path[0]);
        List<String> files = new ArrayList<>();
        if (put) {
            src.add(local.startsWith("file://") ? local.substring("file://".length()) : local);
            d.put("autoCompress", !"false".equalsIgnoreCase(opts.getOrDefault("AUTO_COMPRESS", "true")));
            d.put("overwrite", "true".equalsIgnoreCase(opts.getOrDefault("OVERWRITE", "false")));
            d.put("sourceCompression", opts.getOrDefault("SOURCE_COMPRESSION", "auto_detect").toLowerCase(Locale.ROOT));
        } else {
            files.addAll(server.listObjects(st.prefix() + path[0]).keySet());
            for (String f : files) {
                src.add(f.substring(st.prefix().length()));
            }
            d.put("localLocation", local.startsWith("file://") ? local.substring("file://".length()) : local);
        }
        d.put("parallel", Integer.parseInt(opts.getOrDefault("PARALLEL", "4")));
        d.put("threshold", 209715200);
        d.put("clientShowEncryptionParameter", false);
        d.set("stageInfo", info);
        if (st.masterKey == null) {
            d.putNull("encryptionMaterial");
        } else {
            ObjectNode material = F.objectNode();
            material.put("queryStageMasterKey", java.util.Base64.getEncoder().encodeToString(st.masterKey));
            material.put("queryId", UUID.randomUUID().toString());
            material.put("smkId", Math.abs((long) st.id.hashCode()));
            if (put) {
                d.set("encryptionMaterial", material);
            } else {
                ArrayNode list = d.putArray("encryptionMaterial");
                for (int i = 0; i < files.size(); i++) {
                    list.add(material);
                }
            }
        }
        if ("GCS".equals(info.get("locationType").asText())) {
            ArrayNode urls = d.putArray("presignedUrls");
            for (String f : files) {
                urls.add(server.getUrl() + "/storage/gcs/" + encodePath(f) + "?X-Goog-Algorithm=STANDIN&X-Goog-Signature=" + st.id);
            }
        }
        d.set("rowtype", F.arrayNode());
        d.set("rowset", F.arrayNode());
        d.put("queryResultFormat", "json");
        d.put("statementTypeId", put ? 0x4800 : 0x4900);
        return d;
    }

    /** The stageInfo of the stand-in's storage for the cloud of its region. */
    private ObjectNode stageInfo(Stage st, String dir, String target) {
        String region = server.region;
        ObjectNode info = F.objectNode();
        ObjectNode creds = F.objectNode();
        String location = st.prefix() + dir;
        info.put("location", location);
        info.putNull("path");
        if (region.startsWith("AZURE")) {
            info.put("locationType", "AZURE");
            info.put("region", region.substring("AZURE_".length()).toLowerCase(Locale.ROOT));
            info.put("storageAccount", "standin");
            info.put("endPoint", server.getUrl() + "/storage/azure");
            creds.put("AZURE_SAS_TOKEN", "sv=2021-08-06&sp=rwdl&sig=standin-" + st.id);
            info.putNull("presignedUrl");
        } else if (region.startsWith("GCP")) {
            info.put("locationType", "GCS");
            info.put("region", region.substring("GCP_".length()).toLowerCase(Locale.ROOT).replace('_', '-'));
            info.putNull("storageAccount");
            info.putNull("endPoint");
            creds.put("GCS_ACCESS_TOKEN", "standin-" + st.id);
            info.put("presignedUrl", server.getUrl() + "/storage/gcs/" + encodePath(st.prefix() + target)
                + "?X-Goog-Algorithm=STANDIN&X-Goog-Signature=" + st.id);
        } else {
            info.put("locationType", "S3");
            info.put("region", region.startsWith("AWS_") ? region.substring(4).toLowerCase(Locale.ROOT).replace('_', '-') : "us-west-2");
            info.putNull("storageAccount");
            info.put("endPoint", server.getUrl() + "/storage/s3");
            creds.put("AWS_KEY_ID", awsKeyId(st.id));
            creds.put("AWS_SECRET_KEY", "standin-secret-" + st.id);
            creds.put("AWS_TOKEN", "standin-token");
            creds.put("AWS_ID", awsKeyId(st.id));
            creds.put("AWS_KEY", "standin-secret-" + st.id);
            info.putNull("presignedUrl");
        }
        info.set("creds", creds);
        info.put("isClientSideEncrypted", st.masterKey != null);
        info.put("useS3RegionalUrl", false);
        return info;
    }

    /** The S3 key id issued for the stage of that id. */
    private static String awsKeyId(String id) {
        return "STANDIN" + id.replace("-", "").toUpperCase(Locale.ROOT);
    }

    /** An object key percent-encoded for a URL path, segment by segment. */
    private static String encodePath(String key) {
        StringBuilder out = new StringBuilder();
        String[] parts = key.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            out.append(i > 0 ? "/" : "").append(java.net.URLEncoder.encode(parts[i], StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return out.toString();
    }

    /**
     * Whether a request to the storage at path (/storage/s3/..., /storage/azure/..., /storage/gcs/...) carries the
     * credential issued for the stage its object belongs to: S3 the key id, Azure the SAS signature, GCS the access
     * token or the presigned URL's signature. Objects of no stage (result chunks) are checked by their own key.
     */
    static boolean authorized(String path, String key, String authorization, Map<String, String> query) {
        String stagesPrefix = BUCKET + "/stages/";
        if (!key.startsWith(stagesPrefix)) {
            return true;
        }
        String id = key.substring(stagesPrefix.length()).replaceFirst("/.*", "");
        String auth = authorization == null ? "" : authorization;
        if (path.startsWith("/storage/s3/")) {
            return auth.contains("Credential=" + awsKeyId(id) + "/");
        }
        if (path.startsWith("/storage/azure/")) {
            return ("standin-" + id).equals(query.get("sig"));
        }
        return auth.equals("Bearer standin-" + id) || id.equals(query.get("X-Goog-Signature"));
    }

    // ---------------------------------------------------------------- LIST / REMOVE

    private static final Pattern LOCATION_CMD = Pattern.compile(
        "(?is)^(?:LIST|LS|REMOVE|RM)\\s+('(?:[^']|'')*'|\\S+)(?:\\s+PATTERN\\s*=\\s*'((?:[^']|'')*)')?\\s*$");

    private ResultData list(Session s, String sql) throws SfError {
        Matcher m = LOCATION_CMD.matcher(sql.trim());
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error unexpected '" + sql + "'.");
        }
        String[] path = new String[1];
        Stage st = locate(s, m.group(1), path);
        ResultData r = new ResultData();
        r.add(ResultData.Column.text("name")).add(ResultData.Column.fixed("size", 38, 0))
            .add(ResultData.Column.text("md5")).add(ResultData.Column.text("last_modified"));
        r.statementTypeId = 0x4A00;
        for (Map.Entry<String, SnowflakeStandIn.Blob> e : server.listObjects(st.prefix() + path[0]).entrySet()) {
            String rel = e.getKey().substring(st.prefix().length());
            if (m.group(2) != null && !rel.matches(m.group(2).replace("''", "'"))) {
                continue;
            }
            r.row(st.name.toLowerCase(Locale.ROOT) + "/" + rel, BigDecimal.valueOf(e.getValue().data.length),
                md5(e.getValue().data), DateTimeFormatter.RFC_1123_DATE_TIME.format(e.getValue().modified.atOffset(ZoneOffset.UTC)));
        }
        return r;
    }

    private ResultData remove(Session s, String sql) throws SfError {
        Matcher m = LOCATION_CMD.matcher(sql.trim());
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error unexpected '" + sql + "'.");
        }
        String[] path = new String[1];
        Stage st = locate(s, m.group(1), path);
        ResultData r = new ResultData();
        r.add(ResultData.Column.text("name")).add(ResultData.Column.text("result"));
        r.statementTypeId = 0x4B00;
        for (String k : server.listObjects(st.prefix() + path[0]).keySet()) {
            String rel = k.substring(st.prefix().length());
            if (m.group(2) != null && !rel.matches(m.group(2).replace("''", "'"))) {
                continue;
            }
            server.deleteObjects(k);
            r.row(st.name.toLowerCase(Locale.ROOT) + "/" + rel, "removed");
        }
        return r;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- COPY INTO and bindStage

    private static final Pattern COPY = Pattern.compile(
        "(?is)^COPY\\s+INTO\\s+((?:\"(?:[^\"]|\"\")*\"|[^\\s\"(])+)\\s*(?:\\(([^)]*)\\))?\\s+FROM\\s+(.*)$");
    private static final Pattern COPY_SELECT = Pattern.compile(
        "(?is)^\\(\\s*SELECT\\s+(.*?)\\s+FROM\\s+('(?:[^']|'')*'|@\\S+?)(?:\\s+(?:AS\\s+)?\\w+)?\\s*\\)(.*)$");

    private ResultData copy(Session s, String sql) throws SfError, SQLException {
        Matcher m = COPY.matcher(sql.trim());
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error unexpected '" + sql + "'.");
        }
        List<String> table = Session.parseName(m.group(1));
        String from = m.group(3).trim();
        List<Integer> fields = null;
        String location;
        String rest;
        Matcher sel = COPY_SELECT.matcher(from);
        if (sel.find()) {
            fields = new ArrayList<>();
            for (String e : Session.splitTopLevel(sel.group(1), ',')) {
                Matcher d = Pattern.compile("^\\s*\\$(\\d+)").matcher(e);
                if (!d.find()) {
                    throw new SfError("002016", "42601", "SQL compilation error:\nonly $n columns can be copied: " + e.trim());
                }
                fields.add(Integer.parseInt(d.group(1)));
            }
            location = sel.group(2);
            rest = sel.group(3);
        } else {
            Matcher loc = Pattern.compile("(?s)^('(?:[^']|'')*'|\\S+)(.*)$").matcher(from);
            loc.find();
            location = loc.group(1);
            rest = loc.group(2);
        }
        String[] path = new String[1];
        Stage st = locate(s, location, path);
        Map<String, String> format = new LinkedHashMap<>(st.format);
        // Of the clauses after the location, only FILE_FORMAT is read. PATTERN, FILES, ON_ERROR
        // and FORCE are ignored, so every file under the path is loaded on each COPY. Snowflake,
        // by contrast, skips files its load history marks as already loaded unless FORCE = TRUE.
        String ff = parenthesized(rest, "FILE_FORMAT");
        if (ff != null) {
            format.putAll(options(ff));
        }

        List<String> columns = new ArrayList<>();
        if (m.group(2) != null) {
            for (String c : Session.splitTopLevel(m.group(2), ',')) {
                columns.add(Session.parseName(c).get(0));
            }
        } else {
            String schema = table.size() >= 2 ? table.get(table.size() - 2) : s.schema;
            try (PreparedStatement ps = s.conn.prepareStatement(
                    "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, schema);
                ps.setString(2, table.get(table.size() - 1));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        columns.add(rs.getString(1));
                    }
                }
            }
            if (columns.isEmpty()) {
                throw SfError.notExist("Table '" + String.join(".", table) + "'");
            }
        }
        StringBuilder insert = new StringBuilder("INSERT INTO ");
        for (int i = 0; i < table.size(); i++) {
            insert.append(i > 0 ? "." : "").append(quote(table.get(i)));
        }
        insert.append(" (");
        for (int i = 0; i < columns.size(); i++) {
            insert.append(i > 0 ? ", " : "").append(quote(columns.get(i)));
        }
        insert.append(") VALUES (").append("?, ".repeat(columns.size() - 1)).append("?)");

        ResultData r = new ResultData();
        r.add(ResultData.Column.text("file")).add(ResultData.Column.text("status"))
            .add(ResultData.Column.fixed("rows_parsed", 38, 0)).add(ResultData.Column.fixed("rows_loaded", 38, 0))
            .add(ResultData.Column.fixed("error_limit", 38, 0)).add(ResultData.Column.fixed("errors_seen", 38, 0))
            .add(ResultData.Column.text("first_error")).add(ResultData.Column.fixed("first_error_line", 38, 0))
            .add(ResultData.Column.fixed("first_error_character", 38, 0)).add(ResultData.Column.text("first_error_column_name"));
        r.statementTypeId = 0x3600;
        try (PreparedStatement ps = s.conn.prepareStatement(insert.toString())) {
            for (Map.Entry<String, SnowflakeStandIn.Blob> e : server.listObjects(st.prefix() + path[0]).entrySet()) {
                List<String[]> rows = csv(content(plain(st, e.getValue())), format);
                for (String[] row : rows) {
                    for (int c = 0; c < columns.size(); c++) {
                        int field = fields == null ? c : fields.get(c) - 1;
                        // A row with fewer fields than target columns gets NULL for the missing
                        // ones, and extra fields are dropped. Snowflake by default
                        // (ERROR_ON_COLUMN_COUNT_MISMATCH = TRUE) reports an error for such a row
                        // instead.
                        ps.setString(c + 1, field < row.length ? row[field] : null);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
                String file = st.name.toLowerCase(Locale.ROOT) + "/" + e.getKey().substring(st.prefix().length());
                r.row(file, "LOADED", BigDecimal.valueOf(rows.size()), BigDecimal.valueOf(rows.size()), BigDecimal.ONE,
                    BigDecimal.ZERO, null, null, null, null);
            }
        }
        if (r.rows.isEmpty()) {
            return Session.status("Copy executed with 0 files processed.", 0x3600);
        }
        return r;
    }

    /** The rows of the staged files under a bindStage location, as strings (null for NULL_IF). */
    List<String[]> bindRows(Session s, String location) throws SfError {
        String[] path = new String[1];
        Stage st = locate(s, location, path);
        List<String[]> rows = new ArrayList<>();
        for (SnowflakeStandIn.Blob b : server.listObjects(st.prefix() + path[0]).values()) {
            rows.addAll(csv(content(plain(st, b)), st.format));
        }
        return rows;
    }

    private static String quote(String ident) {
        return "\"" + ident.replace("\"", "\"\"") + "\"";
    }

    /**
     * A staged file's bytes, decrypted when the client encrypted it: the file key (metadata
     * x-amz-key, or WrappedContentKey of Azure's/GCS's encryptiondata) is AES/ECB-unwrapped with the
     * stage's master key; the content is AES/CBC with the metadata IV, or with the IV in front of it.
     */
    private static byte[] plain(Stage st, SnowflakeStandIn.Blob b) throws SfError {
        if (st.masterKey == null) {
            return b.data;
        }
        String key = b.responseHeaders.get("x-amz-meta-x-amz-key");
        String iv = b.responseHeaders.get("x-amz-meta-x-amz-iv");
        String encryptionData = b.responseHeaders.containsKey("x-ms-meta-encryptiondata") ? b.responseHeaders.get("x-ms-meta-encryptiondata")
            : b.responseHeaders.get("x-goog-meta-encryptiondata");
        try {
            if (encryptionData != null) {
                com.fasterxml.jackson.databind.JsonNode n = SnowflakeStandIn.JSON.readTree(encryptionData);
                key = n.path("WrappedContentKey").path("EncryptedKey").asText(null);
                iv = n.path("ContentEncryptionIV").asText(null);
            }
            if (key == null) {
                return b.data;
            }
            java.util.Base64.Decoder b64 = java.util.Base64.getDecoder();
            javax.crypto.Cipher unwrap = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            unwrap.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(st.masterKey, "AES"));
            byte[] fileKey = unwrap.doFinal(b64.decode(key));
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (iv != null) {
                c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(fileKey, "AES"),
                    new javax.crypto.spec.IvParameterSpec(b64.decode(iv)));
                return c.doFinal(b.data);
            }
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(fileKey, "AES"),
                new javax.crypto.spec.IvParameterSpec(b.data, 0, 16));
            return c.doFinal(b.data, 16, b.data.length - 16);
        } catch (Exception e) {
            throw new SfError("100109", "22000", "Failed to decrypt the staged file: " + e.getMessage());
        }
    }

    /** A staged file's text: gunzipped when it is gzip. */
    private static String content(byte[] data) throws SfError {
        try {
            if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    data = in.readAllBytes();
                }
            }
        } catch (IOException e) {
            throw new SfError("100069", "22000", "Error parsing the staged file: " + e.getMessage());
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** CSV rows by the stage's file format: FIELD_DELIMITER, FIELD_OPTIONALLY_ENCLOSED_BY, NULL_IF, SKIP_HEADER. */
    static List<String[]> csv(String text, Map<String, String> format) {
        // Only these four format options are read. RECORD_DELIMITER, ESCAPE, EMPTY_FIELD_AS_NULL
        // and TRIM_SPACE are ignored, so a record always ends at a newline and an unquoted empty
        // field always becomes NULL. Snowflake honours those options, for example loading an empty
        // string when EMPTY_FIELD_AS_NULL = FALSE.
        char delim = format.getOrDefault("FIELD_DELIMITER", ",").charAt(0);
        String enc = format.getOrDefault("FIELD_OPTIONALLY_ENCLOSED_BY", "NONE");
        char quote = enc.length() == 1 ? enc.charAt(0) : 0;
        List<String> nullIf = listValue(format.getOrDefault("NULL_IF", "\\N"));
        int skip = Integer.parseInt(format.getOrDefault("SKIP_HEADER", "0"));
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        boolean wasQuoted = false;
        boolean any = false;
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : '\n';
            if (inQuotes) {
                if (ch == quote) {
                    if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                        field.append(quote);
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(ch);
                }
                continue;
            }
            if (quote != 0 && ch == quote && field.length() == 0) {
                inQuotes = true;
                wasQuoted = true;
                any = true;
            } else if (ch == delim || ch == '\n') {
                String v = field.toString();
                if (v.endsWith("\r") && ch == '\n') {
                    v = v.substring(0, v.length() - 1);
                }
                row.add(!wasQuoted && (v.isEmpty() || nullIf.contains(v)) ? null : wasQuoted && nullIf.contains(v) ? null : v);
                field.setLength(0);
                wasQuoted = false;
                if (ch == '\n') {
                    if (any || row.size() > 1 || row.get(0) != null) {
                        rows.add(row.toArray(new String[0]));
                    }
                    row = new ArrayList<>();
                    any = false;
                }
            } else {
                field.append(ch);
                any = true;
            }
        }
        return skip > 0 ? new ArrayList<>(rows.subList(Math.min(skip, rows.size()), rows.size())) : rows;
    }

    private static List<String> listValue(String v) {
        List<String> out = new ArrayList<>();
        String t = v.trim();
        if (t.startsWith("(") && t.endsWith(")")) {
            t = t.substring(1, t.length() - 1);
        }
        for (String part : Session.splitTopLevel(t, ',')) {
            out.add(unquote(part.trim()));
        }
        return out;
    }

    /** The text inside KEYWORD = ( ... ), up to the matching parenthesis outside quotes; null if absent. */
    static String parenthesized(String text, String keyword) {
        Matcher m = Pattern.compile("(?is)\\b" + keyword + "\\s*=\\s*\\(").matcher(text);
        if (!m.find()) {
            return null;
        }
        int depth = 1;
        boolean quoted = false;
        for (int i = m.end(); i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '\'') {
                    quoted = false;
                }
            } else if (ch == '\'') {
                quoted = true;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return text.substring(m.end(), i);
            }
        }
        return text.substring(m.end());
    }

    /** KEY=value options (values quoted with '' or \' escapes, or bare, or a (list)), keys upper-cased. */
    static Map<String, String> options(String text) {
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = Pattern.compile("(?is)(\\w+)\\s*=\\s*('(?:[^'\\\\]|\\\\.|'')*'|\\([^)]*\\)|[^\\s)]+)").matcher(text);
        while (m.find()) {
            out.put(m.group(1).toUpperCase(Locale.ROOT), unquote(m.group(2)));
        }
        return out;
    }

    static String unquote(String v) {
        String t = v.trim();
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
            t = t.substring(1, t.length() - 1).replace("''", "'");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < t.length(); i++) {
                char ch = t.charAt(i);
                if (ch == '\\' && i + 1 < t.length()) {
                    char n = t.charAt(++i);
                    sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
        return t;
    }

    // ---------------------------------------------------------------- SHOW STAGES / DESCRIBE STAGE

    ResultData show(Session s, Pattern like, String database, String schema) {
        ResultData r = new ResultData();
        for (String c : new String[] {"created_on", "name", "database_name", "schema_name", "url", "has_credentials",
                "has_encryption_key", "owner", "comment", "region", "type", "cloud", "notification_channel", "storage_integration"}) {
            r.add(c.equals("created_on") ? tsColumn() : ResultData.Column.text(c));
        }
        r.statementTypeId = 0x4400;
        synchronized (stages) {
            for (Stage st : stages.values()) {
                if (st.name.startsWith("~") || st.name.startsWith("%") || (st.temporary && st.owner != s)) {
                    continue;
                }
                if ((database != null && !database.equals(st.database)) || (schema != null && !schema.equals(st.schema))
                        || (like != null && !like.matcher(st.name).matches())) {
                    continue;
                }
                String cloud = st.url == null ? null : st.url.startsWith("s3") ? "AWS" : st.url.startsWith("azure") ? "AZURE" : "GCP";
                // The owner is always SYSADMIN and created_on is the time the server started, for
                // every stage. Snowflake shows the role that owns the stage and the time that
                // stage was created.
                r.row(s.server.startedAt, st.name, st.database, st.schema, st.url == null ? "" : st.url,
                    st.url == null ? "N" : "Y", "N", "SYSADMIN", st.comment, st.url == null ? null : s.server.region.toLowerCase(Locale.ROOT),
                    st.url != null ? "EXTERNAL" : st.temporary ? "INTERNAL TEMPORARY" : "INTERNAL", cloud, null, null);
            }
        }
        return r;
    }

    private static ResultData.Column tsColumn() {
        ResultData.Column c = new ResultData.Column("created_on", "timestamp_ltz");
        c.precision = 0;
        c.scale = 9;
        return c;
    }

    ResultData describe(Session s, String name) throws SfError {
        Stage st = locate(s, name, new String[1]);
        ResultData r = new ResultData();
        for (String c : new String[] {"parent_property", "property", "property_type", "property_value", "property_default"}) {
            r.add(ResultData.Column.text(c));
        }
        r.statementTypeId = 0x4500;
        // Only these thirteen file format properties, the URL and one empty credentials row are
        // returned, and stored format options outside this list are not shown. Snowflake's
        // DESCRIBE STAGE also lists copy options, encryption and directory properties.
        String[][] defaults = {
            {"TYPE", "String", "CSV"}, {"RECORD_DELIMITER", "String", "\\n"}, {"FIELD_DELIMITER", "String", ","},
            {"SKIP_HEADER", "Integer", "0"}, {"DATE_FORMAT", "String", "AUTO"}, {"TIME_FORMAT", "String", "AUTO"},
            {"TIMESTAMP_FORMAT", "String", "AUTO"}, {"BINARY_FORMAT", "String", "HEX"}, {"ESCAPE", "String", "NONE"},
            {"FIELD_OPTIONALLY_ENCLOSED_BY", "String", "NONE"}, {"NULL_IF", "List", "[\\\\N]"},
            {"EMPTY_FIELD_AS_NULL", "Boolean", "true"}, {"COMPRESSION", "String", "AUTO"}};
        for (String[] d : defaults) {
            String v = st.format.get(d[0]);
            if (v != null && d[0].equals("NULL_IF")) {
                v = "[" + String.join(", ", listValue(v)) + "]";
            }
            if (v != null && (d[0].equals("FIELD_DELIMITER") || d[0].equals("RECORD_DELIMITER"))) {
                v = v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            }
            r.row("STAGE_FILE_FORMAT", d[0], d[1], v == null ? d[2] : v, d[2]);
        }
        r.row("STAGE_LOCATION", "URL", "String", st.url == null ? "" : "[\"" + st.url + "\"]", "");
        r.row("STAGE_CREDENTIALS", "AWS_KEY_ID", "String", "", "");
        return r;
    }

    /** Rows of INFORMATION_SCHEMA.STAGES: catalog, schema, name, url, region, type, owner, comment. */
    List<Object[]> infoRows(Session s) {
        List<Object[]> out = new ArrayList<>();
        synchronized (stages) {
            for (Stage st : stages.values()) {
                if (st.name.startsWith("~") || st.name.startsWith("%") || (st.temporary && st.owner != s)) {
                    continue;
                }
                out.add(new Object[] {st.database, st.schema, st.name, st.url,
                    st.url == null ? null : s.server.region.toLowerCase(Locale.ROOT),
                    st.url != null ? "External Named" : st.temporary ? "Internal Temporary" : "Internal Named",
                    "SYSADMIN", st.comment});
            }
        }
        return out;
    }
}
