package ZenlaRo;

/**
 * Stage transfers through S3 and Azure storage, and GCS without presigned URLs: files go up
 * and down with HTTP PUT and GET using the credentials the service answers for a PUT or GET.
 */
class DefaultStageHandler extends StageTransfer
{
    private final int fileTotals;
    private final StageInfo stage;
    private final ConnectionProperties connection;

    public DefaultStageHandler(int fileTotals, StageInfo stage, ConnectionProperties connection)
    {
        this.fileTotals = fileTotals;
        this.stage = stage;
        this.connection = connection;
    }

    @Override
    public int run(String sql, SessionContext session, String[] values) throws Exception
    {
        throw new UnsupportedOperationException("Upload the entries to the stage's S3 or Azure storage with HTTP PUT, run sql against the staged files and return its update count");
    }

    @Override
    public QueryResult readResult(ResultRequest request) throws Exception
    {
        throw new UnsupportedOperationException("Report the transferred files of a PUT or GET through S3 or Azure storage as a result");
    }

    @Override
    public QueryResult readStream(StreamRequest request) throws Exception
    {
        throw new UnsupportedOperationException("Download a staged file from S3 or Azure storage with HTTP GET and return it as a result");
    }
}
