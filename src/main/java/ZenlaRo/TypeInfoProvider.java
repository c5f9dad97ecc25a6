package ZenlaRo;

/**
 * Describes a result column type (size, precision, scale) from the texts the service sends.
 */
public class TypeInfoProvider {
    public TypeInfo describe(int sqlType, String length, String precision, String scale) throws Exception {
        throw new UnsupportedOperationException("describe the size, precision and scale of a column type");
    }
}
