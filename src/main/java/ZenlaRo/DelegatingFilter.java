package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter that delegates to another node.
 * <p>Subclasses transform the results returned by the delegate.</p>
 */
public abstract class DelegatingFilter extends AbstractFilter {

	private Node delegate;
	private List<Node> children;

	/**
	 * Constructs an instance.
	 *
	 * @param id the name of this filter.
	 * @param context the context used by this filter.
	 */
	protected DelegatingFilter(String id, Context context) {
	    super(id, context);
    }

	/**
	 * Returns the delegate node.
	 *
	 * @return the delegate node.
	 */
	protected Context getDelegate() {
		return delegate;
	}

	/**
	 * Sets the delegate node to the second node and resets the children.
	 *
	 * @param parent not used.
	 * @param next the new delegate node.
	 */
	@Override
	public void setNodes(Node parent, Node next) {
		delegate = next;
		children = null;
	}

	/**
	 * Returns a list of children Nodes.
	 *
	 * @return list of children Nodes.
	 */
	@Override
	public List<Node> getChildren() {
		if (children != null) {
			return children;
		}
		else if (delegate != null) {
			children = new ArrayList<Node>();
			children.add(delegate);
		}
		return children;
	}

	@Override
	public boolean isAggregator() {
		return delegate.isAggregator();
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public void setOptions(Options options) throws Exception {
		delegate.setOptions(options);
	}

	@Override
	protected Output handleCommand(Input input) throws Exception {
		return transformOut(delegate.executeCommand(input));
	}

	@Override
	public Output handleResponse(Input input) throws Exception {
		return transformIn(delegate.handleResponse(input));
	}

	@Override
	protected ColumnMetadata getColumnMetadata(int index, int type) {
		return delegate == null ? getDefaultColumnMetadata(index) : delegate.describeColumn(index, type);
	}

	protected abstract Output transformOut(Output output);

	protected abstract Output transformIn(Output input);
}
