package ZenlaRo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the service's login answer into one LoginParameters for the collector: every JSON value
 * under its dotted path ("success", "code", "message", "data.token",
 * "data.sessionInfo.warehouseName", ...). The elements of an array share their path, one value
 * each in order (e.g. "data.parameters.name" and "data.parameters.value"); a JSON null is kept as
 * a null value.
 */
public class LoginResponseHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public void handle(String response, ResultCollector collector) throws SnowflakeException {
        JsonNode root;
        try {
            root = MAPPER.readTree(response);
        } catch (IOException e) {
            throw new SnowflakeException("CoreException", "The login answer is not valid JSON: "
                    + StringHelper.errorMessage(e), e);
        }
        if (root == null || !root.isObject()) {
            throw new SnowflakeException("CoreException", "The login answer is not a JSON object.");
        }
        LoginParameters flat = ConfigFactory.createParameters();
        flatten("", root, flat);
        collector.onRow(flat);
    }

    private static void flatten(String path, JsonNode node, LoginParameters out) {
        if (node.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                flatten(path.isEmpty() ? e.getKey() : path + "." + e.getKey(), e.getValue(), out);
            }
        } else if (node.isArray()) {
            for (JsonNode element : node) {
                flatten(path, element, out);
            }
        } else {
            out.add(path, node.isNull() ? null : node.asText());
        }
    }
}
