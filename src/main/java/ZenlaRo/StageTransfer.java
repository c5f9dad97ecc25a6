package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;

/**
 * Base for stage upload handlers. Its static helpers resolve a stage, ask the service where to put
 * a file, copy staged files into a table and remove them. In this class cloudProvider 1 is Azure,
 * 2 is S3/AWS and 3 is GCS/GCP. stageType 1 is an internal user, table or named stage, 2 is an
 * external stage with its own URL, and 3 is a temporary stage that prepareUpload creates for each
 * upload.
 */
abstract class StageTransfer
{
    /** Result column names reported for stage transfers */
    protected static final String[] STAGE_PROPERTY_NAMES = new String[] { "Source", "Target", "SourceSize", "TargetSize", "SourceCompression", "TargetCompression", "Status", "Encryption", "Message" };
    protected static final String[] FILE_PROPERTY_NAMES = new String[] { "File", "Size", "Status", "Encryption", "Message" };

    private static char SINGLE_QUOTE = '\'';
    private static char DOUBLE_QUOTE = '"';

    protected Exception error;
    protected List<StageEntry> entries = new ArrayList<StageEntry>();

    /***
     * Initializes a new instance of <code>StageTransfer</code>
     */
    public StageTransfer()
    {
    }

    /**
     * Returns the error about the processing of the transfer.
     *
     * @return Error
     */
    public Exception getError()
    {
        return error;
    }

    /**
     * Adds an entry for the given source and its buffer
     *
     * @param source Source name
     * @param buffer Buffer holding the data of the source
     */
    public void addEntry(String source, ByteAccumulator buffer) throws Exception
    {
        entries.add(new StageEntry(source, buffer));
    }

