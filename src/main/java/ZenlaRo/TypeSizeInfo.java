package ZenlaRo;

/**
 * The sizes metadata reports for one column type.
 */
public class TypeSizeInfo {
    public int columnSize;
    public int decimalDigits;
    public int charOctetLength;

    public TypeSizeInfo(int columnSize, int decimalDigits, int charOctetLength) {
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.charOctetLength = charOctetLength;
    }
}
