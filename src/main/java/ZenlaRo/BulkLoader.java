/*
 * Takes the rows of named bind values for one parsed statement and sends them to the server in one
 * of three ways: as a single query with array binds, as one query per row, or as delimited text
 * chunks uploaded through a stage. addBatch routes each row by the BatchMode setting and the bind
 * threshold. Held rows are kept column by column in columnValues, and pendingRows counts them;
 * rows on the upload path are formatted straight into an UploadBuffer. execute then picks the path
 * from whether that buffer exists and from useMerge. Merge mode fills a fresh local temporary
 * table, merges it into the target, and drops it in a finally block.
 */
package ZenlaRo;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

class BulkLoader
{
   /**
    * Statement text generated from the target with named parameters; every path except merge runs
    * it as the query.
    */
   private String sql;
   private SessionContext command;
   /**
    * Running total of bind values taken on the binding path, compared against batchThreshold; it
    * is never lowered after a flush.
    */
   private int bindCount;
   /**
    * Parameter names in generator order; this order fixes the column order of columnTypes,
    * columnValues, columnFormats and every text row written.
    */
   private String[] columnNames;
   /**
    * Maps a parameter name to its position in the first row seen and is reused for all later rows;
    * it stays null when that row's size differs from the name count, and then each value is looked
    * up by name.
    */
   private Hashtable<String, Integer> columnIndexes;
   /**
    * Number of rows held in columnValues that are still waiting; flushBatch resets it to zero, and
    * executeRowByRow runs exactly this many queries.
    */
   private int pendingRows;
   private int batchThreshold;
   /**
    * Server type name per column, fixed by the first collected row; it is "ANY" when that row
    * lacks the parameter.
    */
   private String[] columnTypes;
   private String[] columnFormats;
   /**
    * One list per column holding each collected row's value, or null where the row lacked the
    * parameter; Upload mode also appends here.
    */
   private ArrayList[] columnValues;
   /**
    * Slot 0 holds the count given to the constructor and slot 1 holds the count from
    * setUpdateCount.
    */
   private int[] updateCounts;
   private String batchMode;
   private SqlDialect dialect;
   private StageInfo stageInfo;
   private SqlStatement target;
   private UploadBuffer uploader;
   private ConnectionProperties settings;
   private StageInfoCache cache;
   /**
    * Both separators are read from the stage's bind metadata on the first text write.
    */
   private byte[] columnSeparator;
   private byte[] rowSeparator;
   private MergeContext mergeContext;
   private boolean useMerge;
   /**
    * Set when a non-upload execute fails, or from the transfer's own error after an upload.
    */
   private Exception error;
   private UpdateColumnCollector updateColumns;
   private InsertColumnCollector insertColumns;
   private Object lock;

   /**
    * Stage info comes from the shared cache when present; otherwise a stage is created once and
    * stored, so later loaders sharing the cache reuse it.
    */
   public BulkLoader(final int updateCount, final SessionContext command, final StageInfoCache cache, final ConnectionProperties settings) throws Exception {
      this.lock = new Object();
      this.command = command;
      this.cache = cache;
      this.stageInfo = cache.getStageInfo();
      if (this.stageInfo == null) {
         this.stageInfo = StageTransfer.createStage(settings, command);
         this.cache.setStageInfo(this.stageInfo);
      }
      this.settings = settings;
      this.target = command.getStatement();
      // Bind-value count at which Auto mode switches to upload and Binding mode refuses more rows;
      // the default is 65280.
      this.batchThreshold = settings.getInt("_persist_client_binding_threshold", 65280);
      this.batchMode = StringHelper.defaultIfEmpty(settings.getProperty("BatchMode"), "Auto");
      this.dialect = new SnowflakeDialect();
      final SqlGenerator generator = SqlGenerator.create(this.dialect);
      generator.setParameterMode(ParameterMode.NAMED);
      // The parameter names must be read after generate, which is where the generator collects
      // them.
      this.sql = generator.generate(this.target);
      this.columnNames = generator.getParameterNames();
      this.columnTypes = new String[this.columnNames.length];
      this.columnValues = new ArrayList[this.columnNames.length];
      this.columnFormats = new String[this.columnNames.length];
      // Merge is opt-in per statement kind through mergeupdate, mergedelete and mergeinsert, each
      // defaulting to false; any other kind never merges.
      final StatementType type = command.getStatementType();
      if (type == StatementType.UPDATE) {
         if (settings.getBooleanProperty("mergeupdate", false)) {
            this.useMerge = true;
         }
      }
      else if (type == StatementType.DELETE) {
         if (settings.getBooleanProperty("mergedelete", false)) {
            this.useMerge = true;
         }
      }
      else if (settings.getBooleanProperty("mergeinsert", false) && type == StatementType.INSERT) {
         this.useMerge = true;
      }
      this.updateCounts = new int[2];
      this.updateCounts[0] = updateCount;
      // The collectors are attached before analyze runs; buildTargetTable, buildSourceTable and
      // buildUpsertMerge later read their definitions, assignments and keyColumns.
      if (this.useMerge) {
         this.mergeContext = new MergeContext(settings, this.target);
         this.updateColumns = new UpdateColumnCollector(this.dialect);
         this.insertColumns = new InsertColumnCollector(this.dialect);
         this.mergeContext.setUpdateCollector(this.updateColumns);
         this.mergeContext.setInsertCollector(this.insertColumns);
         this.mergeContext.analyze();
      }
   }

