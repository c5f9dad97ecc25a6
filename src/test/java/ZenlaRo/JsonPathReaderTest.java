/*
 * Exercises JsonPathReader on a parsed document and checks that its two path syntaxes reach the
 * same nodes: the slash form counts elements from 1 and the dollar form counts from 0. It also
 * covers how JSON null differs from a missing path, child counts and names, case-insensitive
 * member lookup, and strict versus lenient parsing. Every test except the last builds its reader
 * through read, so paths are only set after a full parse.
 */
package ZenlaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsonPathReaderTest
{
    private static final String DOC = "{\"success\":true,\"code\":null,\"data\":{"
        + "\"rowtype\":[{\"name\":\"ID\",\"scale\":0},{\"name\":\"NAME\",\"scale\":null}],"
        + "\"rowset\":[[\"1\",\"a\"],[\"2\",null]],"
        + "\"chunkHeaders\":{\"x-a\":\"1\",\"x-b\":\"2\"},\"amount\":12.50}}";

    /**
     * Sets configuration and input before parse, because setPath and the getters work on the tree
     * that parse builds.
     */
    private static JsonPathReader read(String json) throws SnowflakeException
    {
        JsonPathReader r = new JsonPathReader();
        r.setConfig("StringProcessingOptions=3");
        r.setInput(json);
        r.setLoadFully(true);
        r.parse();
        return r;
    }

    @Test
    void bothPathFormsSelectTheSameNodes() throws Exception
    {
        JsonPathReader r = read(DOC);
        r.setPath("/json/data/rowtype/[2]/name");
        assertEquals("NAME", r.getValue());
        r.setPath("/json/data/rowtype[2]/name");
        assertEquals("NAME", r.getValue());
        r.setPath("$.data.rowtype[1].name");
        assertEquals("NAME", r.getValue());
        // rowset[1][0] is the second row's first cell, "2"; the slash path below, [1]/[2], is the
        // first row's second cell, "a".
        r.setPath("$.data.rowset[1][0]");
        assertEquals("2", r.getValue());
        r.setPath("/json/data/rowset/[1]/[2]");
        assertEquals("a", r.getValue());
        r.setPath("$.data.amount");
        // The number comes back as its source text, so the trailing zero of 12.50 is kept.
        assertEquals("12.50", r.getValue());
    }

    @Test
    void nullReadsAsTheTextNullAndMissingAsNull() throws Exception
    {
        JsonPathReader r = read(DOC);
        r.setPath("$.code");
        // A JSON null is returned as the four-letter text and still counts as an existing path,
        // unlike an absent member, which gives a Java null.
        assertEquals("null", r.getValue());
        assertTrue(r.hasPath("$.code"));
        r.setPath("$.data.rowset[1][1]");
        assertEquals("null", r.getValue());
        r.setPath("$.data.rowtype[0].Collation");
        assertNull(r.getValue());
        assertFalse(r.hasPath("/json/data/chunks"));
        // rowtype has two elements, so index 5 is out of range and hasPath is false rather than an
        // error.
        assertFalse(r.hasPath("$.data.rowtype[5]"));
    }

    @Test
    void countsNamesAndValuesOfChildren() throws Exception
    {
        JsonPathReader r = read(DOC);
        // The trailing slash still selects the array itself.
        r.setPath("/json/data/rowtype/");
        assertEquals(2, r.getChildCount());
        assertEquals(JsonPathReader.TOKEN_ARRAY, r.getTokenType());
        r.setPath("/json/data/chunkHeaders");
        assertEquals(2, r.getChildCount());
        assertEquals(JsonPathReader.TOKEN_OBJECT, r.getTokenType());
        // Child indexes are 0-based here, so 1 picks the second header, x-b.
        assertEquals("x-b", r.getChildName(1));
        assertEquals("2", r.getChildValue(1));
        r.setPath("$.success");
        // A scalar has no children, yet its value is still readable.
        assertEquals(0, r.getChildCount());
        assertEquals("true", r.getValue());
    }

    @Test
    void memberNamesFallBackToCaseInsensitive() throws Exception
    {
        JsonPathReader r = read("{\"a\":{\"name\":\"lower\",\"Both\":\"upper\",\"both\":\"lower\"}}");
        // "Name" has no exact match and falls back to "name"; "both" has an exact match, which
        // wins over "Both".
        r.setPath("$.a.Name");
        assertEquals("lower", r.getValue());
        r.setPath("$.a.both");
        assertEquals("lower", r.getValue());
        // With no exact "BOTH", the first case-insensitive match in document order, "Both", is
        // taken, and "A" likewise reaches "a".
        r.setPath("/json/A/BOTH");
        assertEquals("upper", r.getValue());
    }

    @Test
    void strictParsingRefusesWhatLenientAccepts() throws Exception
    {
        // Single quotes, a block comment, an unquoted key and trailing commas are all outside
        // strict JSON.
        String loose = "{'a': 1, /* note */ b: [1,2,],}";
        JsonPathReader r = new JsonPathReader();
        r.setInput(loose);
        r.setStrict(true);
        assertThrows(SnowflakeException.class, r::parse);
        r.setStrict(false);
        r.parse();
        r.setPath("$.b");
        // The trailing comma in [1,2,] adds no element, so b has two children.
        assertEquals(2, r.getChildCount());
    }
}
