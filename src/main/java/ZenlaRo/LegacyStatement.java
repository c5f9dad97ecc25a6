package ZenlaRo;

/**
 * A SELECT reading a NativeQuery('...') table source in another form than SELECT * FROM
 * NativeQuery(...). With arrow enabled the connection runs its request as an ArrowStatement;
 * otherwise the delegate runs it.
 */
public class LegacyStatement extends StatementBase {
    public LegacyStatement(ConnectionProperties properties, QueryRequest request) {
        super(properties, request);
    }
}