   /**
    * The buffer exists only once some row took the upload path, so close does nothing after a pure
    * binding run.
    */
   public void close() {
      if (this.uploader != null) {
         this.uploader.close();
      }
   }

   public void setUpdateCount(final int count) {
      this.updateCounts[1] = count;
   }

   /**
    * The stored array itself is returned, so the caller sees later setUpdateCount writes.
    */
   public int[] getUpdateCounts() {
      return this.updateCounts;
   }

   public SessionContext getCommand() {
      return this.command;
   }

   /**
    * A BatchMode value other than the three handled here, compared without regard to case, leaves
    * the row neither collected nor written.
    */
   public void addBatch(final BindValueList params) throws Exception {
      if (StringHelper.equalsIgnoreCase(this.batchMode, "Auto")) {
         // Rows stay for binding while the running count is under the threshold. With the default
         // 65280 and 10 values per row, rows 1 to 6528 bring bindCount to exactly 65280.
         if (this.bindCount < this.batchThreshold) {
            ++this.pendingRows;
            this.collectRow(params);
            this.bindCount += params.size();
         }
         else if (this.pendingRows > 0) {
            ++this.pendingRows;
            this.collectRow(params);
            this.flushBatch();
         }
         else {
            // After a flush pendingRows is zero and bindCount stays at or above the threshold, so
            // every later row lands here. collectRow still runs first because it sets the column
            // types and formats that writeRow relies on.
            this.collectRow(params);
            this.writeRow(params);
         }
      }
      else if (StringHelper.equalsIgnoreCase(this.batchMode, "Binding")) {
         // The check runs before the row is added, so the row that reaches the threshold is
         // accepted and the next one throws. With 10 values per row, row 6529 fails.
         if (this.bindCount >= this.batchThreshold) {
            throw new SnowflakeException("Snowflake", StringHelper.format("The count of bind values exceeds the maximum count '{0}'. You can set the batchMode to 'Auto' or 'Upload'.", new String[] { this.batchThreshold + "" }));
         }
         ++this.pendingRows;
         this.collectRow(params);
         this.bindCount += params.size();
      }
      else if (StringHelper.equalsIgnoreCase(this.batchMode, "Upload")) {
         this.collectRow(params);
         this.writeRow(params);
      }
   }

   /**
    * The path is chosen by whether any row reached the upload buffer, then by merge mode, then by
    * statement type.
    */
   public int execute() throws Exception {
      if (this.uploader == null) {
         try {
            int count;
            if (this.useMerge) {
               count = this.executeMerge();
            }
            else if (this.getCommand().getStatementType() == StatementType.INSERT) {
               // Plain inserts send every collected row in one query, with each column bound as an
               // array.
               count = this.executeInsert();
            }
            else {
               // Other statements run once per held row, and their update counts are summed.
               count = this.executeRowByRow();
            }
            return count;
         }
         catch (Exception ex) {
            this.error = ex;
            return 0;
         }
      }
      // Upload-path failures are not caught here and reach the caller directly.
      int count = -1;
      if (this.useMerge) {
         count = this.executeMergeUpload();
      }
      else {
         count = this.uploadChunks(this.sql);
      }
      this.uploader.close();
      return count;
   }

   public Exception getError() {
      return this.error;
   }

   /**
    * Positions are found by name once, so later rows with the same layout are read by index; a
    * size mismatch returns null and forces name lookup for every row.
    */
   private Hashtable<String, Integer> mapColumnIndexes(final BindValueList param) {
      if (this.columnNames != null && this.columnNames.length == param.size()) {
         final Hashtable<String, Integer> map = new Hashtable<String, Integer>();
         for (int i = 0; i < this.columnNames.length; ++i) {
            final int index = param.indexOf(BindValueFinder.find(param, this.columnNames[i]));
            map.put(this.columnNames[i], index);
         }
         return map;
      }
      return null;
   }

