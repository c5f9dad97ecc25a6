package ZenlaRo;

/**
 * Runs an upload and hears about each finished part of it.
 */
interface UploadHandler
{
    String getIdentifier();

    void run(LoginRequest request) throws SnowflakeException;

    /**
     * Called once per finished part with its parameters ("_uploaditeratorid", and
     * "_uploadpendingerror" when it failed).
     */
    void onUploadFinished(LoginParameters result) throws SnowflakeException;
}
