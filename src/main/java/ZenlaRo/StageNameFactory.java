package ZenlaRo;

import java.util.List;

/** Turns a parsed dotted name into database, schema and name: name, schema.name or db.schema.name. */
public final class StageNameFactory {
    private StageNameFactory() {
    }

    public static InformationSchemaParams parse(StageNameParser parser) {
        List<String> parts = parser.getParts();
        int n = parts.size();
        String name = parts.get(n - 1);
        String schema = n >= 2 ? parts.get(n - 2) : null;
        String database = n >= 3 ? parts.get(n - 3) : null;
        return new InformationSchemaParams(database, schema, name);
    }
}
