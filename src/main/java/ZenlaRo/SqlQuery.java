package ZenlaRo;

/**
 * The operation LoginRequest.execute runs when given an SqlQuery: the "sqltext" parameter as a
 * query whose result rows go to the collector.
 */
public class SqlQuery {
}
