package ZenlaRo;

/**
 * Describes a result column type (size, precision, scale) from the texts the service sends.
 */
public class TypeInfoProvider {
    private final SizeInfoFactory sizes = new SizeInfoFactory();

    /** length is given for character and binary types, precision and scale for the others. */
    public TypeInfo describe(int sqlType, String length, String precision, String scale) throws Exception {
        TypeSizeInfo size = sizes.createSizeInfo(sqlType, StringHelper.parseInt(length, -1),
                StringHelper.parseInt(precision, -1), StringHelper.parseInt(scale, -1));
        return new TypeInfo(size.columnSize, size.columnSize, size.decimalDigits);
    }
}