   /**
    * Writes one row as delimited text: formatted and escaped values, the null literal for a
    * present parameter with a null value, and an empty field for a parameter the row lacks. Fields
    * are joined by the column separator and the row is closed by the record separator.
    */
   private void writeRow(final BindValueList row) throws Exception {
      if (this.uploader == null) {
         this.uploader = new UploadBuffer(this.getPartSizeLimit(this.stageInfo.cloudProvider), this.settings);
      }
      if (this.columnSeparator == null || this.rowSeparator == null) {
         this.columnSeparator = this.toBytes(this.stageInfo.bindMetadata.fieldDelimiter);
         this.rowSeparator = this.toBytes(this.stageInfo.bindMetadata.recordDelimiter);
      }
      // collectRow normally sets this first, since addBatch always calls it before writeRow.
      if (this.columnIndexes == null) {
         this.columnIndexes = this.mapColumnIndexes(row);
      }
      for (int i = 0; i < this.columnNames.length; ++i) {
         BindValue value = null;
         if (this.columnIndexes != null) {
            value = row.get(this.columnIndexes.get(this.columnNames[i]));
         }
         else {
            value = BindValueFinder.find(row, this.columnNames[i]);
         }
         if (value != null) {
            if (value.getValue() != null) {
               String data = QueryExecutor.formatBindValue(this.columnTypes[i], this.columnFormats[i], value, this.stageInfo.bindMetadata, this.settings.getTimestampFormatter());
               // escapeValue turns an empty string into a quoted pair, so it stays distinct from
               // the empty field of a missing parameter.
               data = this.escapeValue(data);
               this.uploader.append(StringHelper.toBytes(data), false);
            }
            else {
               this.uploader.append(StringHelper.toBytes(this.stageInfo.bindMetadata.nullLiteral), false);
            }
         }
         else {
            this.uploader.append(StringHelper.toBytes(this.escapeValue(null)), false);
         }
         if (i + 1 < this.columnNames.length) {
            this.uploader.append(this.columnSeparator, false);
         }
      }
      // Only the row separator is appended with true, so the second argument marks the end of each
      // row.
      this.uploader.append(this.rowSeparator, true);
   }

   /**
    * Writes the held rows 0 to pendingRows-1 into the upload buffer in the same text layout as
    * writeRow. In Auto mode this runs at most once, when every collected row is still held, so the
    * list index matches the row number.
    */
   private void flushBatch() throws Exception {
      if (this.uploader == null) {
         this.uploader = new UploadBuffer(this.getPartSizeLimit(this.stageInfo.cloudProvider), this.settings);
      }
      if (this.columnSeparator == null || this.rowSeparator == null) {
         this.columnSeparator = this.toBytes(this.stageInfo.bindMetadata.fieldDelimiter);
         this.rowSeparator = this.toBytes(this.stageInfo.bindMetadata.recordDelimiter);
      }
      for (int i = 0; i < this.pendingRows; ++i) {
         for (int j = 0; j < this.columnNames.length; ++j) {
            final ArrayList column = this.columnValues[j];
            String data = null;
            // A parameter the row lacks becomes an empty field, as in writeRow.
            if (column.get(i) == null) {
               this.uploader.append(StringHelper.toBytes(this.escapeValue(null)), false);
            }
            else if (((BindValue)column.get(i)).getValue() != null) {
               data = QueryExecutor.formatBindValue(this.columnTypes[j], this.columnFormats[j], (BindValue)column.get(i), this.stageInfo.bindMetadata, this.settings.getTimestampFormatter());
               data = this.escapeValue(data);
               this.uploader.append(StringHelper.toBytes(data), false);
            }
            else {
               this.uploader.append(StringHelper.toBytes(this.stageInfo.bindMetadata.nullLiteral), false);
            }
            if (j + 1 < this.columnNames.length) {
               this.uploader.append(this.columnSeparator, false);
            }
         }
         this.uploader.append(this.rowSeparator, true);
      }
      // After the reset, later Auto rows skip the pending branch and go straight to writeRow.
      this.pendingRows = 0;
   }

   /**
    * buildBindValues covers every collected row, not only pendingRows, so all rows go in this
    * single query.
    */
   private int executeInsert() throws Exception {
      final ArrayList<Object> params = this.buildBindValues();
      final QueryResult result = QueryExecutor.executeQuery(this.sql, this.settings, params, null, null);
      return result.getUpdateCount();
   }

   private int executeRowByRow() throws Exception {
      int rows = 0;
      final ArrayList<Object> params = new ArrayList<Object>();
      for (int i = 0; i < this.pendingRows; ++i) {
         // Row i is bound as one-element arrays built from the i-th entry of each column list;
         // params is cleared after each run so positions restart at 1.
         this.fillBindValues(params, i);
         final QueryResult result = QueryExecutor.executeQuery(this.sql, this.settings, params, null, null);
         rows += result.getUpdateCount();
         params.clear();
      }
      return rows;
   }

