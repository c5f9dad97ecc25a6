package ZenlaRo;

/**
 * Marks an operation that may be cancelled while it runs.
 */
interface Cancellable
{
}
