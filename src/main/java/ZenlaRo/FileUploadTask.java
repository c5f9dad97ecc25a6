package ZenlaRo;

import java.util.Hashtable;

/**
 * One part of a memory-table upload, sent to cloud storage (S3 or Azure, by "_storagetype") on an
 * UploadExecutor, which reports its end to the handler. The part is stored as
 * table_iteratorid[.gz] below the resource path, encrypted when the stage gives a master key.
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
        if (source.getContent() == null)
            return null;
        StageInfo stage = new StageInfo();
        boolean azure = StringHelper.equalsIgnoreCase(params.get("_storagetype"), "azure");
        String table = params.get(azure ? "_uploadtablename" : "_s3uploadtablename");
        if (azure)
        {
            stage.cloudProvider = 1;
            stage.endPoint = params.get("_azureendpoint");
            stage.storageAccount = params.get("_azurestorageaccount");
            stage.location = params.get("_azureresourcepath");
            put(stage.credentials, "AZURE_SAS_TOKEN", params.get("_azuresastoken"));
        }
        else
        {
            stage.cloudProvider = 2;
            stage.location = params.get("_s3bucket");
            stage.path = params.get("_s3resourcepath");
            stage.region = params.get("_s3region");
            stage.endPoint = params.get("_s3endpoint");
            put(stage.credentials, "AWS_ID", params.get("_s3accesskey"));
            put(stage.credentials, "AWS_SECRET_KEY", params.get("_s3secretkey"));
            put(stage.credentials, "AWS_TOKEN", params.get("_s3securitytoken"));
        }
        if (!StringHelper.isNullOrEmpty(params.get("_querytagemasterkey")))
        {
            Hashtable<String, String> material = new Hashtable<String, String>();
            put(material, "queryStageMasterKey", params.get("_querytagemasterkey"));
            put(material, "smkId", params.get("_querystagesmkid"));
            put(material, "queryId", params.get("_querystagequeryid"));
            stage.encryptionMaterials = new Hashtable[] { material };
        }
        final String iteratorId = params.get("_uploaditeratorid");
        final String name = table + "_" + iteratorId + (gzipped ? ".gz" : "");
        final byte[] data = source.getContent().toByteArray();
        final DefaultStageHandler handler = new DefaultStageHandler(1, stage, null);
        FileUploadTask task = new FileUploadTask();
        executor.submit(task, iteratorId, new java.util.concurrent.Callable<Object>()
        {
            public Object call() throws Exception
            {
                handler.upload(name, data, headers);
                return null;
            }
        });
        return task;
    }

    private static void put(Hashtable<String, String> map, String name, String value)
    {
        if (value != null)
            map.put(name, value);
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
