package ZenlaRo;

/**
 * Base of the adapters.
 */
abstract class Adapter {
}