    /**
     * Whether a file name has the extension of a compressed file
     * @param fileName File name to check
     * @return True if the extension names a compression type
     */
    protected boolean isCompressed(String fileName)
    {
        String fileExtension = StringHelper.getFileExtension(fileName);
        // Compared case-insensitively, so "data.csv.GZ" counts. Keep this list in step with
        // getCompressionType.
        if (StringHelper.isEqual(fileExtension, "GZ", true) || StringHelper.isEqual(fileExtension, "BR", true) || StringHelper.isEqual(fileExtension, "BZ2", true) || StringHelper.isEqual(fileExtension, "ZST", true) || StringHelper.isEqual(fileExtension, "ZZ", true))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void setColumnValue(String columnName, String columnValue, String[] columns, String[] values)
    {
        // A name not in columns is ignored and leaves values unchanged. Otherwise values must be
        // long enough for the column's index.
        int index = StringHelper.indexOf(columns, columnName);
        if (index < 0)
            return;

        values[index] = columnValue;
    }

    public abstract int run(String sql, SessionContext session, String[] values) throws Exception;
    public abstract QueryResult readResult(ResultRequest request) throws Exception;
    public abstract QueryResult readStream(StreamRequest request) throws Exception;

    /**
     * Create a stage configuration which contains three parts
     *
     *      (1) The region of Snowflake
     *      (2) The bind metadata of internal stage
     *      (3) The bind url and credentail of external stage
     *
     * @param connection Connection to use
     * @param session SessionContext to use
     * @return A stage configuration
     * @exception Exception if an error occurs when managing stage
     */
    public static StageInfo createStage(ConnectionProperties connection, SessionContext session) throws Exception
    {
        /** Check any custom stage specifed */
        String customStage = connection.getProperty("customstage");
        // A customstage property replaces the default internal stage entirely.
        if (!StringHelper.isNullOrEmpty(customStage))
        {
            return resolveStage(customStage, connection);
        }

        /** Create stage information for internal stage */
        StageInfo stage = new StageInfo();

        /** Detect region for the customization of cloud provider */
        stage.cloudProvider = detectCloudProvider(connection);

        /** Is the GCS cloud using PRESIGNED URL ? */
        if (stage.cloudProvider == 3)
        {
            stage.usePresignedUrl = hasPresignedUrl(connection, session);
        }

        /** Retrieve the bind metadata for puting file */
        stage.bindMetadata = BindParameterMetadata.fromConnection(connection);

        return stage;
    }

    /**
     * Create a stage configuration with the specifed custom stage name
     *
     * @param customStage Name of custom stage
     * @param connection Connection to use
     * @return A stage configuration
     * @exception Exception if an error occurs when managing stage
     */
    public static StageInfo resolveStage(String customStage, ConnectionProperties connection) throws Exception
    {
        // An optional leading '@' is dropped, so "@MY_STAGE" and "MY_STAGE" resolve the same.
        if (customStage.startsWith("@"))
        {
            customStage = customStage.substring(1);
        }

        StageInfo stage = null;
        // '~' and '%' prefixes name user and table stages. These are not looked up, so no
        // existence check runs.
        if (customStage.startsWith("~") || customStage.startsWith("%"))
        {
            /** For user's stage or table's stage */
            stage = new StageInfo(customStage);
            stage.stageType = 1;

            /** Detect current region */
            stage.cloudProvider = detectCloudProvider(connection);
            stage.usePresignedUrl = stage.cloudProvider == 3 && hasPresignedUrl(connection, null);
            stage.bindMetadata = BindParameterMetadata.fromConnection(connection);
        }
        else
        {
            /** Parse stage name */
            InformationSchemaParams information = StageNameFactory.parse(new StageNameParser(customStage));

            /** Prepare stage information for internal stage */
            stage = new StageInfo(customStage);
            String type = null;
            String region = null;
            String location = null;
            boolean encryption = false;

            /** Check the existence of stage */
            QueryResult stageRows = null;

            int rowCounts = 0;
            try
            {
                /** Run SHOW STAGES and keep the id of its query */
                String showQueryId = QueryExecutor.submitQueryForQueryId(buildShowStages(information), connection);

                /** Retrieve the property values from given stage */
                stageRows = QueryExecutor.executeQuerySimple(buildStageQuery(information, showQueryId, connection), connection);
                /** Retrieve the property values and count the matched stages */
                while (stageRows.next())
                {
                    // Indexes 0 to 3 follow the select list of buildStageQuery: type, region,
                    // has_encryption_key, url. Only the last row's values survive the loop, which
                    // is why any count other than one is rejected below.
                    type = (String)stageRows.getValue(0, Types.VARCHAR);
                    region = (String)stageRows.getValue(1, Types.VARCHAR);
                    encryption = StringHelper.toBoolean((String)stageRows.getValue(2, Types.VARCHAR), false);
                    location = (String)stageRows.getValue(3, Types.VARCHAR);
                    rowCounts++;
                }
            }
            finally
            {
                if (stageRows != null)
                    stageRows.close();
            }

            if (rowCounts == 0)
            {
                /** Throw a exception indicating the specifed stage doesn't exist */
                throw new SnowflakeException("CoreException", StringHelper.format("The stage '{0}' doesn't exists.", new String[] { customStage }));
            }

            if (rowCounts != 1)
            {
                /** Throw a exception indicating there is more than ONE stage matched name resolved from given stage name */
                throw new SnowflakeException("CoreException", StringHelper.format("The ambiguous stages '{0}' was found.", new String[] { customStage }));
            }

            /** The stage includes base URL property */
            if (type.toLowerCase().contains("external"))
            {
                // Any stage type containing "external", in any case, is external. Everything else
                // counts as internal.
                stage.stageType = 2;
            }
            else
            {
                stage.stageType = 1;
            }

            /** Whether the cloud provider is corresponding to stage was specified by user or current region */
            try
            {
                // Reset so that if the DESCRIBE query throws, the finally block does not close the
                // first, already closed result a second time.
                stageRows = null;
                stageRows = QueryExecutor.executeQuerySimple(buildDescribeStage(information), connection);

                /** Retrieve metadata for stage */
                stage.bindMetadata = BindParameterMetadata.fromDescription(stageRows, region, connection);
                // Only external stages must carry a URL.
                if (StringHelper.isNullOrEmpty(stage.bindMetadata.url) && stage.stageType == 2)
                {
                    /** Throw a exception indicating the missing of url for specified stage */
                    throw new SnowflakeException("CoreException", "The url of stage was missed.");
                }

                /** Whether the stage was used for encryption */
                if (encryption)
                {
                    /** Throw a exception indicating does not support use an encryption stage */
                    throw new SnowflakeException("CoreException", "The encryption stage was not supported.");
                }

                /** Whether custom stage was used ? */
                if (stage.stageType != 2)
                {
                    // Non-external stages follow the account's current region.
                    stage.cloudProvider = detectCloudProvider(connection);
                }
                else
                {
                    /** Identify the cloud provider from the stage url */
                    if (StringHelper.startsWith(location, "s3", true))
                    {
                        // The url from SHOW STAGES is prefix-matched case-insensitively. A url
                        // matching none of these leaves cloudProvider unchanged.
                        stage.cloudProvider = 2;
                    }
                    else if (StringHelper.startsWith(location, "gcs", true))
                    {
                        stage.cloudProvider = 3;
                    }
                    else if (StringHelper.startsWith(location, "azure", true))
                    {
                        stage.cloudProvider = 1;
                    }
                }

                /** Is the GCS cloud using PRESIGNED URL ? */
                if (stage.cloudProvider == 3)
                {
                    // With a null session, createTempStage leaves the stage name unqualified.
                    stage.usePresignedUrl = hasPresignedUrl(connection, null);
                }
            }
            finally
            {
                if (stageRows != null)
                    stageRows.close();
            }
        }

        return stage;
    }

    public static StageTransfer createHandler(int maxThreads, StageInfo stage, ConnectionProperties connection) throws Exception
    {
        /** Create stage handler with the cloud provider */
        if (stage.cloudProvider == 3 && stage.usePresignedUrl)
        {
            // Only GCS with a presigned URL gets the GCS handler. GCS without one, S3 and Azure
            // use the default handler, which alone receives maxThreads.
            return new GcsStageHandler(stage, connection);
        }
        else
        {
            return new DefaultStageHandler(maxThreads, stage, connection);
        }
    }

    /**
     * Compressing data input stream
     *
     * @param fileName Name of the compressed entry
     * @param inputStream Stream to compress
     * @return Compressed data array
     */
    protected static byte[] compressStream(String fileName, InputStream inputStream)
    {
        // The whole compressed result is held in memory, so memory use grows with the input. The
        // PUT requests in this class declare source_compression=gzip to match this output.
        GzipCompressor gzip = new GzipCompressor();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        gzip.setMode(4);
        gzip.setLevel(Deflater.NO_COMPRESSION);

        gzip.setOutput(outputStream);
        gzip.setInput(inputStream);
        gzip.setFileName(fileName);
        gzip.compress();

        return outputStream.toByteArray();
    }

    /**
     * Create a temporary stage within connected session
     *
     * @param session SessionContext to use
     * @param connection Connection to use
     * @return Name of the created stage
     * @exception Exception if an error occurs when managing stage
     */
    protected static String createTempStage(SessionContext session, ConnectionProperties connection) throws Exception
    {
        String session_database = null;
        String session_schema = null;

        // Persisted session database and schema take priority, and an empty property counts as
        // unset.
        if (!StringHelper.isNullOrEmpty(connection.getProperty("_persist_sessiondatabase")))
        {
            session_database = connection.getProperty("_persist_sessiondatabase");
        }

        if (!StringHelper.isNullOrEmpty(connection.getProperty("_persist_sessionschema")))
        {
            session_schema = connection.getProperty("_persist_sessionschema");
        }

        /** Generate random character sequence as id number by GUID */
        UUID stage_id = UUID.randomUUID();

        /** Replace any '-' character which received from GUID */
        String stage_name = StringHelper.replace(stage_id.toString(), "-", "_");
        // The name is qualified only when database or schema had to be taken from the session's
        // schema params. With both properties set, or with no session, it stays unqualified and
        // resolves against the session's current database and schema. "BIND_" plus the
        // 36-character UUID gives a 41-character stage name.
        if (session != null && (StringHelper.isNullOrEmpty(session_database) || StringHelper.isNullOrEmpty(session_schema)))
        {
            /** Retrieve information schema of current session */
            InformationSchemaParams information = session.getStageSource().getSchemaParams();

            if (StringHelper.isNullOrEmpty(session_database))
            {
                session_database = information.getDatabase();
            }

            if (StringHelper.isNullOrEmpty(session_schema))
            {
                session_schema = information.getSchema();
            }

            /** Build fully qualified stage name as "DATABASE"."SCHEMA"."STAGE NAME" */
            stage_name = StringHelper.format("\"{0}\".\"{1}\".\"BIND_{2}\"", new String[] { escapeChar(session_database, DOUBLE_QUOTE), escapeChar(session_schema, DOUBLE_QUOTE), escapeChar(stage_name, DOUBLE_QUOTE) });
        }
        else
        {
            /** Use stage name */
            stage_name = StringHelper.format("\"BIND_{0}\"", new String[] { escapeChar(stage_name, DOUBLE_QUOTE) });
        }

        /** Retrieve configured null if value */
        String null_if_value = connection.getProperty("DefaultNullIf");
        // Only an absent property falls back to the default marker. An empty value is kept and
        // used as NULL_IF as is.
        if (null_if_value == null)
        {
            null_if_value = BindParameterMetadata.DEFAULT_NULL;
        }

        /** Generate a SQL statement for creating the temporary stage and execute instruction */
        String create_stage_sql = StringHelper.format("CREATE TEMPORARY STAGE {0} file_format=( type=csv date_format='YYYY-MM-DD' time_format='HH24:MI:SS' timestamp_format='YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM' field_optionally_enclosed_by='\\\"' NULL_IF='{1}')", new String[] { stage_name, null_if_value });
        // Data loaded through this stage is parsed as CSV with these date, time and timestamp
        // formats and with '"' as optional enclosure. A TEMPORARY stage lasts only as long as the
        // session.
        QueryExecutor.executeQuerySimple(create_stage_sql, connection).close();

        return stage_name;
    }

    /**
     * Resolve stage url to retrieve parameters of customized stage
     *
     * @param file Specifed file name
     * @param stage StageInfo to use
     * @param connection Connection to use
     * @return The updated stage information
     * @exception Exception if an error occurs when resolving stage info
     */
    protected static StageInfo parseStageUrl(String file, StageInfo stage, ConnectionProperties connection) throws Exception
    {
        String url = stage.bindMetadata.url;

        /** Parse URL for AMAZON S3 CLOUD */
        if (StringHelper.startsWith(url, "s3://", true))
        {
            /** Retrieve bucket name by locating first '/' character */
            String bucket = url.substring(5, url.indexOf("/", 5));

            /** Retrieve file path by removing bucket name from FULL PATH */
            String path = url.substring(url.indexOf("/", 5) + 1);

            /** Set region for S3 Cloud */
            stage.location = bucket;
            stage.region = stage.bindMetadata.region;

            /** Attach the file to the path */
            if (!StringHelper.isNullOrEmpty(file))
            {
                if (path.endsWith("/")) {
                    stage.path = path + file;
                } else {
                    stage.path = path + "/" + file;
                }
            }

            /** Selected cloud as external stage */
            stage.stageType = 2;

            /** Set access key and secret key */
            stage.credentials.put("AWS_ID", connection.getProperty("externalstageawsaccesskey"));
            // Credentials for external S3 stages come only from connection properties.
            stage.credentials.put("AWS_SECRET_KEY", connection.getProperty("externalstageawssecretkey"));
        }
        /** Parse URL for MICROSOFT AZURE CLOUD */
        else if (StringHelper.startsWith(url, "azure://", true))
        {
            /** Get subscription account name */
            String account = null;
            String container = null;
            String containerPath = "";

            String address = url.substring("azure://".length());
            account = address.substring(0, address.indexOf("."));

            container = address.substring(address.indexOf("/") + 1);
            /** Split the container name from its path */
            if(container.indexOf("/") > 0) {
                // A '/' at index 0 is not treated as a separator between container and path.
                containerPath = container.substring(container.indexOf("/"));
                container = container.substring(0, container.indexOf("/"));
            }

            if (!StringHelper.isNullOrEmpty(file))
            {
                if (containerPath.endsWith("/")) {
                    containerPath = containerPath + file;
                } else {
                    containerPath = containerPath + "/" + file;
                }
            }

            /** Set account for Azure Cloud */
            stage.storageAccount = account;
            stage.endPoint = "blob.core.windows.net";

            /** Selected cloud as external stage */
            stage.stageType = 2;

            /** Set SAS token */
            stage.credentials.put("AZURE_SAS_TOKEN", connection.getProperty("externalstageazuresastoken"));

            /** Build container with path */
            stage.location = container + containerPath;
        }
        /** Parse URL for GOOGLE GCS CLOUD */
        else if (StringHelper.startsWith(url, "gcs://", true))
        {
            /** Selected cloud as external stage */
            stage.stageType = 2;

            /** Set signed url */
            stage.presignedUrl = connection.getProperty("externalstagegcpsignedurl");
            // GCS external stages take no path or credentials from the URL, so the signed URL
            // property is required.
            if (StringHelper.isNullOrEmpty(stage.presignedUrl))
            {
                /** Throw a exception indicating the missing of signed url for Google GCS Cloud */
                throw new SnowflakeException("CoreException", "The signed Google Storage Url hasn't specified.");
            }
        }

        return stage;
    }

    /**
     * Request the location for putting the specified file into stage
     *
     * @param file Filename selected only
     * @param stage StageInfo to use
     * @param connection Connection to use
     * @exception Exception if an error occurs when putting file into stage
     */
    protected static void putFile(String file, StageInfo stage, ConnectionProperties connection) throws Exception
    {
        /** Retrieve connected query handler URL */
        String queryUrl = connection.getProperty("url");

        if (queryUrl.charAt(queryUrl.length() - 1) != '/')
        {
            queryUrl += "/";
        }

        /** Retrieve local machine temp root */
        String tempDirectory = StringHelper.getTempDirectory();

        /** Build fully qualified filename */
        stage.filePath = "@" + getStageLocation(stage.stageName) + "/" + file;

        /** Check whether the presigned url was passed */
        String stageLocation = stage.filePath;

        // For GCS without presigned URLs the request targets the stage root instead of the file.
        // filePath still records the full file path.
        if (stage.cloudProvider == 3 && !stage.usePresignedUrl)
        {
            stageLocation = "@" + getStageLocation(stage.stageName);
        }

        /** Build request sql statement for putting file stream into stage */
        String stageRequest = StringHelper.format("PUT 'file://{0}*' '{1}' overwrite=true auto_compress=false source_compression=gzip", new String[] { StringHelper.replace(tempDirectory, "\\", "\\\\"), stageLocation });
        // Backslashes in the temp path were doubled above so Windows paths survive string
        // escaping. The trailing '*' matches every file in the temp directory. The response to
        // this PUT is parsed by parseStageInfo for stage location and credentials.
        String stageQuery = StringHelper.escape(stageRequest, false);

        /** Build request uri as /queries/v1/query-request?requestId=XXXXX */
        StringBuilder builder = new StringBuilder();
        {
            builder.append(queryUrl).append("queries/v1/query-request").append("?");
            // A fresh requestId is generated for every request.
            builder.append("requestId=").append(UUID.randomUUID().toString());
        }

        /** Build request json body with executed json structure */
        String json = QueryExecutor.toJsonObject(QueryExecutor.buildRequestBody(stageQuery, null, QueryExecutor.isHttpTestModeEnabled(connection)));

        /** Retrieve json response from remote REST service */
        String result = QueryExecutor.sendPostRequest(builder.toString(), json, "application/json", connection);

        /** Populate cloud information from response */
        parseStageInfo(result, stage);
    }

    /**
     * Copy the staged file into the target table
     *
     * @param stageName Name of the stage holding the file
     * @param fileLocation Location of the file within the stage
     * @param values Values whose count gives the number of selected columns
     * @param source Target of the copy
     * @param connection Connection to use
     * @param fileFormat The FILE_FORMAT = (...) option the staged file is read with
     * @return Result of the COPY INTO statement
     * @throws Exception if an error occurs when copying
     */
    protected static CopyResult copyInto(String stageName, String fileLocation, String[] values, StageSource source, ConnectionProperties connection, String fileFormat) throws Exception
    {
        StringBuilder builder = new StringBuilder();

        InformationSchemaQuery informationSchemaQuery = new InformationSchemaQuery();
        InformationSchemaParams targetTable = source.getSchemaParams();

        String columnNames = null;

        /** User specifed column list */
        ColumnList columnList = source.getColumns();
        // An explicit column list from the source wins. Otherwise every column of the target table
        // is listed in metadata order.
        if (columnList.size() > 0)
        {
            columnNames = informationSchemaQuery.formatColumns(columnList);
        }
        else
        {
            StringBuilder listBuilder = new StringBuilder();

            /** Retrive table's metadata */
            ResultMetadata metadata = connection.getColumns(targetTable.getDatabase(), targetTable.getSchema(), targetTable.getName());

            for (int index = 0; index < metadata.getColumnCount(); index++)
            {
                /** Build hunk for database element */
                listBuilder.append(informationSchemaQuery.getQuoter().quote(metadata.getColumnName(index)));

                if (index + 1 < metadata.getColumnCount())
                    listBuilder.append(", ");
            }

            columnNames = listBuilder.toString();
        }

        /** Build hunk for selcted columns */
        StringBuilder selectBuilder = new StringBuilder();
        for (int index = 0; index < values.length; index++)
        {
            // Staged fields are referenced by position, so three values give "$1, $2, $3". The
            // COPY pairs them with the column list by position, so both counts must agree.
            selectBuilder.append("$").append(index + 1);

            if (index + 1 < values.length)
                selectBuilder.append(", ");
        }

        /** Build commandline for uploading stream into specifed table */
        builder.append("COPY INTO ").append(informationSchemaQuery.formatName(targetTable)).append("(").append(columnNames).append(") ").append("FROM ")
                .append("(").append("SELECT ").append(selectBuilder).append(" ").append("FROM ")
                .append("'@").append(escapeChar(getStageLocation(stageName), SINGLE_QUOTE)).append("/")
                .append(escapeChar(fileLocation, SINGLE_QUOTE)).append("') ").append(fileFormat);

        return (CopyResult)QueryExecutor.executeQuery(builder.toString(), connection, null, null, null);
    }

    /**
     * Prepare the stage location for a new file
     *
     * @param session SessionContext to use
     * @param stage StageInfo to use
     * @param connection Connection to use
     * @return Generated file name
     * @exception Exception if an error occurs when accessing files
     */
    protected static String prepareUpload(SessionContext session, StageInfo stage, ConnectionProperties connection) throws Exception
    {
        /** Generate random character seqence as filename */
        String file = UUID.randomUUID().toString();

        /** Create a temporary stage for this stage type */
        if(stage.stageType == 3)
        {
            // Each upload to a type 3 stage creates a new temporary stage.
            stage.stageName = createTempStage(session, connection);
        }

        // Internal and temporary stages ask the service for location and credentials. External
        // stages build them from their own URL.
        if (stage.stageType == 1 || stage.stageType == 3)
        {
            /** Request the put location from internal stage */
            putFile(file, stage, connection);
        }
        else
        {
            /** Prepare url and headers for external stage */
            stage = parseStageUrl(file, stage, connection);
        }

        // The returned name is a bare UUID with no extension.
        return file;
    }

    /**
     * Check the response json body from REST server
     *
     * @param result Response json string
     * @param stage StageInfo to write
     * @exception SnowflakeException if an error occurs when checking response message
     */
    protected static void parseStageInfo(String result, StageInfo stage) throws SnowflakeException
    {
        JsonPathReader reader = new JsonPathReader();

        /** Setup json reader configuration */
        reader.setInput(result);
        reader.setConfig("StringProcessingOptions=3");
        reader.setStrict(false);
        reader.parse();

        /** Check response status */
        reader.setPath("/json/success");

        // A missing or non-boolean success value counts as failure, and the server message becomes
        // the exception text.
        if (!StringHelper.toBoolean(reader.getValue(), false))
        {
            /** Retrieve error message */
            reader.setPath("/json/message");

            /** Throw a exception indicating the transfer completed unsuccessfully */
            throw new SnowflakeException("CoreException", reader.getValue());
        }

        /** Retrieve encryption material information for secrecy key */
        reader.setPath("/json/data/encryptionMaterial");

        // An object is read as one set of name/value pairs and an array as a list of such
        // objects. Any other type leaves encryptionMaterials as it was.
        int infoTokenType = reader.getTokenType();
        if (infoTokenType == JsonPathReader.TOKEN_OBJECT)
        {
            /** Initialize encryption material */
            stage.encryptionMaterials = new Hashtable[1];
            stage.encryptionMaterials[0] = new Hashtable<String, String>();

            /** Retrieve all properties */
            for (int property = 0; property < reader.getChildCount(); property++)
            {
                String name = reader.getChildName(property);
                String value = StringHelper.cleanValue(reader.getChildValue(property), true);

                // Entries with an empty name or value are dropped.
                if (!StringHelper.isNullOrEmpty(name) && !StringHelper.isNullOrEmpty(value))
                {
                    stage.encryptionMaterials[0].put(name, value);
                }
            }
        }
        else if (infoTokenType == JsonPathReader.TOKEN_ARRAY)
        {
            /** Array size for all encryption information entries */
            int size = reader.getChildCount();

            /** Initialize encryption material array */
            stage.encryptionMaterials = new Hashtable[size];

            /** Retrieve all object entries */
            for (int entry = 0; entry < size; entry++)
            {
                /** Select array item up location */
                reader.setPath("/json/data/encryptionMaterial/[" + (entry + 1) + "]");

                /** Initialize encryption material */
                stage.encryptionMaterials[entry] = new Hashtable<String, String>();

                /** Retrieve all properties of encryption information */
                for (int property = 0; property < reader.getChildCount(); property++)
                {
                    // The select above moved the reader to item entry+1, because path indexes
                    // start at 1. Child names are read from that item.
                    String name = reader.getChildName(property);
                    String value = StringHelper.cleanValue(reader.getChildValue(property), true);

                    if (!StringHelper.isNullOrEmpty(name) && !StringHelper.isNullOrEmpty(value))
                    {
                        stage.encryptionMaterials[entry].put(name, value);
                    }
                }
            }
        }

        reader.setPath("/json/data/stageInfo/location");
        stage.location = StringHelper.cleanValue(reader.getValue(), true);

        reader.setPath("/json/data/stageInfo/locationType");
        stage.locationType = StringHelper.cleanValue(reader.getValue(), true);

        // An unrecognised locationType leaves cloudProvider unchanged.
        if (StringHelper.equalsIgnoreCase(stage.locationType, "Azure")) {
            stage.cloudProvider = 1;
        } else if (StringHelper.equalsIgnoreCase(stage.locationType, "S3")) {
            stage.cloudProvider = 2;
        } else if (StringHelper.equalsIgnoreCase(stage.locationType, "GCS")) {
            stage.cloudProvider = 3;
        }

        reader.setPath("/json/data/stageInfo/region");
        stage.region = StringHelper.cleanValue(reader.getValue(), true);

        reader.setPath("/json/data/stageInfo/storageAccount");
        stage.storageAccount = StringHelper.cleanValue(reader.getValue(), true);

        reader.setPath("/json/data/stageInfo/endPoint");
        stage.endPoint = StringHelper.cleanValue(reader.getValue(), true);

        reader.setPath("/json/data/stageInfo/creds");
        for (int property = 0; property < reader.getChildCount(); property++)
        {
            String name = reader.getChildName(property);
            String value = StringHelper.cleanValue(reader.getChildValue(property), true);

            if (!StringHelper.isNullOrEmpty(name) && !StringHelper.isNullOrEmpty(value))
            {
                // Credentials are merged into the existing map, so keys set earlier and not
                // returned here remain.
                stage.credentials.put(name, value);
            }
        }

        // S3 location "bucket/a/b" splits into location "bucket" and path "a/b/", while a bare
        // "bucket" gives an empty path. Azure keeps the whole location as path. GCS gets no path
        // here.
        String tempLocation = stage.location;

        if (StringHelper.equalsIgnoreCase(stage.locationType, "AZURE"))
        {
            /** Same as returned value */
            stage.path = tempLocation;
        }
        else if (StringHelper.equalsIgnoreCase(stage.locationType, "S3"))
        {
            /** Bucket name terminated with '/' was existed */
            if (tempLocation.contains("/"))
            {
                /** Get pure path from multipile segments */
                stage.path = tempLocation.substring(tempLocation.indexOf("/") + 1);
                /** Reset location property with bucket name */
                stage.location = tempLocation.substring(0, tempLocation.indexOf("/"));
                /** Checke path property for ending with '/' always */
                if (!stage.path.endsWith("/"))
                {
                    stage.path += "/";
                }
            }
            else
            {
                /** Set an empty path string */
                stage.path = "";
                /** Same as returned value */
                stage.location = tempLocation;
            }
        }

        /** For server persistence of encryption */
        if (reader.hasPath("/json/data/clientShowEncryptionParameter"))
        {
            reader.setPath("/json/data/clientShowEncryptionParameter");
            stage.showEncryptionParameter = StringHelper.toBoolean(reader.getValue(), false);
        }

        /** For server settings of encryption */
        if (reader.hasPath("/json/data/stageInfo/isClientSideEncrypted"))
        {
            reader.setPath("/json/data/stageInfo/isClientSideEncrypted");
            stage.clientSideEncrypted = (StringHelper.toBoolean(reader.getValue(), false));
        }

        // Optional fields are set only when present, so a reused StageInfo keeps earlier values
        // otherwise.
        if (reader.hasPath("/json/data/stageInfo/presignedUrl"))
        {
            reader.setPath("/json/data/stageInfo/presignedUrl");
            stage.presignedUrl = reader.getValue();
        }

        if (reader.hasPath("/json/data/presignedUrls"))
        {
            reader.setPath("/json/data/presignedUrls");
            /** Number of presigned urls */
            int size = reader.getChildCount();
            /** Initialize presigned url array */
            stage.presignedUrls = new String[size];

            /** Retrieve all entries */
            for (int entry = 0; entry < size; entry++)
            {
                /** Select array item up location */
                reader.setPath("/json/data/presignedUrls/[" + (entry + 1) + "]");
                /** Retrieve the presigned url */
                stage.presignedUrls[entry] = reader.getValue();
            }
        }

        if (reader.hasPath("/json/data/src_locations"))
        {
            reader.setPath("/json/data/src_locations");
            /** Number of source locations */
            int size = reader.getChildCount();
            /** Initialize source location array */
            stage.sourceLocations = new String[size];

            /** Retrieve all entries */
            for (int entry = 0; entry < size; entry++)
            {
                /** Select array item up location */
                reader.setPath("/json/data/src_locations/[" + (entry + 1) + "]");
                /** Retrieve the source location */
                stage.sourceLocations[entry] = reader.getValue();
            }
        }
    }

    /**
     * Build SQL statement for getting detail stage information on specifed location
     *
     * @param stage Stage name information
     * @return SHOW STAGES statement
     */
    protected static String buildShowStages(InformationSchemaParams stage)
    {
        // Scope narrows with what is known. No database or schema gives ACCOUNT, schema only gives
        // SCHEMA s, database only gives DATABASE d, and both give SCHEMA d.s, each part quoted.
        StringBuilder builder = new StringBuilder();

        builder.append("SHOW STAGES IN ");

        InformationSchemaQuery query = new InformationSchemaQuery();

        /** Fill about postion */
        if (StringHelper.isNullOrEmpty(stage.getDatabase()))
        {
            if (StringHelper.isNullOrEmpty(stage.getSchema()))
            {
                builder.append("ACCOUNT");
            }
            else
            {
                builder.append("SCHEMA ").append(query.getQuoter().quote(stage.getSchema()));
            }
        }
        else
        {
            if (StringHelper.isNullOrEmpty(stage.getSchema()))
            {
                builder.append("DATABASE ").append(query.getQuoter().quote(stage.getDatabase()));
            }
            else
            {
                builder.append("SCHEMA ").append(query.getQuoter().quote(stage.getDatabase())).append(".").append(query.getQuoter().quote(stage.getSchema()));
            }
        }

        return builder.toString();
    }

    protected static String buildDescribeStage(InformationSchemaParams stage)
    {
        InformationSchemaQuery query = new InformationSchemaQuery();
        StringBuilder builder = new StringBuilder();

        builder.append("DESCRIBE STAGE ");

        /** Whether stage property include database */
        if (!StringHelper.isNullOrEmpty(stage.getDatabase()))
        {
            // When a database is given, the schema is always placed between it and the name.
            builder.append(query.getQuoter().quote(stage.getDatabase())).append(".").append(query.getQuoter().quote(stage.getSchema())).append(".").append(query.getQuoter().quote(stage.getName()));
        }
        else
        {
            if (!StringHelper.isNullOrEmpty(stage.getSchema()))
            {
                builder.append(query.getQuoter().quote(stage.getSchema())).append(".").append(query.getQuoter().quote(stage.getName()));
            }
            else
            {
                builder.append(query.getQuoter().quote(stage.getName()));
            }
        }

        return builder.toString();
    }

    /**
     * Identify region by executing query string as SELECT CURRENT_REGION() AS REGION
     *
     * @return Cloud provider id of the region
     * @exception Exception if error occurs when detecting current regeion.
     */
    protected static int detectCloudProvider(ConnectionProperties connection) throws Exception
    {
        int cloudProvider = 0;
        QueryResult result = QueryExecutor.executeQuerySimple("SELECT CURRENT_REGION() AS REGION", connection);

        if (result.next())
        {
            String[] regions = null;
            String regionName = (String)result.getValue(0, Types.VARCHAR);
            regions = StringHelper.split(regionName, true, ".");
            // A two-part name like "GROUP.AWS_X" is reduced to "AWS_X". Names with one part or
            // more than two are matched whole.
            if (regions.length == 2)
            {
                regionName = regions[1];
            }

            // Prefixes compare case-insensitively. Any other prefix throws, while a query with no
            // row returns 0.
            if (StringHelper.startsWith(regionName, "AWS", true))
            {
                cloudProvider = 2;
            }
            else if (StringHelper.startsWith(regionName, "AZURE", true))
            {
                cloudProvider = 1;
            }
            else if (StringHelper.startsWith(regionName, "GCP", true))
            {
                cloudProvider = 3;
            }
            else
            {
                /** Throw a exception indicating unsupported region */
                result.close();
                throw new SnowflakeException("CoreException", "Unknown region from Snowflake.");
            }
        }
        result.close();

        return cloudProvider;
    }

    /**
     * Build sql string for retriving stage information by desired name
     *
     * @param stage Stage name information
     * @param showQueryId Relative query ID to retrieve result
     * @param connection ConnectionProperties to use
     * @return Parameterized sql statement
     */
    protected static String buildStageQuery(InformationSchemaParams stage, String showQueryId, ConnectionProperties connection) throws Exception
    {
        // The select order type, region, has_encryption_key, url is what resolveStage reads by
        // index 0 to 3. The LEFT OUTER JOIN keeps stages that SHOW STAGES did not return, with a
        // null encryption flag and url.
        StringBuilder builder = new StringBuilder();

        /** Build the select statement by query id */
        String session_database = connection.getProperty("_persist_sessiondatabase");

        builder.append("SELECT \"STAGES\".\"STAGE_TYPE\",")
                .append("               \"STAGES\".\"STAGE_REGION\",")
                .append("               \"SHOWS\".\"has_encryption_key\",")
                .append("               \"SHOWS\".\"url\"")
                .append("        FROM ").append(QueryExecutor.buildTableName(session_database, "STAGES", "STAGES")).append(" ")
                .append("LEFT OUTER JOIN TABLE(RESULT_SCAN('").append(showQueryId).append("')) AS \"SHOWS\" ")
                .append("ON \"STAGES\".\"STAGE_CATALOG\" = \"SHOWS\".\"database_name\" ")
                .append("AND \"STAGES\".\"STAGE_SCHEMA\" = \"SHOWS\".\"schema_name\" ")
                .append("AND \"STAGES\".\"STAGE_NAME\" = \"SHOWS\".\"name\" ");

        StringBuilder predicate = new StringBuilder();

        // Database and schema filters are added only when given, and the name filter is always
        // last. Example: database D and name N give "STAGE_CATALOG" = 'D' AND "STAGE_NAME" = 'N'.
        if (!StringHelper.isNullOrEmpty(stage.getDatabase()))
        {
            predicate.append("\"STAGE_CATALOG\" = '").append(escapeChar(stage.getDatabase(), SINGLE_QUOTE)).append("' ");
        }

        if (!StringHelper.isNullOrEmpty(stage.getSchema()))
        {
            if (predicate.length() > 0)
                predicate.append("AND ");

            predicate.append("\"STAGE_SCHEMA\" = '").append(escapeChar(stage.getSchema(), SINGLE_QUOTE)).append("' ");
        }

        if (predicate.length() > 0)
            predicate.append("AND ");

        predicate.append("\"STAGE_NAME\" = '").append(escapeChar(stage.getName(), SINGLE_QUOTE)).append("'");

        builder.append("WHERE ").append(predicate);

        return builder.toString();
    }

    /**
     * Remove all uploaded files from specifed cloud storage
     *
     * @param file Filename to remove
     * @param stage StageInfo to use
     * @param connection Connection to use
     * @exception Exception if an error occurs when removing file
     */
    protected static void removeFile(String file, StageInfo stage, ConnectionProperties connection) throws Exception
    {
        StringBuilder builder = new StringBuilder();

        /** Whether file is corresponding to request server ? */
        if (stage.stageType == 2)
        {
            /** Check postfix path in FULL URL */
            String postfixPath = file.substring(stage.bindMetadata.url.length());

            if (postfixPath.startsWith("/"))
                postfixPath = postfixPath.substring(1);

            builder.append(getStageLocation(stage.stageName));
            // A '/' is added only when the stage location does not already end with one.
            if (builder.charAt(builder.length() - 1) != '/')
            {
                builder.append("/");
            }
            builder.append(postfixPath);
        }
        else
        {
            /** Check filename whether start with stage path */
            String lowerCaseFilename = file.toLowerCase();

            /** Add stage path and check by stage name firstly */
            InformationSchemaParams information = StageNameFactory.parse(new StageNameParser(stage.stageName));

            // Files whose name does not contain the stage name, compared case-insensitively, are
            // skipped without error.
            if (!lowerCaseFilename.contains(information.getName().toLowerCase()))
            {
                return;
            }

            /** File is corresponding to request server */
            String filePostfix = file.substring(information.getName().length());
            // The cut assumes the stage name stands at the start of file: stage STG and file
            // "stg/a.gz" give "a.gz".
            if (filePostfix.startsWith("/"))
                filePostfix = filePostfix.substring(1);

            builder.append(getStageLocation(stage.stageName));
            if (builder.charAt(builder.length() - 1) != '/')
            {
                builder.append("/");
            }
            builder.append(filePostfix);
        }

        /** Build sql statement for removing uploaded file from stage */
        String statement = StringHelper.formatValue("REMOVE '@{0}'", escapeChar(builder.toString(), SINGLE_QUOTE));

        /** Execute the remove statement */
        QueryExecutor.executeQuerySimple(statement, connection);
    }

    /**
     * Retrieve the compression type from the extension of a file name
     *
     * @param fileName File name with extension as "gz, br, bz2, zst, zz"
     * @return Type code of compressed binary as "GZIP, BROTLI, BZIP2, ZTSD, DEFLATE"
     * @exception Exception if an error occurs when detecting compression type by extension
     */
    protected static String getCompressionType(String fileName) throws Exception
    {
        // Accepts a full file name and compares only its extension, case-insensitively. An unknown
        // or absent extension yields "NONE". Keep this list in step with isCompressed.
        String fileExtension = StringHelper.getFileExtension(fileName);

        if (StringHelper.isEqual(fileExtension, "GZ", true))
        {
            return "GZIP";
        }
        else if (StringHelper.isEqual(fileExtension, "BR", true))
        {
            return "BROTLI";
        }
        else if (StringHelper.isEqual(fileExtension, "BZ2", true))
        {
            return "BZIP2";
        }
        else if (StringHelper.isEqual(fileExtension, "ZST", true))
        {
            return "ZTSD";
        }
        else if (StringHelper.isEqual(fileExtension, "ZZ", true))
        {
            return "DEFLATE";
        }

        return "NONE";
    }

    protected static String getStageLocation(String stageName) throws Exception
    {
        InformationSchemaQuery query = new InformationSchemaQuery();

        InformationSchemaParams information = StageNameFactory.parse(new StageNameParser(stageName));
        String name = information.getName();
        // The user stage (~) and table stages (%NAME) keep their prefix unquoted: "~" names a stage called ~.
        if (name.startsWith("~") || name.startsWith("%"))
            return name.substring(0, 1) + (name.length() > 1 ? query.getQuoter().quote(name.substring(1)) : "");

        return query.formatName(new InformationSchemaParams(information.getDatabase(), information.getSchema(), information.getName()));
    }

    private static boolean hasPresignedUrl(ConnectionProperties connection, SessionContext session) throws Exception
    {
        /** Create temporary stage */
        String temporaryStage = createTempStage(session, connection);

        /** Retrieve connected query handler URL */
        String queryUrl = connection.getProperty("url");

        if (queryUrl.charAt(queryUrl.length() - 1) != '/')
        {
            queryUrl += "/";
        }

        /** Retrieve local machine temp root */
        String tempDirectory = StringHelper.getTempDirectory();

        /** Build fully qualified filename */
        String stageLocation = "@" + getStageLocation(temporaryStage);

        /** Build request sql statement for putting file stream into stage */
        String stageRequest = StringHelper.format("PUT 'file://{0}*' '{1}' overwrite=true auto_compress=false source_compression=gzip", new String[] { StringHelper.replace(tempDirectory, "\\", "\\\\"), stageLocation });
        String stageQuery = StringHelper.escape(stageRequest, false);

        /** Build request uri as /queries/v1/query-request?requestId=XXXXX */
        StringBuilder builder = new StringBuilder();
        {
            builder.append(queryUrl).append("queries/v1/query-request").append("?");
            builder.append("requestId=").append(UUID.randomUUID().toString());
        }

        /** Build request json body with executed json structure */
        String json = QueryExecutor.toJsonObject(QueryExecutor.buildRequestBody(stageQuery, null, QueryExecutor.isHttpTestModeEnabled(connection)));

        /** Retrieve json response from remote REST service */
        String response = QueryExecutor.sendPostRequest(builder.toString(), json, "application/json", connection);

        JsonPathReader reader = new JsonPathReader();
        reader.setInput(response);
        reader.setConfig("StringProcessingOptions=3");
        reader.setStrict(false);
        reader.parse();
        String presignedUrl = null;
        if (reader.hasPath("/json/data/stageInfo/presignedUrl"))
        {
            reader.setPath("/json/data/stageInfo/presignedUrl");
            presignedUrl = reader.getValue();
        }
        // True only for a non-empty URL that is not the text "null".
        return !StringHelper.isNullOrEmpty(presignedUrl) && !StringHelper.equalsIgnoreCase("null", presignedUrl);
    }

    public static String escapeChar(String value, char escape)
    {
        // Null or empty input gives "", so the result can be embedded without a null check.
        if (StringHelper.isNullOrEmpty(value))
            return "";

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < value.length(); index++)
        {
            char code = value.charAt(index);
            // Each occurrence is doubled, so O'Brien with '\'' becomes O''Brien. Other characters
            // pass through.
            if (code == escape)
            {
                builder.append(escape);
            }
            builder.append(code);
        }

        return builder.toString();
    }
}
