package ZenlaRo;

/**
 * Stage transfers through GCS with presigned URLs: each file goes up with an HTTP PUT to, and
 * down with an HTTP GET from, the presigned URL the service answers for that file.
 */
class GcsStageHandler extends DefaultStageHandler
{
    /** The PUT statement of readResult, asked again for each file; null for a bulk load. */
    private String sql;

    public GcsStageHandler(StageInfo stage, ConnectionProperties connection)
    {
        super(1, stage, connection);
    }

    @Override
    public QueryResult readResult(ResultRequest request) throws Exception
    {
        sql = request.sql;
        return super.readResult(request);
    }

    /** The presigned URL of the object: GET answers one per file; for an upload the service is asked for the file. */
    @Override
    protected String objectUrl(String source, String local, int index) throws Exception
    {
        if (stage.presignedUrls != null && index < stage.presignedUrls.length)
            return stage.presignedUrls[index];
        if (stage.stageType == 2)
            return stage.presignedUrl;
        if (sql == null)
        {
            putFile(dir + "/" + source, stage, connection);
        }
        else
        {
            // asked again with the one file, named as staged, in place of the PUT's source
            local = local.substring(0, local.replace('\\', '/').lastIndexOf('/') + 1) + source;
            ResultRequest.ask(sql.replaceFirst("(?is)^(\\s*PUT\\s+)('(?:[^']|'')*'|\\S+)", "$1'file://" + local.replace("\\", "\\\\\\\\").replace("$", "\\$") + "'"), connection, stage);
        }
        return stage.presignedUrl;
    }
}
