package ZenlaRo;

import java.util.UUID;

/**
 * Request for the result of a stage transfer, read by StageTransfer.readResult: the PUT's options.
 * execute runs a PUT or GET statement: the service answers where the files go or come from, and
 * the stage handler of that storage moves them.
 */
public class ResultRequest
{
    /** The PUT statement, so that a handler can ask again for one file (GCS presigned URLs). */
    final String sql;
    final boolean autoCompress;
    final String sourceCompression;

    ResultRequest(String sql, boolean autoCompress, String sourceCompression)
    {
        this.sql = sql;
        this.autoCompress = autoCompress;
        this.sourceCompression = sourceCompression;
    }

    /** Runs a PUT or GET statement; the result has a row per file moved. */
    static QueryResult execute(String sql, ConnectionProperties connection) throws Exception
    {
        StageInfo stage = new StageInfo();
        JsonPathReader reader = ask(sql, connection, stage);
        stage.usePresignedUrl = !StringHelper.isNullOrEmpty(stage.presignedUrl) && !"null".equalsIgnoreCase(stage.presignedUrl) || stage.presignedUrls != null;
        StageTransfer handler = StageTransfer.createHandler(connection.getInt("MaxThreads", 5), stage, connection);
        if ("DOWNLOAD".equalsIgnoreCase(value(reader, "command")))
        {
            return handler.readStream(new StreamRequest(value(reader, "localLocation")));
        }
        return handler.readResult(new ResultRequest(sql, StringHelper.toBoolean(value(reader, "autoCompress"), true), value(reader, "sourceCompression")));
    }

    /** Sends a PUT or GET statement and fills stage from the answer, which it returns. */
    static JsonPathReader ask(String sql, ConnectionProperties connection, StageInfo stage) throws Exception
    {
        String url = connection.getProperty("url");
        url += (url.endsWith("/") ? "" : "/") + "queries/v1/query-request?requestId=" + UUID.randomUUID();
        String json = QueryExecutor.toJsonObject(QueryExecutor.buildRequestBody(StringHelper.escape(sql, false), null, QueryExecutor.isHttpTestModeEnabled(connection)));
        String response = QueryExecutor.sendPostRequest(url, json, "application/json", connection);
        StageTransfer.parseStageInfo(response, stage);
        JsonPathReader reader = new JsonPathReader();
        reader.setInput(response);
        reader.setStrict(false);
        reader.parse();
        return reader;
    }

    private static String value(JsonPathReader reader, String name) throws Exception
    {
        String path = "/json/data/" + name;
        if (!reader.hasPath(path))
            return null;
        reader.setPath(path);
        return reader.getValue();
    }
}
