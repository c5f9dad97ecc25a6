package ZenlaRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandalonePiecesTest {

    @Test
    void cotAndCharLength() throws Exception {
        CotFunction cot = new CotFunction();
        assertEquals(1.0, (Double) cot.evaluate(null, new Object[] { Math.PI / 4 }), 1e-12);
        assertEquals(Math.cos(1) / Math.sin(1), (Double) cot.evaluate(null, new Object[] { " 1 " }), 1e-15);
        for (Object nul : new Object[] { 0, null, new NullValue() }) {
            assertNull(cot.evaluate(null, new Object[] { nul })); // COT(0) is infinite
        }
        assertThrows(SQLException.class, () -> cot.evaluate(null, new Object[] { "abc" }));
        assertThrows(SQLException.class, () -> cot.evaluate(null, new Object[] { 1, 2 }));
        CharLengthFunction len = new CharLengthFunction();
        assertEquals(Arrays.asList(5, 2, 3, 5, null), Arrays.asList(len.evaluate(null, new Object[] { "h\u00e9llo" }),
                len.evaluate(null, new Object[] { "\ud83d\ude00" }), len.evaluate(null, new Object[] { new byte[3] }),
                len.evaluate(null, new Object[] { 12345 }), len.evaluate(null, new Object[] { null })));
        assertThrows(SQLException.class, () -> len.evaluate(null, new Object[0]));
    }

    @Test
    void wildcardRules() {
        String[] match = { "", "*", "abbbc", "a*c", "ac", "a*c", "abc", "a?c", "bx", "<a-c>x", "bx", "<c-a>x", "y", "<xyz>",
            "f7", "<a-eF-Hf><0-9>", "log12.txt", "log*<0-9>.txt" };
        String[] noMatch = { "ab", "a*c", "ac", "a?c", "abcd", "a?c", "dx", "<a-c>x", "a", "<>", "", "<a>", "logs.txt",
            "log*<0-9>.txt", "ABC", "a*" };
        for (int i = 0; i < match.length; i += 2) {
            assertTrue(WildcardMatcher.matchesWildcard(match[i], match[i + 1]), match[i + 1]);
        }
        for (int i = 0; i < noMatch.length; i += 2) {
            assertFalse(WildcardMatcher.matchesWildcard(noMatch[i], noMatch[i + 1]), noMatch[i + 1]);
        }
        assertTrue(WildcardMatcher.matchesIgnoreCase("ABC", "a*"));
    }

    @Test
    void httpTestOptionsParseAndPrint(@TempDir File dir) throws Exception {
        String missing = new File(dir, "none").getPath();
        assertEquals("RequestLines,ResponseLines,LineSeparator=\r\n,HttpTestFile=" + missing,
                HttpTestOptions.parse(missing, "").toString());
        File lf = new File(dir, "lf");
        Files.write(lf.toPath(), "a\nb\n".getBytes());
        HttpTestOptions o = HttpTestOptions.parse(lf.getPath(), "statuscode,SKIPHEADERS=Date;X,CaseSensitive,Other,RessetConnection");
        assertEquals("StatusCode,CaseSensitive,RessetConnection,LineSeparator=\n,HttpTestFile=" + lf + ",SkipHeaders=Date;X", o.toString());
        assertTrue(HttpTestOptions.parse(lf.getPath(), o.toString()).caseSensitive);
        assertFalse(HttpTestOptions.parse(lf.getPath(), "CaseInsensitive").caseSensitive);
        Files.write(lf.toPath(), "a\r\nb\n".getBytes());
        assertEquals("\r\n", HttpTestOptions.parse(lf.getPath(), "StatusCode").lineSeparator);
    }

    static class Recorder implements ParserEventHandler {
        final List<String> seen = new ArrayList<String>();
        int stopAt = -1;

        public void onEvent(int line, String chunk) { seen.add(line + ":" + chunk); }
        public void onMessage(String value) { seen.add(value); }
        public void onProgress(long offset, int line, int percent, boolean[] pass) {
            seen.add("@" + offset);
            pass[0] = line != stopAt;
        }
    }

    @Test
    void callbackForwarderPassesLineEventsOn() {
        Recorder cb = new Recorder(), chunks = new Recorder();
        assertEquals("a\nb", new CallbackForwarder(cb).process("a\nb"));
        assertEquals(Arrays.asList("@0", "0:a\n", "@2", "1:b"), cb.seen);
        cb.stopAt = 1;
        assertEquals("a\n", new CallbackForwarder(cb).process("a\nb"));
        cb.seen.clear();
        new CallbackForwarder(cb, chunks).process("x");
        assertEquals(Arrays.asList("@0"), cb.seen);
        assertEquals(Arrays.asList("0:x"), chunks.seen);
        assertEquals("q\nr", new CallbackForwarder().process("q\nr"));
        assertEquals("", new CallbackForwarder(cb).process(null));
    }

    @Test
    void providerWrapperChoosesTheFactory() throws Exception {
        List<String> log = new ArrayList<String>();
        ConnectionFactory factory = (server, user, password, protocol) -> new Connection() {
            public void open() throws Exception {
                log.add("open " + protocol);
                if ("down".equals(server)) {
                    throw new Exception("unreachable");
                }
            }
            public void addListener(Listener l) { log.add("listener " + protocol); }
            public void close() { log.add("close " + protocol); }
        };
        Connection existing = factory.createConnection(null, null, null, "x");
        ProviderWrapper plain = new ProviderWrapper();
        assertNull(plain.getConnection(new PlainRequest("s", "u", "p", null)));
        assertSame(existing, plain.getConnection(new PlainRequest("s", "u", "p", existing)));

        ProviderWrapper pw = new ProviderWrapper();
        pw.addListener(new Listener() { });
        pw.registerFactory("providerBASE", factory);
        pw.registerFactory("MySQL", factory);
        pw.registerFactory("TDS", factory);
        assertThrows(Exception.class, () -> pw.getConnection(new PlainRequest("down", "u", "p", null)));
        log.clear();
        Connection base = pw.getConnection(new PlainRequest("s", "u", "p", null));
        assertNotNull(base);
        assertSame(base, pw.getConnection(new PlainRequest("s", "u", "p", null)));
        assertSame(existing, pw.getConnection(new PlainRequest("s", "u", "p", existing)));
        pw.getConnection(new DbRequest("s", "u", "p", DbType.SqlServer));
        pw.getConnection(new Request("s", "u", "p", null) { });
        pw.shutdown();
        assertEquals(Arrays.asList("open ", "listener ", "open TDS", "listener TDS", "open MySQL", "listener MySQL",
                "close ", "close TDS", "close MySQL"), log);
    }

    @Test
    void bearerPayload() {
        BearerAuthBuilder b = new BearerAuthBuilder();
        String encoded = b.buildAuthPayload("u", "realm", "tok");
        assertEquals("user=u\u0001auth=Bearer tok\u0001\u0001", new String(Base64.getDecoder().decode(encoded)));
        assertEquals(encoded, b.buildAuthPayload("u", null, "Bearer tok"));
        b.encodeMode = -1;
        assertEquals("user=u\u0001auth=Bearer tok\u0001\u0001", b.buildAuthPayload("u", "realm", "tok"));
    }

    @Test
    void delegatingFilterForwardsToItsDelegate() throws Exception {
        Output leafOut = new Output(), out = new Output(), in = new Output();
        List<Object> got = new ArrayList<Object>();
        Node leaf = new Node() {
            public String getName() { return "leaf"; }
            public boolean isAggregator() { return true; }
            public void setOptions(Options o) { got.add(o); }
            public Output executeCommand(Input i) { return leafOut; }
            public Output handleResponse(Input i) { return leafOut; }
        };
        DelegatingFilter f = new DelegatingFilter("f", null) {
            protected Output transformOut(Output o) { return o == leafOut ? out : null; }
            protected Output transformIn(Output o) { return o == leafOut ? in : null; }
        };
        assertNull(f.getChildren());
        assertEquals("Column2", f.describeColumn(1, 0).getColumnName());
        f.setNodes(null, leaf);
        assertEquals(Arrays.asList(leaf), f.getChildren());
        assertTrue(f.isAggregator() && f.getName().equals("leaf"));
        f.setOptions(new Options());
        assertEquals(1, got.size());
        assertSame(out, f.executeCommand(new Input()));
        assertSame(in, f.handleResponse(new Input()));
        assertNull(f.describeColumn(1, 0));
        f.setNodes(leaf, () -> "n");
        assertEquals("n", f.getChildren().get(0).getName());
    }

    @Test
    void valueSourceAndConfigFlags() throws Exception {
        ColumnMetadataBuilder a = new ColumnMetadataBuilder();
        a.columnName = "A";
        a.typeName = "TEXT";
        ColumnMetadata col = a.build(0, false, false);
        QueryResult result = new QueryResult(new ColumnMetadata[] { col }, Arrays.asList(new Object[] { "r0" }, new Object[] { "r1" }));
        ValueSource v = new ValueSource(new ColumnRef(5, "a"), 7);
        assertEquals("r1", v.evaluate(result, 1)); // by name, at the row given

        ConfigFlags f = new ConfigFlags();
        int[] modes = { 0, 0, 0, 1, 2, 9, 2, 1, 6 };
        for (int i = 0; i < modes.length; i += 3) {
            f.primaryMode = modes[i];
            f.secondaryMode = modes[i + 1];
            assertEquals(modes[i + 2], f.computeFlags());
        }
    }

    @Test
    void chunkCipherStreamDecryptsAFile() throws Exception {
        SecureRandom r = new SecureRandom();
        byte[] kek = new byte[32], fileKey = new byte[16], plain = new byte[1000], file = new byte[16 + 1008];
        r.nextBytes(kek);
        r.nextBytes(fileKey);
        r.nextBytes(plain);
        r.nextBytes(file); // its first 16 bytes are the IV
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"));
        byte[] metakey = c.doFinal(fileKey);
        c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(file, 0, 16));
        c.doFinal(plain, 0, plain.length, file, 16);
        for (long size : new long[] { 1000, -1 }) {
            ChunkCipherStream s = new ChunkCipherStream(metakey, kek, 0, file.length, size);
            s.write(file, 0, 100);
            s.write(file, 100, file.length - 100);
            s.close();
            assertArrayEquals(plain, s.getResult());
        }
        ChunkCipherStream wrongSize = new ChunkCipherStream(metakey, kek, 0, file.length, 999);
        wrongSize.write(file);
        assertThrows(IOException.class, wrongSize::close);
    }
}
