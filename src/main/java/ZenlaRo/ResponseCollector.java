package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every row or response it receives, in order.
 */
public class ResponseCollector implements ResultCollector {
    private final List<LoginParameters> responses = new ArrayList<>();
    private final String identifier;

    public ResponseCollector() {
        this(null);
    }

    public ResponseCollector(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void onRow(LoginParameters row) {
        responses.add(row);
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /** The received rows as LoginParameters, in arrival order. */
    public List getResponses() {
        return responses;
    }
}
