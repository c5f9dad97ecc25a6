package ZenlaRo;

/**
 * The output of a command run by a processing node.
 */
public class Output {
}
