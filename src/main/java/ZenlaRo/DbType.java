package ZenlaRo;

/**
 * The database protocols a request can ask for.
 */
public enum DbType {
    MySQL,
    SqlServer
}
