/*
 * Shared HTTP plumbing for statements. initialize reads the connection, a copy of the session
 * parameters and several flags from a LoginRequest. Each request method then builds an
 * HttpRequestBuilder, sends a GET or a JSON POST and receives the response through this object's
 * listener callbacks. onTransfer puts response bytes either into resultBuffer, whose text
 * sendRequestWithOptions returns, or through a UTF-8 CharDecoder whose onChars output reaches a
 * ResponseListener or a SinkWriter. Errors in those callbacks are kept in streamError and raised
 * once the transfer ends. Static helpers build JSON from key/value lists, and column and chunk
 * metadata from parameters.
 */
package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * Base class for statements. Sends JSON requests to the server and streams the responses.
 */
public class BaseStatement implements HttpListener, CharListener
{
    /**
     * Source of the parameters, the connection object and query execution. It is set by
     * initialize, which must run before any request method because they all read it or the
     * connection taken from it.
     */
    protected LoginRequest requestContext;
    /**
     * A separate parameter set holding a copy of the request context's parameters; the url, the
     * persisted session token and the test-file settings are read from it.
     */
    protected LoginParameters sessionProps;
    protected ConnectionProperties connection = null;
    /**
     * Created on the first gzipBytes call, then reset and reused on later ones.
     */
    protected GzipCompressor compressor;
    protected String connectionId;
    /**
     * Requests are traced only when this is 3 or more, and only if traceLogger is set.
     */
    private int logLevel;
    protected String logFile;
    /**
     * Taken from the connection only when no Logfile property is set; every log call checks it for
     * null first.
     */
    protected SFLogger traceLogger = null;
    /**
     * Collects the raw response bytes when neither a listener nor a data sink is set;
     * sendRequestWithOptions returns its text.
     */
    protected ByteAccumulator resultBuffer = new ByteAccumulator();
    /**
     * Set for the length of one getRequest or postRequest call and cleared in their finally
     * blocks; while it is set, decoded text and the Content-Type header go to it.
     */
    private ResponseListener listener;
    /**
     * Set only while fetchStream runs; it receives decoded text when no listener is set.
     */
    private SinkWriter dataSink;
    /**
     * Decodes response bytes as UTF-8 and hands the characters back through onChars; a new one is
     * built when a streaming call starts.
     */
    private CharDecoder responseWriter;
    /**
     * Holds an error caught in onTransfer; it is cleared before each streaming transfer and raised
     * after the transfer ends.
     */
    protected SnowflakeException streamError = null;
    /**
     * True when either test-file parameter is set; postRequest then sends its body uncompressed
     * and without the Content-encoding header.
     */
    protected boolean testMode = false;
    /**
     * When true, the decoders are built with a buffer size and a replacement string for invalid
     * UTF-8 input.
     */
    private boolean replaceInvalidUtf8 = false;
    /**
     * Like a Timeout parameter of 0, this makes fetchStream set the platformerrors parameter to
     * Timeout.
     */
    private boolean retryOnTimeout = false;
    protected static String passwordMask = "\"PASSWORD\": \"******\"";
    /**
     * Case-insensitive pattern for a quoted PASSWORD key, a colon and a quoted value followed by a
     * comma or closing brace; maskPassword replaces each match with passwordMask.
     */
    protected static String passwordPattern = "\"{1}PASSWORD\"{1}\\s*:{1}\\s*\"{1}.+\"{1}(?=\\s*[,}])";
    public static String[] messagePaths = { "/json/message" };
    public static String[] codePaths = { "/json/code" };


    /**
     * Reads the settings of the given request context.
     * @param lp The request context of this statement
     * @throws SnowflakeException
     */
    protected void initialize(LoginRequest lp) throws SnowflakeException
    {
        requestContext = lp;
        sessionProps = requestContext.newParameters();
        connection = (ConnectionProperties)requestContext.getObject("connection");
        connectionId = requestContext.getString("connectionId");
        replaceInvalidUtf8 = StringHelper.toBoolean(requestContext.getString("ReplaceInvalidUTF8Chars"),false);
        retryOnTimeout = StringHelper.toBoolean(requestContext.getString("RetryOnS3Timeout"),false);
        // Fills sessionProps from lp's parameters. The flags above are read from the request
        // context itself, not from this copy.
        StringHelper.copyParameters(lp.getParameters(), sessionProps, false);
        testMode = !StringHelper.isNullOrEmpty(sessionProps.get("__httptestfile")) || !StringHelper.isNullOrEmpty(sessionProps.get("__genhttptestfile"));
        logFile = connection.getProperty("Logfile");
        // With a Logfile set, traceLogger stays null and all request tracing is skipped.
        if (StringHelper.isNullOrEmpty(logFile))
        {
            traceLogger = connection.getLogger();
        }
    }
    /**
     * Convert a list of key/value pairs to a serialized JSON string. The list passed in is of the form: ("key1", "value1","key2","value2") where the nth item is the key name. The n+1 value is the string value to be associated with this key. In order to include a 'null' value for a key, pass an instance of the NullValue class. Likewise, to pass in a json object as is (ie: no string substitution), pass an instance of the JsonSerializable class.
     *
     * A pair is considered to be a key name (string), and a value. If the value is itself a list of pairs, its serialized object goes in place of the value.
     *
     * @param tuples The list of key name / values that are paired accordingly.
     * @return Returns the JSON string value.
     * @throws SnowflakeException 
     */

