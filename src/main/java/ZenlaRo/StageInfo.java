package ZenlaRo;

import java.util.Hashtable;

/**
 * Where and how a stage upload goes: filled by StageTransfer (createStage, resolveStage,
 * parseStageInfo, parseStageUrl) and StageUploader (buildStageInfo). cloudProvider:
 * 1 Azure, 2 S3/AWS, 3 GCS/GCP. stageType: 1 internal, 2 external, 3 temporary stage created for
 * each upload (the default, used by createStage for the internal stage).
 */
class StageInfo
{
    public int cloudProvider;
    public int stageType = 3;
    public String stageName;
    public boolean usePresignedUrl;
    /** File format and URL of the stage */
    public BindParameterMetadata bindMetadata;

    /** Stage location answered by the service for a PUT */
    public String location;
    public String locationType;
    public String region;
    public String path;
    public String storageAccount;
    public String endPoint;
    public String presignedUrl;
    public String[] presignedUrls;
    public String[] sourceLocations;
    public String filePath;
    public Hashtable<String, String> credentials = new Hashtable<String, String>();
    public Hashtable<String, String>[] encryptionMaterials;
    public boolean showEncryptionParameter;
    public boolean clientSideEncrypted;

    /** Used by StageUploader: one encryption material, the path below the bucket, the PUT target */
    public Hashtable<String, String> encryptionMaterial = new Hashtable<String, String>();
    public String resourcePath;
    public String stagePath;

    public String filePrefix;

    public StageInfo()
    {
    }

    public StageInfo(String stageName)
    {
        this.stageName = stageName;
    }
}
