/*
 * Runs SQL against a remote query service over HTTP and turns its JSON replies into result
 * objects, plus bind formatting, type mapping and token renewal. Request bodies start as flat
 * key/value lists serialized by toJsonObject. The send methods gzip bodies unless an HTTP test
 * file property is set and attach a session token; the main paths renew credentials first and
 * retry on RetryableSnowflakeException. The query runners poll a result endpoint until the query
 * finishes, keeping the pending id and text in connection properties so a later identical call can
 * resume, then pick a result class by the reply's format. A static sequence counter and a cached
 * time zone are shared by all callers.
 */
package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class QueryExecutor {
    /**
     * Shared by every thread and connection. incrementAndGet hands out 1, 2, 3 and so on for the
     * sequenceId field of request bodies, so no two concurrent requests built without
     * fixedSequenceId get the same number. Test mode sends a fixed 1 instead and does not advance
     * it.
     */
    private static AtomicLong sequenceCounter = new AtomicLong(0L);
    /**
     * Filled lazily with the JVM default on the first time, date or timestamp conversion in
     * formatTimestampValue, then kept. Once it is set, a later change of the JVM default time zone
     * is not seen by these conversions.
     */
    private static TimeZone cachedTimeZone = null;
    
    /**
     * maskPasswords writes this text in place of each matched password pair before a request body
     * is logged. The key is always upper case here, whatever case the matched key had.
     */
    protected static String passwordMaskReplacement = "\"PASSWORD\": \"******\"";
    /**
     * maskPasswords applies this regex case-insensitively. It matches a quoted PASSWORD key, a
     * colon with optional whitespace, then a quoted value, followed by a lookahead for optional
     * whitespace and a comma or closing brace, so the separator itself is kept. Each {1} means
     * exactly one occurrence.
     */
    protected static String passwordPattern = "\"{1}PASSWORD\"{1}\\s*:{1}\\s*\"{1}.+\"{1}(?=\\s*[,}])";

    /**
     * Serializes a flat list of alternating keys and values into a JSON object: ["a", 1, "b",
     * true] gives {"a":"1","b":true}. A List value is written recursively as another key/value
     * object, never as a JSON array. A Boolean gives a bare literal, NullValue gives null and
     * JsonSerializable gives its own toJson text. Any other value, numbers included, is quoted
     * after escapeNonPrintable, and a Java null becomes the quoted text "null". Keys are written
     * as given, and escapeNonPrintable leaves quotes and backslashes alone, so callers pass SQL
     * through StringHelper.escape first. An empty list gives {}.
     */
    public static String toJsonObject(List data) throws SnowflakeException {
        // Keys and values must come in pairs
        if (data.size() % 2 != 0) {
            // An odd size would leave the last key without a value and make data.get(index + 1)
            // fail, so it is rejected before any output is built.
            throw new SnowflakeException("CoreException", "Invalid input data.");
        }
        
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{");

        int index = 0;
        while (index < data.size()) {
            // Each key must be a String; any other type fails this cast with a ClassCastException.
            String propertyName = (String) data.get(index);
            Object propertyValue = data.get(index + 1);
            
            // Handle different value types
            if (propertyValue instanceof List) {
                // Nested object
                jsonBuilder.append("\"")
                          .append(propertyName)
                          .append("\"")
                          .append(":")
                          .append(toJsonObject((List) propertyValue));
            } else if (propertyValue instanceof Boolean) {
                // Boolean value
                Boolean boolVal = (Boolean) propertyValue;
                jsonBuilder.append("\"")
                          .append(propertyName)
                          .append("\"")
                          .append(":")
                          .append(boolVal ? "true" : "false");
            } else if (propertyValue instanceof NullValue) {
                // Null value
                jsonBuilder.append("\"")
                          .append(propertyName)
                          .append("\"")
                          .append(":")
                          .append("null");
            } else if (propertyValue instanceof JsonSerializable) {
                // Serializable object
                jsonBuilder.append("\"")
                          .append(propertyName)
                          .append("\"")
                          .append(":")
                          .append(((JsonSerializable) propertyValue).toJson());
            } else {
                // Primitive value - needs escaping
                jsonBuilder.append("\"")
                          .append(propertyName)
                          .append("\"")
                          .append(":")
                          .append("\"")
                          .append(propertyValue != null ? 
                                 escapeNonPrintable(propertyValue.toString()) : 
                                 "null")
                          .append("\"");
            }
            
            // index moves in two steps. After this one it points at the value just written, so
            // index + 1 < size holds only when another key follows. With four items, after the
            // first pair index is 1 and 2 < 4 adds a comma. After the second pair index is 3 and 4
            // < 4 fails, so no trailing comma is written.
            index++;
            
            // Add comma separator between properties
            if (index + 1 < data.size()) {
                jsonBuilder.append(",");
            }
            
            index++;
        }
        
        jsonBuilder.append("}");
        return jsonBuilder.toString();
    }

    /**
     * Runs a query with describe-only mode off; executeQueryWithOptions decides between async
     * submission and a plain request with polling.
     */
    public static QueryResult executeQuery(
            String query,
            ConnectionProperties connProps,
            ArrayList bindValues,
            ArrayList statementParams,
            String bindStageUrl) throws Exception {
        return executeQueryWithOptions(
            query, connProps, bindValues, statementParams, 
            bindStageUrl, false, null);
    }

    /**
     * Entry point that honours the useasyncquery connection property. Both runners share the same
     * timeout, polling, recovery and result-parsing rules and differ only in how the query is
     * first submitted.
     */
    public static QueryResult executeQueryWithOptions(
            String query,
            ConnectionProperties connProps,
            ArrayList bindValues,
            ArrayList statementParams,
            String bindStageUrl,
            boolean isDescribeOnly,
            String describeOnlyJobId) throws Exception {
        // Check if async mode is enabled
        boolean useAsync = connProps.getBooleanProperty("useasyncquery", false);
        
        // The async runner submits with asyncExec true and gets only a query id back before
        // polling. The other runner sends a normal request and polls only while the reply still
        // holds data.getResultUrl.
        if (useAsync) {
            return runAsyncQuery(query, connProps, bindValues, statementParams, bindStageUrl, isDescribeOnly, describeOnlyJobId);
        } else {
            return runQueryWithRecovery(query, connProps, bindValues, statementParams, bindStageUrl, isDescribeOnly, describeOnlyJobId);
        }
    }

    /**
     * Used internally for statements without binds, such as the SHOW PARAMETERS lookup and the USE
     * statements replayed after a re-login. It never takes the async path, whatever useasyncquery
     * says.
     */
    public static QueryResult executeQuerySimple(String query, ConnectionProperties connProps) throws Exception {
        return runQuery(query, connProps, null, null, null);
    }

    /**
     * Same as runQueryWithRecovery with describe-only off. Like executeQuerySimple, it bypasses
     * the useasyncquery check.
     */
    public static QueryResult runQuery(String query, ConnectionProperties connProps, ArrayList bindValues,
                                         ArrayList statementParams, String bindStageUrl) throws Exception {
        return runQueryWithRecovery(query, connProps, bindValues, statementParams, bindStageUrl, false, null);
    }

    /**
     * Sends the query in a single request, then follows the reply. While the reply carries
     * data.getResultUrl the query is still running: the query id is stored for recovery, and the
     * result endpoint is polled every pollInterval until a reply without it arrives or the
     * deadline passes. If AttemptRecoveryAsyncQuery is set and the same text is still stored,
     * sending is skipped and the stored id is polled instead. The final reply is parsed into
     * column metadata and a CopyResult or ArrowResultSet.
     */
    public static QueryResult runQueryWithRecovery(String query, ConnectionProperties connProps,
                                                      ArrayList bindValues, ArrayList statementParams, 
                                                      String bindStageUrl, boolean enableDescribeOnly, 
                                                      String describeOnlyJobId) throws Exception {
        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = connProps.getProperty("url");
        
        // The url property must be non-empty, because charAt(length - 1) throws on an empty
        // string. A missing trailing slash is added so "queries/v1/query-request" can be appended
        // directly.
        if (baseUrl.charAt((baseUrl.length() - 1)) != '/') {
            baseUrl = (baseUrl + "/");
        }
        
        // Set up timeouts and polling interval
        int asyncTimeout = (connProps.getInt("asyncquerytimeout", 0));
        // asyncquerytimeout is in seconds; 30 gives 30000 ms and an expiration 30000 ms after
        // startTime. The default 0, or any negative value, leaves expirationTime at 0, which every
        // deadline check below reads as no limit.
        int actualTimeout = asyncTimeout * 1000;
        
        // Milliseconds to sleep before each poll of the result endpoint, 3000 by default. The
        // sleep always comes before the fetch, so the first status check happens one full interval
        // after the loop starts.
        int pollInterval = connProps.getInt("asyncqueryinterval", 3000);
        long expirationTime = 0;
        long startTime = System.currentTimeMillis();
        
        if (actualTimeout > 0) {
            expirationTime = (startTime + actualTimeout);
        }
        
        String requestPayload = null;
        String responseData = null;
        JsonPathReader jsonParser = new JsonPathReader();
        
        // Only a deadline check sets this to 1. The abort and the timeout exception happen after
        // the loops, and after the stored recovery state has been cleared.
        int timedOut = 0;
        
        // One UUID per call, used as the requestId query parameter and handed to CopyResult.
        // Polling requests get fresh ids from buildRequestUrl.
        String requestId = UUID.randomUUID().toString();
        
        String existingQueryId = connProps.getProperty("_currentAsyncQueryId");
        String existingQuery = connProps.getProperty("_currentAsyncQueryText");
        
        String resultFormat = null;
        String resultQueryId = null;
        
        // Recovery needs all three conditions: the flag on, a non-empty stored id, and stored text
        // equal to this query under case-sensitive String.equals. A stored id cleared to "" counts
        // as absent.
        if (connProps.getBooleanProperty("AttemptRecoveryAsyncQuery", false) && 
            !StringHelper.isNullOrEmpty(existingQueryId) && 
            query.equals(existingQuery)) {
            // Try to recover from existing async query
            do {
                if (expirationTime > 0 && System.currentTimeMillis() > expirationTime) {
                    timedOut = 1;
                    break;
                }
                // fetchQueryResult throws when the reply reports failure. This loop therefore ends
                // only on a successful code per isSuccessfulResponse, on timeout, or by exception.
                Thread.sleep(pollInterval);
                responseData = fetchQueryResult(existingQueryId, connProps);
            } while (!isSuccessfulResponse(existingQueryId, responseData));
        } else {
            // Fresh path: the URL becomes the base plus queries/v1/query-request?requestId= and
            // this call's UUID.
            urlBuilder.append(baseUrl).append("queries/v1/query-request").append("?");
            urlBuilder.append("requestId=").append(requestId);
            
            // Build and execute the query request
            ArrayList requestBody = buildFullRequestBody(
                false, 
                StringHelper.escape(query, false), 
                bindValues, 
                statementParams, 
                StringHelper.escape(bindStageUrl, false),
                enableDescribeOnly,
                describeOnlyJobId,
                isHttpTestModeEnabled(connProps));
            
            // The request goes through executeWithRetry, so credentials may be renewed and
            // retryable failures resent before the first reply is seen here.
            requestPayload = toJsonObject(requestBody);
            responseData = sendPostRequestDefault(urlBuilder.toString(), requestPayload, connProps);
            
            // Poll while the response still points to a pending result
            try {
                // Each pass first turns an error reply into a thrown exception, then asks
                // extractResultQueryId whether the query is still pending. Once a reply has no
                // data.getResultUrl the loop stops, and responseData holds the reply that is
                // parsed for results below.
                while (true) {
                    // Check for error response
                    Exception queryError = parseErrorResponse(responseData);
                    if (queryError != null) {
                        throw queryError;
                    }
                    
                    // Parse response for query ID
                    jsonParser.reset();
                    jsonParser.setConfig("StringProcessingOptions=3");
                    jsonParser.setInput(responseData);
                    jsonParser.setLoadFully(true);
                    jsonParser.parse();
                    
                    // existingQueryId is reused: from here on it holds the id of the pending
                    // query, which is also what abortQuery receives on timeout.
                    existingQueryId = extractResultQueryId(jsonParser);
                    
                    if (StringHelper.isNullOrEmpty(existingQueryId)) {
                        break;
                    }
                    
                    // Store query ID for potential recovery
                    connProps.setProperty("_currentAsyncQueryId", existingQueryId);
                    connProps.setProperty("_currentAsyncQueryText", query);
                    
                    // The deadline is checked after the id is stored and before the sleep, so a
                    // timed-out pass leaves existingQueryId pointing at the query to abort.
                    if (expirationTime > 0 && 
                        System.currentTimeMillis() > expirationTime) {
                        timedOut = 1;
                        break;
                    }
                    
                    Thread.sleep(pollInterval);
                    
                    responseData = fetchQueryResult(existingQueryId, connProps);
                }
            } catch (QueryInterruptedException interruptedEx) {
                throw interruptedEx;
            }
        }
        
        // Clear stored recovery state when it belonged to this query
        if (query.equals(connProps.getProperty("_currentAsyncQueryText"))) {
            // Cleared whenever the stored text matches this query, including on the timeout path
            // before abortQuery runs, so a timed-out query is not resumed by a later call. Empty
            // strings are stored rather than removing the keys; isNullOrEmpty treats them as
            // unset.
            connProps.setProperty("_currentAsyncQueryId", "");
            connProps.setProperty("_currentAsyncQueryText", "");
        }
        
        // Handle timeout
        if (timedOut != 0) {
            // The server query id goes into the abort body's requestId field. If the abort itself
            // throws, its exception replaces the timeout message.
            abortQuery(existingQueryId, query, connProps);
            throw new QueryException(StringHelper.format(
                "The asynchronous query '{0}' has expired. You can increase the timeout by setting the AsyncQueryTimeout connection property to a higher value.", 
                new String[] { query }));
        }
        
        // Parse successful response
        jsonParser.reset();
        // The reader is loaded again from responseData because the recovery branch never parsed
        // it, and the pending loop may have left the reader on another path.
        jsonParser.setConfig("StringProcessingOptions=3");
        jsonParser.setInput(responseData);
        jsonParser.setLoadFully(true);
        jsonParser.parse();
        
        // Extract metadata
        boolean jdbcTreatDecimalAsInt = connProps.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false);
        ColumnMetadata[] columns = parseRowTypes(jsonParser, 
                                                jdbcTreatDecimalAsInt, 
                                                connProps.getBooleanProperty("DowncastNumbers", true));
        
        jsonParser.setPath("$.data.queryResultFormat");
        resultFormat = jsonParser.getValue();
        
        jsonParser.setPath("$.data.queryId");
        resultQueryId = jsonParser.getValue();
        
        // Return appropriate result type based on format
        if (StringHelper.equalsIgnoreCase(resultFormat, "json")) {
            // MaxThreads defaults to 5. The loaded reader is handed to the result object as well,
            // instead of rows being extracted here.
            int maxThreads = connProps.getInt("MaxThreads", 5);
            return new CopyResult(
                requestId, jsonParser, columns, jdbcTreatDecimalAsInt, resultQueryId, maxThreads, connProps);
        } else if (StringHelper.equalsIgnoreCase(resultFormat, "arrow")) {
            // Arrow replies carry rows as base64 text in data.rowsetBase64, which is decoded to
            // bytes before the ArrowResultSet is built. Any format other than json or arrow
            // (compared case-insensitively), including a missing one, ends in the exception below.
            jsonParser.setPath("$.data.rowsetBase64");
            byte[] base64Data = StringHelper.base64Decode(jsonParser.getValue());
            int maxThreads = connProps.getInt("MaxThreads", 5);
            logResultReading(connProps, resultQueryId);
            return new ArrowResultSet(
                resultQueryId, requestId, maxThreads, base64Data, columns, jsonParser, connProps, jdbcTreatDecimalAsInt);
        } else {
            throw new SnowflakeException("CoreException", "Unknown result format");
        }
    }

    /**
     * Submits the query with asyncExec true through sendQueryRequestWithRetry, which returns only
     * a query id. The id and text are stored for recovery, and the result endpoint is polled until
     * isSuccessfulResponse accepts a reply or the deadline passes. When recovery applies, the
     * submit is skipped and the stored id is polled. Timeout handling and result parsing follow
     * the same rules as runQueryWithRecovery.
     */
    public static QueryResult runAsyncQuery(String query, ConnectionProperties connProps, ArrayList bindValues,
                                              ArrayList statementParams, String bindStageUrl, 
                                              boolean enableDescribeOnly, String describeOnlyJobId) throws Exception {
        // Similar to runQueryWithRecovery but always uses async mode
        String baseUrl = connProps.getProperty("url");
        
        if (baseUrl.charAt((baseUrl.length() - 1)) != '/') {
            baseUrl = (baseUrl + "/");
        }
        
        // Set up timeouts
        int asyncTimeout = connProps.getInt("asyncquerytimeout", 0);
        int actualTimeout = asyncTimeout * 1000;
        
        int pollInterval = connProps.getInt("asyncqueryinterval", 3000);
        long expirationTime = 0;
        long startTime = System.currentTimeMillis();
        
        if (actualTimeout > 0) {
            expirationTime = (startTime + actualTimeout);
        }
        
        String responseData = null;
        
        int timedOut = 0;
        String queryId = connProps.getProperty("_currentAsyncQueryId");
        String existingQuery = connProps.getProperty("_currentAsyncQueryText");
        
        // The negation of the recovery test. If the flag is off, no id is stored, or the stored
        // text differs from this query, the query is submitted anew.
        if (!connProps.getBooleanProperty("AttemptRecoveryAsyncQuery", false) ||
            StringHelper.isNullOrEmpty(queryId) ||
            !query.equals(existingQuery)) {
            
            // Execute the async query
            ArrayList asyncRequestBody = buildFullRequestBody(
                true, 
                StringHelper.escape(query, false), 
                bindValues, 
                statementParams, 
                StringHelper.escape(bindStageUrl, false),
                enableDescribeOnly,
                describeOnlyJobId,
                isHttpTestModeEnabled(connProps));
                
            String asyncPayload = toJsonObject(asyncRequestBody);
            // Renews credentials itself. After a retried send it may return an id found through
            // the monitoring endpoint rather than one read from a reply body.
            queryId = sendQueryRequestWithRetry(baseUrl, asyncPayload, connProps);
            // A null or empty id means the reply had no data.queryId, so there is nothing to poll.
            if (StringHelper.isNullOrEmpty(queryId)) {
                throw new QueryException(
                    StringHelper.format("The asynchronous query '{0}' execute failed.", 
                    new String[] { query }));
            }
            
            // Store query ID for recovery
            connProps.setProperty("_currentAsyncQueryId", queryId);
            connProps.setProperty("_currentAsyncQueryText", query);
            
            // Poll for completion
            try {
                // Each pass checks the deadline, sleeps pollInterval, then fetches. Error replies
                // throw from fetchQueryResult, so only success, timeout or an exception ends the
                // loop.
                do {
                    if (expirationTime > 0 && System.currentTimeMillis() > expirationTime) {
                        timedOut = 1;
                        break;
                    }
                    
                    Thread.sleep(pollInterval);
                    responseData = fetchQueryResult(queryId, connProps);
                } while (!isSuccessfulResponse(queryId, responseData));
            } catch (QueryInterruptedException ex) {
                throw ex;
            }
        } else {
            // Recovery path
            do {
                // Same loop as the fresh path, polling the stored id without submitting anything;
                // here the recovery state was written by an earlier call.
                if (expirationTime > 0 && System.currentTimeMillis() > expirationTime) {
                    timedOut = 1;
                    break;
                }
                
                Thread.sleep(pollInterval);
                responseData = fetchQueryResult(queryId, connProps);
            } while (!isSuccessfulResponse(queryId, responseData));
        }
        
        // Clear stored recovery state when it belonged to this query
        if (query.equals(connProps.getProperty("_currentAsyncQueryText"))) {
            connProps.setProperty("_currentAsyncQueryId", "");
            connProps.setProperty("_currentAsyncQueryText", "");
        }
        
        // Handle timeout
        if (timedOut != 0) {
            abortQuery(queryId, query, connProps);
            throw new QueryException(StringHelper.format(
                "The asynchronous query '{0}' has expired. You can increase the timeout by setting the AsyncQueryTimeout connection property to a higher value.", 
                new String[] { query }));
        }
        
        // Parse and return result (similar to runQueryWithRecovery)
        JsonPathReader jsonParser = new JsonPathReader();
        // responseData is the last successful poll reply, which must hold data.rowtype and
        // data.queryResultFormat for the steps below.
        jsonParser.reset();
        jsonParser.setConfig("StringProcessingOptions=3");
        jsonParser.setInput(responseData);
        jsonParser.setLoadFully(true);
        jsonParser.parse();
        
        boolean jdbcTreatDecimalAsInt = connProps.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false);
        ColumnMetadata[] columns = parseRowTypes(jsonParser, 
                                                jdbcTreatDecimalAsInt, 
                                                connProps.getBooleanProperty("DowncastNumbers", true));
        
        jsonParser.setPath("$.data.queryResultFormat");
        String resultFormat = jsonParser.getValue();
        jsonParser.setPath("$.data.queryId");
        String resultQueryId = jsonParser.getValue();
        
        if (StringHelper.equalsIgnoreCase(resultFormat, "json")) {
            int maxThreads = connProps.getInt("MaxThreads", 5);
            return new CopyResult(
                queryId, jsonParser, columns, jdbcTreatDecimalAsInt, resultQueryId, maxThreads, connProps);
        } else if (StringHelper.equalsIgnoreCase(resultFormat, "arrow")) {
            jsonParser.setPath("$.data.rowsetBase64");
            byte[] base64Data = StringHelper.base64Decode(jsonParser.getValue());
            int maxThreads = connProps.getInt("MaxThreads", 5);
            logResultReading(connProps, resultQueryId);
            // The first id is the one read from the final reply; the second is the id returned at
            // submission.
            return new ArrowResultSet(
                resultQueryId, queryId, maxThreads, base64Data, columns, jsonParser, connProps, jdbcTreatDecimalAsInt);
        } else {
            throw new SnowflakeException("CoreException", "Unknown result format");
        }
    }

    /**
     * Sends the query once with no binds, not async and not describe-only, and returns
     * data.queryId from the first reply. It does no polling and no result parsing. An error reply
     * is thrown instead of returned.
     */
    public static String submitQueryForQueryId(String query, ConnectionProperties connProps) throws Exception {
        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = connProps.getProperty("url");
        
        if (baseUrl.charAt((baseUrl.length() - 1)) != '/') {
            baseUrl = (baseUrl + "/");
        }
        
        String requestId = UUID.randomUUID().toString();
        urlBuilder.append(baseUrl).append("queries/v1/query-request").append("?");
        urlBuilder.append("requestId=").append(requestId);
        
        // In HTTP test mode the fixedSequenceId flag sends sequenceId 1, so the body does not
        // depend on how many requests came before.
        ArrayList body = buildRequestBody(
            StringHelper.escape(query, false), null, isHttpTestModeEnabled(connProps));
        String requestPayload = toJsonObject(body);
        
        JsonPathReader jsonParser = new JsonPathReader();
        String responseData = sendPostRequestDefault(
            urlBuilder.toString(), requestPayload, connProps);
            
        Exception error = parseErrorResponse(responseData);
        if (error != null) {
            throw error;
        } else {
            jsonParser.setConfig("StringProcessingOptions=3");
            jsonParser.setInput(responseData);
            jsonParser.setLoadFully(true);
            jsonParser.parse();
            jsonParser.setPath("$.data.queryId");
            return jsonParser.getValue();
        }
    }

    /**
     * Joins the url property and an endpoint with one slash and adds a fresh requestId. With url
     * "B/" and endpoint "/queries/Q/result", the trailing slash is removed and the endpoint
     * appended as is, giving "B/queries/Q/result?requestId=" plus a UUID. An endpoint without a
     * leading slash gets one. Both the endpoint and the url property must be non-empty, since a
     * character is read from each.
     */
    public static String buildRequestUrl(ConnectionProperties connProps, String endpoint) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(connProps.getProperty("url"));
        
        if (urlBuilder.charAt((urlBuilder.length() - 1)) == '/') {
            urlBuilder.deleteCharAt((urlBuilder.length() - 1));
        }
        
        String requestId = UUID.randomUUID().toString();
        
        if (endpoint.charAt(0) != '/') {
            urlBuilder.append("/").append(endpoint).append("?").append("requestId=").append(requestId);
        } else {
            urlBuilder.append(endpoint).append("?").append("requestId=").append(requestId);
        }
        
        return urlBuilder.toString();
    }

    /**
     * Logs at level 3, only when the connection has a logger; it is called just before an
     * ArrowResultSet is built.
     */
    private static void logResultReading(ConnectionProperties connProps, String queryId) {
        SFLogger logger = connProps.getLogger();
        if (logger != null) {
            logger.log(3, 
                     LogCategory.PROVIDER.forName(
                         "Snowflake"), 
                     "Reading results for query: " + queryId);
        }
    }

    /**
     * Shortest form: no statement parameters, no bind stage, not async, not describe-only.
     */
    public static ArrayList buildRequestBody(
        String query, 
        ArrayList bindValues, 
        boolean fixedSequenceId) {
        return buildRequestBodyWithParams(
            query, bindValues, null, null, fixedSequenceId);
    }

    /**
     * Adds statement parameters and a bind stage URL; the request stays synchronous.
     */
    public static ArrayList buildRequestBodyWithParams(
                String query, 
                ArrayList bindValues, 
                ArrayList statementParams, 
                String bindStageUrl, 
                boolean fixedSequenceId) {
        return buildRequestBodyWithBindStage(
            false, query, bindValues, statementParams, bindStageUrl, fixedSequenceId);
    }

    /**
     * Adds the async flag; describe-only stays off.
     */
    public static ArrayList buildRequestBodyWithBindStage(
                boolean asyncExec, 
                String query, 
                ArrayList bindValues, 
                ArrayList statementParams, 
                String bindStageUrl, 
                boolean fixedSequenceId) {
        return buildFullRequestBody(
            asyncExec, query, bindValues, statementParams, bindStageUrl, false, null, fixedSequenceId);
    }

    /**
     * Builds the flat key/value list that toJsonObject turns into the query request body, always
     * in this order: optional bindStage, bindings, parameters, describedJobId, describeOnly,
     * sqlText, sequenceId, asyncExec. The statementParams list passed in is modified in place.
     * query_timeout 0 is appended to it, plus NEW_SQL_FORMAT True when a bind stage is given, so
     * passing the same list to two calls appends them twice. Query text and bind stage are used as
     * given; callers escape them first.
     */
    public static ArrayList buildFullRequestBody(
            boolean asyncExec,
            String query,
            ArrayList bindValues,
            ArrayList statementParams,
            String bindStageUrl,
            boolean enableDescribeOnly,
            String describeOnlyJobId,
            boolean fixedSequenceId) {
        ArrayList requestBody = new ArrayList();
        
        // Add default statement parameters
        if (statementParams == null) {
            // A new list is made when none is passed, so the parameters entry is always a JSON
            // object, at least {"query_timeout":"0"}.
            statementParams = new ArrayList();
        }
        
        statementParams.add("query_timeout");
        statementParams.add("0");
        
        // Add bind stage if provided
        if (!StringHelper.isNullOrEmpty(bindStageUrl)) {
            // Bind-stage requests also get NEW_SQL_FORMAT True among the statement parameters;
            // without a stage, neither entry is written.
            statementParams.add("NEW_SQL_FORMAT");
            statementParams.add("True");
            
            requestBody.add("bindStage");
            requestBody.add(bindStageUrl);
        }
        
        // Add bindings
        requestBody.add("bindings");
        if (bindValues == null) {
            // NullValue makes toJsonObject write a bare null; a plain Java null would be written
            // as the quoted string "null".
            requestBody.add(new NullValue());
        } else {
            requestBody.add(bindValues);
        }
        
        // Add parameters
        requestBody.add("parameters");
        // Serialized as a nested object, because toJsonObject treats any List value as key/value
        // pairs.
        requestBody.add(statementParams);
        
        // Add describe only settings
        requestBody.add("describedJobId");
        if (StringHelper.isNullOrEmpty(describeOnlyJobId)) {
            requestBody.add(new NullValue());
        } else {
            requestBody.add(describeOnlyJobId);
        }
        
        requestBody.add("describeOnly");
        // Stored as a String, so toJsonObject writes "True" or "False" quoted. asyncExec below is
        // autoboxed to Boolean and written as a bare true or false.
        requestBody.add(enableDescribeOnly ? "True" : "False");
        
        // Add SQL text
        requestBody.add("sqlText");
        requestBody.add(query);
        
        // Add sequence ID
        requestBody.add("sequenceId");
        if (fixedSequenceId) {
            // Either way toJsonObject quotes the number, since Integer and Long both fall to its
            // string branch.
            requestBody.add(1);
        } else {
            requestBody.add(sequenceCounter.incrementAndGet());
        }
        
        // Add async flag
        requestBody.add("asyncExec");
        requestBody.add(asyncExec);
        
        return requestBody;
    }

  
    /**
     * GET with the content type used by all query endpoints here, retried and authenticated
     * through executeWithRetry.
     */
    public static String sendGetRequestDefault(String url, ConnectionProperties connProps) throws Exception {
        return sendGetRequest(url, "application/snowflake", connProps);
    }

    /**
     * Builds a GET request and runs it through executeWithRetry, which renews credentials and
     * swaps the Basic header for the session token when one is stored. A null or empty contentType
     * leaves the header unset, as fetchQueryStatus relies on. An empty string is logged as the
     * request text, since a GET has no body.
     */
    public static String sendGetRequest(String url, String contentType, ConnectionProperties connProps) throws Exception {
        // Set up client info
        LoginParameters loginParams = ConfigFactory.createParameters();
        ClientInfoPopulator.populate(loginParams, connProps);
        
        logRequestText("", connProps);
        
        // Check HTTP test mode
        boolean isHttpTestMode = isHttpTestModeEnabled(connProps);
        
        HttpRequestBuilder reqBuilder = new HttpRequestBuilder(loginParams, connProps.getLogger());
        reqBuilder.setUrl(url);
        reqBuilder.setAccept("application/json");
        // Basic is a placeholder, replaced in executeWithRetry when a session token is stored.
        reqBuilder.setAuthorization("Basic");
        reqBuilder.setKeepAlive(true);
        reqBuilder.setLogger(connProps.getLogger());
        
        if (!isHttpTestMode) {
            // The gzip Content-encoding header is added even though executeWithRetry never sets a
            // body for GET.
            reqBuilder.addHeader("Content-encoding", "gzip");
        }
        
        if (!StringHelper.isNullOrEmpty(contentType)) {
            reqBuilder.setContentType(contentType);
        }
        
        return executeWithRetry("GET", reqBuilder, null, connProps);
    }

    public static String sendPostRequestDefault(String url, String body, ConnectionProperties connProps) throws Exception {
        return sendPostRequest(url, body, "application/snowflake", connProps);  
    }

    /**
     * Submits a query request with its own retry loop. Every attempt gets a new requestId, but all
     * attempts share one request_guid. Before each retry, fetchQueryStatus asks the monitoring
     * endpoint whether the previous attempt already reached the server; if so, that query id is
     * returned without resending. Otherwise the method returns data.queryId from the successful
     * reply, or null when the reply has none.
     */
    public static String sendQueryRequestWithRetry(String baseUrl,String payload,ConnectionProperties connProps) throws Exception {
        // Renewal happens before the session token is read below, so the header carries the
        // renewed token. It is not repeated between retries.
        renewCredentialsIfNeeded(connProps);
        
        String responseData = null;
        String queryId = null;
        Exception lastException = null;
        
        // Set up retry configuration
        int retryDelay = RetryConfig.getRetryDelay(connProps);
        int maxRetries = RetryConfig.getMaxRetries(connProps);
        
        boolean isHttpTestMode = isHttpTestModeEnabled(connProps);
        
        // Set up HTTP builder
        LoginParameters loginParams = ConfigFactory.createParameters();
        ClientInfoPopulator.populate(loginParams, connProps);
        
        HttpRequestBuilder reqBuilder = new HttpRequestBuilder(loginParams, connProps.getLogger());
        reqBuilder.setAccept("application/json");
        reqBuilder.setAuthorization("Basic");
        reqBuilder.setContentType("application/snowflake");
        reqBuilder.setKeepAlive(true);
        reqBuilder.setLogger(connProps.getLogger());
        
        maskSecretHeaders(reqBuilder);
        
        if(!isHttpTestMode) {
            reqBuilder.addHeader("Content-encoding", "gzip");    
        }
        
        // Overrides the Basic placeholder whenever a session token is stored.
        String sessionToken = connProps.getProperty("_persist_sessiontoken");
        if(!StringHelper.isNullOrEmpty(sessionToken)) {
            reqBuilder.setAuthorization("Snowflake Token=\"" + sessionToken + "\"");    
        }
        
        String requestId = null;
        String requestGuid = UUID.randomUUID().toString();
        int attemptNumber = 0;
        
        // Retry loop
        while (true) {
            // After a retry, check whether the previous attempt was already registered
            if(null != requestId && !StringHelper.isNullOrEmpty(queryId = fetchQueryStatus(requestGuid, requestId, connProps))) {
                responseData = null;
                break;
            }
            // A fresh requestId per attempt lets fetchQueryStatus tell which attempt a query on
            // the server came from.
            requestId = UUID.randomUUID().toString();
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(baseUrl).append("queries/v1/query-request").append("?");
            urlBuilder.append("requestId=").append(requestId).append("&").append("request_guid=").append(requestGuid);
            
            reqBuilder.setUrl(urlBuilder.toString());
            
            try {
                attemptNumber++;
                // A new HttpRequest is made from the shared builder on every attempt, and the body
                // is set again, gzipped unless in HTTP test mode.
                HttpRequest httpRequest = new HttpRequest(reqBuilder);
                if(isHttpTestMode) {
                    httpRequest.setBody(StringHelper.toBytes(payload));
                } else {
                    httpRequest.setBody(gzipCompress(payload));
                }
                
                responseData = new HttpExecutor().post(httpRequest);
                lastException = null;
            } catch (SnowflakeException ex) {
                // The failure counts as retryable if the exception is a
                // RetryableSnowflakeException or has one in its cause chain; the walk takes the
                // first one found. Any other SnowflakeException is rethrown at once.
                RetryableSnowflakeException retryEx = null;
                
                if(ex instanceof RetryableSnowflakeException) {
                    retryEx = (RetryableSnowflakeException) ex;
                } else if(StringHelper.hasCause(
                    ex, RetryableSnowflakeException.class)) {
                    
                    Throwable cause = ex.getCause();
                    while(cause != null) {
                        if(cause instanceof RetryableSnowflakeException) {
                            retryEx = (RetryableSnowflakeException) cause;
                            break;
                        } else {
                            cause = cause.getCause();
                        }
                    }
                }
                
                if(null == retryEx) {
                    throw ex;
                }
                // attemptNumber is counted before the send. With maxRetries 2, failures on
                // attempts 1 and 2 are retried and a third failure ends the loop, so at most three
                // sends happen.
                if(attemptNumber <= maxRetries) {
                    if(retryEx.getRetryDelay()>0) {
                        retryDelay = retryEx.getRetryDelay();
                    }
                    if(null!= connProps.getLogger()) {
                        connProps.getLogger().log(1, 
                        LogCategory.PROVIDER.forName("Snowflake"), 
                        StringHelper.format(
                            "Retrying the request attempt number [{0}] after finding error: {1}", 
                            attemptNumber, 
                            StringHelper.errorMessage(retryEx)));
                    }
                    try {
                        // If the sleep is interrupted, the loop still continues, starting the next
                        // attempt without waiting out the rest of the delay. Thread.sleep clears
                        // the interrupt status when it throws.
                        Thread.sleep(retryDelay);
                        continue;
                    } catch (InterruptedException intEx) {
                        continue;
                    }
                }
                // Once retries are used up, the retryable exception is kept and thrown after the
                // loop.
                lastException = retryEx;
            } catch (Exception e) {
                // For any other exceptions, do not retry
                lastException = e;
            }
            // Reached after a successful send or a recorded failure; only the retry path above
            // loops again.
            break;
        }
        
        if (lastException != null) {
            throw lastException;
        }
        if(responseData != null) {
            // Skipped when the lookup above already found the query id.
            queryId = extractQueryIdFromResponse(responseData);
        }
        
        return queryId;
    }

    /**
     * Generic POST: the body is logged with passwords masked, then sent through executeWithRetry,
     * which renews credentials, sets the session token and retries retryable failures.
     */
    public static String sendPostRequest(String url, String body, String contentType, 
            ConnectionProperties connProps) throws Exception {
        
        LoginParameters loginParams = ConfigFactory.createParameters();
        ClientInfoPopulator.populate(loginParams, connProps);
        
        // Logged as plain text before executeWithRetry compresses it.
        logRequestText(body, connProps);
        
        boolean isHttpTestMode = isHttpTestModeEnabled(connProps);
        
        HttpRequestBuilder reqBuilder = new HttpRequestBuilder(loginParams, connProps.getLogger());
        reqBuilder.setUrl(url);
        reqBuilder.setAccept("application/json");
        reqBuilder.setAuthorization("Basic");
        reqBuilder.setContentType(contentType);
        reqBuilder.setKeepAlive(true);
        reqBuilder.setLogger(connProps.getLogger());
        
        maskSecretHeaders(reqBuilder);
        
        if (!isHttpTestMode) {
            reqBuilder.addHeader("Content-encoding", "gzip");
        }
        
        return executeWithRetry("POST", reqBuilder, body, connProps);
    }

    /**
     * Renews credentials first, then sends a single attempt authorized with the given token
     * instead of the stored session token.
     */
    public static String sendPostRequestWithCredentials(String url, String body, String contentType, 
            String sessionToken, ConnectionProperties connProps) throws Exception {
        renewCredentialsIfNeeded(connProps);
        return sendPostRequestWithToken(url, body, contentType, sessionToken, connProps);
    }

    /**
     * One POST with no renewal and no retry, authorized with the token passed in.
     * renewSessionTokens calls it with the master token, so it must not call
     * renewCredentialsIfNeeded, which would lead back into renewSessionTokens.
     */
    public static String sendPostRequestWithToken(String url, String body, String contentType, 
            String sessionToken, ConnectionProperties connProps) throws Exception {
        LoginParameters loginParams = ConfigFactory.createParameters();
        ClientInfoPopulator.populate(loginParams, connProps);
        
        logRequestText(body, connProps);
        
        boolean isHttpTestMode = isHttpTestModeEnabled(connProps);
        
        HttpRequestBuilder reqBuilder = new HttpRequestBuilder(loginParams, connProps.getLogger());
        reqBuilder.setUrl(url);
        reqBuilder.setAccept("application/json");
        reqBuilder.setAuthorization("Basic");
        reqBuilder.setContentType(contentType);
        reqBuilder.setKeepAlive(true);
        reqBuilder.setLogger(connProps.getLogger());
        
        if (!isHttpTestMode) {
            reqBuilder.addHeader("Content-encoding", "gzip");
        }
        
        if (!StringHelper.isNullOrEmpty(sessionToken)) {
            reqBuilder.setAuthorization("Snowflake Token=\"" + sessionToken + "\"");
        }
        
        maskSecretHeaders(reqBuilder);
        
        // The request and executor are created once, so the catch below can read the executor's
        // last response.
        HttpRequest httpRequest = new HttpRequest(reqBuilder);
        HttpExecutor httpExecutor = new HttpExecutor();
        
        try {
            if (isHttpTestMode) {
                httpRequest.setBody(StringHelper.toBytes(body));
            } else {
                httpRequest.setBody(gzipCompress(body));
            }
            
            return httpExecutor.post(httpRequest);
        } catch (SnowflakeException ex) {
            // If the body of the failed response reports a server error, that error is thrown in
            // place of the transport exception.
            Exception error = parseErrorResponse(httpExecutor.getLastResponse());
            if (error != null) {
                throw error;
            }
            throw ex;
        }
    }

    /**
     * Turns a reply body into an exception without throwing it, or returns null when success is
     * true. A reply without a success field throws QueryException("Invalid response") directly.
     * Codes 390110 to 390115 give AuthenticationException and 390104 gives
     * SessionExpiredException. Code 605 gives null when suppressEx is set, as abortQuery does, and
     * otherwise a QueryException carrying only the message. Every other code gives a
     * QueryException with the numeric code.
     */
    public static Exception parseErrorResponseOrSuppress(String responseData, boolean suppressEx) throws Exception {
        JsonPathReader jsonParser = new JsonPathReader();
        jsonParser.setConfig("StringProcessingOptions=3");
        jsonParser.setInput(responseData);
        jsonParser.setLoadFully(true);
        jsonParser.parse();
        
        String successPath = "/json/success";
        if (!jsonParser.hasPath(successPath)) {
            throw new QueryException("Invalid response");
        }
        
        jsonParser.setPath(successPath);
        Exception error = null;
        
        // Parsed with a default of false, so a success value that is not a recognizable boolean
        // counts as failure.
        if (!StringHelper.toBoolean(jsonParser.getValue(), false)) {
            jsonParser.setPath("/json/code");
            String errorCode = jsonParser.getValue();
            
            jsonParser.setPath("/json/message");
            String errorMessage = jsonParser.getValue();
            
            // Parsed with default 0 only for the comparisons. A non-numeric code such as "abc"
            // matches none of them and reaches the last branch, where it is parsed again with
            // default -1.
            int code = StringHelper.parseInt(errorCode, 0);
            
            if (code == 390110 || code == 390111 || code == 390112 || 
                code == 390113 || code == 390114 || code == 390115) {
                error = new AuthenticationException(errorCode, errorMessage);
            } else if (code == 390104) {
                error = new SessionExpiredException(errorCode, errorMessage);
            } else if (code == 605) {
                error = suppressEx ? null : new QueryException(errorMessage);
            } else {
                error = new QueryException(StringHelper.parseInt(errorCode, -1), errorMessage);
            }
        }
        
        return error;
    }

    public static Exception parseErrorResponse(String responseData) throws Exception {
        return parseErrorResponseOrSuppress(responseData, false);
    }

    /**
     * True only when the reply has a top-level code that is the literal null or parses to 0, which
     * the pollers read as finished. A reply without a code counts as not finished. Because
     * parseInt falls back to 0, a non-numeric code counts as finished.
     */
    public static boolean isSuccessfulResponse(String queryId, String responseData) throws Exception {
        JsonPathReader jsonParser = new JsonPathReader();
        jsonParser.setConfig("StringProcessingOptions=3");
        jsonParser.setInput(responseData);
        jsonParser.setLoadFully(true);
        jsonParser.parse();
        
        boolean isSuccessful = false;
        
        if (jsonParser.hasPath("$.code")) {
            jsonParser.setPath("$.code");
            String code = jsonParser.getValue();
            
            if (StringHelper.equalsIgnoreCase(code, "null") || StringHelper.parseInt(code, 0) == 0) {
                isSuccessful = true;
            }
        }
        
        return isSuccessful;
    }

    /**
     * The presence of data.getResultUrl marks a reply as still pending, and only then is
     * data.queryId returned. Otherwise the null return ends the polling loop in
     * runQueryWithRecovery.
     */
    public static String extractResultQueryId(JsonPathReader jsonParser) throws Exception {
        if (jsonParser.hasPath("$.data.getResultUrl")) {
            jsonParser.setPath("$.data.queryId");
            return jsonParser.getValue();
        }
        return null;
    }

    /**
     * Reads data.queryId from a raw reply, or returns null when the path is absent; used on the
     * reply to an async submission.
     */
    public static String extractQueryIdFromResponse(String responseData) throws Exception {
        JsonPathReader jsonParser = new JsonPathReader();
        jsonParser.setConfig("StringProcessingOptions=3");
        jsonParser.setInput(responseData);
        jsonParser.setLoadFully(true);
        jsonParser.parse();
        
        String queryIdPath = "$.data.queryId";
        if (jsonParser.hasPath(queryIdPath)) {
            jsonParser.setPath(queryIdPath);
            return jsonParser.getValue();
        }
        return null;
    }

    /**
     * Asks the server to abort a running query. The first argument, a query id in both callers,
     * goes into the body's requestId field next to the escaped SQL text. Errors are parsed with
     * suppressEx set, so a reply with code 605 is not thrown, while any other error is. Success is
     * logged at level 2 under the connection id.
     */
    public static void abortQuery(String requestId, String query, ConnectionProperties connProps) throws Exception {
        ClientInfoPopulator.populate(ConfigFactory.createParameters(), connProps);
        // Build the abort URL
        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = connProps.getProperty("url");
        
        if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
            baseUrl = baseUrl + "/";
        }
        
        urlBuilder.append(baseUrl)
                  .append("queries/v1/abort-request")
                  .append("?");
        
        urlBuilder.append("requestId=")
                  .append(UUID.randomUUID().toString());
        
        // Build abort request body
        ArrayList abortRequest = new ArrayList();
        abortRequest.add("sqlText");
        abortRequest.add(StringHelper.escape(query, false));
        abortRequest.add("requestId");
        abortRequest.add(requestId);
        
        String abortPayload = toJsonObject(abortRequest);

        String responseBody = sendPostRequestDefault(
            urlBuilder.toString(), abortPayload, connProps);
            
        Exception error = parseErrorResponseOrSuppress(responseBody, true);
        if (error != null) {
            throw error;
        }
        
        if (connProps.getLogger() != null) {
            connProps.getLogger().log(2,
                LogCategory.CONNECTION.forConnection(connProps.getConnectionId()), 
                StringHelper.format(
                    "Query '{0}' has canceled.", 
                    new String[] { query }));
        }
    }

    public static ColumnMetadata[] parseRowTypes(JsonPathReader jsonParser, 
                                                 boolean jdbcTreatDecimalAsInt, 
                                                 boolean downcastNumbers) throws Exception {
        jsonParser.setPath("/json/data/rowtype/");
        // The child count of data.rowtype fixes how many columns are built; an empty rowtype gives
        // an empty array.
        int columnCount = jsonParser.getChildCount();
        
        List<ColumnMetadata> columnMetadataList = new ArrayList();
        String pathFmt = "$.data.rowtype[{0}].{1}";
        
        int i = 0;
        while (i < columnCount) {
            ColumnMetadataBuilder colMetadata = new ColumnMetadataBuilder();
            
            // Extract column name
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Name" }));
            // Name, Database, Schema and Table go through unescapeDoubledQuotes, which collapses
            // doubled quotes and strips one pair of outer quotes. Collation and Type are kept as
            // read.
            colMetadata.columnName = unescapeDoubledQuotes(jsonParser.getValue());
            
            // Extract database
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Database" }));
            colMetadata.catalogName = unescapeDoubledQuotes(jsonParser.getValue());
            
            // Extract schema
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Schema" }));
            colMetadata.schemaName = unescapeDoubledQuotes(jsonParser.getValue());
            
            // Extract table
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Table" }));
            colMetadata.tableName = unescapeDoubledQuotes(jsonParser.getValue());
            
            // Extract collation
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Collation" }));
            colMetadata.collation = jsonParser.getValue();
            
            // Extract byte length
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "ByteLength" }));
            String byteLengthStr = jsonParser.getValue();
            if (!(StringHelper.isNullOrEmpty(byteLengthStr)) && 
                !StringHelper.equalsIgnoreCase(byteLengthStr, "null")) {
                // Each numeric field is set only when present and not the literal null; otherwise
                // the builder's default stays. An unparseable number becomes 0.
                colMetadata.byteLength = StringHelper.parseInt(byteLengthStr, 0);
            }
            
            // Extract scale
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Scale" }));
            String scaleStr = jsonParser.getValue();
            if (!(StringHelper.isNullOrEmpty(scaleStr)) && 
                !StringHelper.equalsIgnoreCase(scaleStr, "null")) {
                colMetadata.scale = StringHelper.parseInt(scaleStr, 0);
            }
            
            // Extract precision
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Precision" }));
            String precisionStr = jsonParser.getValue();
            if (!(StringHelper.isNullOrEmpty(precisionStr)) && 
                !StringHelper.equalsIgnoreCase(precisionStr, "null")) {
                colMetadata.precision = StringHelper.parseInt(precisionStr, 0);
            }
            
            // Extract type
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Type" }));
            colMetadata.typeName = jsonParser.getValue();
            
            // Extract nullable
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Nullable" }));
            String nullableStr = jsonParser.getValue();
            if (!(StringHelper.isNullOrEmpty(nullableStr)) && 
                !StringHelper.equalsIgnoreCase(nullableStr, "null")) {
                // Text that is not a recognizable boolean is read as nullable.
                colMetadata.nullable = StringHelper.toBoolean(nullableStr, true);
            }
            
            // Extract length
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "Length" }));
            String lengthStr = jsonParser.getValue();
            if (!(StringHelper.isNullOrEmpty(lengthStr)) && 
                !StringHelper.equalsIgnoreCase(lengthStr, "null")) {
                colMetadata.length = StringHelper.parseInt(lengthStr, 0);
            }
            
            // Build the column metadata
            columnMetadataList.add(colMetadata.build(
                i, jdbcTreatDecimalAsInt, downcastNumbers));
            
            i++;
        }
        
        // The array is sized to columnCount, which matches the list size after the loop.
        return columnMetadataList.toArray(new ColumnMetadata[columnCount]);
    }

    /**
     * Reads the chunk list of a result reply into ChunkInfo objects in server order; a reply
     * without data.chunks gives an empty list. rowCount and both sizes become 0 when missing or
     * unparseable.
     */
    public static List<ChunkInfo> parseChunkInfos(JsonPathReader jsonParser) throws Exception {
        List chunkInfos = new ArrayList();
        if (!jsonParser.hasPath("/json/data/chunks")) {
            return chunkInfos;
        }
        
        jsonParser.setPath("/json/data/chunks");
        int chunkNum = jsonParser.getChildCount();
        String pathFmt = "$.data.chunks[{0}].{1}";
        
        int i = 0;
        while (i < chunkNum) {
            ChunkInfo chunkInfo = new ChunkInfo(i);
            
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "url" }));
            chunkInfo.url = jsonParser.getValue();
            
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "rowCount" }));
            chunkInfo.rowCount = StringHelper.parseInt(jsonParser.getValue(), 0);
            
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "compressedSize" }));
            chunkInfo.compressedSize = StringHelper.parseInt(jsonParser.getValue(), 0);
            
            jsonParser.setPath(
                StringHelper.format(pathFmt, new String[] { i + "", "uncompressedSize" }));
            chunkInfo.uncompressedSize = StringHelper.parseInt(jsonParser.getValue(), 0);
            
            chunkInfo.index = i;
            chunkInfos.add(chunkInfo);
            i++;
        }
        
        return chunkInfos;
    }

    /**
     * Collects data.chunkHeaders as name/value pairs. A missing section gives an empty table, and
     * a repeated name keeps the last value. getValue must not return null here, since Hashtable
     * rejects null values.
     */
    public static Hashtable<String, String> parseChunkHeaders(JsonPathReader jsonParser) throws Exception {
        Hashtable headers = new Hashtable();
        if (!jsonParser.hasPath("/json/data/chunkHeaders")) {
            return headers;
        }
        
        jsonParser.setPath("/json/data/chunkHeaders");
        int headerCount = jsonParser.getChildCount();
        
        int i = 0;
        while (i < headerCount) {
            // The path is reset to the parent on each pass, because the previous pass moved the
            // reader to a child path and the child name is read relative to the path that is set.
            jsonParser.setPath("/json/data/chunkHeaders");
            String headerName = jsonParser.getChildName(i);
            
            jsonParser.setPath("/json/data/chunkHeaders/" + headerName);
            headers.put(headerName, jsonParser.getValue());
            i++;
        }
        
        return headers;
    }

    /**
     * Maps a server column type name to a java.sql.Types code, testing branches in order so the
     * first match wins. Numeric types with scale 0 become integers only when jdbcTreatDecimalAsInt
     * is set. With downcastNumbers, precision up to 4 gives SMALLINT, up to 9 INTEGER, up to 18
     * BIGINT and anything larger DECIMAL; without it, they are always BIGINT. So NUMBER(10,0) with
     * both flags gives BIGINT, and NUMBER(10,2) gives DECIMAL. Anything unrecognized, like OBJECT,
     * VARIANT and ARRAY, becomes VARCHAR.
     */
    public static int mapSnowflakeTypeToJdbc(String type, int precision, int scale, boolean jdbcTreatDecimalAsInt, boolean downcastNumbers) {
        String standardizedType = StringHelper.normalize(type);
        int jdbcType;
        
        if (StringHelper.matchesTypeName(standardizedType, "NUMBER") || StringHelper.matchesTypeName(standardizedType, "NUMERIC") || 
            StringHelper.matchesTypeName(standardizedType, "DECIMAL") || StringHelper.equalsIgnoreCase(standardizedType, "FIXED")) {
            if (scale == 0 && jdbcTreatDecimalAsInt) {
                if (downcastNumbers) {
                    if (precision <= 4) {
                        jdbcType = Types.SMALLINT;
                    } else if (precision <= 9) {
                        jdbcType = Types.INTEGER;
                    } else if (precision <= 18) {
                        jdbcType = Types.BIGINT;
                    } else {
                        jdbcType = Types.DECIMAL;
                    }
                } else {
                    jdbcType = Types.BIGINT;
                }
            } else {
                jdbcType = Types.DECIMAL;
            }
        } else if (StringHelper.matchesTypeName(standardizedType, "INT") || StringHelper.matchesTypeName(standardizedType, "INTEGER")) {
            jdbcType = Types.INTEGER;
        } else if (StringHelper.matchesTypeName(standardizedType, "BIGINT")) {
            jdbcType = Types.BIGINT;
        } else if (StringHelper.matchesTypeName(standardizedType, "SMALLINT")) {
            jdbcType = Types.SMALLINT;
        } else if (StringHelper.startsWith(standardizedType, "FLOAT", true) || 
                  StringHelper.startsWith(standardizedType, "DOUBLE", true) || 
                  StringHelper.equalsIgnoreCase(standardizedType, "REAL")) {
            // FLOAT and DOUBLE are matched by prefix, so names that only start with them land here
            // too; REAL must match exactly.
            jdbcType = Types.DOUBLE;
        } else if (StringHelper.matchesTypeName(standardizedType, "VARCHAR") || StringHelper.matchesTypeName(standardizedType, "STRING") || 
                  StringHelper.matchesTypeName(standardizedType, "TEXT")) {
            jdbcType = Types.VARCHAR;
        } else if (StringHelper.matchesTypeName(standardizedType, "CHAR") || StringHelper.matchesTypeName(standardizedType, "CHARACTER")) {
            jdbcType = Types.VARCHAR;
        } else if (StringHelper.matchesTypeName(standardizedType, "BINARY")) {
            jdbcType = Types.BINARY;
        } else if (StringHelper.matchesTypeName(standardizedType, "VARBINARY")) {
            jdbcType = Types.VARBINARY;
        } else if (StringHelper.matchesTypeName(standardizedType, "BOOLEAN")) {
            jdbcType = Types.BOOLEAN;
        } else if (StringHelper.matchesTypeName(standardizedType, "DATE")) {
            jdbcType = Types.DATE;
        } else if (StringHelper.matchesTypeName(standardizedType, "TIME")) {
            jdbcType = Types.TIME;
        } else if (StringHelper.matchesTypeName(standardizedType, "TIMESTAMP") || 
                  StringHelper.matchesTypeName(standardizedType, "DATETIME") || 
                  StringHelper.matchesTypeName(standardizedType, "TIMESTAMP_TZ") ||
                  StringHelper.matchesTypeName(standardizedType, "TIMESTAMP_LTZ") ||
                  StringHelper.matchesTypeName(standardizedType, "TIMESTAMP_NTZ")) {
            jdbcType = Types.TIMESTAMP;
        } else if (StringHelper.matchesTypeName(standardizedType, "OBJECT") || StringHelper.matchesTypeName(standardizedType, "VARIANT") || 
                  StringHelper.matchesTypeName(standardizedType, "ARRAY")) {
            jdbcType = Types.VARCHAR;
        } else {
            jdbcType = Types.VARCHAR;
        }
        
        return jdbcType;
    }

    /**
     * Reverse mapping used for bind types. Every integer and decimal code becomes FIXED, FLOAT and
     * DOUBLE become REAL, binary and BLOB codes become BINARY, and anything not listed becomes
     * TEXT. TIMESTAMP keeps the given server type name, except TIMESTAMP_TZ, which is sent as
     * TEXT.
     */
    public static String mapJdbcTypeToSnowflake(int jdbcType, String snowflakeType) throws SnowflakeException {
        String result;
        
        switch (jdbcType) {
            case Types.TIMESTAMP:
                if (StringHelper.equalsIgnoreCase(snowflakeType, "TIMESTAMP_TZ")) {
                    result = "TEXT";
                } else {
                    result = snowflakeType;
                }
                break;
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
                result = "FIXED";
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                result = "REAL";
                break;
            case Types.VARCHAR:
                result = "TEXT";
                break;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                result = "BINARY";
                break;
            case Types.DATE:
                result = "DATE";
                break;
            case Types.TIME:
                result = "TIME";
                break;
            case Types.BOOLEAN:
                result = "BOOLEAN";
                break;
            default:
                result = "TEXT";
                break;
        }
        
        return result;
    }
 
    /**
     * Both parts are inserted verbatim with no quoting or escaping, so a string value must arrive
     * already written as a SQL literal.
     */
    public static String buildAlterSessionSql(String sessionParam, String paramValue) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER SESSION SET ")
                  .append(sessionParam)
                  .append(" = ")
                  .append(paramValue);
        return sqlBuilder.toString();
    }

    /**
     * Runs SHOW PARAMETERS LIKE '<name>' IN SESSION through executeQuerySimple and returns the
     * value at index 1 of the first row as VARCHAR, or "" when no row comes back. The name is
     * passed through escapeStringLiteral, so a quote in it cannot close the literal.
     */
    public static String getSessionParameter(String parameterName, ConnectionProperties connProps) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SHOW PARAMETERS LIKE '")
                  .append(escapeStringLiteral(parameterName))
                  .append("' IN SESSION");

        QueryResult queryResult = executeQuerySimple(sqlBuilder.toString(), connProps);
        if (queryResult.next()) {
            return (String) queryResult.getValue(1, Types.VARCHAR);
        } else {
            return "";
        }
    }

    /**
     * Escapes text for a single-quoted SQL literal by doubling each quote and each backslash, so
     * it's becomes it''s and a\b becomes a\\b. Null gives the empty string.
     */
    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            if (ch == '\'') {
                sb.append("''");
            } else if (ch == '\\') {
                sb.append("\\\\");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

 
    /**
     * Turns a bind value into the text sent for the given type name. Null values give the
     * parameter's nullLiteral. The six time, date and timestamp names accept a SnowflakeTimestamp
     * or a parseable String and format it with tsFormatter and the session format. binary accepts
     * a byte[] or an InputStream of up to 8388608 bytes. boolean and bool go through toBoolean
     * with default false, and other names use the string value. Unlike the two formatters below,
     * this one does not JSON-escape its result.
     */
    public static String formatBindValue(String typeName, String sessionTimestampFormat, 
                                        BindValue bindValue, BindParameterMetadata paramMetadata, 
                                        TimestampFormatter tsFormatter) throws Exception {
        Object value = bindValue.getValue();
        
        // Handle null values
        if (value == null) {
            return paramMetadata.nullLiteral;
        } 
        // Handle timestamp types
        else if (StringHelper.equalsIgnoreCase(typeName, "time") || 
                 StringHelper.equalsIgnoreCase(typeName, "date") || 
                 StringHelper.equalsIgnoreCase(typeName, "timestamp") || 
                 StringHelper.equalsIgnoreCase(typeName, "timestamp_ltz") || 
                 StringHelper.equalsIgnoreCase(typeName, "timestamp_ntz") || 
                 StringHelper.equalsIgnoreCase(typeName, "timestamp_tz")) {
            if (value instanceof SnowflakeTimestamp) {
                return tsFormatter.format(value, sessionTimestampFormat);
            } else if (value instanceof String) {
                SnowflakeTimestamp snowflakeTS = SnowflakeTimestamp.parse((String) value);
                return tsFormatter.format(snowflakeTS, sessionTimestampFormat);
            }
            
            throw new SnowflakeException(
                "CoreException",
                StringHelper.format(
                    "Couldn't convert '{0}' to type '{1}'", 
                    new String[] { value.toString(), typeName }));
        } 
        // Handle binary types
        else if (StringHelper.equalsIgnoreCase(typeName, "binary")) {
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                // 8388608 is 8 × 1024 × 1024; a value of exactly that many bytes is still allowed.
                if (bytes.length > 8388608) {
                    throw new SnowflakeException(
                        "Snowflake",
                        "The parameter value exceeds the maximum length of 8 MB allowed for the binary type.");
                }
                // The encodeBytes output is turned back into a String as ISO-8859-1, where each
                // byte maps to exactly one char.
                return StringHelper.newString(StringHelper.encodeBytes(bytes, false), "ISO8859-1");
            } else if (value instanceof InputStream) {
                return readStreamToString((InputStream) value);
            }
            
            throw new SnowflakeException(
                "CoreException",
                StringHelper.format(
                    "Couldn't convert '{0}' to type '{1}'", 
                    new String[] { value.toString(), typeName }));
        } 
        // Handle boolean types
        else if (StringHelper.equalsIgnoreCase(typeName, "boolean") || StringHelper.equalsIgnoreCase(typeName, "bool")) {
            // Unrecognized boolean text becomes false rather than raising an error.
            return StringHelper.booleanToString(StringHelper.toBoolean(bindValue.getStringValue(), false));
        } 
        
        return bindValue.getStringValue();
    }

    /**
     * Formats a bind value by its JDBC type code and JSON-escapes the result for the request body.
     * A null bind or null value returns null, unescaped. Time, date and timestamp accept
     * SnowflakeTimestamp, String or java.util.Date and go through formatTimestampValue. Binary and
     * varbinary follow the 8 MB rule, boolean parses with default false, and every other code uses
     * the string value.
     */
    public static String formatBindValueByJdbcType(int jdbcType, BindValue bindValue, 
                                                   ConnectionProperties connProps) throws Exception {
        String formattedValue = null;
        
        if (bindValue == null || bindValue.getValue() == null) {
            return formattedValue;
        }
        
        Object value = bindValue.getValue();

        switch (jdbcType) {
            case Types.BOOLEAN:
                formattedValue = StringHelper.booleanToString(
                    StringHelper.toBoolean(bindValue.getStringValue(), false));
                break;
                
            case Types.TIME:
            case Types.DATE:
            case Types.TIMESTAMP:
                boolean shouldConvertToGmt = connProps.getBooleanProperty("convertdatetimetogmt", false);
                String serverType = null;
                
                if (jdbcType == Types.TIME) {
                    serverType = "time";
                } else if (jdbcType == Types.DATE) {
                    serverType = "date";
                } else if (jdbcType == Types.TIMESTAMP) {
                    // TIMESTAMP uses the session's client timestamp mapping as the server type.
                    // That property must hold one of the names formatTimestampValue accepts;
                    // otherwise formatTimestampValue ends in an exception.
                    serverType = connProps.getProperty("_persist_client_timestamp_mapping");
                }
                
                // Convert value to SnowflakeTimestamp if needed
                if (value instanceof SnowflakeTimestamp) {
                    formattedValue = formatTimestampValue(
                        (SnowflakeTimestamp) value, serverType, shouldConvertToGmt);
                } else if (value instanceof String) {
                    value = SnowflakeTimestamp.parse((String) value);
                    formattedValue = formatTimestampValue(
                        (SnowflakeTimestamp) value, serverType, shouldConvertToGmt);
                } else if (value instanceof java.util.Date) {
                    value = new SnowflakeTimestamp((java.util.Date) value);
                    formattedValue = formatTimestampValue(
                        (SnowflakeTimestamp) value, serverType, shouldConvertToGmt);
                }
                
                // Also catches values of any other class, since they leave formattedValue null.
                if (StringHelper.isNullOrEmpty(formattedValue)) {
                    throw new SnowflakeException("CoreException",
                        StringHelper.format("Couldn't convert '{0}' to type '{1}'",
                            new String[] { value.toString(), serverType }));
                }
                break;
                
            case Types.BINARY:
            case Types.VARBINARY:
                if (value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    if (bytes.length > 8388608) {
                        throw new SnowflakeException("Snowflake",
                            "The parameter value exceeds the maximum length of 8 MB allowed for the binary type.");
                    }
                    formattedValue = StringHelper.newString(StringHelper.encodeBytes(bytes, false), "ISO8859-1");
                } else if (value instanceof InputStream) {
                    formattedValue = readStreamToString((InputStream) value);
                } else {
                    throw new SnowflakeException("CoreException",
                        StringHelper.format("Couldn't convert '{0}' to type '{1}'",
                            new String[] { value.toString(), jdbcType + "" }));
                }
                break;
                
            default:
                formattedValue = bindValue.getStringValue();
                break;
        }

        // Applied to every branch's text, binary output included, so the value can sit inside a
        // JSON string. An empty value comes back as "".
        formattedValue = escapeJsonString(formattedValue);
        return formattedValue;
    }

    /**
     * Same as formatBindValueByJdbcType but keyed by type name. time and date are formatted under
     * their own names, and timestamp_tz uses the connection's TimestampFormatter with
     * _persist_timestamptzformat. As above, the result is JSON-escaped and null values return
     * null.
     */
    public static String formatBindValueByTypeName(String typeName, BindValue bindValue, 
                                                    ConnectionProperties connProps) throws Exception {
        String formattedValue = null;
        
        if (bindValue == null || bindValue.getValue() == null) {
            return formattedValue;
        }
        
        boolean shouldConvertToGmt = connProps.getBooleanProperty("convertdatetimetogmt", false);
        Object value = bindValue.getValue();
        String serverType = null;

        if (StringHelper.equalsIgnoreCase(typeName, "time") ||
            StringHelper.equalsIgnoreCase(typeName, "date")) {
            
            // Convert value to SnowflakeTimestamp if needed
            if (value instanceof SnowflakeTimestamp) {
                formattedValue = formatTimestampValue((SnowflakeTimestamp) value, typeName, shouldConvertToGmt);
            } else if (value instanceof String) {
                value = SnowflakeTimestamp.parse((String) value);
                formattedValue = formatTimestampValue((SnowflakeTimestamp) value, typeName, shouldConvertToGmt);
            } else if (value instanceof java.util.Date) {
                value = new SnowflakeTimestamp((java.util.Date) value);
                formattedValue = formatTimestampValue((SnowflakeTimestamp) value, typeName, shouldConvertToGmt);
            }
            
            if (StringHelper.isNullOrEmpty(formattedValue)) {
                throw new SnowflakeException("CoreException",
                    StringHelper.format("Couldn't convert '{0}' to type '{1}'",
                        new String[] { value.toString(), typeName }));
            }
        } else if (StringHelper.equalsIgnoreCase(typeName, "timestamp") || StringHelper.equalsIgnoreCase(typeName, "timestamp_ltz") || StringHelper.equalsIgnoreCase(typeName, "timestamp_ntz")) {
            // timestamp, timestamp_ltz and timestamp_ntz are formatted by the session's client
            // timestamp mapping, not by their own name.
            serverType = connProps.getProperty("_persist_client_timestamp_mapping");

            // Convert value to SnowflakeTimestamp if needed
            if (value instanceof SnowflakeTimestamp) {
                formattedValue = formatTimestampValue((SnowflakeTimestamp) value, serverType, shouldConvertToGmt);
            } else if (value instanceof String) {
                value = SnowflakeTimestamp.parse((String) value);
                formattedValue = formatTimestampValue((SnowflakeTimestamp) value, serverType, shouldConvertToGmt);
            } else if (value instanceof java.util.Date) {
                value = new SnowflakeTimestamp((java.util.Date) value);
                formattedValue = formatTimestampValue((SnowflakeTimestamp) value, serverType, shouldConvertToGmt);
            }
            
            if (StringHelper.isNullOrEmpty(formattedValue)) {
                throw new SnowflakeException("CoreException",
                    StringHelper.format("Couldn't convert '{0}' to type '{1}'",
                        new String[] { value.toString(), serverType }));
            }
        } else if (StringHelper.equalsIgnoreCase(typeName, "timestamp_tz")) {
            // Here timestamp_tz gets the formatter's text form rather than the tick count
            // formatTimestampValue would give. Only SnowflakeTimestamp and String values are
            // converted.
            String timestampFormat = connProps.getProperty("_persist_timestamptzformat");
            TimestampFormatter formatter = connProps.getTimestampFormatter();

            if (value instanceof SnowflakeTimestamp) {
                formattedValue = formatter.format(value, timestampFormat);
            } else if (value instanceof String) {
                SnowflakeTimestamp snowflakeTsValue = SnowflakeTimestamp.parse((String) value);
                formattedValue = formatter.format(snowflakeTsValue, timestampFormat);
            }
        } else if (StringHelper.equalsIgnoreCase(typeName, "binary")) {
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                if (bytes.length > 8388608) {
                    throw new SnowflakeException("Snowflake",
                        "The parameter value exceeds the maximum length of 8 MB allowed for the binary type.");
                }
                formattedValue = StringHelper.newString(
                    StringHelper.encodeBytes(bytes, false), "ISO8859-1");
            } else if (value instanceof InputStream) {
                formattedValue = readStreamToString((InputStream) value);
            } else {
                throw new SnowflakeException("CoreException",
                    StringHelper.format("Couldn't convert '{0}' to type '{1}'",
                        new String[] { value.toString(), typeName }));
            }
        } else if (StringHelper.equalsIgnoreCase(typeName, "boolean") || StringHelper.equalsIgnoreCase(typeName, "bool")) {
            formattedValue = StringHelper.booleanToString(StringHelper.toBoolean(bindValue.getStringValue(), false));
        } else {
            formattedValue = bindValue.getStringValue();
        }

        formattedValue = escapeJsonString(formattedValue);
        return formattedValue;
    }

   
    public static String escapeJsonString(String input) {
        if(StringHelper.isNullOrEmpty(input)) return "";
        StringBuilder result = new StringBuilder();
        char prevChar = 0;

        for(int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            
            switch(ch) {
                case '\b':
                    result.append("\\b");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\f':
                    result.append("\\f");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '"':
                case '\\':
                    result.append('\\').append(ch);
                    break;
                case '/':
                    // Only a slash right after '<' is escaped, so "</" becomes "<\/" while other
                    // slashes stay.
                    if (prevChar == '<') {
                        result.append('\\');
                    }
                    result.append(ch);
                    break;
                default:
                    if (ch >= 32 && (ch < 128 || ch >= 160) && (ch < 8192 || ch >= 8448)) {
                        result.append(ch);
                    } else {
                        String hexValue = "000" + StringHelper.toHex(ch, 4, false);
                        result.append("\\u").append(hexValue.substring(hexValue.length() - 4));
                    }
            }

            // Tracks the raw input character, not the text written, for the '<' check above.
            prevChar = ch;
        }

        return result.toString();
    }
 
    /**
     * Doubles every double quote in the text, so a"b becomes a""b, then wraps the result with
     * quoteIdentifier. The input must not be null, since its length is read.
     */
    public static String escapeAndFormatString(String str) {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            // The quote is appended here and again below, which produces the doubling.
            if ('"' == ch) {
                sb.append("\"");
            }
            sb.append(ch);
        }

        return QueryExecutor.quoteIdentifier(sb.toString());
    }
    
    /** An INFORMATION_SCHEMA view of the catalog (the session's when empty), under the alias. */
    public static String buildTableName(String catalog, String view, String alias) {
        // Each part is escaped on its own. Catalog C, view TABLES and alias T give the escaped C,
        // then INFORMATION_SCHEMA, then the escaped TABLES, followed by AS and the escaped T.
        String name = "INFORMATION_SCHEMA." + escapeAndFormatString(view);
        return (StringHelper.isNullOrEmpty(catalog) ? name : escapeAndFormatString(catalog) + "." + name)
                + " AS " + escapeAndFormatString(alias);
    }

    /**
     * Null and "*" come back unchanged, so a select-all column list is not turned into a quoted
     * name. Anything else is passed as the only argument to the default identifier format.
     */
    public static String quoteIdentifier(String identifier) {
        if (identifier == null) {
            return identifier;
        } else if ("*".equals(identifier)) {
            return identifier;
        } else {
            return String.format(FormatSettings.DEFAULT.getIdentifierFormat(), identifier);
        }
    }

    /**
     * Collapses each doubled quote to one, then strips one pair of surrounding quotes when the
     * result is longer than two characters. Text written as "a""b", outer quotes included, first
     * becomes "a"b" and then a"b. The input must not be null.
     */
    public static String unescapeDoubledQuotes(String str) {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (('"' == ch) && (i+1 < str.length()) && '"' == str.charAt(i+1)) {
                // Skips the second quote of the pair; the first is appended below.
                ++i;
                sb.append(ch);
            } else {
                sb.append(ch);
            }
        }

        // Strip surrounding quotes
        if (sb.length() > 2 && sb.charAt(0) == '"' && sb.charAt(sb.length()-1) == '"') {
            // With exactly two characters, such as "", nothing is stripped.
            return sb.substring(1,sb.length()-1);
        } else {
            return sb.toString();
        }
    }
  
    /**
     * Converts a timestamp into the numeric text the server expects for the given type. time gives
     * nanoseconds since local midnight, and date gives epoch milliseconds shifted by the local
     * offset. timestamp_ltz and timestamp_tz give universal ticks since EPOCH_TICKS times 100.
     * timestamp_ntz gives local ticks since EPOCH_TICKS times 100, shifted by the local offset
     * unless shouldConvertToGmt is set. Since a millisecond offset times 10000 gives ticks, one
     * tick is 100 ns and times 100 yields nanoseconds. Any other type throws.
     */
    public static String formatTimestampValue(SnowflakeTimestamp tsValue, String serverType, 
                                        boolean shouldConvertToGmt) throws SnowflakeException {
        if (StringHelper.equalsIgnoreCase(serverType, "time")) {
            if (cachedTimeZone == null) {
                cachedTimeZone = TimeZone.getDefault();
            }

            long timeMillis = tsValue.getTimeMillis();
            // getOffset already includes daylight saving for that instant. When the zone reports
            // daylight time, the offset is set to the raw offset plus DST savings instead.
            long offsetMillis = cachedTimeZone.getOffset(timeMillis);
            
            if (cachedTimeZone.inDaylightTime(new Date(timeMillis))) {
                offsetMillis = ((long) cachedTimeZone.getRawOffset() + cachedTimeZone.getDSTSavings());
            }

            // Java's % keeps the sign of the dividend, so an instant before the epoch gives a
            // negative remainder. Adding a day and taking % again brings it into 0 to 86399999, so
            // -1000 becomes 86399000. In UTC, 90061000 ms gives 3661000 ms, written as
            // 3661000000000 ns.
            long millisecondsInDay = (timeMillis + offsetMillis) % 86400000L;
            millisecondsInDay = (86400000L + millisecondsInDay) % 86400000L;
            long nanosecondsInDay = millisecondsInDay * 1000000L;
            
            return StringHelper.longToString(nanosecondsInDay);
        } else if (StringHelper.equalsIgnoreCase(serverType, "date")) {
            if (cachedTimeZone == null) {
                cachedTimeZone = TimeZone.getDefault();
            }

            long timeMillis = tsValue.getTimeMillis();
            long offsetMillis = cachedTimeZone.getOffset(timeMillis);
            
            if (cachedTimeZone.inDaylightTime(new Date(timeMillis))) {
                offsetMillis = ((long) cachedTimeZone.getRawOffset() + cachedTimeZone.getDSTSavings());
            }

            // The full shifted millisecond count is returned, not a value truncated to midnight.
            return StringHelper.longToString(timeMillis + offsetMillis);
        } else if (StringHelper.equalsIgnoreCase(serverType, "timestamp_ltz")) {
            if (cachedTimeZone == null) {
                cachedTimeZone = TimeZone.getDefault();
            }

            // timestamp_ltz and timestamp_tz compute the same value: the universal tick count
            // minus EPOCH_TICKS, multiplied by 100.
            return StringHelper.decimalToString(
                BigDecimal.valueOf(tsValue.toUniversal().getTicks() - SnowflakeTimestamp.EPOCH_TICKS)
                    .multiply(BigDecimal.valueOf(100L)));
        } else if (StringHelper.equalsIgnoreCase(serverType, "timestamp_ntz")) {
            // Unlike the ltz and tz branches, toUniversal is not called here.
            long ticks = tsValue.getTicks() - SnowflakeTimestamp.EPOCH_TICKS;
            
            if (cachedTimeZone == null) {
                cachedTimeZone = TimeZone.getDefault();
            }

            if (!shouldConvertToGmt) {
                long offsetTicks;
                if (cachedTimeZone.inDaylightTime(tsValue.toDate())) {
                    // Milliseconds times 10000 give ticks: a raw offset of one hour plus one hour
                    // of DST is 7200000 ms, or 72000000000 ticks. The daylight test uses this
                    // timestamp's date, not the current date.
                    offsetTicks = 10000L * ((long) cachedTimeZone.getRawOffset() + cachedTimeZone.getDSTSavings());
                } else {
                    offsetTicks = 10000L * cachedTimeZone.getRawOffset();
                }
                ticks += offsetTicks;
            }

            // The product is formed as a BigDecimal, so no long overflow can occur whatever the
            // tick count.
            return StringHelper.decimalToString(BigDecimal.valueOf(ticks).multiply(BigDecimal.valueOf(100L)));
        } else if (StringHelper.equalsIgnoreCase(serverType, "timestamp_tz")) {
            return StringHelper.decimalToString(
                BigDecimal.valueOf(tsValue.toUniversal().getTicks() - SnowflakeTimestamp.EPOCH_TICKS)
                    .multiply(BigDecimal.valueOf(100L)));
        } else {
            throw new SnowflakeException("CoreException", "Unknown data type " + serverType);
        }
    }

    /**
     * Only builds the SQL text for an INFORMATION_SCHEMA query from catalog, requested view and
     * filter; nothing is executed.
     */
    public static String queryInformationSchema(String catalog, String infoRequested, String filter) throws Exception {
        InformationSchemaQuery informationQuery = new InformationSchemaQuery();
        InformationSchemaParams params = new InformationSchemaParams(catalog, "INFORMATION_SCHEMA", infoRequested, filter);
        return informationQuery.buildQuery(params);
    }

    /**
     * Looks up queries by request_guid through the monitoring endpoint and returns the id of the
     * one whose requestId matches, or null when none does. With an httptestfile property set, the
     * first entry is taken whatever its requestId. An error reply is thrown, and a reply without
     * data.queries gives a QueryException naming the guid.
     */
    private static String fetchQueryStatus(String requestGuid, String requestId, ConnectionProperties connProps) throws Exception {
        StringBuilder urlBuilder = new StringBuilder();
        
        urlBuilder.append(connProps.getProperty("url"));
        if(urlBuilder.charAt(urlBuilder.length()-1)=='/') {
            urlBuilder.deleteCharAt(urlBuilder.length()-1);
        }
        
        urlBuilder.append("/monitoring/queries")
                  .append("?")
                  .append("request_guid=")
                  .append(requestGuid);
        
        // Passes no content type, so none is set; the call still gets renewal and retries from
        // executeWithRetry.
        String responseBody = sendGetRequest(urlBuilder.toString(), null, connProps);
        Exception error = parseErrorResponse(responseBody);
        
        if (error != null) {
            throw error;
        } else {
            JsonPathReader jsonParser = new JsonPathReader();
            jsonParser.setConfig("StringProcessingOptions=3");
            jsonParser.setInput(responseBody);
            jsonParser.setLoadFully(true);
            jsonParser.parse();
            
            if (!jsonParser.hasPath("$.data.queries")) {
                throw new QueryException(StringHelper.format(
                    "Failed to get the asynchronous query state. Query ID '{0}'.", 
                    new String[] { requestGuid }));
            }
            
            String resultQueryId = null;
            jsonParser.setPath("$.data.queries");
            String pathFmt = "$.data.queries[{0}].{1}";
            int queriesCount = jsonParser.getChildCount();
            
            int i = 0;
            while (i < queriesCount) {
                jsonParser.setPath(
                    StringHelper.format(pathFmt, new String[] { i + "", "requestId" }));
                String requestIdFromJson = jsonParser.getValue();
                
                if (!StringHelper.isNullOrEmpty(connProps.getProperty("httptestfile")) || 
                    requestId.equals(requestIdFromJson)) {
                    jsonParser.setPath(
                        StringHelper.format(pathFmt, new String[] { i + "", "id" }));
                    resultQueryId = jsonParser.getValue();
                    break;
                }
                
                i++;
            }
            
            return resultQueryId;
        }
    }

    /**
     * Fetches /queries/<id>/result with a fresh requestId and returns the raw body.
     * parseErrorResponse throws when success is missing and yields an exception when it is false,
     * so every body returned here carries success true.
     */
    private static String fetchQueryResult(String queryId, ConnectionProperties connProps) throws Exception {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/queries/")
                   .append(queryId)
                   .append("/result");
        
        String url = buildRequestUrl(connProps, pathBuilder.toString());
        String responseData = sendGetRequestDefault(url, connProps);
        
        Exception error = parseErrorResponse(responseData);
        if (error != null) {
            throw error;
        } else {
            return responseData;
        }
    }

    /**
     * Sends one request, resending on retryable failures up to maxRetries times with delayMs
     * between tries. The builder is shared by all attempts, but each attempt gets a new
     * HttpRequest and executor. A body is set only for a POST with non-empty text. A method other
     * than POST or GET sends nothing and returns null.
     */
    private static String executeWithRetry(String method, HttpRequestBuilder reqBuilder, 
            String bodyText, ConnectionProperties props) throws Exception {
        
        // Credentials are checked once per call, before the first attempt, not before each retry.
        // The session token is read after the check, so the request carries a renewed one.
        renewCredentialsIfNeeded(props);
        String sessionToken = props.getProperty("_persist_sessiontoken");
        if (!StringHelper.isNullOrEmpty(sessionToken)) {
            reqBuilder.setAuthorization("Snowflake Token=\"" + sessionToken + "\"");
        }
        
        Exception lastException = null;
        String responseData = null;
        boolean isHttpTestMode = isHttpTestModeEnabled(props);
        int delayMs = RetryConfig.getRetryDelay(props);
        int maxRetries = RetryConfig.getMaxRetries(props);
        int attemptCount = 0;
        
        // Main retry loop
        while (true) {
            HttpRequest httpRequest = new HttpRequest(reqBuilder);
            
            if(method.equals("POST") && !StringHelper.isNullOrEmpty(bodyText)) {
                if (isHttpTestMode) {
                    httpRequest.setBody(StringHelper.toBytes(bodyText));
                } else {
                    httpRequest.setBody(gzipCompress(bodyText));
                }
            }
            
            HttpExecutor httpExecutor = new HttpExecutor();
            
            try {
                attemptCount++;
                
                if (StringHelper.equalsIgnoreCase(method, "POST")) {
                    responseData = httpExecutor.post(httpRequest);
                } else if (StringHelper.equalsIgnoreCase(method, "GET")) {
                    responseData = httpExecutor.get(httpRequest);
                }
                
                lastException = null;
            } catch (SnowflakeException ex) {
                RetryableSnowflakeException retryEx = null;
                
                // Same retry test as sendQueryRequestWithRetry: the exception itself, or the first
                // RetryableSnowflakeException in its cause chain. Anything else is rethrown at
                // once.
                if(ex instanceof RetryableSnowflakeException) {
                    retryEx = (RetryableSnowflakeException) ex;
                } else if(StringHelper.hasCause(
                    ex, RetryableSnowflakeException.class)) {
                    
                    Throwable cause = ex.getCause();
                    while(cause != null) {
                        if(cause instanceof RetryableSnowflakeException) {
                            retryEx = (RetryableSnowflakeException) cause;
                            break;
                        } else {
                            cause = cause.getCause();
                        }
                    }
                }
                
                if(null == retryEx) {
                    throw ex;
                }
                // attemptCount is incremented before the call, so maxRetries = 3 allows at most 4
                // sends. A delay from the exception overrides delayMs for all later attempts.
                if(attemptCount <= maxRetries) {
                    if(retryEx.getRetryDelay()>0) {
                        delayMs = retryEx.getRetryDelay();
                    }
                    if(null!= props.getLogger()) {
                        props.getLogger().log(1, LogCategory.PROVIDER.forName("Snowflake"), StringHelper.format("Retrying the request attempt number [{0}] after finding error: {1}", attemptCount, StringHelper.errorMessage(retryEx)));
                    }
                    try {
                        Thread.sleep(delayMs);
                        continue;
                    } catch (InterruptedException intEx) {
                        continue;
                    }
                }
                lastException = retryEx;
            } catch (Exception e) {
                lastException = e;
            }
            
            // Without a continue the loop body runs once, so reaching here means the attempt
            // either succeeded or exhausted its retries.
            if (lastException != null) {
                throw lastException;
            }
            
            return responseData;
        }
    }

    /**
     * Logs the request text only when there is a logger and verbosity is at least 3; password
     * values are masked first.
     */
    private static void logRequestText(String bodyText, ConnectionProperties props) {
        SFLogger logger = props.getLogger();
        
        if (logger != null && props.getLogVerbosity() >= 3) {
            String loggedText = maskPasswords(bodyText);
            logger.log(3, 
                     LogCategory.CONNECTION.forConnection(props.getConnectionId()),
                     StringHelper.format("\t[Request]\n\n{0}", new String[] { loggedText }));
        }
    }

    /**
     * The pattern is compiled on every call. {"password": "x"} becomes {"PASSWORD": "******"}. The
     * input must not be null.
     */
    private static String maskPasswords(String input) {
        Pattern pwdPattern = Pattern.compile(passwordPattern, Pattern.CASE_INSENSITIVE);
        return pwdPattern.matcher(input).replaceAll(passwordMaskReplacement);
    }

    /**
     * Renews tokens when 80% of the validity window has passed or fewer than 30 seconds remain.
     * The window is the smaller of credentialsexpiresin (seconds, default 3600) and
     * SessionIdleTimeout (minutes, default 240). With both defaults that is min(3600000, 14400000)
     * = 3600000 ms, so renewal starts after 2880000 ms, or 48 minutes. A missing credentials
     * timestamp reads as 0, making the elapsed time the whole epoch time.
     */
    private static void renewCredentialsIfNeeded(ConnectionProperties props) throws Exception {
        
        // Get timestamps and expiry times
        long credTimestamp = StringHelper.parseLong(props.getProperty("_persist_credentials_timestamp"), 0L);
        
        int credExpiryInSeconds = StringHelper.parseInt(
            props.getProperty("credentialsexpiresin"), 3600);
        // Multiplied as long, so large second counts do not overflow int arithmetic.
        long credExpiryMillis = credExpiryInSeconds * 1000L;
        long connIdleTimeoutMinutes = StringHelper.parseLong(
            props.getProperty("SessionIdleTimeout"), 240L);
        long idleTimeoutMillis = connIdleTimeoutMinutes * 60L * 1000L;
        long sessionValidityMillis = Math.min(credExpiryMillis, idleTimeoutMillis);
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - credTimestamp;

        // The 30-second rule matters for short windows: with a 100-second window, 80% is 80 s, but
        // renewal already starts at 70 s.
        if (elapsedTime > sessionValidityMillis * 0.8 || 
            (sessionValidityMillis - elapsedTime) < 30000L) {

            renewSessionTokens(props);
        }
    }

    /**
     * Tries a RENEW token request first, authorized with the master token and carrying the old
     * session token. On success it stores the new master and session tokens, their validities and
     * the current time. If the reply reports an error, it falls back to a full login, stores the
     * tokens from that reply, and replays USE statements for any warehouse, database and schema
     * the login did not already set.
     */
    private static void renewSessionTokens(ConnectionProperties props) throws Exception {
        String oldMasterToken = props.getProperty("_persist_mastertoken");
        String oldSessionToken = props.getProperty("_persist_sessiontoken");
        
        // Get base URL and ensure it ends with /
        String baseUrl = props.getProperty("url");
        if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
            baseUrl = baseUrl + "/";
        }
        
        // Build request body
        ArrayList requestBody = new ArrayList();
        requestBody.add("requestType");
        requestBody.add("RENEW");
        requestBody.add("oldSessionToken");
        requestBody.add(oldSessionToken);
        
        // Build URL
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl)
                  .append("session/token-request")
                  .append("?");
        
        urlBuilder.append("requestId=")
                  .append(UUID.randomUUID().toString());
        
        // Send request
        String responseData = sendPostRequestWithToken(
            urlBuilder.toString(), 
            toJsonObject(requestBody), 
            "application/snowflake", 
            oldMasterToken, 
            props);
        
        // Parse response
        JsonPathReader jsonParser = new JsonPathReader();
        // A success reply returns from inside the if below. Everything after that block runs only
        // when error is non-null, which is why error can be thrown later.
        Exception error = parseErrorResponse(responseData);
        
        if (error == null) {
            // Parse successful response
            jsonParser.setConfig("StringProcessingOptions=3");
            jsonParser.setInput(responseData);
            jsonParser.setLoadFully(true);
            jsonParser.parse();
            
            // Extract new tokens
            jsonParser.setPath("$.data.masterToken");
            String newMasterToken = jsonParser.getValue();
            
            jsonParser.setPath("$.data.sessionToken");
            String newSessionToken = jsonParser.getValue();
            
            jsonParser.setPath("$.data.validityInSecondsMT");
            String masterValidity = jsonParser.getValue();
            
            jsonParser.setPath("$.data.validityInSecondsST");
            String sessionValidity = jsonParser.getValue();
            
            // Update connection properties
            props.setProperty("_persist_mastertoken", newMasterToken);
            // These values feed renewCredentialsIfNeeded and the Authorization header of later
            // requests. The timestamp written after them restarts the validity window.
            props.setProperty("_persist_sessiontoken", newSessionToken);
            props.setProperty("_persist_mastervalidityinseconds", masterValidity);
            props.setProperty("credentialsexpiresin", sessionValidity);
            props.setProperty("_persist_credentials_timestamp", 
                    StringHelper.longToString(System.currentTimeMillis()));
            return;
        }
        
        // Fallback to full re-login
        ResponseCollector loginResponseCollector = new ResponseCollector();
        
        ConnectionDelegate connection = props.getConnection();
        // Walks the delegate chain to the first ArrowEnabledConnection. If there is none,
        // connection ends as null and is passed on that way.
        while(connection != null && !(connection instanceof ArrowEnabledConnection)) {
            connection = connection.getDelegate();
        }
        LoginRequestFactory loginRequestFactory = new LoginRequestFactory(props, connection);
        LoginRequest loginRequest = loginRequestFactory.createRequest(null, null);
        LoginParameters loginParams = loginRequest.getParameters();
        
        // Copy credentials to login parameters
        populateLoginParameters(props, loginParams);
        
        // Send login request
        loginRequest.execute(new LoginResponseHandler(), loginParams, loginResponseCollector);
        
        // If no login response arrives at all, the RENEW error is rethrown.
        if (loginResponseCollector.getResponses().size() == 0) {
            throw error;
        }
        
        LoginParameters loginResponse = (LoginParameters)loginResponseCollector.getResponses().get(0);
        String success = loginResponse.get("success");
        
        // A login reply that does not report success becomes a SnowflakeException formatted as
        // "[code] message".
        if (!StringHelper.toBoolean(success, false)) {
            String code = loginResponse.get("code");
            String message = loginResponse.get("message");
            throw new SnowflakeException("CoreException", 
                    StringHelper.format("[{0}] {1}", new String[] {code, message}));
        }
       
        // Update all connection properties from response
        props.setProperty("_persist_sessiontoken", 
                loginResponse.get("data.token"));
        
        String validityStr = loginResponse.get("data.validityinseconds");
        // A missing or unparseable validity falls back to 3600 seconds.
        int validity = StringHelper.parseInt(validityStr, 3600);
        
        props.setProperty("_persist_mastertoken", 
                loginResponse.get("data.mastertoken"));
        
        props.setProperty("credentialsexpiresin", 
                StringHelper.intToString(validity));
        
        props.setProperty("_persist_mastervalidityinseconds", 
                loginResponse.get("data.masterValidityInSeconds"));
        
        // The timestamp is written before the USE statements below because each runs through
        // executeWithRetry, which calls renewCredentialsIfNeeded. With a fresh timestamp that
        // check passes instead of starting another renewal.
        props.setProperty("_persist_credentials_timestamp", 
                StringHelper.longToString(System.currentTimeMillis()));
        
        // Restore session settings
        StringBuilder sqlBuilder = new StringBuilder();
        
        // Set warehouse
        if (StringHelper.isNullOrEmpty(loginResponse.get("data.sessioninfo.warehousename")) &&  
          !StringHelper.isNullOrEmpty(props.getProperty("warehouse"))) {
          // Runs only when the login reply named no warehouse but the connection has one; the name
          // goes through escapeAndFormatString.
          String warehouse   = props.getProperty("warehouse");
          sqlBuilder.append("USE WAREHOUSE ")
                .append(escapeAndFormatString(warehouse));
          executeQuerySimple(sqlBuilder.toString(), props);
        }

        // Set database
        sqlBuilder.setLength(0);
        if (StringHelper.isNullOrEmpty(loginResponse.get("data.sessioninfo.databasename")) && 
          !StringHelper.isNullOrEmpty(props.getProperty("database"))) {
          String database = props.getProperty("database");
          sqlBuilder.append("USE DATABASE ")
                .append(escapeAndFormatString(database));
          executeQuerySimple(sqlBuilder.toString(), props);
        }

        // Set schema
        sqlBuilder.setLength(0);
        if (StringHelper.isNullOrEmpty(loginResponse.get("data.sessioninfo.schemaname")) &&  
          !StringHelper.isNullOrEmpty(props.getProperty("schema"))) {
            String schema = props.getProperty("schema");
            sqlBuilder.append("USE SCHEMA ")
              .append(escapeAndFormatString(schema));
            executeQuerySimple(sqlBuilder.toString(), props);
        }
    }

    public static String escapeNonPrintable(String value) {
        StringBuilder result = new StringBuilder();
        
        int i = 0;
        while (i < value.length()) {
            char ch = value.charAt(i);
            if (ch >= 32 && (ch < 128 || ch >= 160) && (ch < 8192 || ch >= 8448)) {
                result.append(ch);
            } else {
                String hexValue = "000" + StringHelper.toHex(ch, 4, false);
                result.append("\\u")
                      .append(hexValue.substring(hexValue.length() - 4));
            }
            
            i++;
        }
        
        return result.toString();
    }
 
    /**
     * Either property being non-empty turns off gzip headers and bodies in the send methods.
     * Callers also pass this as fixedSequenceId, which pins sequenceId at 1.
     */
    public static boolean isHttpTestModeEnabled(ConnectionProperties connProps) {
        return !StringHelper.isNullOrEmpty(connProps.getProperty("HttpTestFile")) || 
               !StringHelper.isNullOrEmpty(connProps.getProperty("GenerateHttpTestFile"));
    }

    /**
     * Copies connection properties into login parameters for a full login. Each listed key is
     * copied under the same name, only when non-empty. A version string chosen by enablearrow and
     * appname JDBC are always set. LOGIN_KEYS and the parsed SSOProperties pairs are set after the
     * fixed keys. OAuth and PKCE schemes add OAuth settings, and client info is populated last.
     */
    static void populateLoginParameters(ConnectionProperties connProps, 
                                                LoginParameters loginParams) throws Exception {
        // Basic authentication parameters
        if (!StringHelper.isNullOrEmpty(connProps.getProperty("user"))) {
            loginParams.set("user", connProps.getProperty("user"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("password"))) {
            loginParams.set("password", connProps.getProperty("password"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("rolename"))) {
            loginParams.set("rolename", connProps.getProperty("rolename"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("authscheme"))) {
            loginParams.set("authscheme", connProps.getProperty("authscheme"));
        }

        // Connection parameters
        if (!StringHelper.isNullOrEmpty(connProps.getProperty("url"))) {
            loginParams.set("url", connProps.getProperty("url"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("account"))) {
            loginParams.set("account", connProps.getProperty("account"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("applicationname"))) {
            loginParams.set("applicationname", connProps.getProperty("applicationname"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("warehouse"))) {
            loginParams.set("warehouse", connProps.getProperty("warehouse"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("database"))) {
            loginParams.set("database", connProps.getProperty("database"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("schema"))) {
            loginParams.set("schema", connProps.getProperty("schema"));
        }

        // MFA and security parameters
        if (!StringHelper.isNullOrEmpty(connProps.getProperty("mfapasscode"))) {
            loginParams.set("mfapasscode", connProps.getProperty("mfapasscode"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("privatekey"))) {
            loginParams.set("privatekey", connProps.getProperty("privatekey"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("privatekeytype"))) {
            loginParams.set("privatekeytype", connProps.getProperty("privatekeytype"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("privatekeypassword"))) {
            loginParams.set("privatekeypassword", connProps.getProperty("privatekeypassword"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("privatekeysubject"))) {
            loginParams.set("privatekeysubject", connProps.getProperty("privatekeysubject"));
        }

        // Query and timeout parameters
        if (!StringHelper.isNullOrEmpty(connProps.getProperty("ignorecase"))) {
            loginParams.set("ignorecase", connProps.getProperty("ignorecase"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("asyncquerytimeout"))) {
            loginParams.set("asyncquerytimeout", connProps.getProperty("asyncquerytimeout"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("PageBufferSize"))) {
            loginParams.set("PageBufferSize", connProps.getProperty("PageBufferSize"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("PageSize"))) {
            loginParams.set("PageSize", connProps.getProperty("PageSize"));
        }

        // Version parameters
        if (connProps.getBooleanProperty("enablearrow", true)) {
            // enablearrow defaults to true, so this first version string is sent unless it is
            // turned off.
            loginParams.set("snowflakeversion", "3.14.1");
        } else {
            loginParams.set("snowflakeversion", "3.5.1");
        }

        loginParams.set("appname", "JDBC");

        // Additional parameters
        if (!StringHelper.isNullOrEmpty(connProps.getProperty("ReplaceInvalidUTF8Chars"))) {
            loginParams.set("ReplaceInvalidUTF8Chars", connProps.getProperty("ReplaceInvalidUTF8Chars"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("RetryOnS3Timeout"))) {
            loginParams.set("RetryOnS3Timeout", connProps.getProperty("RetryOnS3Timeout"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("parallellevel"))) {
            loginParams.set("parallellevel", connProps.getProperty("parallellevel"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("UseVirtualHosting"))) {
            loginParams.set("UseVirtualHosting", connProps.getProperty("UseVirtualHosting"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("MaxThreads"))) {
            loginParams.set("MaxThreads", connProps.getProperty("MaxThreads"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("proofkey"))) {
            loginParams.set("proofkey", connProps.getProperty("proofkey"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("externaltoken"))) {
            loginParams.set("externaltoken", connProps.getProperty("externaltoken"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("sessionparameters"))) {
            loginParams.set("sessionparameters", connProps.getProperty("sessionparameters"));
        }

        // OAuth parameters
        if (!StringHelper.isNullOrEmpty(connProps.getProperty("oauthauthenticator"))) {
            loginParams.set("oauthauthenticator", connProps.getProperty("oauthauthenticator"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("state"))) {
            loginParams.set("state", connProps.getProperty("state"));
        }

        if (!StringHelper.isNullOrEmpty(connProps.getProperty("PKCEVerifier"))) {
            loginParams.set("PKCEVerifier", connProps.getProperty("PKCEVerifier"));
        }

        // Connection Property Keys
        int index = 0;
        // Keys from LOGIN_KEYS are set after the named ones above, under the same non-empty rule.
        while (index < ConnectionPropertyKeys.LOGIN_KEYS.length) {
            String requiredKey = ConnectionPropertyKeys.LOGIN_KEYS[index];
            if (!StringHelper.isNullOrEmpty(connProps.getProperty(requiredKey))) {
                loginParams.set(requiredKey, connProps.getProperty(requiredKey));
            }
            index++;
        }

        // SSO Properties
        if (!StringHelper.isNullOrEmpty(connProps.getProperty("SSOProperties"))) {
            // A parse failure is wrapped in a SnowflakeException with the original as its cause,
            // so callers see one exception type.
            try {
                SsoPropertiesParser ssoParser = new SsoPropertiesParser(connProps.getProperty("SSOProperties"));
                SsoProperty ssoProp;
                while ((ssoProp = ssoParser.next()) != null) {
                    loginParams.set(ssoProp.name, ssoProp.value);
                }
            } catch (Exception ex) {
                throw new SnowflakeException("CoreException", 
                        StringHelper.errorMessage(ex), ex);
            }
        }

        // OAuth configuration
        String authScheme = connProps.getProperty("authscheme");
        // Scheme names compare case-insensitively. Either OAuth or PKCE sets OAuthVersion 2.0
        // before OAuthUtil applies the rest.
        if (StringHelper.equalsIgnoreCase(authScheme, "OAuth") || StringHelper.equalsIgnoreCase(authScheme, "PKCE")) {
            loginParams.set("OAuthVersion", "2.0");

            if (StringHelper.equalsIgnoreCase(connProps.getProperty("CDataApp"), "CloudHub")) {
                loginParams.set("UseCDataCallback", "True");
            }
            
            // Populate OAuth settings
            OAuthUtil.applySettings(connProps, loginParams, null, null, OAuthUtil.DEFAULT_MODE);
        }

        // Client info
        ClientInfoPopulator.populate(loginParams, connProps);
    }

    /**
     * Turns on the builder's sensitive-header masking and names the headers it covers, as one
     * comma-separated string.
     */
    private static void maskSecretHeaders(HttpRequestBuilder reqBuilder) {
        reqBuilder.setMaskSensitiveHeaders(true);
        reqBuilder.setSensitiveHeaders("AWS_KEY_ID,AWS_SECRET_KEY,AWS_TOKEN,AWS_ID," +
        "AWS_KEY,x-amz-security-token,AZURE_SAS_TOKEN");
    }

    /**
     * Compresses the request text with GzipCompressor into a byte array, at level 4 with the
     * default Deflater strategy. finish is called before the bytes are read so the output is
     * complete.
     */
    private static byte[] gzipCompress(String body) throws SnowflakeException {
      GzipCompressor gzip = new GzipCompressor();
      byte[] textBytes = StringHelper.toBytes(body);
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      gzip.setLevel(4);
      gzip.setStrategy(Deflater.DEFAULT_STRATEGY);
      gzip.setOutput(bytesOut);
      gzip.write(textBytes, 0, textBytes.length);
      gzip.finish();
      
      return bytesOut.toByteArray();
    }

    /**
     * Reads the stream in 1024-byte chunks into one buffer, then encodes it the same way as a
     * byte[] value. The 8 MB limit is checked on the running total, so the exception comes as soon
     * as the limit is passed, before the rest is read. The stream is not closed here.
     */
    private static String readStreamToString(InputStream is) throws Exception {
      int totalBytes = 0;
      byte[] chunk = new byte[1024];
      ByteAccumulator baos = new ByteAccumulator();
      int bytesRead;
      
      // A read that returns 0 ends the loop just like end of stream.
      while((bytesRead = is.read(chunk, 0, chunk.length)) > 0) {
        totalBytes += bytesRead;
        if (totalBytes > 8388608) {
          throw new SnowflakeException("Snowflake", "The parameter value exceeds the maximum length of 8 MB allowed for the binary type.");
        }
        
        baos.append(chunk, 0, bytesRead);
      }
      
      return StringHelper.newString(StringHelper.encodeBytes(baos.toByteArray(), false), "ISO8859-1");
     }
}
