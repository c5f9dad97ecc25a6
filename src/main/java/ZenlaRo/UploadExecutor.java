package ZenlaRo;

/**
 * Runs the upload tasks of one handler and reports each finished one to it.
 */
class UploadExecutor
{
    private final UploadHandler handler;

    public UploadExecutor(UploadHandler handler)
    {
        this.handler = handler;
    }
}
