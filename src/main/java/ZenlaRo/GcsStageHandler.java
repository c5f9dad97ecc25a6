package ZenlaRo;

/**
 * Stage transfers through GCS with presigned URLs: each file goes up with an HTTP PUT to, and
 * down with an HTTP GET from, the presigned URL the service answers.
 */
class GcsStageHandler extends StageTransfer
{
    private final StageInfo stage;
    private final ConnectionProperties connection;

    public GcsStageHandler(StageInfo stage, ConnectionProperties connection)
    {
        this.stage = stage;
        this.connection = connection;
    }

    @Override
    public int run(String sql, SessionContext session, String[] values) throws Exception
    {
        throw new UnsupportedOperationException("Upload the entries to GCS with HTTP PUT to presigned URLs, run sql against the staged files and return its update count");
    }

    @Override
    public QueryResult readResult(ResultRequest request) throws Exception
    {
        throw new UnsupportedOperationException("Report the transferred files of a PUT or GET through GCS presigned URLs as a result");
    }

    @Override
    public QueryResult readStream(StreamRequest request) throws Exception
    {
        throw new UnsupportedOperationException("Download a staged file from GCS with HTTP GET of its presigned URL and return it as a result");
    }
}
