package ZenlaRo;

/**
 * The handler a parser engine reports to.
 */
public interface ParserEventListener extends ParserEventHandler {
}
