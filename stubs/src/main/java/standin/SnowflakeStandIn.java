// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A stand-in for the Snowflake service on a local port: login and token renewal, query requests
 * answered in the service's result shapes (JSON or Arrow, large results in chunks served from its
 * own storage endpoint), async results, abort and query monitoring. The SQL work is done by an
 * in-memory H2 database seeded from stubs/seed.sql; users come from stubs/users.properties.
 */
public class SnowflakeStandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory F = JsonNodeFactory.instance;
    /** Live stand-ins per H2 database in this JVM: the database is seeded by the first, dropped by the last. */
    private static final Map<String, Integer> LIVE = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final java.util.concurrent.ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-timeout");
        t.setDaemon(true);
        return t;
    });

    final String region;
    final OffsetDateTime startedAt = OffsetDateTime.now();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-worker");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService httpPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final String h2Url;
    private final Connection keeper;
    private final Auth auth;
    private final AtomicLong sessionIds = new AtomicLong(1000);
    private final Map<String, Session> byToken = new ConcurrentHashMap<>();
    /** Each session token's own expiry: a renewal leaves the earlier tokens their own. */
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, Session> byMaster = new ConcurrentHashMap<>();
    private final Map<String, QueryRun> queries = new ConcurrentHashMap<>();
    private final Map<String, Blob> storage = new ConcurrentHashMap<>();
    final Stages stages = new Stages(this);
    private volatile int chunkThreshold = 1000;
    private volatile int sessionValidity = 3600;
    private volatile int masterValidity = 14400;
    /** Seconds a synchronous query may run before the answer turns into "still running" (333334). */
    private static final int SYNC_WAIT_SECONDS = 5;

    /** One query: its ids, its statement (for cancel) and, once done, its answer. */
    static final class QueryRun {
        final String id = UUID.randomUUID().toString();
        String requestId, requestGuid, sql;
        Session session;
        volatile java.sql.Statement statement;
        volatile Thread thread;
        volatile boolean cancelled, timedOut;
        volatile ObjectNode answer;
        volatile ResultData result;
        String bindStage;
        int timeoutSeconds;
        final Object done = new Object();
    }

    /** An object in the stand-in's storage: bytes, headers to answer with, a header a GET must carry. */
    static final class Blob {
        byte[] data;
        java.time.Instant modified = java.time.Instant.now();
        Map<String, String> responseHeaders = new LinkedHashMap<>();
        String keyHeader, keyValue;
    }

    private SnowflakeStandIn(int port, String region) throws Exception {
        this.region = region == null || region.isEmpty() ? "AWS_US_WEST_2" : region.toUpperCase(Locale.ROOT);
        // no query cache: H2 would answer a repeated INFORMATION_SCHEMA query with its result from
        // before the session's CREATE LOCAL TEMPORARY TABLE, without the new table's columns
        this.h2Url = "jdbc:h2:mem:TESTDB;DB_CLOSE_DELAY=-1;QUERY_CACHE_SIZE=0";
        Path base = baseDir();
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(base.resolve("users.properties"))) {
            users.load(in);
        }
        auth = new Auth(users, base);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        synchronized (LIVE) {
            int n = LIVE.getOrDefault(h2Url, 0);
            keeper = DriverManager.getConnection(h2Url);
            if (n == 0) {
                try (Statement st = keeper.createStatement()) {
                    st.execute("DROP ALL OBJECTS");
                    // the stand-in's own objects: Snowflake types H2 lacks, and SYSTEM$WAIT
                    st.execute("CREATE SCHEMA STANDIN");
                    // The service's TIMESTAMP_LTZ stores an instant and shows it in the session's
                    // time zone, while H2's TIMESTAMP WITH TIME ZONE keeps the offset each value
                    // was given with.
                    st.execute("CREATE DOMAIN STANDIN.TIMESTAMP_LTZ AS TIMESTAMP(9) WITH TIME ZONE");
                    // VARIANT here is only text: the service's VARIANT holds semi-structured
                    // values that can be read with path and cast syntax, and this domain gives
                    // none of that.
                    st.execute("CREATE DOMAIN STANDIN.VARIANT AS VARCHAR");
                    st.execute("CREATE ALIAS STANDIN.SYSTEM_WAIT FOR \"" + SnowflakeStandIn.class.getName() + ".systemWait\"");
                    String script = new String(Files.readAllBytes(base.resolve("seed.sql")), StandardCharsets.UTF_8);
                    for (String stmt : splitScript(script)) {
                        st.execute(stmt);
                    }
                } catch (SQLException | IOException e) {
                    keeper.close();
                    http.stop(0);
                    throw e;
                }
            }
            LIVE.put(h2Url, n + 1);
        }
        http.createContext("/", this::handle);
        http.setExecutor(httpPool);
        http.start();
    }

    public static SnowflakeStandIn start(int port) throws Exception {
        return start(port, "AWS_US_WEST_2");
    }

    public static SnowflakeStandIn start(int port, String region) throws Exception {
        return new SnowflakeStandIn(port, region);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void setChunkThreshold(int rows) {
        chunkThreshold = Math.max(1, rows);
    }

    public void setTokenValidity(int sessionSeconds, int masterSeconds) {
        sessionValidity = sessionSeconds;
        masterValidity = masterSeconds;
    }

    public void stop() {
        http.stop(0);
        for (QueryRun q : queries.values()) {
            cancel(q);
        }
        pool.shutdownNow();
        httpPool.shutdownNow();
        for (Session s : byMaster.values()) {
            s.close();
        }
        byToken.clear();
        tokenExpiry.clear();
        byMaster.clear();
        synchronized (LIVE) {
            int n = LIVE.getOrDefault(h2Url, 1) - 1;
            try {
                if (n <= 0) {
                    LIVE.remove(h2Url);
                    try (Statement st = keeper.createStatement()) {
                        st.execute("DROP ALL OBJECTS");
                    }
                } else {
                    LIVE.put(h2Url, n);
                }
                keeper.close();
            } catch (SQLException ignored) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String region = args.length > 1 ? args[1] : "AWS_US_WEST_2";
        SnowflakeStandIn s = start(port, region);
        Integer threshold = Integer.getInteger("standin.chunkThreshold");
        if (threshold != null) {
            s.setChunkThreshold(threshold);
        }
        System.out.println(s.getUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- setup helpers

    /** The stubs/ folder: -Dstandin.dir, else stubs/ under the working directory, else the working directory. */
    private static Path baseDir() {
        String prop = System.getProperty("standin.dir");
        if (prop != null) {
            return Paths.get(prop);
        }
        Path cwd = Paths.get(System.getProperty("user.dir"));
        for (Path p = cwd; p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("stubs").resolve("seed.sql"))) {
                return p.resolve("stubs");
            }
            if (Files.exists(p.resolve("seed.sql"))) {
                return p;
            }
        }
        throw new IllegalStateException("stubs/seed.sql not found from " + cwd);
    }

    /** Splits a script on semicolons outside quotes, dropping -- comment lines. */
    static java.util.List<String> splitScript(String script) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        for (String line : script.split("\n")) {
            if (quote == 0 && line.trim().startsWith("--")) {
                continue;
            }
            for (char ch : line.toCharArray()) {
                if (quote != 0 && ch == quote) {
                    quote = 0;
                } else if (quote == 0 && (ch == '\'' || ch == '"')) {
                    quote = ch;
                } else if (quote == 0 && ch == ';') {
                    if (!cur.toString().trim().isEmpty()) {
                        out.add(cur.toString().trim());
                    }
                    cur.setLength(0);
                    continue;
                }
                cur.append(ch);
            }
            cur.append('\n');
        }
        if (!cur.toString().trim().isEmpty()) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    Connection openConnection() throws SQLException {
        Connection c = DriverManager.getConnection(h2Url);
        c.setAutoCommit(true);
        return c;
    }

    String databaseName() {
        try {
            return keeper.getCatalog();
        } catch (SQLException e) {
            return "TESTDB";
        }
    }

    String accountOf(Session s) {
        return s.account;
    }

    static boolean versionAtLeast(String version, int major, int minor) {
        if (version == null) {
            return false;
        }
        String[] p = version.trim().split("\\.");
        try {
            int ma = Integer.parseInt(p[0]);
            int mi = p.length > 1 ? Integer.parseInt(p[1].replaceAll("\\D.*", "")) : 0;
            return ma > major || (ma == major && mi >= minor);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = queryParams(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/storage/")) {
                storage(ex, method, path);
                return;
            }
            byte[] body = readBody(ex);
            if (path.startsWith("/oauth/")) {
                oauth(ex, path, query, body);
                return;
            }
            ObjectNode answer;
            if (path.equals("/session/v1/login-request") && method.equals("POST")) {
                answer = login(query, parse(body));
            } else if (path.equals("/session/authenticator-request") && method.equals("POST")) {
                answer = auth.authenticatorRequest(parse(body));
            } else if (path.equals("/session/token-request") && method.equals("POST")) {
                answer = renew(ex, parse(body));
            } else if (path.equals("/session") && method.equals("POST")) {
                answer = logout(ex, query);
            } else if (path.equals("/queries/v1/query-request") && method.equals("POST")) {
                answer = queryRequest(ex, query, parse(body));
            } else if (path.equals("/queries/v1/abort-request") && method.equals("POST")) {
                answer = abortRequest(ex, parse(body));
            } else if (path.startsWith("/queries/") && path.endsWith("/result") && method.equals("GET")) {
                answer = result(ex, path.substring("/queries/".length(), path.length() - "/result".length()));
            } else if (path.equals("/monitoring/queries") && method.equals("GET")) {
                answer = monitoring(ex, query);
            } else {
                send(ex, 404, "text/plain", ("no such endpoint: " + method + " " + path).getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            send(ex, 200, "application/json", JSON.writeValueAsBytes(answer), null);
        } catch (Exception e) {
            ObjectNode err = error("390400", null, "The stand-in could not read the request: " + e);
            send(ex, 200, "application/json", JSON.writeValueAsBytes(err), null);
        } finally {
            ex.close();
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] raw = readRaw(ex);
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        boolean gz = (enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip"))
            || (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b);
        if (gz && raw.length > 0) {
            try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    private static byte[] readRaw(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static JsonNode parse(byte[] body) throws IOException {
        if (body.length == 0) {
            return F.objectNode();
        }
        return JSON.readTree(body);
    }

    private static Map<String, String> queryParams(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) {
            return m;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data, Map<String, String> headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static ObjectNode ok(JsonNode data) {
        ObjectNode n = F.objectNode();
        n.set("data", data);
        n.putNull("code");
        n.putNull("message");
        n.put("success", true);
        return n;
    }

    private static ObjectNode error(String code, ObjectNode data, String message) {
        ObjectNode n = F.objectNode();
        if (data == null) {
            data = F.objectNode();
        }
        n.set("data", data);
        n.put("code", code);
        n.put("message", message);
        n.put("success", false);
        n.putNull("headers");
        return n;
    }

    private static ObjectNode queryError(SfError e, String queryId) {
        ObjectNode d = F.objectNode();
        d.put("internalError", false);
        d.put("errorCode", e.code);
        d.put("age", 0);
        d.put("sqlState", e.sqlState);
        d.put("queryId", queryId);
        d.putNull("line");
        d.putNull("pos");
        d.put("type", e.getMessage().startsWith("SQL compilation error") ? "COMPILATION" : "EXECUTION");
        return error(e.code, d, e.getMessage());
    }

    static String token(String kind) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return "ver:1-hint:" + kind + "-ETMsDgAAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- sessions

    private ObjectNode login(Map<String, String> q, JsonNode body) throws SQLException {
        JsonNode d = Session.field(body, "data");
        String clientVersion = text(d, "CLIENT_APP_VERSION");
        String clientApp = text(d, "CLIENT_APP_ID");
        String user;
        try {
            user = auth.login(d);
        } catch (Auth.Refused r) {
            ObjectNode failData = F.objectNode();
            failData.putNull("nextAction");
            failData.put("authnMethod", text(d, "AUTHENTICATOR") == null ? "USERNAME_PASSWORD" : text(d, "AUTHENTICATOR"));
            return error(r.code, failData, r.getMessage());
        }
        Session s = new Session(this, sessionIds.incrementAndGet(), user, clientApp, clientVersion);
        String account = text(d, "ACCOUNT_NAME");
        // Any account name is accepted and only recorded, upper-cased, whereas the service serves
        // each account at its own host name.
        s.account = account == null ? "" : account.toUpperCase(Locale.ROOT);
        JsonNode sp = Session.field(d, "SESSION_PARAMETERS");
        if (sp != null && sp.isTextual()) {
            try {
                sp = JSON.readTree(sp.asText());
            } catch (IOException notJson) {
                ObjectNode o = F.objectNode();
                for (String kv : sp.asText().split("[;,]")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        o.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                    }
                }
                sp = o;
            }
        }
        if (sp != null && sp.isObject()) {
            for (java.util.Iterator<Map.Entry<String, JsonNode>> it = sp.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                s.setParameter(e.getKey(), e.getValue().asText());
            }
        }
        // databaseName/schemaName/warehouse/roleName of the URL, where they exist
        String db = nameParam(q.get("databaseName"));
        if (db != null && db.equals(databaseName())) {
            s.database = db;
            String sc = nameParam(q.get("schemaName"));
            try {
                s.setSchema(sc != null ? sc : "PUBLIC");
            } catch (SfError noSuchSchema) {
                s.schema = null;
            }
        }
        s.warehouse = nameParam(q.get("warehouse"));
        if (nameParam(q.get("roleName")) != null) {
            s.role = nameParam(q.get("roleName"));
        }
        issueTokens(s, true);
        byMaster.put(s.masterToken, s);

        ObjectNode data = F.objectNode();
        data.put("token", s.token);
        data.put("validityInSeconds", sessionValidity);
        data.put("masterToken", s.masterToken);
        data.put("masterValidityInSeconds", masterValidity);
        data.putNull("mfaToken");
        data.putNull("mfaTokenValidityInSeconds");
        data.putNull("idToken");
        data.putNull("idTokenValidityInSeconds");
        data.put("displayUserName", s.user);
        data.put("serverVersion", Session.VERSION);
        data.put("firstLogin", false);
        data.putNull("remMeToken");
        data.put("remMeValidityInSeconds", 0);
        data.put("healthCheckInterval", 45);
        data.putNull("newClientForUpgrade");
        data.put("sessionId", s.id);
        ArrayNode params = data.putArray("parameters");
        for (Map.Entry<String, String> e : s.params.entrySet()) {
            ObjectNode p = params.addObject();
            p.put("name", e.getKey());
            p.put("value", e.getValue());
        }
        data.set("sessionInfo", sessionInfo(s));
        return ok(data);
    }

    private static String nameParam(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        java.util.List<String> parts = Session.parseName(v);
        return parts.get(parts.size() - 1);
    }

    private static String text(JsonNode node, String name) {
        JsonNode v = Session.field(node, name);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static ObjectNode sessionInfo(Session s) {
        ObjectNode i = F.objectNode();
        putNullable(i, "databaseName", s.database);
        putNullable(i, "schemaName", s.schema);
        putNullable(i, "warehouseName", s.warehouse);
        putNullable(i, "roleName", s.role);
        return i;
    }

    private static void putNullable(ObjectNode n, String k, String v) {
        if (v == null) {
            n.putNull(k);
        } else {
            n.put(k, v);
        }
    }

    /** A renewed session still answers its earlier tokens, as the service does until they expire. */
    private void issueTokens(Session s, boolean master) {
        s.token = token("1");
        tokenExpiry.put(s.token, System.currentTimeMillis() + sessionValidity * 1000L);
        if (master) {
            s.masterToken = token("2");
            s.masterExpiry = System.currentTimeMillis() + masterValidity * 1000L;
        }
        byToken.put(s.token, s);
    }

    private static String authToken(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return null;
        }
        int start = header.indexOf("Token=\"");
        if (start < 0) {
            return null;
        }
        int end = header.indexOf('"', start + 7);
        return end < 0 ? null : header.substring(start + 7, end);
    }

    /** The session of the request's token, or the error to answer (390104 unknown, 390112 expired). */
    private Object sessionOf(HttpExchange ex) {
        String t = authToken(ex);
        Session s = t == null ? null : byToken.get(t);
        if (s == null) {
            return error("390104", null, "Authentication token is invalid or has been removed. Please login again.");
        }
        if (System.currentTimeMillis() > tokenExpiry.get(t)) {
            return error("390112", null, "Your session has expired. Please login again.");
        }
        return s;
    }

    private ObjectNode renew(HttpExchange ex, JsonNode body) {
        String master = authToken(ex);
        Session s = master == null ? null : byMaster.get(master);
        if (s == null) {
            return error("390104", null, "Authentication token is invalid or has been removed. Please login again.");
        }
        if (System.currentTimeMillis() > s.masterExpiry) {
            return error("390114", null, "Authentication token has expired.  The user must authenticate again.");
        }
        String old = text(body, "oldSessionToken");
        if (old != null && !old.equals(s.token)) {
            return error("390104", null, "The old session token does not belong to this session.");
        }
        issueTokens(s, false);
        ObjectNode d = F.objectNode();
        d.put("sessionToken", s.token);
        d.put("validityInSecondsST", sessionValidity);
        d.put("masterToken", s.masterToken);
        d.put("validityInSecondsMT", (int) Math.max(0, (s.masterExpiry - System.currentTimeMillis()) / 1000));
        d.put("sessionId", s.id);
        return ok(d);
    }

    private ObjectNode logout(HttpExchange ex, Map<String, String> q) {
        Object o = sessionOf(ex);
        if (o instanceof ObjectNode) {
            return (ObjectNode) o;
        }
        Session s = (Session) o;
        if ("true".equalsIgnoreCase(q.get("delete"))) {
            byToken.remove(s.token);
            byMaster.remove(s.masterToken);
            stages.sessionClosed(s);
            s.close();
        }
        return ok(F.nullNode());
    }

    /** GET /oauth/authorize (redirects with a code) and POST /oauth/token-request (form body). */
    private void oauth(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        try {
            if (path.equals("/oauth/authorize")) {
                Map<String, String> h = new HashMap<>();
                h.put("Location", auth.authorize(query));
                send(ex, 302, "text/plain", new byte[0], h);
            } else if (path.equals("/oauth/token-request") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = queryParams(new String(body, StandardCharsets.UTF_8));
                ObjectNode n = auth.token(form, ex.getRequestHeaders().getFirst("Authorization"));
                send(ex, 200, "application/json", JSON.writeValueAsBytes(n), null);
            } else {
                send(ex, 404, "text/plain", new byte[0], null);
            }
        } catch (Auth.Refused r) {
            ObjectNode n = F.objectNode();
            n.put("error", r.code);
            n.put("error_description", r.getMessage());
            n.putNull("data");
            n.put("message", r.getMessage());
            n.put("success", false);
            send(ex, 400, "application/json", JSON.writeValueAsBytes(n), null);
        }
    }

    // ---------------------------------------------------------------- queries

    private ObjectNode queryRequest(HttpExchange ex, Map<String, String> q, JsonNode body) throws Exception {
        Object o = sessionOf(ex);
        if (o instanceof ObjectNode) {
            return (ObjectNode) o;
        }
        Session s = (Session) o;
        QueryRun run = new QueryRun();
        run.session = s;
        run.requestId = q.get("requestId");
        run.requestGuid = q.get("request_guid");
        run.sql = text(body, "sqlText");
        JsonNode params = Session.field(body, "parameters");
        String timeout = text(params, "query_timeout");
        if (timeout != null) {
            try {
                run.timeoutSeconds = Integer.parseInt(timeout.trim());
            } catch (NumberFormatException ignored) {
                run.timeoutSeconds = 0;
            }
        }
        JsonNode bindings = Session.field(body, "bindings");
        run.bindStage = text(body, "bindStage");
        boolean describeOnly = "true".equalsIgnoreCase(text(body, "describeOnly"));
        boolean async = "true".equalsIgnoreCase(text(body, "asyncExec"));
        queries.put(run.id, run);
        if (run.sql == null) {
            return queryError(new SfError("000900", "42601", "SQL compilation error:\nEmpty SQL statement."), run.id);
        }
        pool.submit(() -> execute(run, bindings, describeOnly));
        if (!async) {
            synchronized (run.done) {
                long until = System.currentTimeMillis() + SYNC_WAIT_SECONDS * 1000L;
                while (run.answer == null && System.currentTimeMillis() < until) {
                    run.done.wait(Math.max(1, until - System.currentTimeMillis()));
                }
            }
            if (run.answer != null) {
                return run.answer;
            }
        }
        return inProgress(run, "333334", "Asynchronous execution in progress. Use provided query id to perform query monitoring and management.");
    }

    /** The answer for a query still running: where to ask for its result. */
    private ObjectNode inProgress(QueryRun run, String code, String message) {
        ObjectNode d = F.objectNode();
        d.put("queryId", run.id);
        d.put("getResultUrl", "/queries/" + run.id + "/result");
        d.put("queryAbortsAfterSecs", 300);
        d.putNull("progressDesc");
        ObjectNode n = ok(d);
        n.put("code", code);
        n.put("message", message);
        return n;
    }

    private void execute(QueryRun run, JsonNode bindings, boolean describeOnly) {
        run.thread = Thread.currentThread();
        java.util.concurrent.ScheduledFuture<?> timer = run.timeoutSeconds <= 0 ? null : TIMER.schedule(() -> {
            if (run.thread != null) {
                run.timedOut = true;
                cancel(run);
            }
        }, run.timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
        ObjectNode answer;
        Session s = run.session;
        synchronized (s) {
            try {
                String first = Session.firstWord(Session.trimStatement(run.sql).toUpperCase(Locale.ROOT));
                if (first.equals("PUT") || first.equals("GET")) {
                    ObjectNode d = stages.transfer(s, Session.trimStatement(run.sql));
                    d.put("queryId", run.id);
                    answer = ok(d);
                } else {
                    ResultData r = s.execute(run.sql, bindings, describeOnly, run);
                    run.result = r;
                    answer = ok(resultData(s, run, r));
                }
                s.lastQueryId = run.id;
            } catch (SfError e) {
                answer = queryError(e, run.id);
            } catch (Exception e) {
                answer = queryError(new SfError("000603", "XX000", "SQL execution internal error: " + e), run.id);
            } finally {
                run.statement = null;
                run.thread = null;
                Thread.interrupted();
            }
        }
        if (timer != null) {
            timer.cancel(false);
        }
        if (run.timedOut) {
            answer = queryError(new SfError("000630", "57014", "Statement reached its statement or warehouse timeout of "
                + run.timeoutSeconds + " second(s) and was canceled."), run.id);
        } else if (run.cancelled && answer.get("success").asBoolean()) {
            answer = queryError(new SfError("000604", "57014", "SQL execution canceled"), run.id);
        }
        synchronized (run.done) {
            run.answer = answer;
            run.done.notifyAll();
        }
    }

    /** The data of a successful query answer, JSON or Arrow, with the rows past the threshold in chunks. */
    private ObjectNode resultData(Session s, QueryRun run, ResultData r) throws Exception {
        boolean arrow = r.formatFollowsSession && s.useArrow();
        ObjectNode d = F.objectNode();
        ArrayNode params = d.putArray("parameters");
        for (String name : new String[] {"TIMEZONE", "CLIENT_TIMESTAMP_TYPE_MAPPING", "JDBC_TREAT_DECIMAL_AS_INT", "TIMESTAMP_OUTPUT_FORMAT"}) {
            ObjectNode p = params.addObject();
            p.put("name", name);
            p.put("value", s.params.get(name));
        }
        d.set("rowtype", r.rowtypeJson());
        int total = r.rows.size();
        int inline = total > chunkThreshold ? chunkThreshold : total;
        if (arrow) {
            d.put("rowsetBase64", inline == 0 && r.columns.isEmpty() ? "" : Base64.getEncoder().encodeToString(r.arrowStream(0, inline)));
            d.put("queryResultFormat", "arrow");
        } else {
            d.set("rowset", r.rowsetJson(0, inline));
            d.put("queryResultFormat", "json");
        }
        d.put("total", total);
        d.put("returned", inline);
        d.put("queryId", run.id);
        putNullable(d, "databaseProvider", null);
        putNullable(d, "finalDatabaseName", s.database);
        putNullable(d, "finalSchemaName", s.schema);
        putNullable(d, "finalWarehouseName", s.warehouse);
        putNullable(d, "finalRoleName", s.role);
        d.put("numberOfBinds", 0);
        d.put("arrayBindSupported", false);
        d.put("statementTypeId", r.statementTypeId);
        d.put("version", 1);
        d.put("sendResultTime", System.currentTimeMillis());
        if (total > inline) {
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            String keyB64 = Base64.getEncoder().encodeToString(key);
            ObjectNode headers = d.putObject("chunkHeaders");
            headers.put("x-amz-server-side-encryption-customer-algorithm", "AES256");
            headers.put("x-amz-server-side-encryption-customer-key", keyB64);
            headers.put("x-amz-server-side-encryption-customer-key-md5",
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(key)));
            byte[] qrmk = new byte[16];
            RANDOM.nextBytes(qrmk);
            d.put("qrmk", Base64.getEncoder().encodeToString(qrmk));
            ArrayNode chunks = d.putArray("chunks");
            int idx = 0;
            for (int from = inline; from < total; from += chunkThreshold, idx++) {
                int to = Math.min(total, from + chunkThreshold);
                byte[] raw = arrow ? r.arrowStream(from, to) : r.jsonChunk(from, to);
                Blob b = new Blob();
                b.data = gzip(raw);
                b.responseHeaders.put("Content-Encoding", "gzip");
                b.keyHeader = "x-amz-server-side-encryption-customer-key";
                b.keyValue = keyB64;
                String objectKey = "results/" + run.id + "/main/data_0_0_" + idx;
                storage.put(objectKey, b);
                ObjectNode c = chunks.addObject();
                c.put("url", getUrl() + "/storage/" + objectKey + "?x-amz-expires=3600");
                c.put("rowCount", to - from);
                c.put("uncompressedSize", raw.length);
                c.put("compressedSize", b.data.length);
            }
        }
        return d;
    }

    /** The rows of an earlier query of the session (RESULT_SCAN), or null. */
    ResultData resultOf(Session s, String queryId) {
        QueryRun run = queries.get(queryId);
        return run == null || run.session != s ? null : run.result;
    }

    static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(raw);
        }
        return bos.toByteArray();
    }

    private ObjectNode result(HttpExchange ex, String queryId) {
        Object o = sessionOf(ex);
        if (o instanceof ObjectNode) {
            return (ObjectNode) o;
        }
        QueryRun run = queries.get(queryId);
        if (run == null || run.session != o) {
            return queryError(SfError.notExist("Query '" + queryId + "'"), queryId);
        }
        if (run.answer != null) {
            return run.answer;
        }
        return inProgress(run, "333333", "Query execution in progress. Query will be aborted unless request for result is received within 300 seconds.");
    }

    private ObjectNode abortRequest(HttpExchange ex, JsonNode body) {
        Object o = sessionOf(ex);
        if (o instanceof ObjectNode) {
            return (ObjectNode) o;
        }
        String id = text(body, "requestId");
        for (QueryRun run : queries.values()) {
            if (run.session == o && (run.id.equals(id) || (id != null && id.equals(run.requestId)))) {
                if (run.answer != null) {
                    // already finished: nothing left to cancel
                    return error("000605", null, "Identified SQL statement is not currently executing.");
                }
                cancel(run);
                return ok(F.nullNode());
            }
        }
        return error("000605", null, "Identified SQL statement is not currently executing.");
    }

    private static void cancel(QueryRun run) {
        run.cancelled = true;
        java.sql.Statement st = run.statement;
        if (st != null) {
            try {
                st.cancel();
            } catch (SQLException ignored) {
                // finished meanwhile
            }
        }
        Thread t = run.thread;
        if (t != null) {
            t.interrupt();
        }
    }

    private ObjectNode monitoring(HttpExchange ex, Map<String, String> q) {
        Object o = sessionOf(ex);
        if (o instanceof ObjectNode) {
            return (ObjectNode) o;
        }
        String guid = q.get("request_guid");
        ObjectNode d = F.objectNode();
        ArrayNode list = d.putArray("queries");
        for (QueryRun run : queries.values()) {
            if (run.session == o && guid != null && guid.equals(run.requestGuid)) {
                ObjectNode e = list.addObject();
                e.put("id", run.id);
                e.put("requestId", run.requestId);
                e.put("sqlText", run.sql);
                e.put("status", run.answer == null ? "RUNNING"
                    : run.answer.get("success").asBoolean() ? "SUCCESS" : "FAILED_WITH_ERROR");
            }
        }
        return ok(d);
    }

    // ---------------------------------------------------------------- storage endpoint

    /**
     * The object key of a storage URL path: /storage/s3/BUCKET/KEY and /storage/gcs/BUCKET/KEY
     * (path style), /storage/azure/ACCOUNT/CONTAINER/KEY, /storage/results/... for result chunks.
     */
    private static String objectKey(String path) {
        String p = path.substring("/storage/".length());
        if (p.startsWith("s3/") || p.startsWith("gcs/")) {
            return p.substring(p.indexOf('/') + 1);
        }
        if (p.startsWith("azure/")) {
            p = p.substring("azure/".length());
            return p.substring(p.indexOf('/') + 1);
        }
        return p;
    }

    /** The objects whose key starts with prefix, by key. */
    java.util.SortedMap<String, Blob> listObjects(String prefix) {
        java.util.SortedMap<String, Blob> out = new java.util.TreeMap<>();
        for (Map.Entry<String, Blob> e : storage.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    void deleteObjects(String prefix) {
        storage.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private void storage(HttpExchange ex, String method, String path) throws IOException {
        String key = objectKey(path);
        Map<String, String> q = queryParams(ex.getRequestURI().getRawQuery());
        boolean azure = path.startsWith("/storage/azure/");
        if (!Stages.authorized(path, key, ex.getRequestHeaders().getFirst("Authorization"), q)) {
            send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>"
                .getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        switch (method) {
            case "GET": {
                Blob b = storage.get(key);
                if (b == null) {
                    send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8), null);
                    return;
                }
                // Only the key header is compared. S3 with customer-provided keys also requires
                // the algorithm and key-MD5 headers on a GET.
                if (b.keyHeader != null && !b.keyValue.equals(ex.getRequestHeaders().getFirst(b.keyHeader))) {
                    send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>"
                        .getBytes(StandardCharsets.UTF_8), null);
                    return;
                }
                // The whole object is always sent because no Range header is read, whereas S3, GCS
                // and Azure answer a ranged GET with 206 and only the requested bytes.
                send(ex, 200, "application/octet-stream", b.data, b.responseHeaders);
                return;
            }
            case "PUT": {
                Blob b = new Blob();
                b.data = readRaw(ex);
                for (Map.Entry<String, java.util.List<String>> e : ex.getRequestHeaders().entrySet()) {
                    String n = e.getKey().toLowerCase(Locale.ROOT);
                    if (n.startsWith("x-amz-meta-") || n.startsWith("x-ms-meta-") || n.startsWith("x-goog-meta-")) {
                        b.responseHeaders.put(n, e.getValue().get(0));
                    }
                }
                storage.put(key, b);
                send(ex, azure ? 201 : 200, "application/xml", new byte[0], null);
                return;
            }
            // Only GET and PUT are served, so HEAD, DELETE and listing requests get 405 here,
            // though S3, GCS and Azure all support them.
            default:
                send(ex, 405, "text/plain", new byte[0], null);
        }
    }

    // ---------------------------------------------------------------- SQL functions H2 lacks

    /** SYSTEM$WAIT(n): sleeps n seconds (interruptible by abort) and says so. */
    public static String systemWait(long amount) throws SQLException {
        try {
            // Only a count of seconds is taken. The service's SYSTEM$WAIT also accepts a time unit
            // as an optional second argument, and this function has no parameter for it.
            Thread.sleep(amount * 1000L);
        } catch (InterruptedException e) {
            throw new SQLException("SQL execution canceled", "57014", 57014);
        }
        return "waited " + amount + " seconds";
    }
}
