package ZenlaRo;

/**
 * Size, precision and scale of one result column type.
 */
public class TypeInfo {
    public int columnSize;
    public int precision;
    public int scale;

    public TypeInfo(int columnSize, int precision, int scale) {
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
    }
}
