/*
 * An operand that reads a named column's value from a QueryResult row and has no text of its own.
 */
package ZenlaRo;

class ValueSource implements Operand {

	private ColumnRef column;
	private int index;

	public ValueSource(ColumnRef column, int index) {
		this.column = column;
		this.index = index;
	}

	@Override
	public boolean isColumn() {
		return true;
	}

	@Override
	public Object evaluate(QueryResult reader, int index) throws Exception {
		return reader.getValue(this.column.getName(), index);
	}

	@Override
	public String getText(QueryResult reader) throws Exception {
		return null;
	}

	@Override
	public ColumnRef getColumn() {
		// Returns a new ColumnRef built from the stored index and column.
		return new ColumnRef(this.index, this.column);
	}
}