   /**
    * Creates the temporary table, fills it with all collected rows through array binds, and runs a
    * MERGE built for the statement kind. Its update count is returned.
    */
   private int executeMerge() throws Exception {
      InformationSchemaParams tempTable = null;
      try {
         tempTable = this.findTempTable(this.target.getTable());
         // A null result means all three generated names were found taken.
         if (tempTable == null) {
            throw new SnowflakeException("CoreException", StringHelper.format("The temporarily table for table '{0}' already exists.", new String[] { this.target.getTableName() }));
         }
         final SqlGenerator generator = new InformationSchemaQuery();
         QueryExecutor.executeQuerySimple(generator.generate(this.buildTargetTable(tempTable)), this.settings);
         QueryExecutor.runQuery(generator.generate(this.buildSourceTable(tempTable)), this.settings, this.buildBindValues(), null, null);
         MergeStatement merge = null;
         if (this.target instanceof UpdateStatement) {
            merge = this.buildUpdateMerge(tempTable, (UpdateStatement)this.target);
         }
         else if (this.target instanceof DeleteStatement) {
            merge = this.buildDeleteMerge(tempTable, (DeleteStatement)this.target);
         }
         else if (this.target instanceof InsertStatement) {
            merge = this.buildUpsertMerge(tempTable, (InsertStatement)this.target);
         }
         final QueryResult result = QueryExecutor.executeQuery(generator.generate(merge), this.settings, null, null, null);
         return result.getUpdateCount();
      }
      finally {
         if (tempTable != null) {
            final DropTableStatement drop = new DropTableStatement(this.dialect);
            drop.setTable(tempTable);
            QueryExecutor.executeQuerySimple(SqlGenerator.create(this.dialect).generate(drop), this.settings);
         }
      }
   }

   /**
    * Same sequence as executeMerge, except that the temporary table is filled by the generated
    * insert running over the uploaded chunks.
    */
   private int executeMergeUpload() throws Exception {
      InformationSchemaParams tempTable = null;
      try {
         tempTable = this.findTempTable(this.target.getTable());
         if (tempTable == null) {
            throw new SnowflakeException("CoreException", StringHelper.format("The temporarily table for table '{0}' already exists.", new String[] { this.target.getTableName() }));
         }
         final SqlGenerator generator = new InformationSchemaQuery();
         QueryExecutor.executeQuerySimple(generator.generate(this.buildTargetTable(tempTable)), this.settings);
         this.uploadChunks(generator.generate(this.buildSourceTable(tempTable)));
         MergeStatement merge = null;
         if (this.target instanceof UpdateStatement) {
            merge = this.buildUpdateMerge(tempTable, (UpdateStatement)this.target);
         }
         else if (this.target instanceof DeleteStatement) {
            merge = this.buildDeleteMerge(tempTable, (DeleteStatement)this.target);
         }
         else if (this.target instanceof InsertStatement) {
            merge = this.buildUpsertMerge(tempTable, (InsertStatement)this.target);
         }
         final QueryResult result = QueryExecutor.executeQuery(generator.generate(merge), this.settings, null, null, null);
         return result.getUpdateCount();
      }
      finally {
         if (tempTable != null) {
            final DropTableStatement drop = new DropTableStatement(this.dialect);
            drop.setTable(tempTable);
            QueryExecutor.executeQuerySimple(SqlGenerator.create(this.dialect).generate(drop), this.settings);
         }
      }
   }

   /**
    * Flushes the buffer, hands each chunk to a stage handler under the entry name "<table>_<n>"
    * with n counting from 0, and runs the query through the handler. The handler's result count is
    * returned.
    */
   private int uploadChunks(final String query) throws Exception {
      this.uploader.flush();
      StageTransfer transfer = null;
      // Provider value 3 with presigned URLs goes to its own handler; every other case uses the
      // threaded handler, with MaxThreads defaulting to 5.
      if (this.stageInfo.cloudProvider == 3 && this.stageInfo.usePresignedUrl) {
         transfer = new GcsStageHandler(this.stageInfo, this.settings);
      }
      else {
         final int threads = this.settings.getInt("MaxThreads", 5);
         transfer = new DefaultStageHandler(threads, this.stageInfo, this.settings);
      }
      // Taken once, so all chunks saved in this call share one timestamp in their file names.
      String timestamp = StringHelper.formatTimestamp(System.currentTimeMillis());
      int i = 0;
      final String table = this.target.getTableName();
      ByteAccumulator chunk;
      while ((chunk = this.uploader.nextChunk()) != null) {
         final String uploadDir = this.settings.getProperty("SaveUploadChunks");
         // When SaveUploadChunks names a directory, each chunk is also written to
         // "<prefix>-<timestamp>-<n>.buf"; without a stage file prefix, the prefix is the table
         // name followed by the query's hash code.
         if (!StringHelper.isNullOrEmpty(uploadDir)) {
            FileOutputStream stream = null;
            String prefix = this.stageInfo.filePrefix;
            if (StringHelper.isNullOrEmpty(prefix)) {
               prefix = table + StringHelper.intToString(query.hashCode());
            }
            final String file = StringHelper.combinePath(uploadDir, prefix + "-" + timestamp + "-" + i + ".buf");
            try {
               stream = new FileOutputStream(file);
               if (stream != null) {
                  stream.write(chunk.getData(), 0, chunk.getLength());
               }
            }
            finally {
               if (stream != null) {
                  stream.close();
               }
            }
         }
         transfer.addEntry(StringHelper.format("{0}_{1}", new String[] { table, StringHelper.intToString(i) }), chunk);
         ++i;
      }
      try {
         final int ret = transfer.run(query, this.command, this.columnNames);
         // An error the handler reports without throwing is kept for getError alongside the
         // returned count.
         this.error = transfer.getError();
         return ret;
      }
      catch (AuthenticationException e) {
         // On an authentication failure the buffered data is discarded before the exception is
         // rethrown.
         this.uploader.discard();
         throw e;
      }
   }

