package ZenlaRo;

/** A SqlGenerator for Snowflake that also writes queries of INFORMATION_SCHEMA views. */
public class InformationSchemaQuery extends SqlGenerator {
    public InformationSchemaQuery() {
        super(new SnowflakeDialect());
    }

    /** SELECT * FROM the view (database.INFORMATION_SCHEMA.view). */
    public String buildQuery(InformationSchemaParams view) throws Exception {
        return "SELECT * FROM " + formatTable(view);
    }
}
