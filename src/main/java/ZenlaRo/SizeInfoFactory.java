package ZenlaRo;

/**
 * Computes the sizes metadata reports for a JDBC type from its length, precision and scale.
 */
public class SizeInfoFactory {
    public TypeSizeInfo createSizeInfo(int jdbcType, int length, int precision, int scale) {
        throw new UnsupportedOperationException("compute column size, decimal digits and octet length of a JDBC type");
    }
}