   /**
    * Builds a flat list of alternating keys and values. Keys are "1", "2" and so on, and each
    * value is a list of "type", the column type, "value", and a JSON array of all rows. Columns
    * with no type are skipped and do not use up a number, so types NUMBER, null, TEXT give keys
    * "1" and "2".
    */
   private ArrayList buildBindValues() throws Exception {
      final ArrayList<Object> ret = new ArrayList<Object>();
      int index = 1;
      for (int i = 0; i < this.columnTypes.length; ++i) {
         if (this.columnTypes[i] != null) {
            Object value = null;
            if (this.columnValues[i] == null) {
               value = new NullValue();
            }
            else {
               value = this.buildArrayValue(this.columnTypes[i], this.columnValues[i]);
            }
            final ArrayList data = new ArrayList();
            data.add("type");
            data.add(this.columnTypes[i]);
            data.add("value");
            data.add(value);
            ret.add(StringHelper.intToString(index));
            ret.add(data);
            ++index;
         }
      }
      return ret;
   }

   /**
    * Same layout as buildBindValues, but each array holds only the value at position index, as in
    * ["5"].
    */
   private void fillBindValues(final ArrayList params, final int index) throws Exception {
      int pos = 1;
      for (int i = 0; i < this.columnTypes.length; ++i) {
         if (this.columnTypes[i] != null) {
            Object value = null;
            if (this.columnValues[i] == null) {
               value = new NullValue();
            }
            else {
               final StringBuilder builder = new StringBuilder();
               builder.append("[");
               this.appendValue(this.columnTypes[i], this.columnValues[i], index, builder);
               builder.append("]");
               value = new JsonSerializable(builder.toString());
            }
            final ArrayList data = new ArrayList();
            data.add("type");
            data.add(this.columnTypes[i]);
            data.add("value");
            data.add(value);
            params.add(StringHelper.intToString(pos));
            params.add(data);
            ++pos;
         }
      }
   }

   /**
    * Appends one entry per column for this row, setting the column's list, type and format on
    * first use. A type set on the first row is never changed by later rows.
    */
   private void collectRow(final BindValueList row) throws Exception {
      if (this.columnIndexes == null) {
         this.columnIndexes = this.mapColumnIndexes(row);
      }
      for (int i = 0; i < this.columnNames.length; ++i) {
         final String name = this.columnNames[i];
         BindValue value = null;
         if (this.columnIndexes == null) {
            value = BindValueFinder.find(row, name);
         }
         else {
            value = row.get(this.columnIndexes.get(name));
         }
         if (this.columnValues[i] == null) {
            this.columnValues[i] = new ArrayList();
         }
         if (this.columnTypes[i] == null) {
            if (value != null) {
               // The JDBC type is mapped to a server type name, and the
               // _persist_client_timestamp_mapping setting takes part in the mapping.
               this.columnTypes[i] = QueryExecutor.mapJdbcTypeToSnowflake(value.getType(), this.settings.getProperty("_persist_client_timestamp_mapping"));
            }
            else {
               this.columnTypes[i] = "ANY";
            }
         }
         if (this.columnFormats[i] == null) {
            this.columnFormats[i] = this.getColumnFormat(this.columnTypes[i]);
         }
         final ArrayList list = this.columnValues[i];
         if (value == null) {
            list.add(null);
         }
         else {
            list.add(value.clone());
         }
      }
   }

   /**
    * The formatted text is wrapped in double quotes as it is, and a null result becomes the bare
    * token null.
    */
   private void appendValue(final String type, final ArrayList list, final int index, final StringBuilder builder) throws Exception {
      final String value = QueryExecutor.formatBindValueByTypeName(type, (BindValue)list.get(index), this.settings);
      if (value == null) {
         builder.append("null");
      }
      else {
         builder.append("\"").append(value).append("\"");
      }
   }

   /**
    * Joins every row's value into one JSON array; if formatting gives 5, null and 7, the text is
    * ["5",null,"7"].
    */
   private Object buildArrayValue(final String type, final ArrayList list) throws Exception {
      final StringBuilder builder = new StringBuilder();
      builder.append("[");
      for (int i = 0; i < list.size(); ++i) {
         this.appendValue(type, list, i, builder);
         if (i + 1 < list.size()) {
            builder.append(",");
         }
      }
      builder.append("]");
      return new JsonSerializable(builder.toString());
   }

   // store type 2 = AWS, 1 = Azure, 3 = GCP
   private int getPartSizeLimit(final int storeType) {
      // AWSPARTSLIMITATION is raised to at least 5242880, so a setting of 1000000 gives 5242880.
      // The other two limits have no floor, and an unknown store type gives 0.
      int sizeLimit = 0;
      if (storeType == 2) {
         sizeLimit = this.settings.getInt("AWSPARTSLIMITATION", 83820544);
         if (sizeLimit < 5242880) {
            sizeLimit = 5242880;
         }
      }
      else if (storeType == 1) {
         sizeLimit = this.settings.getInt("AZUREPARTSLIMITATION", 83820544);
      }
      else if (storeType == 3) {
         sizeLimit = this.settings.getInt("GCPPARTSLIMITATION", 83820544);
      }
      return sizeLimit;
   }

