/*
 * Loads the rows of an in-memory table into a server table through a temporary stage.
 * performUpload creates the stage with a SQL query, sends a PUT through the query-request endpoint
 * to learn the stage's storage location, credentials and encryption material, then writes the rows
 * as CSV into size-limited chunks and uploads each to S3 or Azure. A fair semaphore caps uploads
 * in flight at MaxThreads; the upload callback onUploadFinished returns a permit and bumps
 * completedCount, which the main thread polls until every chunk is counted. Finally the caller's
 * SQL text runs against the stage path and its first data row becomes the output row.
 */
package ZenlaRo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StageUploader extends BaseStatement implements ResultCollector, UploadHandler, Cancellable {
   /**
    * Storage location, credentials and encryption material parsed from the PUT response; set by
    * putFiles and read by every later step.
    */
   private StageInfo stageInfo = null;
   /**
    * The caller's own statement, run last by finishUpload with the stage path attached.
    */
   private String sqlText = "";
   /**
    * Rows delivered through onRow by whichever SQL execution is running; createTempStage and
    * finishUpload both read it, so performUpload empties it before each step.
    */
   private Vector<LoginParameters> resultRows = new Vector<>();
   private int maxThreads = 0;
   /**
    * Fair semaphore sized to maxThreads in performUpload; the chunk loops take a permit before
    * each chunk, and a finished or empty upload gives it back.
    */
   private Semaphore uploadPermits = null;
   /**
    * Guards errors and is the object the chunk loops wait on in 20 ms slices.
    */
   private Object lock = new Object();
   /**
    * Id given to the next registered upload and sent in _uploaditeratorid; starts at 1 and
    * advances only when a task is registered.
    */
   private int nextIteratorId = 1;
   private UploadExecutor executor;
   /**
    * Registered uploads by iterator id; entries stay until completePendingUploads clears them, and
    * onUploadFinished counts only reports whose id is here.
    */
   private Hashtable<Integer, FileUploadTask> activeUploads = new Hashtable<>();
   /**
    * Counts finished registered uploads plus chunks that produced no task; the loops end once it
    * reaches the chunk count.
    */
   private AtomicInteger completedCount = new AtomicInteger(0);
   /**
    * Failures reported through onUploadFinished; all are logged, only the first is thrown.
    */
   private Vector<SnowflakeException> errors = new Vector<>();
   /**
    * Field separator and row terminator that writeRow appends between fields and after each row.
    */
   private static final byte[] COMMA_BYTES = new byte[]{44};
   private static final byte[] NEWLINE_BYTES = new byte[]{10};

   @Override
   public void onRow(LoginParameters row) throws SnowflakeException {
      // Collects every row of the current query, schema rows included; callers filter on @isschema
      // themselves.
      this.resultRows.add(row);
   }

   @Override
   public String getIdentifier() {
      return null;
   }

   @Override
   public void run(LoginRequest request) throws SnowflakeException {
      this.initialize(request);
      this.performUpload();
   }

   // Synchronized with the start methods: a fast upload's report waits until its task is registered.
   @Override
   public synchronized void onUploadFinished(LoginParameters result) throws SnowflakeException {
      // A missing or unparsable id gives -1, which can never be a key because ids start at 1, so
      // such a report records its error but releases no permit.
      int iteratorId = StringHelper.parseInt(result.get("_uploaditeratorid"), -1);
      if (!StringHelper.isNullOrEmpty(result.get("_uploadpendingerror"))) {
         synchronized (this.lock) {
            this.errors.add(new SnowflakeException("Upload", result.get("_uploadpendingerror")));
         }
      }

      // Only registered uploads count here; a chunk whose start produced no task was already
      // counted in its start method.
      if (this.activeUploads.containsKey(iteratorId)) {
         this.completedCount.incrementAndGet();
         this.uploadPermits.release();
      }

   }

   private void performUpload() throws SnowflakeException {
      this.sqlText = this.requestContext.getString("sqltext");
      String folderPath = this.requestContext.getString("uploadfolderpath");
      // MaxThreads falls back to 1, which means one upload at a time.
      this.maxThreads = StringHelper.parseInt(this.requestContext.getString("MaxThreads"), 1);
      // Permits equal maxThreads: with MaxThreads 3 and 7 chunks, the fourth chunk starts only
      // after one of the first three reports back.
      this.uploadPermits = new Semaphore(this.maxThreads, true);
      this.executor = new UploadExecutor(this);
      String tableName = this.requestContext.getString("_uploadtablename");

      try {
         // Each SQL step feeds resultRows through onRow, so it is emptied before every step to
         // keep one step's rows out of the next step's checks.
         this.resultRows.clear();
         String stageName = this.createTempStage();
         this.resultRows.clear();
         this.stageInfo = this.putFiles(folderPath, stageName);
         this.resultRows.clear();
         // Compared case-insensitively; every other locationType takes the S3 path.
         if (StringHelper.equalsIgnoreCase(this.stageInfo.locationType, "AZURE")) {
            this.uploadAzureChunks(tableName);
         } else {
            this.uploadS3Chunks(tableName);
         }

         // Upload errors are logged, and the first one stops the load before finishUpload runs.
         for(int i = 0; i < this.errors.size(); ++i) {
            SnowflakeException error = this.errors.get(i);
            if (traceLogger != null) {
               traceLogger.log(1, MessageCatalog.instance.getMessage("BulkInsert2"), StringHelper.format("Uploading the data from '{0}' failed. Exception: '{1}'", new Object[]{tableName, StringHelper.errorMessage(error)}));
            }
         }
         if (this.errors.size() > 0) {
            throw this.errors.get(0);
         }

         this.resultRows.clear();
         this.finishUpload();
      } catch (Exception e) {
         // Whatever is thrown inside the try, the first upload error included, reaches the caller
         // as a CoreException carrying the original message and cause.
         throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
      }
   }

   private String createTempStage() throws SnowflakeException {
      LoginParameters params = ConfigFactory.createParameters();
      StringHelper.copyParameters(this.sessionProps, params, false);
      // Hyphens in the UUID become underscores, leaving only hex digits and underscores in the
      // name, and the random suffix gives each load its own stage.
      String suffix = StringHelper.replace(UUID.randomUUID().toString(), "-", "_");
      String stageName = "SYSTEM$BIND_" + suffix;
      // The date, time and timestamp patterns match what writeRow emits for temporal columns, and
      // the double-quote enclosure matches csvEscape's quoting.
      params.set("sqltext", StringHelper.format("CREATE TEMPORARY STAGE {0} file_format=( type=csv date_format='YYYY-MM-DD' time_format='HH24:MI:SS' timestamp_format='YYYY-MM-DD HH24:MI:SSTZH:TZM' field_optionally_enclosed_by='\\\"')", new String[]{stageName}));
      (this.requestContext).execute(new SqlQuery(), params, this);

      for(int i = 0; i < this.resultRows.size(); ++i) {
         LoginParameters row = this.resultRows.get(i);
         // Schema rows are skipped; any data row whose status lacks "successfully created" aborts
         // with that row's message, while an empty result passes.
         if (!StringHelper.toBoolean(row.get("@isschema"), false) && row.get("status").indexOf("successfully created") < 0) {
            throw new SnowflakeException("CoreException", row.get("message"));
         }
      }

      return stageName;
   }

   private StageInfo putFiles(String folderPath, String stageName) throws SnowflakeException {
      LoginParameters params = ConfigFactory.createParameters();
      StringHelper.copyParameters(this.sessionProps, params, false);
      String fileId = UUID.randomUUID().toString();
      // Files land in a fresh UUID folder inside the stage, such as @SYSTEM$BIND_x/<uuid>, and
      // this path is what finishUpload later sends as stagepath.
      String stagePath = "@" + stageName + '/' + fileId;
      // The trailing * makes the PUT take every file whose path starts with folderPath; afterwards
      // each backslash in the text is replaced by four, so C:\d becomes C:\\\\d.
      params.set("sqltext", StringHelper.replace(StringHelper.format("PUT 'file://{0}*' '{1}' overwrite=true auto_compress=false source_compression=gzip", new String[]{folderPath, stagePath}), "\\", "\\\\\\\\"));
      StringBuilder url = new StringBuilder();
      String baseUrl = this.sessionProps.get("url");
      // A missing trailing slash is added so the query-request path appends directly to the base
      // url.
      if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
         baseUrl = baseUrl + '/';
      }

      url.append(baseUrl).append("queries/v1/query-request").append("?");
      url.append("requestId=").append(UUID.randomUUID().toString());
      // Unlike the other steps, this one posts the query body itself with the persisted session
      // token and hands the raw JSON response to buildStageInfo; resultRows plays no part.
      String body = toJson(this.buildQueryBody(params));
      StageInfo info = this.buildStageInfo(this.sendRequestWithToken(url.toString(), body, this.sessionProps.get("_persist_sessiontoken")));
      info.stagePath = stagePath;
      return info;
   }

   private void finishUpload() throws SnowflakeException {
      LoginParameters params = ConfigFactory.createParameters();
      StringHelper.copyParameters(this.sessionProps, params, false);
      params.set("sqltext", this.sqlText);
      params.set("stagepath", this.stageInfo.stagePath);
      (this.requestContext).execute(new SqlQuery(), params, this);
      LoginParameters outputRow = this.requestContext.createOutputRow();

      // Only the first non-schema result row is copied into the output row, and the output row is
      // committed even when no such row exists.
      for(int i = 0; i < this.resultRows.size(); ++i) {
         LoginParameters row = this.resultRows.get(i);
         if (!StringHelper.toBoolean(row.get("@isschema"), false)) {
            StringHelper.copyParameters(row, outputRow, false);
            break;
         }
      }

      this.requestContext.commitOutputRow();
   }

   private StageInfo buildStageInfo(String response) throws SnowflakeException {
      JsonPathReader json = new JsonPathReader();
      json.setInput(response);
      json.setLoadFully(true);
      json.parse();
      json.setPath("/json/success");
      // A success flag that is absent or not true aborts with the response's /json/message value.
      if (!StringHelper.toBoolean(json.getValue(), false)) {
         json.setPath("/json/message");
         throw new SnowflakeException("CoreException", json.getValue());
      } else {
         StageInfo info = new StageInfo();
         json.setPath("/json/data/encryptionMaterial");

         // Child entries whose cleaned name or value is empty are dropped rather than stored.
         for(int i = 0; i < json.getChildCount(); ++i) {
            String name = json.getChildName(i);
            String value = StringHelper.cleanValue(json.getChildValue(i), true);
            if (!StringHelper.isNullOrEmpty(name) && !StringHelper.isNullOrEmpty(value)) {
               info.encryptionMaterial.put(name, value);
            }
         }

         json.setPath("/json/data/stageInfo/location");
         info.location = StringHelper.cleanValue(json.getValue(), true);
         json.setPath("/json/data/stageInfo/locationType");
         info.locationType = StringHelper.cleanValue(json.getValue(), true);
         json.setPath("/json/data/stageInfo/region");
         info.region = StringHelper.cleanValue(json.getValue(), true);
         json.setPath("/json/data/stageInfo/storageAccount");
         info.storageAccount = StringHelper.cleanValue(json.getValue(), true);
         json.setPath("/json/data/stageInfo/endPoint");
         info.endPoint = StringHelper.cleanValue(json.getValue(), true);
         json.setPath("/json/data/stageInfo/creds");

         // Same filtering for the credentials, such as AWS_ID or AZURE_SAS_TOKEN that the start
         // methods read.
         for(int i = 0; i < json.getChildCount(); ++i) {
            String name = json.getChildName(i);
            String value = StringHelper.cleanValue(json.getChildValue(i), true);
            if (!StringHelper.isNullOrEmpty(name) && !StringHelper.isNullOrEmpty(value)) {
               info.credentials.put(name, value);
            }
         }

         String location = info.location;
         // Non-Azure locations split at the first slash into bucket and key prefix:
         // "bkt/stages/ab" gives location "bkt" and resourcePath "stages/ab", and with no slash
         // the prefix is empty; Azure keeps the whole string in both.
         if (StringHelper.equalsIgnoreCase(info.locationType, "AZURE")) {
            info.resourcePath = location;
         } else if (location.contains("/")) {
            info.resourcePath = location.substring(location.indexOf("/") + 1);
            info.location = location.substring(0, location.indexOf("/"));
         } else {
            info.resourcePath = "";
            info.location = location;
         }

         return info;
      }
   }

   private void writeRows(int columnCount, RowSource rows, boolean[] temporalColumns, String[] columnTypes, UploadBuffer writer) throws SnowflakeException {
      while(rows.next()) {
         this.writeRow(columnCount, rows, temporalColumns, columnTypes, writer);
      }

      // The flush comes after every row has been written and before the caller reads
      // getChunkCount.
      writer.flush();
   }

   private void uploadAzureChunks(String tableName) throws Exception {
      String memoryTableName = this.requestContext.getString("_uploadmemorytablename");
      // One column per _uploadcolumntype value; the types decide binary, date, time or timestamp
      // handling in writeRow.
      int columnCount = this.requestContext.getParameterCount("_uploadcolumntype");
      String[] columnTypes = new String[columnCount];
      boolean[] temporalColumns = new boolean[columnCount];

      for(int i = 0; i < columnCount; ++i) {
         columnTypes[i] = this.requestContext.getParameterAt("_uploadcolumntype", i);
         temporalColumns[i] = this.isDateOrTimeType(columnTypes[i]);
      }

      ConnectionProperties connection = (ConnectionProperties)this.requestContext.getObject("connection");
      int partSize = this.partSizeLimit(this.stageInfo.locationType, connection);
      UploadBuffer writer = new UploadBuffer(partSize, connection);
      this.writeRows(columnCount, connection.getMemoryDatabase().query(new InformationSchemaParams(memoryTableName)), temporalColumns, columnTypes, writer);
      // All rows are written before the first upload starts, so this count is fixed and is the
      // target completedCount must reach.
      int chunkCount = writer.getChunkCount();

      while(true) {
         // Polls in 20 ms steps until a permit is free; the permit stays taken until that chunk's
         // upload reports back or turns out empty.
         while(!this.uploadPermits.tryAcquire(20L, TimeUnit.MILLISECONDS)) {
         }

         ByteAccumulator chunk = writer.nextChunk();
         // A null chunk means every chunk has been handed out.
         if (chunk == null) {
            // wait until every started upload has reported back
            do {
               synchronized(this.lock) {
                  // The timed wait rechecks completedCount at least every 20 ms, whether or not
                  // anything notifies the lock.
                  this.lock.wait(20L);
               }
            } while(this.completedCount.get() < chunkCount);

            // Only once every chunk is counted are still-open tasks completed and the registry
            // cleared.
            this.completePendingUploads();
            return;
         }

         this.startAzureUpload(tableName, chunk);
      }
   }

   /**
    * Same flow as uploadAzureChunks; only the start method differs.
    */
   private void uploadS3Chunks(String tableName) throws Exception {
      String memoryTableName = this.requestContext.getString("_uploadmemorytablename");
      int columnCount = this.requestContext.getParameterCount("_uploadcolumntype");
      String[] columnTypes = new String[columnCount];
      boolean[] temporalColumns = new boolean[columnCount];

      for(int i = 0; i < columnCount; ++i) {
         columnTypes[i] = this.requestContext.getParameterAt("_uploadcolumntype", i);
         temporalColumns[i] = this.isDateOrTimeType(columnTypes[i]);
      }

      ConnectionProperties connection = (ConnectionProperties)this.requestContext.getObject("connection");
      int partSize = this.partSizeLimit(this.stageInfo.locationType, connection);
      UploadBuffer writer = new UploadBuffer(partSize, connection);
      this.writeRows(columnCount, connection.getMemoryDatabase().query(new InformationSchemaParams(memoryTableName)), temporalColumns, columnTypes, writer);
      int chunkCount = writer.getChunkCount();

      while(true) {
         while(!this.uploadPermits.tryAcquire(20L, TimeUnit.MILLISECONDS)) {
         }

         ByteAccumulator chunk = writer.nextChunk();
         if (chunk == null) {
            // wait until every started upload has reported back
            do {
               synchronized(this.lock) {
                  this.lock.wait(20L);
               }
            } while(this.completedCount.get() < chunkCount);

            this.completePendingUploads();
            return;
         }

         this.startS3Upload(tableName, chunk);
      }
   }

   /**
    * S3 parts come from AWSPARTSLIMITATION, default 10485760 bytes (10 MiB), raised to that floor
    * when set lower, so 5242880 becomes 10485760; Azure parts come from AZUREPARTSLIMITATION,
    * default 20971520 (20 MiB), with no floor; any other type gets 0.
    */
   private int partSizeLimit(String locationType, ConnectionProperties connection) {
      int limit = 0;
      if (StringHelper.equalsIgnoreCase(locationType, "s3")) {
         limit = connection.getInt("AWSPARTSLIMITATION", 10485760);
         if (limit < 10485760) {
            limit = 10485760;
         }
      } else if (StringHelper.equalsIgnoreCase(locationType, "azure")) {
         limit = connection.getInt("AZUREPARTSLIMITATION", 20971520);
      }

      return limit;
   }

   /**
    * Bucket, key prefix, region, endpoint, S3 credentials and encryption material all come from
    * stageInfo; the iterator id ties the later completion report to this task.
    */
   private synchronized void startS3Upload(String tableName, ByteAccumulator chunk) throws Exception {
      LoginParameters params = this.requestContext.newParameters();
      StringHelper.copyParameters(this.sessionProps, params, false);
      params.set("_s3uploadtablename", tableName);
      params.set("_storagetype", "aws");
      params.set("_uploaditeratorid", StringHelper.intToString(this.nextIteratorId));
      params.set("_s3region", this.stageInfo.region);
      params.set("_s3endpoint", this.stageInfo.endPoint);
      params.set("_s3resourcepath", this.stageInfo.resourcePath);
      params.set("_s3bucket", this.stageInfo.location);
      params.set("_s3accesskey", this.stageInfo.credentials.get("AWS_ID"));
      params.set("_s3secretkey", this.stageInfo.credentials.get("AWS_SECRET_KEY"));
      params.set("_s3securitytoken", this.stageInfo.credentials.get("AWS_TOKEN"));
      params.set("_querystagesmkid", this.stageInfo.encryptionMaterial.get("smkId"));
      params.set("_querystagequeryid", this.stageInfo.encryptionMaterial.get("queryId"));
      params.set("_querytagemasterkey", this.stageInfo.encryptionMaterial.get("queryStageMasterKey"));
      Hashtable headers = new Hashtable();
      StreamSource source = new StreamSource();
      source.setContent(chunk);
      FileUploadTask task = FileUploadTask.start(this.requestContext, source, params, headers, this.executor, true);
      if (task != null) {
         // Stored under the same id that went out in the parameters, then the id advances; a null
         // task leaves the id for the next chunk.
         this.activeUploads.put(this.nextIteratorId, task);
         ++this.nextIteratorId;
      } else {
         // Nothing to upload: the chunk counts as done and gives its permit back.
         this.completedCount.incrementAndGet();
         this.uploadPermits.release();
      }

   }

   /**
    * Azure variant: the full stage location goes out as the resource path, with the storage
    * account, endpoint and SAS token from stageInfo.
    */
   private synchronized void startAzureUpload(String tableName, ByteAccumulator chunk) throws Exception {
      LoginParameters params = this.requestContext.newParameters();
      StringHelper.copyParameters(this.sessionProps, params, false);
      params.set("_uploadtablename", tableName);
      params.set("_storagetype", "azure");
      params.set("_azureendpoint", this.stageInfo.endPoint);
      params.set("_uploaditeratorid", StringHelper.intToString(this.nextIteratorId));
      params.set("_querystagesmkid", this.stageInfo.encryptionMaterial.get("smkId"));
      params.set("_azurestorageaccount", this.stageInfo.storageAccount);
      params.set("_querystagequeryid", this.stageInfo.encryptionMaterial.get("queryId"));
      params.set("_azureresourcepath", this.stageInfo.location);
      params.set("_azuresastoken", this.stageInfo.credentials.get("AZURE_SAS_TOKEN"));
      params.set("_querytagemasterkey", this.stageInfo.encryptionMaterial.get("queryStageMasterKey"));
      Hashtable headers = new Hashtable();
      StreamSource source = new StreamSource();
      source.setContent(chunk);
      FileUploadTask task = FileUploadTask.start(this.requestContext, source, params, headers, this.executor, true);
      if (task != null) {
         this.activeUploads.put(this.nextIteratorId, task);
         ++this.nextIteratorId;
      } else {
         // Nothing to upload: the chunk counts as done and gives its permit back.
         this.completedCount.incrementAndGet();
         this.uploadPermits.release();
      }

   }

   private void completePendingUploads() {
      // Every registered task is still here, since onUploadFinished never removes entries; any not
      // yet completed is completed with null before the table is emptied.
      Enumeration keys = this.activeUploads.keys();

      while(keys.hasMoreElements()) {
         int key = (Integer)keys.nextElement();
         FileUploadTask task = this.activeUploads.get(key);
         if (!task.isCompleted()) {
            task.complete(null);
         }
      }

      this.activeUploads.clear();
   }

   private void writeRow(int columnCount, RowSource rows, boolean[] temporalColumns, String[] columnTypes, UploadBuffer writer) throws SnowflakeException {
      for(int column = 0; column < columnCount; ++column) {
         String value;
         int totalLength;
         // Binary columns are read in 1024-byte blocks until readBytes returns zero or less, then
         // the gathered bytes go through encodeBytes and are turned into text as ISO8859-1.
         if (StringHelper.equalsIgnoreCase(columnTypes[column], "binary")) {
            totalLength = 0;
            ByteAccumulator accumulator = new ByteAccumulator();
            byte[] buffer = new byte[1024];

            int read;
            while((read = rows.readBytes(column, buffer, 0, buffer.length)) > 0) {
               totalLength += read;
               accumulator.append(buffer, 0, read);
            }

            value = StringHelper.newString(StringHelper.encodeBytes(accumulator.getBytes(0, totalLength), false), "ISO8859-1");
         } else {
            value = rows.getString(column);
            if (temporalColumns[column]) {
               // Empty temporal values become null, which csvEscape writes as an empty unquoted
               // field rather than a quoted empty string.
               if (StringHelper.isNullOrEmpty(value)) {
                  value = null;
               } else {
                  SnowflakeTimestamp timestamp = SnowflakeTimestamp.parse(value);
                  // These patterns mirror the stage's file_format: date yyyy-MM-dd, time HH:mm:ss,
                  // and any other temporal type as a timestamp with zone.
                  if (StringHelper.equalsIgnoreCase(columnTypes[column], "date")) {
                     value = timestamp.format("yyyy-MM-dd");
                  } else if (StringHelper.equalsIgnoreCase(columnTypes[column], "time")) {
                     value = timestamp.format("HH:mm:ss");
                  } else {
                     value = timestamp.format("yyyy-MM-dd HH:mm:sszzz");
                  }
               }
            }
         }

         String escaped = this.csvEscape(value);
         writer.append(StringHelper.toBytes(escaped), false);
         // A comma follows every field but the last, so three columns write a,b,c and then the
         // newline.
         if (column + 1 < columnCount) {
            writer.append(COMMA_BYTES, false);
         }
      }

      // Only the row-ending newline is appended with the flag set; fields and commas pass false.
      writer.append(NEWLINE_BYTES, true);
   }

   // null becomes an empty field; values with a quote, newline, comma or backslash are quoted
   private String csvEscape(String value) {
      // Null yields nothing between the commas while an empty string yields two quote marks, so
      // the two stay distinguishable in the CSV.
      if (value == null) {
         return "";
      } else if (value.length() == 0) {
         return "\"\"";
      } else if (value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf(',') < 0 && value.indexOf('\\') < 0) {
         return value;
      } else {
         // Only quotes are doubled: say "hi", x becomes "say ""hi"", x", and a backslash triggers
         // quoting but is left as is.
         String doubled = value.replaceAll("\"", "\"\"");
         return '"' + doubled + '"';
      }
   }

}
