package ZenlaRo;

/** How SqlGenerator names the parameters it writes: by position ("1", "2", ...) or by their own names. */
public enum ParameterMode {
    POSITIONAL,
    NAMED
}