   /**
    * Tries up to three names. count is lowered inside the try, so an attempt that fails with an
    * exception still uses up a try. Returns null if every attempt found the name taken; an error on
    * the last attempt is thrown.
    */
   private InformationSchemaParams findTempTable(final InformationSchemaParams target) throws Exception {
      boolean recheck = false;
      int count = 3;
      InformationSchemaParams tempTable = null;
      do {
         recheck = false;
         // A random UUID is appended unless HTTPTestFile or GenerateHTTPTestFile is set; in that
         // case every attempt checks the same base name.
         String tableName = target.getTableName() + "_TMP_";
         final String httpTestFile = this.settings.getProperty("HTTPTestFile");
         final String generateHttpTestFile = this.settings.getProperty("GenerateHTTPTestFile");
         if (StringHelper.isNullOrEmpty(httpTestFile) && StringHelper.isNullOrEmpty(generateHttpTestFile)) {
            tableName += UUID.randomUUID().toString();
         }
         // Missing database and schema names fall back to the session's values.
         String databaseName = target.getDatabase();
         if (StringHelper.isNullOrEmpty(databaseName)) {
            databaseName = this.settings.getProperty("_persist_sessiondatabase");
         }
         String schemaName = target.getSchema();
         if (StringHelper.isNullOrEmpty(schemaName)) {
            schemaName = this.settings.getProperty("_persist_sessionschema");
         }
         try {
            --count;
            // With both names known, the check reads the name's columns; otherwise it lists
            // tables, and any match counts as taken.
            if (!StringHelper.isNullOrEmpty(databaseName) && !StringHelper.isNullOrEmpty(schemaName)) {
               final ResultMetadata result = this.settings.getColumns(databaseName, schemaName, tableName);
               if (result != null && result.getColumnCount() != 0) {
                  recheck = true;
               }
               else {
                  tempTable = new InformationSchemaParams(databaseName, schemaName, tableName);
               }
            }
            else {
               final TableDescriptor[] tables = this.settings.getTables(databaseName, schemaName, tableName);
               if (tables != null && tables.length != 0) {
                  recheck = true;
               }
               else {
                  tempTable = new InformationSchemaParams(databaseName, schemaName, tableName);
               }
            }
         }
         catch (Exception error) {
            String errorCode = "";
            Throwable cause;
            // walk to the root cause
            for (cause = error; cause.getCause() != null; cause = cause.getCause()) {}
            if (cause instanceof SnowflakeException) {
               errorCode = ((SnowflakeException)cause).getErrorCode();
            }
            else if (cause instanceof QueryException) {
               errorCode = ((QueryException)cause).getErrorCode() + "";
            }
            // A root cause with code 2003 or 002003 makes the name count as free. Any other error
            // leads to another attempt, or is thrown after the last one.
            if (StringHelper.equalsIgnoreCase(errorCode, "2003") || StringHelper.equalsIgnoreCase(errorCode, "002003")) {
               tempTable = new InformationSchemaParams(databaseName, schemaName, tableName);
            }
            else if (count == 0) {
               throw error;
            }
            else {
               recheck = true;
            }
         }
      } while (recheck && count > 0);
      return tempTable;
   }

   /**
    * The temporary table's columns come from the collectors' definitions. When there are none,
    * they are copied from the target table's metadata, with sf_numeric_precision and
    * sf_numeric_scale overriding the generic precision and scale when present.
    */
   private SqlStatement buildTargetTable(final InformationSchemaParams tempTable) throws Exception {
      final ColumnList targetColumns = new ColumnList();
      targetColumns.addAll(this.insertColumns.definitions);
      targetColumns.addAll(this.updateColumns.definitions.values());
      if (targetColumns.size() == 0) {
         final InformationSchemaParams info = this.target.getTable();
         final ResultMetadata result = this.settings.getColumns(info.getDatabase(), info.getSchema(), info.getTableName());
         for (int i = 0; i < result.getColumnCount(); ++i) {
            final ColumnDefinition param = new ColumnDefinition();
            param.name = result.getColumnName(i);
            param.primaryKey = result.isPrimaryKey(i);
            param.scale = StringHelper.intToString(result.getScale(i));
            param.precision = StringHelper.intToString(result.getPrecision(i));
            param.internalType = result.getProperty(i, "sf_internaltype");
            if (result.isAutoIncrement(i)) {
               param.autoIncrement = result.getProperty(i, "sf_autoincrement");
            }
            final String precision = result.getProperty(i, "sf_numeric_precision");
            final String scale = result.getProperty(i, "sf_numeric_scale");
            if (precision != null) {
               param.precision = precision;
            }
            if (scale != null) {
               param.scale = scale;
            }
            targetColumns.add(param);
         }
      }
      final CreateTableStatement createTable = new CreateTableStatement(this.dialect);
      createTable.setColumns(targetColumns);
      createTable.setTable(tempTable);
      // A local temporary table keeps the staging data out of other sessions.
      createTable.setTableType("LOCAL TEMPORARY");
      return createTable;
   }

