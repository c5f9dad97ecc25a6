/*
 * Moves stage files between memory or local disk and cloud object storage over plain HTTP. run
 * uploads the buffered bind entries into a new stage directory, executes the statement or a COPY,
 * then deletes those files; readResult uploads local files for a PUT and readStream downloads
 * staged files for a GET. All three build jobs of {source, data, local path, material index} that
 * transfer runs in parallel, each job going through objectUrl, then put or get, then http, which
 * signs S3 requests. put encrypts with a random content key whenever encryption material exists
 * and get reverses it, both sharing the stage info, while dir is set by run.
 */
package ZenlaRo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stage transfers through S3 and Azure storage, and GCS without presigned URLs: files go up
 * and down with HTTP PUT and GET using the credentials the service answers for a PUT or GET.
 * Files of a client-side encrypted stage are encrypted with a fresh AES key wrapped by the
 * stage's master key, kept in the object's metadata.
 */
class DefaultStageHandler extends StageTransfer
{
    /**
     * Upper bound on concurrent transfers; transfer also caps it at the job count and raises it to
     * at least one, so 8 with 3 jobs gives a pool of 3 and 0 gives 1.
     */
    private final int maxThreads;
    protected final StageInfo stage;
    protected final ConnectionProperties connection;
    /** The stage directory of a bulk load's files. */
    protected String dir;

    public DefaultStageHandler(int maxThreads, StageInfo stage, ConnectionProperties connection)
    {
        this.maxThreads = maxThreads;
        this.stage = stage;
        this.connection = connection;
    }

    /**
     * Uploads the entries below a new directory of the stage, then runs sql with that directory as its bind stage.
     * The user and table stages have no file format of their own, so an INSERT through them is a COPY naming the one the rows were written in.
     */
    @Override
    public int run(String sql, SessionContext session, String[] values) throws Exception
    {
        // Must come first, since dir feeds both the object keys below and the removal in the
        // finally block.
        dir = prepareUpload(session, stage, connection);
        // the location answered is the new directory, except for GCS without presigned URLs (the stage root)
        String prefix = stage.cloudProvider == 3 && !stage.usePresignedUrl && stage.stageType != 2 ? dir + "/" : "";
        // Upload jobs leave the local path and material index null; put chooses its encryption
        // material itself.
        List<Object[]> jobs = new ArrayList<Object[]>();
        for (StageEntry entry : entries)
        {
            jobs.add(new Object[] { prefix + entry.getSource(), entry.getBuffer().toByteArray(), null, null });
        }
        transfer(jobs, true);
        // Parsed before the try so the finally block can name the table stage directory.
        InformationSchemaParams name = StageNameFactory.parse(new StageNameParser(stage.stageName));
        String location = "@" + getStageLocation(stage.stageName) + "/" + dir;
        // Only stage names beginning with ~ or % get the statement parsed; for any other name load
        // stays null and the statement runs as given.
        SessionContext load = stage.stageName.matches("[~%].*") ? SessionContext.of(sql) : null;
        try
        {
            if (load != null && load.getStatementType() == StatementType.INSERT)
            {
                BindParameterMetadata m = stage.bindMetadata;
                // Placeholders {0} to {3} take the bind metadata's date, time and timestamp
                // formats and its null literal, so the COPY reads the CSV the way the rows were
                // written.
                String format = StringHelper.format("file_format=( type=csv date_format='{0}' time_format='{1}' timestamp_format='{2}' field_optionally_enclosed_by='\\\"' NULL_IF='{3}')",
                        new String[] { m.dateFormat, m.timeFormat, m.timestampFormat, m.nullLiteral });
                return copyInto(stage.stageName, dir, values, load.getStageSource(), connection, format).getUpdateCount();
            }
            // location is "@", then getStageLocation's result, then "/" and dir, so the statement
            // reads only this call's files.
            return QueryExecutor.executeQuery(sql, connection, null, null, location).getUpdateCount();
        }
        finally
        {
            // Files put into a lasting stage are removed; a temporary stage ends with the session.
            if (stage.stageType == 1)
                removeFile(name.getName() + "/" + dir, stage, connection);
            else if (stage.stageType == 2)
                removeFile(stage.bindMetadata.url + dir, stage, connection);
        }
    }

