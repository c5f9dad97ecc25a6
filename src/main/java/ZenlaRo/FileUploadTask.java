package ZenlaRo;

import java.util.Hashtable;

/**
 * One part of a memory-table upload, sent to cloud storage (S3 or Azure, by "_storagetype") on an
 * UploadExecutor, which reports its end to the handler.
 */
class FileUploadTask
{
    private boolean completed;
    private SnowflakeException error;

    /**
     * Starts uploading source with the storage parameters in params and the extra headers; returns
     * the running task, or null when none was started.
     */
    public static FileUploadTask start(LoginRequest request, StreamSource source, LoginParameters params, Hashtable headers, UploadExecutor executor, boolean gzipped) throws Exception
    {
        throw new UnsupportedOperationException("Upload the part to S3 or Azure storage on the executor and report it to the upload handler");
    }

    public synchronized boolean isCompleted()
    {
        return completed;
    }

    /** Marks the task finished, with the error it ended with or null. */
    public synchronized void complete(SnowflakeException error)
    {
        this.error = error;
        this.completed = true;
    }
}