   /**
    * Builds the insert that fills the temporary table. Each parameter name adds the insert
    * collector's assignment and then the update collector's, so a name present in both adds two
    * entries.
    */
   private SqlStatement buildSourceTable(final InformationSchemaParams tempTable) throws Exception {
      final ColumnList sourceColumns = new ColumnList();
      for (int i = 0; i < this.columnNames.length; ++i) {
         if (this.insertColumns.assignments.containsKey(this.columnNames[i])) {
            sourceColumns.add(this.insertColumns.assignments.get(this.columnNames[i]));
         }
         if (this.updateColumns.assignments.containsKey(this.columnNames[i])) {
            sourceColumns.add(this.updateColumns.assignments.get(this.columnNames[i]));
         }
      }
      if (sourceColumns.size() == 0) {
         final ResultMetadata result = this.settings.getColumns(tempTable.getDatabase(), tempTable.getSchema(), tempTable.getTableName());
         for (int i = 0; i < result.getColumnCount(); ++i) {
            // Without assignments, the i-th column of the temporary table is bound to the i-th
            // parameter name, so column order must match parameter order.
            sourceColumns.add(new ColumnExpression(tempTable, result.getColumnName(i), new ParameterExpression(this.columnNames[i])));
         }
      }
      final InsertStatement source = new InsertStatement(this.dialect);
      source.setTable(tempTable);
      source.setValues(sourceColumns);
      return source;
   }

   /**
    * Each SET column becomes Target.column = Source.column. The WHERE comes from a clone of the
    * update with its table references rewritten to the Target and Source aliases, which leaves the
    * original statement unchanged.
    */
   private MergeStatement buildUpdateMerge(final InformationSchemaParams tempTable, final UpdateStatement update) throws Exception {
      final ColumnList sourceColumns = new ColumnList();
      final ColumnList columns = update.getColumns();
      for (int i = 0; i < columns.size(); ++i) {
         sourceColumns.add(columns.get(i));
      }
      InformationSchemaParams target = update.getTable();
      target = new InformationSchemaParams(target.getDatabase(), target.getSchema(), target.getTableName(), "Target");
      InformationSchemaParams source = new InformationSchemaParams(tempTable.getDatabase(), tempTable.getSchema(), tempTable.getTableName(), "Source");
      final UpdateStatement newUpdate = (UpdateStatement)update.clone();
      final TableAliasRewriter transform = new TableAliasRewriter(target, source);
      transform.apply(new SessionContext(newUpdate));
      final Condition where = newUpdate.getWhere();
      final ColumnList targetColumns = new ColumnList();
      for (int j = 0; j < sourceColumns.size(); ++j) {
         final Expression expr = (Expression)sourceColumns.get(j);
         final String column = expr.getName();
         targetColumns.add(new ColumnExpression(target, column, new ColumnExpression(source, expr.getName())));
      }
      final ColumnList updateList = new ColumnList();
      updateList.add(new UpdateAction(targetColumns));
      final MergeStatement merge = new MergeStatement(new SnowflakeDialect());
      merge.setSource(source);
      merge.setWhere(where);
      merge.setColumns(updateList);
      merge.setTable(target);
      return merge;
   }

   /**
    * The rewritten WHERE of a cloned delete becomes the match condition, and matching target rows
    * are deleted.
    */
   private MergeStatement buildDeleteMerge(final InformationSchemaParams tempTable, final DeleteStatement delete) throws Exception {
      InformationSchemaParams target = delete.getTable();
      target = new InformationSchemaParams(target.getDatabase(), target.getSchema(), target.getTableName(), "Target");
      InformationSchemaParams source = new InformationSchemaParams(tempTable.getDatabase(), tempTable.getSchema(), tempTable.getTableName(), "Source");
      final DeleteStatement newDelete = (DeleteStatement)delete.clone();
      final TableAliasRewriter transform = new TableAliasRewriter(target, source);
      transform.apply(new SessionContext(newDelete));
      final Condition where = newDelete.getWhere();
      final ColumnList deleteList = new ColumnList();
      deleteList.add(new DeleteAction());
      final MergeStatement merge = new MergeStatement(new SnowflakeDialect());
      merge.setSource(source);
      merge.setWhere(where);
      merge.setColumns(deleteList);
      merge.setTable(target);
      return merge;
   }

