package ZenlaRo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * One request context of a connection: its parameters and objects (the "connection" object is
 * the ConnectionProperties), and the operations run with them: the login
 * (execute(LoginResponseHandler, ...)) and SQL queries whose rows go to a collector
 * (execute(SqlQuery, ...)).
 */
public class LoginRequest {
    private final ConnectionProperties props;
    private final LoginParameters parameters;
    private final Hashtable<String, Object> objects = new Hashtable<>();
    private final ResultCollector output;
    private LoginParameters outputRow;

    public LoginRequest(ConnectionProperties props, LoginParameters parameters, ResultCollector output) {
        this.props = props;
        this.parameters = parameters;
        this.output = output;
        objects.put("connection", props);
    }

    public LoginParameters getParameters() {
        return parameters;
    }

    /** An empty parameter bag. */
    public LoginParameters newParameters() {
        return ConfigFactory.createParameters();
    }

    /** The named object ("connection": the ConnectionProperties), or null. */
    public Object getObject(String name) {
        return objects.get(name);
    }

    /** The parameter's (first) value, else the connection setting of that name, else null. */
    public String getString(String name) {
        String v = parameters.get(name);
        return v != null ? v : props.getProperty(name);
    }

    public int getParameterCount(String name) {
        return parameters.count(name);
    }

    public String getParameterAt(String name, int index) {
        return parameters.getAt(name, index);
    }

    /** Starts a new output row; commitOutputRow hands it to the request's collector. */
    public LoginParameters createOutputRow() {
        outputRow = ConfigFactory.createParameters();
        return outputRow;
    }

    public void commitOutputRow() throws SnowflakeException {
        if (outputRow != null && output != null) {
            output.onRow(outputRow);
        }
        outputRow = null;
    }

    /**
     * Logs in with the login parameters (as QueryExecutor.populateLoginParameters fills them):
     * posts /session/v1/login-request and hands the answer to the handler, which gives the
     * collector one response. A refused login is such a response too (success false, code,
     * message); only a failure to get an answer throws.
     */
    public void execute(LoginResponseHandler handler, LoginParameters params, ResponseCollector collector)
            throws SnowflakeException {
        String authScheme = StringHelper.defaultIfEmpty(params.get("authscheme"), "Password");
        if (!StringHelper.equalsIgnoreCase(authScheme, "Password")) {
            throw new UnsupportedOperationException("log in with AuthScheme " + authScheme);
        }
        String baseUrl = params.get("url");
        if (StringHelper.isNullOrEmpty(baseUrl)) {
            throw new SnowflakeException("CoreException", "The URL connection property is required.");
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        String url = baseUrl + "session/v1/login-request?databaseName=" + encode(params.get("database"))
                + "&schemaName=" + encode(params.get("schema")) + "&warehouse=" + encode(params.get("warehouse"))
                + "&roleName=" + encode(params.get("rolename")) + "&requestId=" + UUID.randomUUID();

        ArrayList<Object> data = new ArrayList<>();
        addString(data, "CLIENT_APP_ID", params.get("appname"));
        addString(data, "CLIENT_APP_VERSION", params.get("snowflakeversion"));
        addString(data, "ACCOUNT_NAME", params.get("account"));
        addString(data, "LOGIN_NAME", params.get("user"));
        addString(data, "PASSWORD", params.get("password"));
        addString(data, "AUTHENTICATOR", "SNOWFLAKE");
        if (!StringHelper.isNullOrEmpty(params.get("mfapasscode"))) {
            addString(data, "EXT_AUTHN_DUO_METHOD", "passcode");
            addString(data, "PASSCODE", params.get("mfapasscode"));
        }
        ArrayList<Object> sessionParameters = new ArrayList<>();
        for (Map.Entry<String, String> p : ClientInfoPopulator.parse(params.get("sessionparameters")).entrySet()) {
            addString(sessionParameters, p.getKey().toUpperCase(), p.getValue());
        }
        data.add("SESSION_PARAMETERS");
        data.add(sessionParameters);
        ArrayList<Object> environment = new ArrayList<>();
        addString(environment, "APPLICATION", StringHelper.defaultIfEmpty(params.get("applicationname"), params.get("appname")));
        addString(environment, "OS", System.getProperty("os.name"));
        addString(environment, "OS_VERSION", System.getProperty("os.version"));
        addString(environment, "JAVA_VERSION", System.getProperty("java.version"));
        data.add("CLIENT_ENVIRONMENT");
        data.add(environment);
        ArrayList<Object> body = new ArrayList<>();
        body.add("data");
        body.add(data);

        String response;
        try {
            response = QueryExecutor.sendPostRequestWithToken(url, QueryExecutor.toJsonObject(body),
                    "application/json", null, props);
        } catch (SnowflakeException e) {
            throw e;
        } catch (QueryException e) {
            throw new SnowflakeException(Integer.toString(e.getErrorCode()), e.getMessage(), e);
        } catch (Exception e) {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        }
        handler.handle(response, collector);
    }

    /**
     * Runs the "sqltext" parameter as a query and gives each result row to the collector.
     */
    public void execute(SqlQuery query, LoginParameters params, ResultCollector collector) throws SnowflakeException {
        throw new UnsupportedOperationException("run the sqltext parameter and hand each result row to the collector");
    }

    private static void addString(ArrayList<Object> list, String name, String value) {
        list.add(name);
        list.add(QueryExecutor.escapeJsonString(value));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
