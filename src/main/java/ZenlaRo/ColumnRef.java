package ZenlaRo;

/**
 * A reference to a result column by name and position.
 */
public class ColumnRef {

    private final String name;

    /** The position is the caller's; a reference is read by its name. */
    public ColumnRef(int index, String name) {
        this.name = name;
    }

    /** The same column as another reference, at the given position. */
    public ColumnRef(int index, ColumnRef column) {
        this(index, column.getName());
    }

    public String getName() {
        return name;
    }
}
