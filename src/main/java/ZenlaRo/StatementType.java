package ZenlaRo;

/**
 * The kind of a statement. SP is a bare procedure name (as given to prepareCall); OTHER is any
 * statement whose first keyword is none of these.
 */
public enum StatementType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    MERGE,
    CALL,
    EXEC,
    SP,
    SHOW,
    DESCRIBE,
    USE,
    CREATE,
    DROP,
    ALTER,
    PUT,
    GET,
    LIST,
    REMOVE,
    COPY,
    OTHER;

    /** The type a statement's first keyword names; null when the word names none of them. */
    public static StatementType fromKeyword(String keyword) {
        String word = keyword.toUpperCase();
        if (word.equals("DESC")) {
            return DESCRIBE;
        }
        if (word.equals("EXECUTE")) {
            return EXEC;
        }
        if (word.equals("WITH")) {
            return SELECT;
        }
        if (word.equals("LS")) {
            return LIST;
        }
        if (word.equals("RM")) {
            return REMOVE;
        }
        for (StatementType type : values()) {
            if (type != SP && type != OTHER && type.name().equals(word)) {
                return type;
            }
        }
        return null;
    }
}