    public static String toJson(List tuples) throws SnowflakeException
    {
        int i = 0;

        // Keys and values alternate, so an odd count leaves a key without a value. An empty list
        // passes and gives {}.
        if ((tuples.size() % 2) != 0) {
            throw new SnowflakeException("CoreException", "Invalid input data.");
        }

        StringBuilder json = new StringBuilder();


        json.append("{");
        // Each pass reads a key at i and its value at i+1. The extra increment below moves i onto
        // the value, so the loop's own increment lands on the next key. Example: for (a, x, b, y)
        // the passes start at indices 0 and 2, and a comma is written after the first pair only.
        for (i =  0 ; i < tuples.size(); i++) {

            // A key that is not a String raises ClassCastException; key names are written without
            // escaping.
            String keyName = (String) tuples.get(i);
            Object keyValue = tuples.get(i + 1);
            // A nested list is serialized recursively as a JSON object, so it must also have an
            // even length.
            if (keyValue instanceof List) {
                json.append("\"").append(keyName).append("\"")
                    .append(":").append(BaseStatement.toJson((List) keyValue));
            }
            else if (keyValue instanceof Boolean) {
                json.append("\"").append(keyName).append("\"").append(":").append(((Boolean)keyValue).booleanValue() ? "true" : "false");
            }
            else if (keyValue instanceof NullValue) {
                 json.append("\"").append(keyName).append("\"").append(":").append("null");
            }
            else if (keyValue instanceof JsonSerializable) {
                // JsonSerializable text is inserted as is; buildQueryBody uses this to pass a
                // ready-made bindings object.
                json.append("\"").append(keyName).append("\"").append(":").append(((JsonSerializable) keyValue).toJson());
            }
            else {
                // Any other value is quoted via toString, so numbers become JSON strings. A Java
                // null becomes the string "null", not JSON null; NullValue gives JSON null. The text
                // goes in as given, so callers pass it JSON-escaped.
                json.append("\"").append(keyName).append("\"").append(":")
                    .append("\"").append((keyValue == null ? "null" : keyValue.toString())).append("\"");
            }
            i++;
            // Stop after the last pair; a comma is written only when another pair follows.
            if ((i+1) >= tuples.size()) {
                break;
            }
            else {
                json.append(",");
            }
        }
        json.append("}");
        return json.toString();

    }


