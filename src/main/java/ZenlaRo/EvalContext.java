package ZenlaRo;

/**
 * What an SQL function is evaluated in.
 */
public class EvalContext {
}
