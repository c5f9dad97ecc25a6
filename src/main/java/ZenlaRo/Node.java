package ZenlaRo;

/**
 * A named node of a processing tree: an SQL expression or a filter.
 * <p>The filter operations have bodies for a leaf that is not a filter.</p>
 */
public interface Node extends Context {

	String getName();

	/** Whether this node gathers rows of its children; a leaf does not. */
	default boolean isAggregator() {
		return false;
	}

	/** Options for the commands this node runs; a leaf runs none, so there is nothing to set. */
	default void setOptions(Options options) throws Exception {
	}

	default Output executeCommand(Input input) throws Exception {
		throw new UnsupportedOperationException("node " + getName() + " runs no commands");
	}

	default Output handleResponse(Input input) throws Exception {
		throw new UnsupportedOperationException("node " + getName() + " runs no commands, so it has no responses");
	}

	/** The metadata of a result column of this node; a leaf produces no columns. */
	default ColumnMetadata describeColumn(int index, int type) {
		return null;
	}
}