    /** PUT: uploads the local files the service answered, compressed when asked, and reports each. */
    @Override
    public QueryResult readResult(ResultRequest request) throws Exception
    {
        List<Object[]> jobs = new ArrayList<Object[]>();
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String source : stage.sourceLocations)
        {
            for (Path file : expand(source))
            {
                String name = file.getFileName().toString();
                byte[] data = Files.readAllBytes(file);
                // With auto_detect the compression comes from the file name, otherwise the
                // requested value is upper-cased, so "gzip" becomes "GZIP".
                String sourceCompression = "auto_detect".equalsIgnoreCase(request.sourceCompression) ? getCompressionType(name) : request.sourceCompression.toUpperCase();
                String target = name;
                byte[] body = data;
                // Only files reported as NONE are gzipped, and they gain a ".gz" suffix; already
                // compressed files are sent unchanged.
                if (request.autoCompress && "NONE".equals(sourceCompression))
                {
                    target = name + ".gz";
                    body = compressStream(name, new ByteArrayInputStream(data));
                }
                jobs.add(new Object[] { target, body, file.toString(), null });
                // Each row holds the source and target names, the original and sent sizes as
                // longs, the source and target compression, the status, the encryption mark and an
                // empty last field.
                rows.add(new Object[] { name, target, (long)data.length, (long)body.length, sourceCompression,
                        target.equals(name) ? sourceCompression : "GZIP", "UPLOADED", material(0) != null ? "ENCRYPTED" : "", "" });
            }
        }
        transfer(jobs, true);
        // Reached only after every upload finished, because transfer throws on the first failure.
        return result(STAGE_PROPERTY_NAMES, rows);
    }

    /** GET: downloads the staged files the service answered into the local directory, decrypted. */
    @Override
    public QueryResult readStream(StreamRequest request) throws Exception
    {
        List<Object[]> jobs = new ArrayList<Object[]>();
        for (int i = 0; i < stage.sourceLocations.length; i++)
        {
            // Slot 3 holds the file's position so each download picks its matching encryption
            // material.
            jobs.add(new Object[] { stage.sourceLocations[i], null, null, i });
        }
        // After this every job's slot 1 holds the downloaded, decrypted bytes.
        transfer(jobs, false);
        List<Object[]> rows = new ArrayList<Object[]>();
        // Existing directories are accepted, so repeated GETs into one folder work.
        Files.createDirectories(Paths.get(request.localLocation));
        for (Object[] job : jobs)
        {
            String source = (String)job[0];
            // Splits at the last slash: "a/b/f.csv.gz" gives file name "f.csv.gz" and directory
            // "a/b"; a source without a slash gets directory "".
            int slash = source.lastIndexOf('/');
            StagePath path = new StagePath(stage.stageName, source.substring(slash + 1), slash < 0 ? "" : source.substring(0, slash), source);
            byte[] data = (byte[])job[1];
            Files.write(Paths.get(request.localLocation, path.fileName), data);
            rows.add(new Object[] { path.fileName, (long)data.length, "DOWNLOADED", material((Integer)job[3]) != null ? "DECRYPTED" : "", "" });
        }
        return result(FILE_PROPERTY_NAMES, rows);
    }

    /** The URL of a staged object; source is its path below the stage location the service answered. */
    protected String objectUrl(String source, String local, int index) throws Exception
    {
        // For S3 the key starts from stage.path, because stage.location is the bucket put in the
        // host name; other providers prefix stage.location.
        String key = stage.cloudProvider == 2 ? stage.path : stage.location;
        // An empty prefix leaves source alone and a missing trailing slash is added, so "data" and
        // "x.csv" give "data/x.csv".
        key = StringHelper.isNullOrEmpty(key) ? source : key + (key.endsWith("/") ? "" : "/") + source;
        if (stage.cloudProvider == 2)
            return base("https://" + stage.location + ".s3." + stage.region + ".amazonaws.com", stage.location) + "/" + encode(key);
        if (stage.cloudProvider == 1)
            return base("https://" + stage.storageAccount + "." + stage.endPoint, stage.storageAccount) + "/" + encode(key) + "?" + stage.credentials.get("AZURE_SAS_TOKEN");
        return base("https://storage.googleapis.com", null) + "/" + encode(key);
    }

    /** The service's endpoint: a full URL is taken as is (path-style, then the bucket or account), a host gets https. */
    private String base(String standard, String first)
    {
        // A bare Azure endpoint is already joined with the account in standard, so only a full URL
        // replaces it.
        if (StringHelper.isNullOrEmpty(stage.endPoint) || (stage.cloudProvider == 1 && !stage.endPoint.contains("://")))
            return standard;
        String url = stage.endPoint.contains("://") ? stage.endPoint : "https://" + stage.endPoint;
        return first == null ? url : url + "/" + first;
    }

    private static String encode(String key) throws Exception
    {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps empty parts, so doubled or trailing slashes survive; splitting on "/"
        // leaves the separators unencoded.
        for (String part : key.split("/", -1))
        {
            // URLEncoder encodes form style, so "+" is turned into "%20": "a b" gives "a%20b" and
            // "c+d" gives "c%2Bd".
            out.append(out.length() > 0 || key.startsWith("/") ? "/" : "").append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return out.toString();
    }

    /** Runs the jobs {source, data, local file or null, material index} on maxThreads threads; a download fills data. */
    private void transfer(List<Object[]> jobs, final boolean upload) throws Exception
    {
        // Pool size is maxThreads bounded by the job count and at least 1.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(maxThreads, jobs.size())));
        try
        {
            List<Future<Object>> futures = new ArrayList<Future<Object>>();
            int index = 0;
            for (final Object[] job : jobs)
            {
                // URLs are built on the calling thread, so an objectUrl failure stops before later
                // jobs are submitted.
                final String url = objectUrl((String)job[0], (String)job[2], index++);
                futures.add(pool.submit(new java.util.concurrent.Callable<Object>()
                {
                    public Object call() throws Exception
                    {
                        if (upload)
                            put(url, (byte[])job[1], null);
                        else
                            job[1] = get(url, material((Integer)job[3]));
                        return null;
                    }
                }));
            }
            // Waits in submission order; the first failure ends the wait, and shutdown lets
            // already running tasks finish.
            for (Future<Object> future : futures)
                future.get();
        }
        catch (ExecutionException e)
        {
            // Unwraps so callers see the task's own exception; a thrown Error stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
        }
        finally
        {
            pool.shutdown();
        }
    }

    private Map<String, String> material(Integer index)
    {
        // null means no encryption: no materials, or the chosen one is null or lacks a master key.
        if (stage.encryptionMaterials == null || stage.encryptionMaterials.length == 0)
            return null;
        // The index is clamped: 5 with two materials picks materials[1], and a null index picks
        // the first.
        Map<String, String> m = stage.encryptionMaterials[Math.min(index == null ? 0 : index, stage.encryptionMaterials.length - 1)];
        return m == null || m.get("queryStageMasterKey") == null ? null : m;
    }

    /** Uploads one object below the stage location, with extra headers (may be null). */
    void upload(String source, byte[] data, Map<String, String> extra) throws Exception
    {
        // Single-object entry point, using material index 0 for its URL.
        put(objectUrl(source, null, 0), data, extra);
    }

    private void put(String url, byte[] data, Map<String, String> extra) throws Exception
    {
        Map<String, String> headers = new TreeMap<String, String>();
        // Extra headers are copied, so the caller's map is never changed by signing or encryption.
        if (extra != null)
            headers.putAll(extra);
        Map<String, String> m = material(0);
        if (m != null)
        {
            Base64.Encoder b64 = Base64.getEncoder();
            byte[] kek = Base64.getDecoder().decode(m.get("queryStageMasterKey"));
            // The content key has the master key's length, so a 32-byte master key gives a 256-bit
            // content key; each object gets a fresh key and 16-byte IV.
            byte[] key = new byte[kek.length];
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // From here data is the ciphertext, which is what gets sent and sized.
            data = cipher.doFinal(data);
            Cipher wrap = Cipher.getInstance("AES/ECB/PKCS5Padding");
            wrap.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"));
            String wrapped = b64.encodeToString(wrap.doFinal(key));
            // keySize is in bits: a 32-byte master key gives "256".
            String matdesc = "{\"smkId\":\"" + m.get("smkId") + "\",\"queryId\":\"" + m.get("queryId") + "\",\"keySize\":\"" + kek.length * 8 + "\"}";
            if (stage.cloudProvider == 2)
            {
                headers.put("x-amz-meta-x-amz-key", wrapped);
                headers.put("x-amz-meta-x-amz-iv", b64.encodeToString(iv));
                headers.put("x-amz-meta-x-amz-matdesc", matdesc);
            }
            else
            {
                String prefix = stage.cloudProvider == 1 ? "x-ms-meta-" : "x-goog-meta-";
                headers.put(prefix + "encryptiondata", "{\"EncryptionMode\":\"FullBlob\",\"WrappedContentKey\":{\"KeyId\":\"symmKey1\",\"EncryptedKey\":\""
                        + wrapped + "\",\"Algorithm\":\"AES_CBC_256\"},\"EncryptionAgent\":{\"Protocol\":\"1.0\",\"EncryptionAlgorithm\":\"AES_CBC_256\"},\"ContentEncryptionIV\":\""
                        + b64.encodeToString(iv) + "\",\"KeyWrappingMetadata\":{\"EncryptionLibrary\":\"Java 5.3.0\"}}");
                headers.put(prefix + "matdesc", matdesc);
            }
        }
        // Azure requires the blob type on every upload.
        if (stage.cloudProvider == 1)
            headers.put("x-ms-blob-type", "BlockBlob");
        http("PUT", url, headers, data, null);
    }

    private byte[] get(String url, Map<String, String> m) throws Exception
    {
        // Case-insensitive so lookups match however the server cases its header names.
        Map<String, String> meta = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        byte[] data = http("GET", url, new TreeMap<String, String>(), null, meta);
        String key = meta.get("x-amz-meta-x-amz-key");
        String iv = meta.get("x-amz-meta-x-amz-iv");
        String json = meta.containsKey("x-ms-meta-encryptiondata") ? meta.get("x-ms-meta-encryptiondata") : meta.get("x-goog-meta-encryptiondata");
        // Returned untouched when no material was chosen or the object carries no key metadata.
        if (m == null || (key == null && json == null))
            return data;
        // The Azure or GCS JSON envelope supplies key and IV in place of the S3 headers.
        if (json != null)
        {
            JsonPathReader reader = new JsonPathReader();
            reader.setInput(json);
            reader.setStrict(false);
            reader.parse();
            reader.setPath("/json/WrappedContentKey/EncryptedKey");
            key = reader.getValue();
            reader.setPath("/json/ContentEncryptionIV");
            iv = reader.getValue();
        }
        Base64.Decoder b64 = Base64.getDecoder();
        ChunkCipherStream stream = new ChunkCipherStream(b64.decode(key), b64.decode(m.get("queryStageMasterKey")), 0, data.length, -1);
        // The IV is written ahead of the ciphertext when present; the stream receives the wrapped
        // key, the master key and the data length.
        if (iv != null)
            stream.write(b64.decode(iv));
        stream.write(data);
        stream.close();
        return stream.getResult();
    }

    /** One HTTP request to the storage; S3 requests are signed (AWS signature version 4), GCS ones carry the access token. */
    private byte[] http(String method, String url, Map<String, String> headers, byte[] body, Map<String, String> responseHeaders) throws Exception
    {
        // S3 signing must happen before headers are copied to the connection; GCS gets a bearer
        // token only when one exists and the URL is not already signed.
        if (stage.cloudProvider == 2)
            sign(method, new URL(url), headers);
        else if (stage.cloudProvider == 3 && stage.credentials.get("GCS_ACCESS_TOKEN") != null && !url.contains("Signature="))
            headers.put("Authorization", "Bearer " + stage.credentials.get("GCS_ACCESS_TOKEN"));
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setRequestMethod(method);
        for (Map.Entry<String, String> h : headers.entrySet())
            c.setRequestProperty(h.getKey(), h.getValue());
        if (body != null)
        {
            c.setDoOutput(true);
            // Fixed-length streaming sends the exact Content-Length instead of buffering or
            // chunking the body.
            c.setFixedLengthStreamingMode(body.length);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        // For 400 and above the error stream holds the body; it can be null, which yields an empty
        // array.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] data = in == null ? new byte[0] : in.readAllBytes();
        // Any status of 300 or more fails, and the query string, which can hold tokens, is cut
        // from the URL in the message.
        if (code >= 300)
            throw new SnowflakeException("CoreException", StringHelper.format("The storage answered {0} for {1} {2}: {3}", new String[] { String.valueOf(code), method, url.replaceFirst("\\?.*", ""), new String(data, StandardCharsets.UTF_8) }));
        if (responseHeaders != null)
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
                if (h.getKey() != null)
                    responseHeaders.put(h.getKey(), h.getValue().get(0));
        return data;
    }

    private void sign(String method, URL url, Map<String, String> headers) throws Exception
    {
        String keyId = stage.credentials.containsKey("AWS_KEY_ID") ? stage.credentials.get("AWS_KEY_ID") : stage.credentials.get("AWS_ID");
        String secret = stage.credentials.get("AWS_SECRET_KEY");
        // Without a key id and secret the request goes unsigned.
        if (keyId == null || secret == null)
            return;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date());
        // The scope uses the first eight characters of the time, the yyyyMMdd day.
        String scope = time.substring(0, 8) + "/" + stage.region + "/s3/aws4_request";
        headers.put("x-amz-date", time);
        headers.put("x-amz-content-sha256", "UNSIGNED-PAYLOAD");
        if (stage.credentials.get("AWS_TOKEN") != null)
            headers.put("x-amz-security-token", stage.credentials.get("AWS_TOKEN"));
        TreeMap<String, String> signed = new TreeMap<String, String>();
        // The port is part of the signed host only when the URL names one.
        signed.put("host", url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()));
        for (Map.Entry<String, String> h : headers.entrySet())
            signed.put(h.getKey().toLowerCase(), h.getValue().trim());
        // Canonical request: method, path, an empty query line, sorted lowercase headers, the
        // signed names and the payload marker.
        StringBuilder canonical = new StringBuilder(method).append('\n').append(url.getPath()).append("\n\n");
        for (Map.Entry<String, String> h : signed.entrySet())
            canonical.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        String names = String.join(";", signed.keySet());
        canonical.append('\n').append(names).append("\nUNSIGNED-PAYLOAD");
        String toSign = "AWS4-HMAC-SHA256\n" + time + "\n" + scope + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        // The signing key is chained HMAC over day, region, service and terminator, each result
        // keying the next.
        for (String part : new String[] { time.substring(0, 8), stage.region, "s3", "aws4_request" })
            key = hmac(key, part);
        headers.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + keyId + "/" + scope + ", SignedHeaders=" + names + ", Signature=" + hex(hmac(key, toSign)));
    }

    private static byte[] hmac(byte[] key, String data) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] data)
    {
        StringBuilder out = new StringBuilder();
        // %02x on a byte gives two digits even for negative values, so -1 becomes "ff".
        for (byte b : data)
            out.append(String.format("%02x", b));
        return out.toString();
    }

    /** The local files of a source path; its file name may hold the wildcards * and ?. */
    private static List<Path> expand(String source) throws Exception
    {
        Path path = Paths.get(source);
        List<Path> files = new ArrayList<Path>();
        String name = path.getFileName().toString();
        // Without a wildcard the path is returned without checking it exists; readAllBytes later
        // fails on a missing file.
        if (name.indexOf('*') < 0 && name.indexOf('?') < 0)
        {
            files.add(path);
            return files;
        }
        // The file name is used as a glob over the parent directory, keeping regular files only.
        try (DirectoryStream<Path> list = Files.newDirectoryStream(path.getParent(), name))
        {
            for (Path file : list)
                if (Files.isRegularFile(file))
                    files.add(file);
        }
        // Natural path order gives a stable upload and report order.
        files.sort(null);
        return files;
    }

    private static QueryResult result(String[] names, List<Object[]> rows)
    {
        ColumnMetadata[] columns = new ColumnMetadata[names.length];
        for (int i = 0; i < names.length; i++)
        {
            ColumnMetadataBuilder builder = new ColumnMetadataBuilder();
            builder.columnName = names[i];
            // Types come from the first row: Long values make FIXED columns, anything else TEXT,
            // and no rows make every column TEXT.
            builder.typeName = rows.isEmpty() || !(rows.get(0)[i] instanceof Long) ? "TEXT" : "FIXED";
            builder.precision = 38;
            builder.length = SizeInfoFactory.MAX_LENGTH;
            columns[i] = builder.build(i, false, false);
        }
        return new QueryResult(columns, rows);
    }
}
