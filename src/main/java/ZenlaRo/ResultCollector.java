package ZenlaRo;

/**
 * Receives the rows (or responses) a LoginRequest produces, one LoginParameters each.
 */
public interface ResultCollector {
    void onRow(LoginParameters row) throws SnowflakeException;

    /** A name for this collector in logs, or null. */
    String getIdentifier();
}
