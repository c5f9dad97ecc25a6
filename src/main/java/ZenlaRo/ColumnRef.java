package ZenlaRo;

/**
 * A reference to a result column by name and position.
 */
public class ColumnRef {

    private final int index;
    private final String name;

    public ColumnRef(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /** The same column as another reference, at the given position. */
    public ColumnRef(int index, ColumnRef column) {
        this(index, column.getName());
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
