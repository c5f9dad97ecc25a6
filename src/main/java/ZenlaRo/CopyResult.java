package ZenlaRo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A result in Snowflake's JSON format: the inline $.data.rowset, then the chunks, each the rows
 * "[..],[..]" without outer brackets. Values are strings in Snowflake's encodings (see
 * QueryResult.decodeText).
 */
public class CopyResult extends QueryResult {
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .enable(com.fasterxml.jackson.databind.DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    public CopyResult(String requestId, JsonPathReader json, ColumnMetadata[] columns, boolean jdbcTreatDecimalAsInt,
                      String queryId, int maxThreads, ConnectionProperties connProps) throws Exception {
        super(columns, json, maxThreads);
        setFirstRows(readRowset(json));
    }

    private List<Object[]> readRowset(JsonPathReader json) throws Exception {
        if (!json.hasPath("$.data.rowset")) {
            return new ArrayList<Object[]>();
        }
        // The reader gives an array as its JSON text.
        json.setPath("$.data.rowset");
        return decodeRows(MAPPER.readTree(json.getValue()));
    }

    private List<Object[]> decodeRows(JsonNode all) throws SnowflakeException {
        List<Object[]> rows = new ArrayList<Object[]>(all.size());
        for (JsonNode item : all) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                JsonNode cell = item.get(c);
                row[c] = decodeText(cell == null || cell.isNull() ? null : cell.asText(), columns[c]);
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected List<Object[]> decodeChunk(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        // A chunk is the rows "[..],[..]" without the outer brackets.
        if (!text.startsWith("[[")) {
            text = "[" + text + "]";
        }
        return decodeRows(MAPPER.readTree(text));
    }
}