   /**
    * Upsert keys come from the insert collector. When it has none and the insert names no columns,
    * the table's primary-key columns are added to the collector's own list, so they remain there
    * after this call.
    */
   private MergeStatement buildUpsertMerge(final InformationSchemaParams tempTable, final InsertStatement upsert) throws Exception {
      InformationSchemaParams target = upsert.getTable();
      target = new InformationSchemaParams(target.getDatabase(), target.getSchema(), target.getTableName(), "Target");
      InformationSchemaParams source = new InformationSchemaParams(tempTable.getDatabase(), tempTable.getSchema(), tempTable.getTableName(), "Source");
      ResultMetadata result = null;
      final ColumnList keys = new ColumnList();
      final List resultKeys = this.insertColumns.keyColumns;
      if (resultKeys.size() == 0 && upsert.getColumns().size() == 0) {
         result = this.settings.getColumns(target.getDatabase(), target.getSchema(), target.getTableName());
         for (int i = 0; i < result.getColumnCount(); ++i) {
            if (result.isPrimaryKey(i)) {
               final ColumnExpression column = new ColumnExpression(target, result.getColumnName(i), new ParameterExpression(this.columnNames[i]));
               resultKeys.add(column);
               keys.add(column);
            }
            else {
               keys.add(new ColumnExpression(target, result.getColumnName(i), new ParameterExpression(this.columnNames[i])));
            }
         }
      }
      if (resultKeys.size() == 0) {
         throw new SnowflakeException("CoreException", "No upsert keys found.");
      }
      ColumnExpression item = (ColumnExpression)resultKeys.get(0);
      // Keys are chained with AND; keys id and region give (Target.id = Source.id) AND
      // (Target.region = Source.region).
      Condition where = new ComparisonCondition(new ColumnExpression(target, item.getName()), ComparisonOperator.EQUAL, new ColumnExpression(source, item.getName()));
      for (int k = 1; k < resultKeys.size(); ++k) {
         item = (ColumnExpression)resultKeys.get(k);
         where = new LogicalCondition(where, LogicalOperator.And, new ComparisonCondition(new ColumnExpression(target, item.getName()), ComparisonOperator.EQUAL, new ColumnExpression(source, item.getName())));
      }
      final ColumnMetadataResolver resolver = new ColumnMetadataResolver(this.mergeContext);
      final ColumnList updateList = new ColumnList();
      final ColumnList insertList = new ColumnList();
      final ColumnList columns = upsert.getColumns();
      if (columns.size() == 0) {
         if (result == null) {
            result = this.settings.getColumns(target.getDatabase(), target.getSchema(), target.getTableName());
         }
         for (int i = 0; i < result.getColumnCount(); ++i) {
            // Primary-key columns go only to the insert action, so a match never updates them; all
            // other columns are both updated and inserted.
            if (result.isPrimaryKey(i)) {
               insertList.add(new ColumnExpression(target, result.getColumnName(i), new ColumnExpression(source, result.getColumnName(i))));
            }
            else {
               updateList.add(new ColumnExpression(target, result.getColumnName(i), new ColumnExpression(source, result.getColumnName(i))));
               insertList.add(new ColumnExpression(target, result.getColumnName(i), new ColumnExpression(source, result.getColumnName(i))));
            }
         }
      }
      else {
         for (int l = 0; l < columns.size(); ++l) {
            final Expression expr = (Expression)columns.get(l);
            final ColumnMetadata meta = resolver.resolve(expr);
            // When the resolver finds no metadata, the column is treated as a non-key and used for
            // both actions.
            if (meta != null && meta.isPrimaryKey()) {
               insertList.add(new ColumnExpression(target, expr.getName(), new ColumnExpression(source, expr.getName())));
            }
            else {
               updateList.add(new ColumnExpression(target, expr.getName(), new ColumnExpression(source, expr.getName())));
               insertList.add(new ColumnExpression(target, expr.getName(), new ColumnExpression(source, expr.getName())));
            }
         }
      }
      final ColumnList actions = new ColumnList();
      actions.add(new InsertAction(insertList));
      actions.add(new UpdateAction(updateList));
      final MergeStatement merge = new MergeStatement(this.dialect);
      merge.setTable(target);
      merge.setSource(source);
      merge.setWhere(where);
      merge.setColumns(actions);
      return merge;
   }

   // quotes values that contain a quote, newline, comma or backslash
   private String escapeValue(final String value) {
      if (value == null) {
         return "";
      }
      if (value.length() == 0) {
         return "\"\"";
      }
      if (value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf(',') >= 0 || value.indexOf('\\') >= 0) {
         return '\"' + value.replaceAll("\"", "\"\"") + '\"';
      }
      return value;
   }

   /**
    * Date, time, any type containing "timestamp", and binary take their formats from the stage's
    * bind metadata; every other type gets null.
    */
   private String getColumnFormat(final String type) {
      if (StringHelper.equalsIgnoreCase(type, "date")) {
         return this.stageInfo.bindMetadata.dateFormat;
      }
      if (StringHelper.equalsIgnoreCase(type, "time")) {
         return this.stageInfo.bindMetadata.timeFormat;
      }
      if (type.toLowerCase().contains("timestamp")) {
         return this.stageInfo.bindMetadata.timestampFormat;
      }
      if (StringHelper.equalsIgnoreCase(type, "binary")) {
         return this.stageInfo.bindMetadata.binaryFormat;
      }
      return null;
   }

   private byte[] toBytes(final String str) throws Exception {
      return StringHelper.toBytes(str);
   }
}
