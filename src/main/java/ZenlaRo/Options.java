package ZenlaRo;

/**
 * Options handed to a processing node before it runs commands.
 */
public class Options {
}
