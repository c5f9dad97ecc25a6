package ZenlaRo;

/**
 * One side of a comparison evaluated against the rows of a result: a column or a value.
 */
interface Operand {

	boolean isColumn();

	/** The operand's value in the given row of the result. */
	Object evaluate(QueryResult reader, int index) throws Exception;

	/** The operand's text, or null when it has none apart from the rows. */
	String getText(QueryResult reader) throws Exception;

	/** The column the operand reads, or null. */
	ColumnRef getColumn();
}
