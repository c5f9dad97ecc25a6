package ZenlaRo;

/**
 * The surroundings a filter works in: the node it hands its work to is one.
 */
public interface Context {
}
