package ZenlaRo;

import java.sql.Types;
import java.util.List;

/**
 * Base of the filters of a processing tree: a named node that runs commands and describes the
 * columns of its results.
 */
public abstract class AbstractFilter implements Node {

	private final String id;

	protected AbstractFilter(String id, Context context) {
		this.id = id;
	}

	@Override
	public String getName() {
		return id;
	}

	/** Links this filter to its parent node and to the next node. */
	public abstract void setNodes(Node parent, Node next);

	public abstract List<Node> getChildren();

	@Override
	public Output executeCommand(Input input) throws Exception {
		return handleCommand(input);
	}

	protected abstract Output handleCommand(Input input) throws Exception;

	@Override
	public ColumnMetadata describeColumn(int index, int type) {
		return getColumnMetadata(index, type);
	}

	protected abstract ColumnMetadata getColumnMetadata(int index, int type);

	/** A nullable text column named after its 1-based position, for a filter that knows no more. */
	protected ColumnMetadata getDefaultColumnMetadata(int index) {
		return new ColumnMetadata(index, null, null, null, "Column" + (index + 1), Types.VARCHAR,
				0, 0, 0, 0, false, true, false, true, false, false, false, null, null, null);
	}
}
