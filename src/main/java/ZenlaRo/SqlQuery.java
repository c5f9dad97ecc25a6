/*
 * Sends one query to the service's query-request endpoint and turns the answer into a result set.
 * Each answer is checked for an error first. While extractResultQueryId finds a query id, the
 * result is not ready: after 200 ms the result URL is fetched and the answer checked again. The
 * final answer gives the column types and the result format, which decides between an
 * ArrowResultSet and a CopyResult.
 */
package ZenlaRo;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The operation LoginRequest.execute runs when given an SqlQuery: the "sqltext" parameter (JSON
 * ready: quotes and backslashes already escaped) as one query request, with the bindings,
 * bindStage and describeOnly that buildQueryBody reads from the parameters. Waits while the
 * service answers that the result is not ready yet.
 */
public class SqlQuery extends BaseStatement {
    /**
     * Shared by all instances; it numbers each query run without its own sequenceid, starting at
     * 1.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public QueryResult run(LoginRequest request, LoginParameters params) throws Exception {
        initialize(request);
        if (StringHelper.isNullOrEmpty(params.get("sequenceid"))) {
            params.set("sequenceid", StringHelper.longToString(SEQUENCE.incrementAndGet()));
        }
        String base = sessionProps.get("url");
        // Adds a trailing slash so the relative paths below can be appended.
        base = base.endsWith("/") ? base : base + "/";
        String requestId = UUID.randomUUID().toString();
        String answer = sendRequestWithToken(base + "queries/v1/query-request?requestId=" + requestId,
                toJson(buildQueryBody(params)), connection.getProperty("_persist_sessiontoken"));
        JsonPathReader json = new JsonPathReader();
        while (true) {
            Exception error = QueryExecutor.parseErrorResponse(answer);
            if (error != null) {
                throw error;
            }
            json.reset();
            json.setConfig("StringProcessingOptions=3");
            json.setInput(answer);
            json.setLoadFully(true);
            json.parse();
            String queryId = QueryExecutor.extractResultQueryId(json);
            // No query id means this answer already holds the result.
            if (StringHelper.isNullOrEmpty(queryId)) {
                break;
            }
            Thread.sleep(200);
            answer = QueryExecutor.sendGetRequest(base + "queries/" + queryId + "/result", "application/json", connection);
        }
        boolean decimalAsInt = connection.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false);
        ColumnMetadata[] columns = QueryExecutor.parseRowTypes(json, decimalAsInt, connection.getBooleanProperty("DowncastNumbers", true));
        json.setPath("$.data.queryId");
        String queryId = json.getValue();
        json.setPath("$.data.queryResultFormat");
        int threads = connection.getInt("MaxThreads", 5);
        // Arrow results come in the base64 rowset. Any other format is read from the JSON by
        // CopyResult.
        if (StringHelper.equalsIgnoreCase(json.getValue(), "arrow")) {
            json.setPath("$.data.rowsetBase64");
            return new ArrowResultSet(queryId, requestId, threads, StringHelper.base64Decode(json.getValue()), columns,
                    json, connection, decimalAsInt);
        }
        return new CopyResult(requestId, json, columns, decimalAsInt, queryId, threads, connection);
    }
}