    /**
     * Fetches the given url and passes the decoded response text on to the sink.
     * @param url The url to fetch.
     * @param values The headers to add to the request.
     * @param sink Receives the blocks of unicode characters.
     * @throws SnowflakeException
     */
    protected void fetchStream(String url, RequestHeaders values, CharSink sink) throws SnowflakeException
    {
        HttpRequest hr;
        int u = 0;
        int[] expected_codes;
        String[] keys = null;

        // Works on a copy of the parameters, so the Timeout change below stays local to this
        // request.
        LoginParameters params = requestContext.newParameters();
        StringHelper.copyParameters(requestContext.getParameters(), params, false);
        // Timeout defaults to 60 when it is missing or unparsable. A timeout of 0, or
        // retryOnTimeout, adds platformerrors=Timeout to the copy.
        if (StringHelper.parseInt(params.get("Timeout"),60) == 0 || retryOnTimeout)
        {
            params.set("platformerrors", "Timeout");
        }
        HttpRequestBuilder request = new HttpRequestBuilder(params, connection.getLogger());
        request.setAuthScheme("none");
        request.setUrl(url);
        // Builds an array one longer than the builder's accepted codes, copies them in and puts
        // 500 in the last slot, so a 500 status is accepted along with the defaults.
        expected_codes = new int[request.getAcceptedStatusCodes().length + 1];
        for (u = 0; u < request.getAcceptedStatusCodes().length; u++)
        {
            expected_codes[u] = request.getAcceptedStatusCodes()[u];
        }
        expected_codes[expected_codes.length - 1] = 500;
        request.setAcceptedStatusCodes(expected_codes);
        // Each name in values becomes a request header with its value.
        keys = values.names();
        for (u = 0; u < keys.length; u++)
        {
            request.addHeader(keys[u], values.get(keys[u]));
        }
        hr = new HttpRequest(request, true);
        hr.setListener(this);
        // Setting dataSink before the transfer routes decoded characters from onChars into the
        // caller's sink.
        dataSink = new SinkWriter(sink);
        // Both branches decode UTF-8; with replaceInvalidUtf8 the decoder also gets a buffer size
        // and a replacement string.
        if(replaceInvalidUtf8){
            responseWriter = new CharDecoder(4096, "utf-8", "\u003F", this);
        }else{
            responseWriter = new CharDecoder("utf-8", this);
        }
        try
        {
            // Clears any error left from an earlier transfer, so only this transfer's failures are
            // raised below.
            streamError = null;
            hr.get();
            // Pushes out any characters the decoder still holds after the last block of bytes.
            responseWriter.flush();

        }
        catch (RetryableSnowflakeException snow) {
            throw snow;     // Rethrow the retryable exception.
        }
        catch (Exception ex)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(ex), ex);
        }
        finally
        {
            // Clearing dataSink makes later transfers on this object fall back to resultBuffer.
            hr.close();
            dataSink = null;
        }
        // onTransfer cannot throw, so a decode or sink failure during the transfer was saved there
        // and is raised here.
        if (streamError != null)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(streamError), streamError);
        }


    }
    /**
     * Sends without a session token. Like sendRequestWithToken, it gzips the body unless a
     * test-file parameter is set.
     */
    protected String sendRequest(String url, String query) throws SnowflakeException
    {
        return sendRequestWithToken(url, query, null);
    }
    /**
     * Shorthand for sendRequestWithOptions with gzip turned on.
     */
    protected String sendRequestWithToken(String url, String query, String tokenstring) throws SnowflakeException
    {
        return sendRequestWithOptions(url, query, tokenstring, true);
    }
    /**
     * Sends a JSON request and returns the response text.
     * @param url The string url to send a request to.
     * @param query The request to send.
     * @param tokenstring The session token to include in the request, if any.
     * @param gziprequest If this value is TRUE, the query is sent gzip encoded (never in test mode). Otherwise, we send it along normally.
     * @return Returns the response text.
     * @throws SnowflakeException
     */
    protected String sendRequestWithOptions(String url, String query, String tokenstring, boolean gziprequest) throws SnowflakeException
    {
        HttpRequest hr;

        // The query is logged only after any password value in it has been masked.
        if (logLevel >= 3)
        {
            String message = "[Request]\r\n\r\n{0}";
            String maskedQuery = maskPassword(query);
            if (traceLogger != null)traceLogger.log(logLevel, LogCategory.SESSION.forConnection(connectionId), StringHelper.format(message, new String[]{maskedQuery}));
        }
        HttpRequestBuilder request = new HttpRequestBuilder(requestContext.getParameters(), connection.getLogger());
        request.setUrl(url);
        request.setContentType("application/json");
        request.setAccept("application/json");
        request.setKeepAlive(true);
        // Either test-file parameter turns gzip off, whatever the caller asked for.
        if ((!StringHelper.isNullOrEmpty(sessionProps.get("__httptestfile"))) || (!StringHelper.isNullOrEmpty(sessionProps.get("__genhttptestfile"))))
        {
            gziprequest = false;
        }
        // With gzip, Basic authorization and a gzip Content-encoding header are set, and the body
        // below is compressed to match.
        if (gziprequest)
        {
            request.setAuthorization("Basic");
            request.addHeader("Content-encoding", "gzip");
        }
        else
        {
            request.setAuthScheme("None");
        }
        // A non-empty token replaces the authorization set above with the session token form.
        if (StringHelper.isNullOrEmpty(tokenstring) == false) {
            request.setAuthorization("Snowflake Token=\"" + tokenstring + "\"");
        }
        hr = new HttpRequest(request, true);
        // getRequest, postRequest and fetchStream clear listener and dataSink when they finish, so
        // onTransfer appends this response to resultBuffer.
        hr.setListener(this);
        try
        {
            if (gziprequest)
            {
                hr.setBody(gzipBytes(query));
            }
            else
            {
                // Without gzip, the query is sent as its UTF-8 bytes.
                hr.setBody(StringHelper.toBytes(query, "utf-8"));
            }
            hr.post();

        }
        catch (RetryableSnowflakeException snow) {
            throw snow;     // Rethrow the retryable exception.
        }
        catch (Exception ex)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(ex), ex);
        }
        finally
        {
            hr.close();
        }
        // Returns the response text that onTransfer collected in resultBuffer.
        return resultBuffer.getText();
    }
    /**
     * Sends a GET. With a responseListener, the response is decoded and streamed to it as
     * characters and its Content-Type header is reported; otherwise the bytes go to resultBuffer.
     */
    protected void getRequest(String url, String authSession, ResponseListener responseListener) throws SnowflakeException
    {
        HttpRequest hr;

        if (logLevel >= 3)
        {
            String message = "[Request] Get [{0}]";
            if (traceLogger != null)traceLogger.log(logLevel,LogCategory.SESSION.forConnection(connectionId),StringHelper.format(message, new String[]{url}));

        }

        HttpRequestBuilder request = null;

        // A new decoder is built, and the listener stored, only when a listener is given.
        if (responseListener != null)
        {
            listener = responseListener;
            if(replaceInvalidUtf8){
                responseWriter = new CharDecoder(4096, "utf-8", "\u003F", this);
            }else{
                responseWriter = new CharDecoder("utf-8", this);
            }

        }
        request = new HttpRequestBuilder(requestContext.getParameters(), connection.getLogger());
        request.setUrl(url);
        // Without a session, Basic authorization and a JSON Accept header are used; with one, the
        // token authorization and the other Accept type are used.
        if (authSession == null)
        {
            request.setAuthorization("Basic");
            request.setAccept("application/json");
        }
        else
        {
            request.setAccept("application/snowflake");
            request.setAuthorization("Snowflake Token=\"" + authSession + "\"");
        }
        hr = new HttpRequest(request);
        hr.setListener(this);
        try
        {
            // Cleared here so that only this transfer's errors are raised below.
            streamError = null;
            hr.get();
            responseWriter.flush();

        }

        catch (RetryableSnowflakeException snow) {
            throw snow;     // Rethrow the retryable exception.
        }
        catch (Exception ex)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(ex), ex);
        }
        finally
        {
            hr.close();
            // The listener is cleared even on failure, so later sends collect into resultBuffer
            // again.
            listener = null;
        }
        // Decode and listener errors stored by onTransfer are raised here, as in fetchStream.
        if (streamError != null)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(streamError), streamError);
        }

    }
    /**
     * Sends content as a JSON POST and, like getRequest, streams the response to responseListener
     * when one is given.
     */
    protected void postRequest(String url, String content, String authSession, ResponseListener responseListener) throws SnowflakeException
    {
        HttpRequest hr;

        if (logLevel >= 3)
        {
            String message = "[Request] Post [{0}]";
            if (traceLogger != null)traceLogger.log(logLevel,LogCategory.SESSION.forConnection(connectionId), StringHelper.format(message, new String[]{content}));

        }

        HttpRequestBuilder request = null;

        if (responseListener != null)
        {
            listener = responseListener;
            if(replaceInvalidUtf8){
                responseWriter = new CharDecoder(4096, "utf-8", "\u003F", this);
            }else{
                responseWriter = new CharDecoder("utf-8", this);              
            }
        }
        request = new HttpRequestBuilder(requestContext.getParameters(), connection.getLogger());
        request.setUrl(url);
        request.setContentType("application/json");
        // Outside test mode the body is gzip-compressed below, so this header is added to match;
        // in test mode both are left out.
        if (!testMode) {
            request.addHeader("Content-encoding", "gzip");
        }
        if (authSession == null)
        {
            request.setAuthorization("Basic");
            request.setAccept("application/json");
        }
        else
        {
            request.setAccept("application/snowflake");
            request.setAuthorization("Snowflake Token=\"" + authSession + "\"");
        }
        hr = new HttpRequest(request);
        hr.setListener(this);
        if (testMode) {
            hr.setBody(StringHelper.toBytes(content));
        } else {
            hr.setBody(gzipBytes(content));
        }
        try
        {
            streamError = null;
            hr.post();
            responseWriter.flush();

        }
        catch (RetryableSnowflakeException snow) {
            throw snow;     // Rethrow the retryable exception.
        }
        catch (Exception ex)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(ex), ex);
        }
        finally
        {
            hr.close();
            listener = null;
        }
        // Decode and listener errors stored by onTransfer are raised here, as in fetchStream.
        if (streamError != null)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(streamError), streamError);
        }

    }
    /**
     * This call attempts to abort the given query identified by requestID.
     * @throws SnowflakeException
     */
    protected void abortQuery(String requestId, String sql) throws SnowflakeException
    {

        StringBuilder url = new StringBuilder();
        String request = null;
        String response = null;
        String success = null;
        JsonPathReader parser = null;

        // A non-empty url must be present; if it lacks a trailing slash, one is added before the
        // abort path.
        String baseUrl = sessionProps.get("url");
        if (baseUrl.charAt(baseUrl.length() - 1) != '/')
        {
            baseUrl += "/";
        }
        url.append(baseUrl)
        .append("queries/v1/abort-request").append("?");
        // This requestId query parameter is a fresh random UUID for the abort call itself. The
        // requestId in the body names the query to abort.
        url.append("requestId=").append(UUID.randomUUID().toString());

        ArrayList json = new ArrayList();
        json.add("sqlText");
        // The SQL is escaped first because toJson inserts string values as given.
        json.add(StringHelper.escape(sql, false));
        json.add("requestId");
        json.add(requestId);
        request = BaseStatement.toJson(json);
        // Sent gzip-compressed, with the session token stored under _persist_sessiontoken.
        response = sendRequestWithToken(url.toString(), request, sessionProps.get("_persist_sessiontoken"));

        parser = new JsonPathReader();
        parser.setInput(response);
        parser.setStrict(true);
        parser.parse();
        parser.setPath("/json/success");
        success = parser.getValue();
        if (StringHelper.toBoolean(success, false))           // Did it succeed?
        {
            if (traceLogger != null)traceLogger.logFormat(2, LogCategory.SESSION.forConnection(connectionId), "Query '{0}' has canceled.", new String[]{sql});
        }
        else
        {
            // Any response whose success flag is not true raises its /json/message text.
            parser.setPath("/json/message");
            throw new SnowflakeException("CoreException", parser.getValue());
        }
    }
    /**
     * Builds ColumnInfo from one column's parameters. Names lose all double quotes, and each size
     * or flag field is set only when its value is present and not the literal null (in any case);
     * otherwise ColumnInfo's default stays.
     */
    public static ColumnInfo buildColumnInfo(LoginParameters lp) throws SnowflakeException
    {
        ColumnInfo sfci = new ColumnInfo();
        sfci.name = StringHelper.replace(lp.get("name"), "\"", "");
        sfci.database = StringHelper.replace(lp.get("database"), "\"", "");
        sfci.schema = StringHelper.replace(lp.get("schema"), "\"", "");
        sfci.table = StringHelper.replace(lp.get("table"), "\"", "");
        sfci.type = lp.get("type");
        String value = lp.get("byteLength");
        if ((!StringHelper.isNullOrEmpty(value)) && (!StringHelper.equalsIgnoreCase(value, "null")))
        {
            // An unparsable byteLength becomes 0; scale and precision below are kept as strings.
            sfci.byteLength = StringHelper.parseInt(lp.get("byteLength"),0);
        }
        value = lp.get("scale");
        if ((!StringHelper.isNullOrEmpty(value)) && (!StringHelper.equalsIgnoreCase(value, "null")))
        {
            sfci.scale = lp.get("scale");
        }
        value = lp.get("length");
        if ((!StringHelper.isNullOrEmpty(value)) && (!StringHelper.equalsIgnoreCase(value, "null")))
        {
            sfci.length = StringHelper.parseInt(lp.get("length"),0);
        }
        value = lp.get("nullable");
        if ((!StringHelper.isNullOrEmpty(value)) && (!StringHelper.equalsIgnoreCase(value, "null")))
        {
            // nullable falls back to true when the value is not a recognized boolean.
            sfci.nullable = StringHelper.toBoolean(lp.get("nullable"),true);
        }
        value = lp.get("precision");
        if ((!StringHelper.isNullOrEmpty(value)) && (!StringHelper.equalsIgnoreCase(value, "null")))
        {
            sfci.precision = lp.get("precision");
        }
        return sfci;
    }
    /**
     * Returns null when the chunk has no url; counts and sizes that fail to parse become 0.
     */
    public static ChunkInfo buildChunkInfo(LoginParameters lp) throws SnowflakeException
    {
        if (StringHelper.isNullOrEmpty(lp.get("url")))
        {
            return null;
        }
        ChunkInfo chunk = new ChunkInfo();
        chunk.url = lp.get("url");
        chunk.rowCount = StringHelper.parseInt(lp.get("rowCount"),0);
        chunk.compressedSize = StringHelper.parseInt(lp.get("compressedSize"),0);
        chunk.uncompressedSize = StringHelper.parseInt(lp.get("uncompressedSize"),0);
        return chunk;
    }

    /**
     * Returns the alternating key/value list that toJson turns into the query request body:
     * bindings, describeOnly, an optional bindStage, parameters, describedJobId, sqlText and
     * sequenceId, in that order.
     */
    protected ArrayList buildQueryBody(LoginParameters lp) throws SnowflakeException
    {

        ArrayList js = new ArrayList();
        ArrayList bindings = new ArrayList();
        ArrayList params = new ArrayList();

        String sql = lp.get("sqltext");
        String bindingsObject = lp.get("binding");
        String stagePath = lp.get("stagepath");

        // With no binding string, bindings are built from the indexed parametertype and
        // parametervalue entries.
        if (StringHelper.isNullOrEmpty(bindingsObject))
        {
            int n = lp.count("parametertype");

            // Each binding is keyed by its 1-based position. Example: two parameters give
            // {"1":{"type":..,"value":..},"2":{"type":..,"value":..}}.
            for (int i = 0; i < n; i++)
            {

                String type = lp.getAt("parametertype", i);
                String value = lp.getAt("parametervalue", i);
                ArrayList binding = new ArrayList();
                binding.add("type");
                binding.add(type);
                // A value of null, in any case, is sent as JSON null rather than as a string.
                if (StringHelper.equalsIgnoreCase(value, "null"))
                {
                    binding.add("value");
                    binding.add(new NullValue());
                }
                else
                {
                    binding.add("value");
                    binding.add(value);
                }
                bindings.add(StringHelper.intToString(i+1));
                bindings.add(binding);
            }
            // query_timeout (0 unless given) is added only when there are no parameters. parameters stays empty
            // when a binding string was given, and is then sent as {}.
            if (n <= 0)
            {
                params.add("query_timeout");
                params.add(StringHelper.defaultIfEmpty(lp.get("query_timeout"), "0"));
            }
            if (!StringHelper.isNullOrEmpty(stagePath))
            {
                params.add("NEW_SQL_FORMAT");
                params.add("True");
            }
            // With no parameters at all, bindings is sent as JSON null.
            if (bindings.size() > 0)
            {
                js.add("bindings");
                js.add(bindings);
            }
            else
            {
                js.add("bindings");
                js.add(new NullValue());
            }
        }
        else
        {
            // A given binding string is inserted verbatim as the bindings object.
            js.add("bindings");
            js.add(new JsonSerializable(bindingsObject));
        }

        js.add("describeOnly");
        // describeOnly is added as a string, so toJson writes it as a quoted "true" or "false".
        if (StringHelper.toBoolean(lp.get("describeonly"),false))
        {
            js.add("true");
        }
        else
        {
            js.add("false");
        }

        if (!StringHelper.isNullOrEmpty(stagePath))
        {
            js.add("bindStage");
            js.add(stagePath);
        }


        // params is a list, so toJson nests it as an object.
        js.add("parameters");
        js.add(params);
        js.add("describedJobId");
        js.add(new NullValue());
        js.add("sqlText");
        js.add(sql);
        js.add("sequenceId");
        js.add(lp.get("sequenceid"));

        return js;

    }

    /**
     * True for date, time and the three suffixed timestamp names, matched ignoring case; any other
     * name, including plain timestamp, gives false.
     */
    protected boolean isDateOrTimeType(String typeAfterConversion) {
        if (StringHelper.equalsIgnoreCase(typeAfterConversion, "date") || StringHelper.equalsIgnoreCase(typeAfterConversion, "timestamp_ntz") || 
            StringHelper.equalsIgnoreCase(typeAfterConversion, "timestamp_ltz") || StringHelper.equalsIgnoreCase(typeAfterConversion, "timestamp_tz") ||
            StringHelper.equalsIgnoreCase(typeAfterConversion, "time")) {
            return true;
        }
        return false;
    }

    /**
     * Sets the metadata about a column based on the result set's column information
     * @param type The type we were originally given
     * @param precisionStr The precision given for this value
     * @param scaleStr The scale given for this value
     * @param columnData The list of column data
     * @param fieldNamesToIndexes The map of field names to their index in the column data
     * @throws SnowflakeException
     */
    protected void setColumnMetadata(String type, String precisionStr, String scaleStr, Vector columnData, HashMap fieldNamesToIndexes) throws SnowflakeException{
        int sqlType = 0;
        // Missing or unparsable precision and scale count as 0 in the comparisons below, while the
        // original strings are what go to the type provider.
        int prec = StringHelper.parseInt(precisionStr,0);
        int scale = StringHelper.parseInt(scaleStr,0);
        // columnTypeName becomes the internaltype value and dataTypeName the reported
        // DataTypeName; both start as the given type and each branch may change one or both.
        String columnTypeName = type;

        TypeInfo typeInfo = null;
        String dataTypeName = type;
        // Numbers need both precision and scale. With scale 0 the integer type is chosen by
        // precision; with any other scale the result is DECIMAL. Example: NUMBER(10,0) gives INT,
        // NUMBER(19,0) BIGINT, NUMBER(38,0) DECIMAL and NUMBER(10,2) DECIMAL.
        if (StringHelper.equalsIgnoreCase(dataTypeName, "NUMBER") || StringHelper.equalsIgnoreCase(dataTypeName, "FIXED")){
            if (StringHelper.isNullOrEmpty(precisionStr) || StringHelper.isNullOrEmpty(scaleStr)){
                throw new SnowflakeException("CoreException", "Invalid numeric type.");
            }
            columnTypeName = "FIXED";
            if (scale == 0)
            {
                if (prec <=  3)
                {
                    dataTypeName = "TINYINT";
                }
                else if (prec <= 5)
                {
                    dataTypeName = "SMALLINT";
                }
                else if (prec > 5 && prec <= 10)
                {
                    dataTypeName = "INT";
                }
                else if (prec > 10 && prec <= 19)
                {
                    dataTypeName = "BIGINT";
                }
                else if (prec > 19)
                {
                    dataTypeName = "DECIMAL";
                }
            }
            else
            {
                dataTypeName = "DECIMAL";
            }
        }
        else if (StringHelper.startsWith(dataTypeName, "FLOAT", true) || StringHelper.startsWith(dataTypeName, "DOUBLE", true) || StringHelper.equalsIgnoreCase(dataTypeName, "REAL"))
        {
            dataTypeName = "DOUBLE";
        }
        else if (StringHelper.equalsIgnoreCase(dataTypeName, "VARCHAR") || StringHelper.equalsIgnoreCase(dataTypeName, "TEXT"))
        {
            // Both names get the internal type TEXT, and a missing length is filled with a fixed
            // default before describing.
            columnTypeName = "TEXT";
            if (StringHelper.isNullOrEmpty(precisionStr))
            {
                precisionStr = "16777216";
            }
            else
            {
                if (prec == 1)
                {
                    // A length of 1 is reported as CHAR.
                    dataTypeName = "CHAR";
                }
            }
        }
        else if (StringHelper.equalsIgnoreCase(dataTypeName, "BINARY"))
        {
            // BINARY gets its own default length when none is given; its internal type name stays
            // as given.
            if (StringHelper.isNullOrEmpty(precisionStr))
            {
                precisionStr = "8388608";
            }
            else
            {
                if (prec == 1)
                {
                    // A length of 1 is reported as CHAR.
                    dataTypeName = "CHAR";
                }
            }
        }
        else if (StringHelper.startsWith(dataTypeName, "TIMESTAMP", true))
        {
            // All timestamp variants report TIMESTAMP, while internaltype keeps the full name,
            // such as TIMESTAMP_LTZ.
            dataTypeName = "TIMESTAMP";
        }
        else if (StringHelper.equalsIgnoreCase(dataTypeName, "DATE") || StringHelper.equalsIgnoreCase(dataTypeName, "TIME") || StringHelper.equalsIgnoreCase(dataTypeName, "BOOLEAN"))
        {
            // These type names are used unchanged.
        }
        else
        {

            // Any other type name is reported as STRING, with a default length when none is given.
            dataTypeName = "STRING";
            if (StringHelper.isNullOrEmpty(precisionStr))
            {
                precisionStr = "8388608";
            }
        }

        // The chosen name is turned into a java.sql.Types code, which decides the describe call
        // below.
        sqlType = SqlTypeMap.toSqlType(dataTypeName);
        TypeInfoProvider typeInfoProvider = ((ConnectionProperties)requestContext.getObject("connection")).getTypeInfoProvider();


        try
        {
            // For character and binary codes the precision string is passed as the second
            // argument; other types pass it as the third.
            if (
               (sqlType == Types.VARCHAR) ||
               (sqlType == Types.BINARY) ||
               (sqlType == Types.VARBINARY) ||
               (sqlType == Types.LONGVARBINARY))
            {
                typeInfo = typeInfoProvider.describe(sqlType, precisionStr, null, scaleStr);
            }
            else
            {
                typeInfo = typeInfoProvider.describe(sqlType, null, precisionStr, scaleStr);
            }
        }
        catch (Exception ex)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(ex), ex);
        }

        // fieldNamesToIndexes must map each of these five lowercase keys to an Integer, or
        // unboxing the missing value throws. The sizes are stored as strings.
        columnData.set((Integer)fieldNamesToIndexes.get("DataTypeName".toLowerCase()),dataTypeName);
        columnData.set((Integer)fieldNamesToIndexes.get("ColumnSize".toLowerCase()),typeInfo.columnSize + "");
        columnData.set((Integer)fieldNamesToIndexes.get("NumericScale".toLowerCase()), typeInfo.scale + "");
        columnData.set((Integer)fieldNamesToIndexes.get("NumericPrecision".toLowerCase()), typeInfo.precision + "");
        columnData.set((Integer)fieldNamesToIndexes.get("internaltype".toLowerCase()),columnTypeName);
    }
    /**
     * Internal method to handle compression operations on request streams. Will translate your String value into its gzipped byte data.
     * @param requestBody The string value of your request.
     * @return The binary gzipped byte form of your string.
     * @throws SnowflakeException
     */
    private byte[] gzipBytes(String requestBody) throws SnowflakeException
    {

        // The compressor is reused across calls and reset before each new body.
        if (compressor == null)
        {
            compressor = new GzipCompressor();
        }
        else
        {
            compressor.reset();
        }

        byte[] ra = StringHelper.toBytes(requestBody);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compression level 4 with the default strategy, written to a fresh in-memory stream.
        compressor.setLevel(4);
        compressor.setStrategy(Deflater.DEFAULT_STRATEGY);
        compressor.setOutput(bos);
        compressor.write(ra, 0, ra.length);
        // finish completes the compressed stream before its bytes are taken.
        compressor.finish();
        return bos.toByteArray();

    }
    private String maskPassword(String msg)
    {
        // The pattern is compiled on each call, and every match in msg is replaced by the mask.
        Pattern pattern = Pattern.compile(passwordPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(msg);
        return matcher.replaceAll(passwordMask);
    }
    /**
     * Runs a query for the current region through the request context and reduces the answer to
     * one of three provider labels, or null.
     */
    protected String getRegion() throws SnowflakeException{
        String region = null;
        String query = "SELECT CURRENT_REGION() AS REGION";

        // The query runs with a copy of the session parameters, so setting sqltext leaves
        // sessionProps unchanged.
        LoginParameters sessionParams = requestContext.newParameters();
        StringHelper.copyParameters(sessionProps, sessionParams, false);
        sessionParams.set("sqltext", query);
        ResponseCollector resultInterface = new ResponseCollector();
        requestContext.execute(new SqlQuery(), sessionParams, resultInterface);
        
        List queryResults = resultInterface.getResponses();
        if (queryResults != null && queryResults.size() > 0)
        {
            LoginParameters firstRow = (LoginParameters)queryResults.get(0);
            String[] temp = null;
            // Only the first row's REGION value is used, lowercased. If splitting it on dots gives
            // exactly two parts, the second part is kept; any other count keeps the whole value.
            String regionstring = firstRow.get("REGION").toLowerCase();
            temp = StringHelper.split(regionstring, true, ".");
            
            if (temp.length == 2) { /* account.region */
                regionstring = temp[1];
            }
            // The first two labels are chosen by prefix and the third when its text appears
            // anywhere, ignoring case; with no match, region stays null.
            if (regionstring.startsWith("azure")){
                region = "azure";
            }
            else if (regionstring.startsWith("aws")){
                region = "aws";
            }
            else if (StringHelper.contains(regionstring, "gcp", true)){
                region = "gcp";
            }
         }        

          return region;
    }

    public BaseStatement()
    {
    }
    /**
     * These HttpListener callbacks do nothing; only onHeader and onTransfer act on a response.
     */
    @Override
    public void onConnected(int statusCode, String description)
    {
    }
    @Override
    public void onConnectionStatus(String event, int statusCode, String description)
    {
    }
    @Override
    public void onDisconnected(int statusCode, String description)
    {
    }
    @Override
    public void onEndTransfer(int direction)
    {
    }
    @Override
    public void onError(int errorCode, String description)
    {
    }
    @Override
    public void onHeader(String name, String value)
    {

        // Only the Content-Type header is passed on, and only while a listener is set.
        if(StringHelper.equalsIgnoreCase(name,"Content-Type") && listener!=null){
            listener.onContentType(value);
        }


    }
    @Override
    public void onRedirect(String location, boolean[] accept)
    {
    }
    @Override
    public void onServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept)
    {
    }
    @Override
    public void onSecurityStatus(String message)
    {
    }
    @Override
    public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure)
    {
    }
    @Override
    public void onStartTransfer(int direction)
    {
    }
    @Override
    public void onStatus(String httpVersion, int statusCode, String description)
    {
    }
    @Override
    public void onTransfer(int direction, byte[] buffer, int offset, int count)
    {
        // Only the response content is collected.
        if (direction == 1)
        {
            try
            {
                // With no listener or sink, the raw bytes are buffered; otherwise they are decoded
                // and the characters arrive at onChars.
                if(listener == null && dataSink == null){
                    resultBuffer.append(buffer, offset, count);
                }else{
                    responseWriter.write(buffer, offset, count);
                }
            }
            catch (SnowflakeException e)
            {
                // This method cannot throw checked exceptions, so a failure is stored for the
                // calling request method to raise after the transfer; a later failure replaces an
                // earlier one.
                streamError = e;
            }
            catch (Exception ex)
            {
                // Other exceptions are wrapped with code 4500.
                streamError = new SnowflakeException("4500", StringHelper.errorMessage(ex), ex);
            }
        }
    }

    @Override
    public void onChars(char[] value, int index, int count) throws Exception {
        // A listener takes precedence over the sink; with neither set, the characters are dropped.
        if ( listener != null )
        {
            listener.write(value,index,count);
        }
        else if(dataSink != null){
            dataSink.write(value,index,count);
        }
    }

}
