package ZenlaRo;

/**
 * The input of a command run by a processing node.
 */
public class Input {
}
