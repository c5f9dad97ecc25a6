package ZenlaRo;

/**
 * Runs the upload tasks of one handler, each on its own thread, and reports each finished one to
 * it ("_uploaditeratorid", and "_uploadpendingerror" when it failed).
 */
class UploadExecutor
{
    private final UploadHandler handler;

    public UploadExecutor(UploadHandler handler)
    {
        this.handler = handler;
    }

    /** Runs work for the task with that iterator id. */
    void submit(final FileUploadTask task, final String iteratorId, final java.util.concurrent.Callable<Object> work)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                SnowflakeException error = null;
                try
                {
                    work.call();
                }
                catch (Exception e)
                {
                    error = new SnowflakeException("Upload", StringHelper.errorMessage(e), e);
                }
                task.complete(error);
                LoginParameters result = ConfigFactory.createParameters();
                result.set("_uploaditeratorid", iteratorId);
                if (error != null)
                    result.set("_uploadpendingerror", error.getMessage());
                try
                {
                    handler.onUploadFinished(result);
                }
                catch (SnowflakeException ignored)
                {
                    // the handler keeps its own record of failed parts
                }
            }
        }, "upload-" + iteratorId);
        thread.setDaemon(true);
        thread.start();
    }
}
